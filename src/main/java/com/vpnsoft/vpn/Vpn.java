package com.vpnsoft.vpn;

import com.selranex.socketjw.BrowserClient;
import com.selranex.socketjw.RemoteClient;
import com.vpnsoft.vpn.clip.clipState;

/**
 * VNC (RFB) client of one browser connection, the VNC twin of Rdesktop.
 */
public final class Vpn implements RemoteClient {
	// script the page runs after (re)connecting
	public String label = "";
	public String initScape = "-1";
	public String initZoom = "-1";
	public clipState clipState = new clipState();
	// RFB session and the tile store of the page
	public Session session = null;
	public Store store = null;

	private BrowserClient connection;
	private String password;

	public Vpn(BrowserClient connection, String password) {
		this.connection = connection;
		this.password = password;
	}

	public final void run(String[] args) {
		throw new UnsupportedOperationException("not done yet: VNC client");
	}

	@Override
	public final boolean isConnected() {
		return false;
	}

	@Override
	public final void flushOutput() {
		throw new UnsupportedOperationException("not done yet: VNC client");
	}

	@Override
	public final void disconnect() {
		throw new UnsupportedOperationException("not done yet: VNC client");
	}

	@Override
	public final void sendEvent(int event) {
		throw new UnsupportedOperationException("not done yet: VNC client");
	}

	@Override
	public final void sendText(String text) {
		throw new UnsupportedOperationException("not done yet: VNC client");
	}

	public static final class Session {
		public final void reconnect(String script) {
			throw new UnsupportedOperationException("not done yet: VNC reconnect");
		}
	}

	public static final class Store {
		public final Object removeObject(String tileKey) {
			throw new UnsupportedOperationException("not done yet: VNC tile store");
		}

		public final void refreshAll(String pageUrl) {
			throw new UnsupportedOperationException("not done yet: VNC tile store");
		}

		public final void clearCache() {
			throw new UnsupportedOperationException("not done yet: VNC tile store");
		}
	}
}
