/*
 * Lets the browser-side code drive either remote protocol client through one set of calls.
 */
package com.selranex.socketjw;

//the RDP (Rdesktop) or VNC (Vpn) client behind a browser connection
public interface RemoteClient {
	boolean isConnected();
	void flushOutput();
	void disconnect();
	void sendEvent(int event);
	void sendText(String text);
}
