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
	}

	@Override
	public void setOrderHandler(RdpOrderHandler handler) {
		this.orderHandler = handler;
	}
}
