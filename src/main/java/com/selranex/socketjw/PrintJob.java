/*
 * A background loop lists the folder each second and offers each new PDF name once to every
 * registered connection. Names present at start are treated as already offered. The loop ends when
 * the last connection is removed, then takes its own entry out of the shared session map.
 */
package com.selranex.socketjw;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import solvotix.tsweb.juergenwagner.channel.files.PdfFileUtil;

/**
 * Polls one login's print folder (print5/<login>, the connections' download dir, where the rdpdr
 * printers put their PDFs) and offers each new PDF to the browser connections of that login.
 */
public final class PrintJob extends SessionInfo implements Runnable {
	private String localServer;
	private String login;
	private String userName;
	private String printDir;
	// connection -> its delete-downloads flag
	private ConcurrentHashMap<BrowserClient, Boolean> connections = new ConcurrentHashMap<>();

	public PrintJob(String localServer, BrowserClient connection, String login, boolean delDownloads, String userName) {
		this.localServer = localServer;
		this.login = login;
		this.userName = userName;
		// The folder comes from the first connection and is never changed.
		this.printDir = connection.getDownloadDir();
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
		File folder = new File(printDir);
		// PDFs already there belong to earlier sessions
		HashSet<String> offered = new HashSet<>();
		// Null when the folder does not exist yet; the set then starts empty.
		String[] names = folder.list();
		if (names != null)
			for (String n : names)
				offered.add(n);
		// The check runs only once per second, so a removed last connection ends the loop within a
		// second.
		while (!connections.isEmpty()) {
			try {
				Thread.sleep(1000);
				names = folder.list();
				if (names == null)
					continue;
				for (String n : names) {
					// The extension test ignores case, and add returns false for a name already
					// seen, so each file is offered once.
					if (!n.toLowerCase().endsWith(".pdf") || !offered.add(n))
						continue;
					String script = "W.alertDiv(\"<a href='" + PdfFileUtil.link(new File(folder, n)) + "' target='_blank'>\"+W.forceprinttext+\"</a>\", false, 30000);";
					// A file that appears while no connection is registered is still marked
					// offered.
					for (BrowserClient c : connections.keySet())
						c.sendScript(script, true);
				}
			} catch (Exception e) {
				// Errors are logged and polling continues.
				System.out.println("Print polling: " + e.getMessage());
			}
		}
		// a later session of the login starts a new poller
		if (WebSocketServerHandler.sessionsById != null)
			WebSocketServerHandler.sessionsById.remove(localServer + "/prints/" + login + "/", this);
	}
}
