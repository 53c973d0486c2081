/*
 * Relays a raw legacy tunnel to the default RDP host, dropping only the leading marker.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;

// Old jwsDIR tunnel without a registered route: what follows the "jwsDIR" marker is relayed raw
// to the default RDP host (rdpHost:rdpPort)
public class LegacyHandler extends FileServeHandler {

	/**
	 * Set after the first read, so later reads are relayed untouched.
	 */
	private boolean markerSkipped = false;

	public LegacyHandler(Channel inbound) {
		super(inbound, NSIOServer.rdpHost, NSIOServer.rdpPort);
	}

	@Override
	public void messageReceived(ChannelHandlerContext context, MessageEvent event) {
		if(!markerSkipped) {
			// The first read must hold all six marker bytes, because only that read is trimmed.
			markerSkipped = true;
			((ChannelBuffer) event.getMessage()).skipBytes(6);
		}
		super.messageReceived(context, event);
	}
}
