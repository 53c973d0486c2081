/*
 * Turns an AWT Image into a headerless 24-bit bitmap, a 40-byte info header followed by bottom-up
 * BGR rows, and turns such data back into an Image. encode must call grabPixels before
 * writeHeader, because grabbing sets the width, height and imageSize that the header writes.
 * writePixels then reads the grabbed array and writes to the shared out stream. decode is static
 * and builds a complete BMP file in memory so that ImageIO can read it.
 */
package solvotix.tsweb.juergenwagner.clipboard;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Converts images to and from Windows bitmap data (BMP info header followed by pixel data).
 *
 */

public final class BmpCodec extends Component {
    /**
     * The constructor defaults to a 40-byte header, one plane, 24 bits per pixel and no
     * compression; grabPixels fills in the size fields.
     */
    private int fileSize;
    private int headerSize;
    private int width;
    private int height;
    private int planes;
    private int bitCount;
    private int compression;
    private int imageSize;
    private int xPixelsPerMeter;
    private int yPixelsPerMeter;
    private int colorsUsed;
    private int colorsImportant;
    private int[] pixels;
    private OutputStream out;

    public BmpCodec() {
        fileSize = 0;
        headerSize = 0x28;
        width = 0;
        height = 0;
        planes = 1;
        bitCount = 0x18;
        compression = 0;
        imageSize = 0x30000;
        xPixelsPerMeter = 0;
        yPixelsPerMeter = 0;
        colorsUsed = 0;
        colorsImportant = 0;
    }

    /**
     * Exceptions are printed rather than thrown, and the bytes written so far are returned, so a
     * failure yields a short or empty array.
     */
    public final byte[] encode(Image image, int w, int h) {
        try {
            out = new ByteArrayOutputStream();
            try {
                grabPixels(image, w, h);
                writeHeader();
                writePixels();
            } catch (Exception e) {
                e.printStackTrace();
            } ;
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ((ByteArrayOutputStream)out).toByteArray();
    }

    private boolean grabPixels(Image image, int w, int h) {
        pixels = new int[w * h];
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, w, h, pixels, 0, w);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        // Each row takes three bytes per pixel, rounded up to a multiple of four. For w = 5, 15
        // bytes become 16, and h = 2 gives 32.
        imageSize = ((w * 3 + 3) & ~3) * h;
        fileSize = 14 + 40 + imageSize;
        width = w;
        height = h;
        return true;
    }

    // rows are written bottom-up, each padded to a multiple of four bytes
    private void writePixels() {
        byte[] pixel = new byte[3];
        int padding = 0;
        int imagesize = width * height;
        int linecounter = 1;
        int paddingTotal = 0;
        // Starts at the first pixel of the last row. After each row, intlinecounter steps back one
        // row, and the currPos++ below lands on the start of the row above. With width 5 and
        // height 2, indices 5 to 9 are written first, then intlinecounter goes from 4 to -1 and
        // currPos becomes 0.
        int currPos = imagesize - width;
        int intlinecounter = currPos - 1;
        // Width 5 gives 4 - 15 % 4 = 1 pad byte per row; a row already a multiple of four gets 0.
        if ((padding = 4 - ((width * 3) % 4)) == 4)
            padding = 0;
        try {
            for (int i = 0; i < imagesize; i++) {
                // The low byte of an ARGB int is blue, so the bytes go out as blue, green, red,
                // and alpha is dropped.
                pixel[0] = (byte)pixels[currPos];
                pixel[1] = (byte)(pixels[currPos] >> 8);
                pixel[2] = (byte)(pixels[currPos] >> 16);
                out.write(pixel);
                if (linecounter == width) {
                    paddingTotal += padding;
                    for (int p = 1; p <= padding; p++) {
                        out.write(0);
                    }
                    linecounter = 1;
                    intlinecounter -= width;
                    currPos = intlinecounter;
                } else {
                    linecounter++;
                }
                currPos++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeHeader() {
        try {
            out.write(intBytes(headerSize));
            out.write(intBytes(width));
            out.write(intBytes(height));
            out.write(shortBytes(planes));
            out.write(shortBytes(bitCount));
            out.write(intBytes(compression));
            out.write(intBytes(imageSize));
            out.write(intBytes(xPixelsPerMeter));
            out.write(intBytes(yPixelsPerMeter));
            out.write(intBytes(colorsUsed));
            out.write(intBytes(colorsImportant));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Little-endian, the byte order bitmap headers use.
     */
    private static byte[] shortBytes(int value) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte)value;
        bytes[1] = (byte)(value >> 8);
        return bytes;
    }

    private static byte[] intBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)value;
        bytes[1] = (byte)(value >> 8);
        bytes[2] = (byte)(value >> 16);
        bytes[3] = (byte)(value >>> 24);
        return bytes;
    }

    /**
     * Reads four bytes as a little-endian int.
     */
    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }

    // A DIB is a BMP file without its 14-byte file header: one is put in front and ImageIO reads it.
    public static Image decode(InputStream in) {
        try {
            byte[] dib = in.readAllBytes();
            in.close();
            int headerSize = readInt(dib, 0);
            // bitCount sits at byte 14 and the colour count at byte 32 of the info header. A zero
            // count at 8 bits or fewer means the full 2^bitCount palette.
            int bitCount = (dib[14] & 0xFF) | ((dib[15] & 0xFF) << 8);
            int colorsUsed = readInt(dib, 32);
            if (colorsUsed == 0 && bitCount <= 8)
                colorsUsed = 1 << bitCount;
            // the pixels follow the header, the three BI_BITFIELDS masks of a 40-byte header and the colour table
            int offset = 14 + headerSize + ((headerSize == 40 && readInt(dib, 16) == 3) ? 12 : 0) + (colorsUsed << 2);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            // 0x4D42 written low byte first is the "BM" signature. It is followed by the total
            // size, a reserved zero and the pixel offset.
            file.write(shortBytes(0x4D42));
            file.write(intBytes(14 + dib.length));
            file.write(intBytes(0));
            file.write(intBytes(offset));
            file.write(dib);
            return ImageIO.read(new ByteArrayInputStream(file.toByteArray()));
        } catch (Exception e) {
            // unreadable data yields no image
        }
        return null;
    }
}
