/*
 * Keeps the keymap and the order handler the session hands over, and passes each straight on to
 * context.sender when that surface already exists. If the sender is still null, only the field is
 * kept and this class does not forward it later.
 */
package solvotix.tsweb.juergenwagner;

import solvotix.tsweb.juergenwagner.channel.RdpOrderHandler;

public class DefaultConnectionCallback implements ConnectionCallback {
	protected RdpContext context;
	protected KeymapLoader keymap = null;
	protected RdpOrderHandler orderHandler = null;

	public DefaultConnectionCallback(RdpContext context) {
		this.context = context;
	}

	@Override
	public void setKeymap(KeymapLoader keymap) {
		this.keymap = keymap;
		// the surface builds its input handler once it has the keymap and the order handler
		if (context.sender != null)
			context.sender.setDecoder(keymap);
	}

	@Override
	public void setOrderHandler(RdpOrderHandler handler) {
		this.orderHandler = handler;
		if (context.sender != null)
			context.sender.setOrderProcessor(handler);
	}
}
