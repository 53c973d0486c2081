/*
 * Forwards each browser command to context.inputSender, fetched again on every call, so a replaced
 * handler is picked up without rebuilding the listener. Commands for the helper program and the
 * clipboard are dropped silently while the context's helper channel or clipboard is null. The
 * connected state comes from context.resized, and the paused state from whether the input handler
 * takes Unicode.
 */
package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.ConnectionListener;

// The browser's commands for an RDP session (WebSocketServerHandler.dispatchCommand), attached by the
// screen session: keys and mouse go to the session's input handler, one-letter commands to the helper
// program's channel (jwts).
final class SessionListener implements ConnectionListener {
	private final RdpContext context;

	SessionListener(RdpContext context) {
		this.context = context;
	}

	private AudioHandler input() {
		return context.inputSender;
	}

	/**
	 * Reports connected only once the session's resized flag is set.
	 */
	public boolean isConnected() { return context.resized; }
	public boolean isPaused() { return input().takesUnicode(); }
	public void moveMouse(int x, int y) { input().moveMouse(x, y); }
	public void pressButton(int button) { input().pressButton(button); }
	public void releaseButton(int button) { input().releaseButton(button); }
	public void clearInput() { input().clearInput(); }
	public void pressKeyName(String token) { input().pressKeyName(token); }
	public void releaseKeyName(String token) { input().releaseKeyName(token); }
	public void typeText(String token) { input().typeText(token); }
	public int[] parseCodes(String codes) { return input().parseCodes(codes); }
	public void sendCodes(int[] codes) { input().sendCodes(codes); }
	public void sendKeyCode(int code) { input().sendKeyCode(code); }
	public void sendKeyList(String[] keys) { input().sendKeyList(keys); }
	public void sendWheel(String data) { input().sendWheel(data); }
	public void setCapsOn() { input().setCapsOn(); }
	public void setCapsOff() { input().setCapsOff(); }

	// "A<codes>": composed text typed by the helper program
	public void sendBatch(String batch) { sendCommand(batch, null); }

	/**
	 * Dropped without error when there is no helper channel.
	 */
	public void sendCommand(String command, String arg) {
		if (context.helperChannel != null)
			context.helperChannel.sendMessage(command, arg);
	}

	public void sendDrag(String data) {
		// the page's drag comes as mouse moves with the button held; nothing more for RDP
	}

	// ".clip.<marker><b64 of UTF-8>": the page's text becomes the session's clipboard (cliprdr, when -z allows it)
	public void sendClipboard(String data) {
		// Does nothing without a clipboard channel in the context.
		if (context.clipboard != null)
			context.clipboard.channel.sendClipboard(data);
	}

	// ".image.<data url>": the page's image becomes the session's clipboard
	public void sendImage(String data) {
		if (context.clipboard != null)
			context.clipboard.channel.sendImage(data);
	}

	// the channel writes 24-bit DIBs only: the mono and palette requests go out the same way
	public void sendImageMono(String data) {
		sendImage(data);
	}

	public void sendImageP(String data) {
		sendImage(data);
	}
}
