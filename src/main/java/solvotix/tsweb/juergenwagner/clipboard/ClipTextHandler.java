/*
 * Handles the single-byte text clipboard format. receive reads length bytes, keeps those before
 * the first zero as Latin-1 chars, re-decodes them with the session's ANSI charset when one is
 * set, and passes the text to a ClipTextTask thread. send decodes the browser's base64 UTF-8 clip,
 * turns line ends into CRLF, appends a NUL and encodes the result with the ANSI charset or the
 * platform default; with no clip it sends a single newline instead.
 */
package solvotix.tsweb.juergenwagner.clipboard;

import com.selranex.socketjw.codec.Base64Encoder;

import solvotix.tsweb.juergenwagner.PacketReader;

public final class ClipTextHandler extends ClipFormatHandler {
	@Override
	public final boolean matches(int formatId) {
		return formatId == TEXT_FORMAT;
	}

	@Override
	public final int getFormatId() {
		return TEXT_FORMAT;
	}

	@Override
	public final void receive(PacketReader reader, int length, ClipSink sink) {
		String text = "";
		// A zero or negative length still starts a task, with empty text, so the browser side gets
		// a reply.
		if (length <= 0) {
			System.out.println("Clip length is unexpected: " + length);
		} else {
			int read = 0;
			try {
				while (read < length) {
					int value = reader.readByte();
					read++;
					if (value == 0) {
						break;
					}

					// Masking keeps the byte unsigned, so a byte 0xE9 becomes the char U+00E9
					// rather than a negative value.
					text = text + (char) (0x00ff & (value & 0xff));
				}

				// Skip what follows the terminating zero
				while (read < length) {
					reader.readByte();
					read++;
				}
				// Latin-1 chars back to bytes, decoded with the session's ANSI charset
				if (sink.getContext().ansiClipConversion.length() > 0)
					text = new String(text.getBytes("ISO-8859-1"), sink.getContext().ansiClipConversion);
			} catch (Exception e) {
			}
		}
		try {
			new Thread(new ClipTextTask(sink.getContext().sender, text, false, sink.getState()), "ClipBoardSend to browser").start();
		} catch (Throwable e) {
			System.out.println("Thread error: " + e.getMessage());
			return;
		}
	}

	@Override
	public final void send(ClipSink sink) {
		ClipboardState state = sink.getState();
		String clip = state.textClip(null);
		byte bytes[] = new byte[0];

		if (clip.length() != 0) {
			// The marker character is dropped and the clip is stored back with marker 2 before it
			// is decoded.
			clip = clip.substring(1);
			state.textClip("2" + clip);
			bytes = Base64Encoder.decode(clip);
			String text = "";

			try {

				text = new String(bytes, "UTF-8");
			} catch (Exception e1) {
			}
			try {

				// Existing CRLF pairs are collapsed first, so the next step does not turn them
				// into CR CR LF.
				text = text.replace("\r\n", "\n");
			} catch (Exception e) {
			}
			try {

				// Line ends become CRLF, so "a\nb" becomes "a\r\nb", and a NUL ends the text.
				text = text.replace("\n", "\r\n") + "\0";
			} catch (Exception e) {
			}
			try {
				if ((sink.getContext() != null) && (sink.getContext().ansiClipConversion.length() > 0)) {
					// ansiClipConversion is the charset name; an unknown name is cleared and the
					// platform default is used.
					bytes = text.getBytes(sink.getContext().ansiClipConversion);
				} else {
					bytes = text.getBytes();
				}
			} catch (Exception e) {
				try {
					if (sink.getContext() != null) {
						sink.getContext().ansiClipConversion = "";
					}
					bytes = text.getBytes();
				} catch (Exception e1) {
				}
			}
		}

		// A clip that produced bytes is written and the method ends; an empty or absent clip falls
		// through to the single-newline reply below.
		if (bytes.length > 0) {
			sink.write(bytes, bytes.length);
			return;
		}

		String text = "\n";
		try {
			if ((sink.getContext() != null) && (sink.getContext().ansiClipConversion.length() > 0)) {
				bytes = text.getBytes(sink.getContext().ansiClipConversion);
			} else {
				bytes = text.getBytes();
			}
		} catch (Exception e) {
			try {
				if (sink.getContext() != null) {
					sink.getContext().ansiClipConversion = "";
				}
				bytes = text.getBytes();
			} catch (Exception e1) {
			}
		}
		sink.write(bytes, bytes.length);
	}
}
