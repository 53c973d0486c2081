/*
 * Holds one session's clipboard hand-off in public mutable fields with no logic of their own;
 * callers set and read them directly, and only waiting is volatile.
 */
package com.vpnsoft.vpn.clip;

/**
 * Clipboard state of one VNC session, shared by the RFB client and the browser's clipboard pull.
 */
public final class ClipState {
	// wait/notify monitor of a browser pull
	public Object lock = new Object();
	// a browser pull waits for the server's cut text
	public volatile boolean waiting = false;
	// a browser pull asked for the server's cut text
	public boolean requested = false;
	// answer to a waiting pull: "CLIP_PILCT<b64>"
	public String clipText = "";
	// the RFB connection is up
	public boolean ready = false;

	/**
	 * Plain read of ready; nothing in this class ever sets it.
	 */
	public final boolean isReady() {
		return ready;
	}
}
