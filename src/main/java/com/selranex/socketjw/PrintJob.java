package com.selranex.socketjw;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches one login's print folder (<localServer>/prints/<login>/) and offers new PDFs to the
 * browser connections of that login.
 */
public final class PrintJob extends SessionInfo implements Runnable {
	private String localServer;
	private String login;
	private String userName;
	// connection -> its delete-downloads flag
	private ConcurrentHashMap<BrowserClient, Boolean> connections = new ConcurrentHashMap<>();

	public PrintJob(String localServer, BrowserClient connection, String login, boolean delDownloads, String userName) {
		this.localServer = localServer;
		this.login = login;
		this.userName = userName;
		addConnection(connection, delDownloads);
	}

	public final void addConnection(BrowserClient connection, boolean delDownloads) {
		connections.put(connection, delDownloads);
	}

	public final void removeConnection(BrowserClient connection) {
		connections.remove(connection);
	}

	@Override
	public final void run() {
		throw new UnsupportedOperationException("not done yet: print folder polling");
	}
}
