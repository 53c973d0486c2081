/*
 * Delivers a PNG data URL to the browser on its own thread. If a request is waiting, the image is
 * handed over under state.lock as a CLIP_PILCI response and the waiter is notified; otherwise it
 * is pushed as a W.GsetImage script.
 */
package solvotix.tsweb.juergenwagner.clipboard;

import com.selranex.socketjw.NSIOServer;

import solvotix.tsweb.juergenwagner.RdpScreenSession;

public final class ClipImageTask implements Runnable {
	private RdpScreenSession sender = null;
	private String text = null;
	private ClipboardState state = null;

	public ClipImageTask(RdpScreenSession client, String dataUrl, ClipboardState handler) {
		sender = client;
		text = dataUrl;
		state = handler;
	}

	@Override
	public final void run() {
		try {
			String image = text;
			// waiting is checked again inside the lock because another task may clear it between
			// the two reads; in that case the image is pushed directly instead.
			if (state.waiting) {
				try {
					boolean sendDirect = false;
					synchronized (state.lock) {
						if (state.waiting) {
							// A pending request takes the image as its response
							state.clipText = new StringBuilder("CLIP_PILCI").append(image).toString();
							state.waiting = false;
							state.lock.notify();
						} else {
							sendDirect = true;
						}
					}
					if (sendDirect) {
						sender.sendScript(new StringBuilder("W.GsetImage(\"").append(image).append("\");").toString(), false);
					}
				} catch (Exception e) {
				}
			} else if ((NSIOServer.clipSendLimit == -1) || (image.length() < NSIOServer.clipSendLimit)) {
				// Unrequested update: pushed only while below the size limit, as text is
				sender.sendScript(new StringBuilder("W.GsetImage(\"").append(image).append("\");").toString(), false);
			}
		} catch (Exception e) {
		}
		// The references are dropped once the run ends so the finished task holds neither session
		// nor state.
		sender = null;
		state = null;
	}
}
