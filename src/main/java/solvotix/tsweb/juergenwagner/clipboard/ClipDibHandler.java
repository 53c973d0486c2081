/*
 * Moves bitmap clipboard data between the remote session and the browser. receive reads length
 * bytes of device-independent bitmap from the packet reader, decodes them with BmpCodec,
 * re-encodes the picture as PNG and hands a base64 data URL to a ClipImageTask on its own thread.
 * A bitmap that cannot be decoded or converted becomes a single-space text reply through
 * ClipTextTask instead. send goes the other way: it takes the browser's stored image clip, drops
 * its one-character marker, turns a PNG data URL back into DIB bytes and writes them to the sink,
 * writing an empty block when nothing usable is there.
 */
package solvotix.tsweb.juergenwagner.clipboard;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.selranex.socketjw.codec.Base64Encoder;

import solvotix.tsweb.juergenwagner.PacketReader;

public final class ClipDibHandler extends ClipFormatHandler {
    @Override
    public final boolean matches(int formatId) {
        return formatId == DIB_FORMAT;
    }

    @Override
    public final int getFormatId() {
        return DIB_FORMAT;
    }

    @Override
    public final void receive(PacketReader reader, int length, ClipSink sink) {
        try {
            // Math.max keeps a negative length from throwing on allocation; the loop then reads
            // nothing, so a length of -1 yields an empty array and goes down the decode path.
            byte raw[] = new byte[Math.max(length, 0)];

            for (int index = 0; index < length; index++) {
                raw[index] = (byte) reader.readByte();
            }

            Image image = BmpCodec.decode(new ByteArrayInputStream(raw));

            if (image != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                // The first PNG writer found is used; next() throws if there is none, which lands
                // in the outer catch and its text reply.
                ImageWriter writer = ImageIO.getImageWritersByMIMEType("image/" + "png").next();
                ImageOutputStream imageOut = ImageIO.createImageOutputStream(out);
                writer.setOutput(imageOut);

                BufferedImage buffered;

                // The writer needs a RenderedImage, so any other Image is first drawn onto an ARGB
                // buffer of the same width and height.
                if (image instanceof BufferedImage) {
                    buffered = (BufferedImage) image;
                } else {
                    buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);

                    Graphics2D g = buffered.createGraphics();
                    g.drawImage(image, 0, 0, null);
                    g.dispose();
                }

                writer.write(null, new IIOImage(buffered, null, null), null);

                // The image stream is flushed and closed before toByteArray so every encoded byte
                // has reached the byte array.
                imageOut.flush();
                out.flush();
                imageOut.close();

                writer.dispose();

                byte png[] = out.toByteArray();
                // The prefix built here matches the one send checks for, so an image stored back
                // by the browser in this form converts again.
                String dataUrl = "data:image/" + "png" + ";base64," + Base64Encoder.encode(png);

                try {
                    new Thread(new ClipImageTask(sink.getContext().sender, dataUrl, sink.getState()), "Image clipBoardSend to browser").start();
                } catch (Throwable e3) {
                    System.out.println("Image handler error: " + e3.getMessage());
                    return;
                }
            } else {
                try {
                    // An undecodable bitmap still produces a reply, a single space as text, so a
                    // request waiting on the clipboard state is woken rather than left blocked.
                    new Thread(new ClipTextTask(sink.getContext().sender, " ", true, sink.getState()), "Unicode clipBoardSend to browser on image fail").start();
                } catch (Throwable e2) {
                    System.out.println("Unicode handler error on image fail: " + e2.getMessage());
                    return;
                }
            }
        } catch (Exception e) {
            // a bitmap that fails to convert is answered like one that cannot be decoded
            System.out.println("Image handler error: " + e.getMessage());
            new Thread(new ClipTextTask(sink.getContext().sender, " ", true, sink.getState()), "Unicode clipBoardSend to browser on image fail").start();
        }
    }

    @Override
    public final void send(ClipSink sink) {
        byte dib[] = new byte[0];
        ClipboardState state = sink.getState();
        String clip = state.imageClip(null);

        // The clip's first character is a marker; it is dropped here, and the clip is stored back
        // with marker 2 before conversion.
        if (clip.length() != 0) {
            clip = clip.substring(1);
            state.imageClip("2" + clip);
            if (clip.startsWith("data:image/png;base64,")) {
                String base64 = clip.substring("data:image/png;base64,".length());
                byte png[] = Base64Encoder.decode(base64);

                // A clip that is not a PNG data URL, or whose PNG fails to read, leaves dib empty,
                // so a zero-length block is written.
                try {
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
                    BmpCodec codec = new BmpCodec();
                    dib = codec.encode(image, image.getWidth(), image.getHeight());
                } catch (Exception e) {
                    System.err.println("Failed to decode DIB: " + e);
                    e.printStackTrace(System.out);
                }
            }
        }

        // The empty block is written too, so the request gets a reply when no image is available.
        try {
            sink.write(dib, dib.length);
        } catch (Exception io) {
            System.err.println("Failed to send DIB: IOException");
        }
    }
}
