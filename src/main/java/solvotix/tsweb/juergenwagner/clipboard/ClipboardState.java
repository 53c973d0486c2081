/*
 * Holds the clipboard data that the cliprdr channel and a browser pull pass between them. A pull
 * sets requested and waiting and waits on lock, and the channel answers through clipText. The last
 * text and image clips sit behind synchronized read-or-replace accessors.
 */
package solvotix.tsweb.juergenwagner.clipboard;

import solvotix.tsweb.juergenwagner.channel.clipboard.ClipboardChannel;

/**
 * Clipboard state of one RDP session, shared by the cliprdr channel, the format handlers and the
 * browser's clipboard pull (RequestTask).
 */
public final class ClipboardState {
	// wait/notify monitor of a browser pull
	public Object lock = new Object();
	// a browser pull waits for the remote clipboard
	public volatile boolean waiting = false;
	// a browser pull asked for the remote clipboard
	public boolean requested = false;
	// text data was requested from the server
	public boolean textExpected = false;
	// answer to a waiting pull: "CLIP_PILCT<b64>" or "CLIP_PILCI<data url>"
	public String clipText = "";
	// the cliprdr channel: the browser's clips go out through its sendClipboard/sendImage
	public ClipboardChannel channel = null;
	// the server answers slowly: a pull waits 4 s instead of 2 s
	public boolean legacyServer = false;

	// last clips: one marker character, then Base64 of UTF-8 text or a data URL
	private String text = "";
	private String image = "";

	public final boolean isLegacyServer() {
		return legacyServer;
	}

	/**
	 * Returns the last clip text, the browser's or the session's; a non-null value replaces it first.
	 */
	public final synchronized String textClip(String value) {
		// Null only reads; any other value, the empty string included, replaces the clip and is
		// returned. These accessors lock the instance itself, a different monitor from lock.
		if (value != null)
			text = value;
		return text;
	}

	/**
	 * Returns the browser's clip image; a non-null value replaces it first.
	 */
	public final synchronized String imageClip(String value) {
		// Same read-or-replace rule as textClip, on its own field, so an image never overwrites
		// the text clip.
		if (value != null)
			image = value;
		return image;
	}
}
