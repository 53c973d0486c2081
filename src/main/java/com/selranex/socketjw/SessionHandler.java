/*
 * Relays a connection through FileServeHandler and can strip a three-byte marker from the first
 * message.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;

// Raw relay to a balance backend (with the SJW header) or to the SSH host; direct: the relay was
// selected by the 3-byte "_AU" marker, which the SSH host does not get
public class SessionHandler extends FileServeHandler {

	/**
	 * True only until the first message arrives, so the marker is skipped exactly once.
	 */
	private boolean direct;

	public SessionHandler(Channel inbound, String host, int port, boolean direct) {
		super(inbound, host, port, null);
		this.direct = direct;
	}

	/**
	 * tokenPrefix is passed to FileServeHandler; the shorter constructor passes null there.
	 */
	public SessionHandler(Channel inbound, String host, int port, boolean direct, boolean balanced, String tokenPrefix) {
		super(inbound, host, port, tokenPrefix);
		this.direct = direct;
	}

	@Override
	public void messageReceived(ChannelHandlerContext context, MessageEvent event) {
		// skipBytes moves the first buffer's reader index past three bytes before the base class
		// forwards the rest.
		if(direct) {
			direct = false;
			((ChannelBuffer) event.getMessage()).skipBytes(3);
		}
		super.messageReceived(context, event);
	}
}
