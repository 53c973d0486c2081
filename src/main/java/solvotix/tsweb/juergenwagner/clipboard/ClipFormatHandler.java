/*
 * Contract for clipboard format handlers: matches selects a handler by format id, receive turns
 * incoming bytes into a browser update, and send writes the browser's clip to a ClipSink.
 */
package solvotix.tsweb.juergenwagner.clipboard;

import solvotix.tsweb.juergenwagner.PacketReader;

public abstract class ClipFormatHandler {
	// Windows clipboard format ids: CF_TEXT, CF_DIB, CF_UNICODETEXT
	public static int TEXT_FORMAT = 0x000000001;
	public static int DIB_FORMAT = 0x000000008;
	public static int UNICODE_TEXT_FORMAT = 0x0000000D;

	public abstract boolean matches(int formatId);

	public abstract int getFormatId();

	public abstract void receive(PacketReader header, int length, ClipSink sink);

	public abstract void send(ClipSink sink);
}
