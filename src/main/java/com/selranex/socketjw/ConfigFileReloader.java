/*
 * Runs the NSIOServer reload that matches a changed configuration file, found by substring matches
 * on the given file name. The checks are independent, so a name that contains several patterns
 * runs each matching reload in this order. A name that matches none does nothing.
 */
package com.selranex.socketjw;

public final class ConfigFileReloader implements Runnable {

	/**
	 * A null name passed in makes run throw at the first indexOf.
	 */
	private String fileName = "";
	
	public ConfigFileReloader(String s) {
		fileName = s;
	}
	
	@Override
	public final void run() {
		if (fileName.indexOf("headers.bin") >= 0) {
			System.out.println("Reread headers.bin configuration.");
			NSIOServer.loadHeaders();
		}
		if (fileName.indexOf("rdgp.bin") >= 0) {
			System.out.println("Reread rdgp.bin configuration.");
			NSIOServer.loadRdgForward();
		}
		if (fileName.indexOf("balance.bin") >= 0) {
			System.out.println("Reread balance.bin configuration.");
			// balance.bin is reloaded through runBalanceCheck rather than read here.
			NSIOServer.runBalanceCheck();
		}
		if (fileName.indexOf("rdplist.bin") >= 0) {
			System.out.println("Reread rdplist.bin configuration.");
			NSIOServer.loadRdpList();
		}
		if (fileName.indexOf("tls.bin") >= 0) {
			System.out.println("Reread tls.bin configuration.");
			NSIOServer.loadTlsFlag();
			// the protocol and suite lists are rebuilt from tls.bin on the next TLS connection
			PortUnificationHandler.enabledProtocols = null;
		}
		if (fileName.indexOf("third.bin") >= 0) {
			System.out.println("Reread third.bin configuration.");
			NSIOServer.startBalanceTimer();
		}
		if (fileName.indexOf("settings.bin") >= 0) {
			System.out.println("Reread settings.bin configuration.");
			NSIOServer.loadSettings(true);
		}
		if (fileName.indexOf("printer.bin") >= 0) {
			System.out.println("Reread printer.bin configuration.");
			NSIOServer.runPrinterCheck();
		}
		// A key store change is reloaded without a log line.
		if (fileName.indexOf("cert.jks") >= 0) {
			org.jboss.netty.example.a.SslContexts.reloadKey();
		}
	}

}
