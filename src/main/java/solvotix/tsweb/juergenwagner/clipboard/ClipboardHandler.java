/*
 * Moves Unicode text between the remote clipboard and the browser side. receive copies the
 * announced number of bytes from the packet and hands them, with the sink's sender and state, to a
 * ClipTextTask on a new thread. send takes the stored Base64 text from the ClipboardState, decodes
 * it as UTF-8, turns it into NUL-terminated CRLF text in UTF-16LE and writes it to the sink.
 */
package solvotix.tsweb.juergenwagner.clipboard;

import com.selranex.socketjw.codec.Base64Encoder;
import solvotix.tsweb.juergenwagner.PacketReader;

/**
 * <p>Handler for Unicode clipboard format.</p>
 */
public final class ClipboardHandler extends ClipFormatHandler {

    @Override
    public final boolean matches(int formatId) {
        return (formatId == UNICODE_TEXT_FORMAT);
    }

    @Override
    public final int getFormatId() {
        return UNICODE_TEXT_FORMAT;
    }

    @Override
    public final void receive(PacketReader s, int formatSize, ClipSink sink) {
        // A size of zero or less still allocates one byte. When the copy throws, the length is cut
        // by one and retried, so no more than the available bytes are read, and any unfilled end
        // of data stays zero.
        byte[] data = new byte[formatSize > 0 ? formatSize : 1];

        //shrink the copied length until it fits the available data
        int chunkSize = data.length;

        while (true) {
            try {
                s.copyToArray(data, 0, s.position(), chunkSize);
                break;
            } catch (Exception e) {
                chunkSize--;
                if (chunkSize > 0) {
                    continue;
                } else {
                    break;
                }
            }
        }

        if (chunkSize > 0) {
            s.advance(chunkSize);
        }

        try {
            // The text task runs on its own thread so receive returns without waiting; a failure
            // to start it is only logged.
            Thread txtThread = new Thread(
                    new ClipTextTask(sink.getContext().sender, data,
                            true, sink.getState()),
                    "Unicode clipBoardSend to browser");
            txtThread.start();
        } catch (Throwable e) {
            System.out.println("Unicode handler error: " + e.getMessage());
        }
    }

    @Override
    public final void send(ClipSink sink) {
        ClipboardState state = sink.getState();

        String msg = state.textClip(null);
        byte[] result = null;

        if (msg.length() == 0) {
            result = new byte[0];
        } else {
            // The first character of the stored text is dropped, and the stored value is rewritten
            // with "2" in its place and the same Base64 payload.
            String b64Data = msg.substring(1);
            state.textClip("2" + b64Data);

            result = Base64Encoder.decode(b64Data);

            try {
                String str = new String(result, "UTF-8");

                // Existing CRLF pairs are first reduced to LF so they don't become CR CR LF; for
                // example "a\nb" becomes "a\r\nb\0", which is 10 bytes in UTF-16LE. If the
                // conversion throws, the decoded bytes are sent as they are.
                str = str.replace("\r\n", "\n").replace("\n", "\r\n") + "\0";
                result = str.getBytes("UTF-16LE");
            } catch (Exception ex) {
            }
        }

        //an empty text is sent as a single line break
        if (result.length > 0) {
            sink.write(result, result.length);
        } else {
            // The fallback line break is 2 bytes in UTF-16LE and has no NUL terminator.
            String str = "\n";
            byte[] data = result;

            try {
                data = str.getBytes("UTF-16LE");
            } catch (Exception ex) {
            }

            sink.write(data, data.length);
        }
    }

}
