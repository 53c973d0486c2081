package solvotix.tsweb.juergenwagner.clipboard;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.codec.Base64Encoder;

import solvotix.tsweb.juergenwagner.RdpScreenSession;

/**
 * Delivers clipboard text to the browser, either as the answer to a pending request or as a direct
 * push.
 */
public final class ClipTextTask implements Runnable {
	private RdpScreenSession sender = null;
	private String text = null;
	private byte[] data = null;
	private ClipboardState state = null;

	public ClipTextTask(RdpScreenSession client, String clipText, boolean imageFallback, ClipboardState handler) {
		sender = client;
		text = clipText;
		state = handler;
	}

	public ClipTextTask(RdpScreenSession client, byte[] clipData, boolean imageFallback, ClipboardState handler) {
		sender = client;
		data = clipData;
		state = handler;
	}

	@Override
	public final void run() {
		// A single space stands in whenever encoding fails, so the browser never gets an empty
		// payload.
		String encoded = " ";
		try {
			if ((state.waiting == false) && (state.textExpected == false)) {
				// Unrequested update: only pushed to the browser while below the size limit (UTF-16 byte count)
				int size = data != null ? data.length : text.length() << 1;
				// -1 turns the limit off. A 10-character string counts as 20 bytes, so it goes out
				// only when the limit is above 20.
				if ((NSIOServer.clipSendLimit == -1) || (size < NSIOServer.clipSendLimit)) {
					if (data != null) {
						text = new String(data, "UTF-16LE").split("\0", 2)[0];
						data = null;
					}
					try {
						encoded = Base64Encoder.encode(text.getBytes("UTF-8"));
					} catch (Exception e2) {
						encoded = " ";
					}
					// the session's text is the clip a later pull falls back to (RequestTask); stored before
					// the page sees it, so the page's next clip is not overwritten
					if (!" ".equals(encoded))
						state.textClip("2" + encoded);
					sender.sendScript(new StringBuilder("W.Gset(\"").append(encoded).append("\");").toString(), false);
				}
			} else {
				// Raw data is decoded as UTF-16LE; text passed in as a String is used as is.
				if (data != null) {
					text = new String(data, "UTF-16LE").split("\0", 2)[0];
					data = null;
				}
				try {
					encoded = Base64Encoder.encode(text.getBytes("UTF-8"));
				} catch (Exception e) {
					encoded = " ";
				}
				if (!" ".equals(encoded))
					state.textClip("2" + encoded);
				try {
					boolean sendDirect = false;
					// Waiting is checked again under the lock, because the request may have been
					// answered or dropped since the unlocked check.
					synchronized (state.lock) {
						state.textExpected = false;
						if (state.waiting) {
							// A pending request takes the text as its response
							state.clipText = new StringBuilder("CLIP_PILCT").append(encoded).toString();
							state.waiting = false;
							state.lock.notify();
						} else {
							sendDirect = true;
						}
					}
					// The send runs outside the lock so a slow browser send never holds up the
					// waiting requester.
					if (sendDirect) {
						sender.sendScript(new StringBuilder("W.Gset(\"").append(encoded).append("\");").toString(), false);
					}
				} catch (Exception e1) {
				}
			}
		} catch (Exception e) {
		}
		// References are dropped so a finished task keeps no session state alive.
		sender = null;
		state = null;
		text = null;
		data = null;
	}
}
