package solvotix.tsweb.juergenwagner.clipboard;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts images to and from Windows bitmap data (BMP info header followed by pixel data).
 *
 */

public final class BmpCodec extends Component {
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

    public final byte[] encode(Image image, int w, int h) {
        try {
            out = new ByteArrayOutputStream();
            try {
                grabPixels(image, w, h);
                writeHeader();
                writePixels();
            } catch (Exception e_) {
                e_.printStackTrace();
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
        imageSize = (w * h * 3) + ((4 - ((w * 3) % 4)) * h);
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
        int currPos = imagesize - width - 1;
        int intlinecounter = currPos;
        if ((padding = 4 - ((width * 3) % 4)) == 4)
            padding = 0;
        try {
            for (int i = 0; i < imagesize; i++) {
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
            fileSize = fileSize + paddingTotal - padding;
            imageSize = imageSize + paddingTotal - padding;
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

    // reads at least required bytes and at most length bytes into an array of the given length
    private static byte[] readData(InputStream in, long length, long required) throws IOException {
        if (length < 0 || required < 0 || required > length || length > Integer.MAX_VALUE) {
            return null;
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        while (received.size() < required) {
            int n = in.read(chunk, 0, (int) Math.min(chunk.length, length - received.size()));
            if (n < 0) {
                return null;
            }
            received.write(chunk, 0, n);
        }
        byte[] data = new byte[(int) length];
        byte[] bytes = received.toByteArray();
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        return data;
    }

    public static Image decode(InputStream in) {
        try {
            byte[] information = new byte[40];
            in.read(information, 0, 40);
            int widht = ((information[7] & 0xFF) << 24) | ((information[6] & 0xFF) << 16) | ((information[5] & 0xFF) << 8) | ((information[4] & 0xFF) << 0);
            int hight = ((information[11] & 0xFF) << 24) | ((information[10] & 0xFF) << 16) | ((information[9] & 0xFF) << 8) | ((information[8] & 0xFF) << 0);
            int bitCount = ((information[15] & 0xFF) << 8) | ((information[14] & 0xFF) << 0);
            int imagesize = ((information[23] & 0xFF) << 24) | ((information[22] & 0xFF) << 16) | ((information[21] & 0xFF) << 8) | ((information[20] & 0xFF) << 0);
            int colorsUsed = ((information[35] & 0xFF) << 24) | ((information[34] & 0xFF) << 16) | ((information[33] & 0xFF) << 8) | ((information[32] & 0xFF) << 0);
            if (widht <= 0 || hight <= 0 || (long) widht * hight > Integer.MAX_VALUE)
                return null;
            if (bitCount <= 16 && colorsUsed > (1 << bitCount))
                return null;
            Image image = null;
            if (!((bitCount == 24) || (bitCount == 32))) {
                if (bitCount == 16) {
                    int numberofcolors;
                    if (colorsUsed > 0)
                        numberofcolors = colorsUsed;
                    else
                        numberofcolors = 1 << bitCount;
                    if (imagesize == 0)
                        imagesize = (((widht * bitCount + 31) & ~31) >> 3) * hight;
                    int[] table = new int[numberofcolors];
                    byte[] colortable = new byte[numberofcolors << 2];
                    in.read(colortable, 0, numberofcolors << 2);

                    int count = 0;
                    for (int i = 0; i < numberofcolors; i++) {
                        table[i] = 0xFF000000 | ((colortable[count + 2] & 0xFF) << 16) | ((colortable[count + 1] & 0xFF) << 8) | ((colortable[count] & 0xFF) << 0);
                        count += 4;
                    }

                    int padding = (imagesize / hight) - widht;
                    if (padding < 0)
                        return null;
                    byte[] data = readData(in, ((long) widht + padding) * hight, (2L * widht + padding) * hight);
                    if (data == null)
                        return null;
                    int[] pixel = new int[widht * hight];
                    count = 0;
                    for (int l = 0; l < hight; l++) {
                        for (int k = 0; k < widht; k++) {
                            pixel[(widht * (hight - l - 1)) + k] = table[data[count] & 0xFF] | (table[data[count + 1] & 0xFF] << 8);
                            count += 2;
                        }
                        count += padding;
                    }
                    image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(widht, hight, pixel, 0, widht));

                } else if (bitCount == 8) {
                    int numberofcolors;
                    if (colorsUsed > 0)
                        numberofcolors = colorsUsed;
                    else
                        numberofcolors = 1 << bitCount;
                    if (imagesize == 0)
                        imagesize = (((widht * bitCount + 31) & ~31) >> 3) * hight;

                    int[] table = new int[numberofcolors];
                    byte[] colortable = new byte[numberofcolors << 2];
                    in.read(colortable, 0, numberofcolors << 2);
                    int count = 0;
                    for (int i = 0; i < numberofcolors; i++) {
                        table[i] = 0xFF000000 | ((colortable[count + 2] & 0xFF) << 16) | ((colortable[count + 1] & 0xFF) << 8) | ((colortable[count] & 0xFF) << 0);
                        count += 4;
                    }

                    int padding = (imagesize / hight) - widht;
                    if (padding < 0)
                        return null;
                    byte[] data = readData(in, ((long) widht + padding) * hight, ((long) widht + padding) * hight);
                    if (data == null)
                        return null;
                    int[] pixel = new int[widht * hight];
                    count = 0;
                    for (int l = 0; l < hight; l++) {
                        for (int k = 0; k < widht; k++) {
                            pixel[(widht * (hight - l - 1)) + k] = table[data[count] & 0xFF];
                            count++;
                        }
                        count += padding;
                    }
                    image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(widht, hight, pixel, 0, widht));
                } else if (bitCount == 4) {
                    int numberofcolors;
                    if (colorsUsed > 0)
                        numberofcolors = colorsUsed;
                    else
                        numberofcolors = 1 << bitCount;
                    if (imagesize == 0)
                        imagesize = (((widht * bitCount + 31) & ~31) >> 3) * hight;
                    int tableindex = 0;
                    int[] table = new int[numberofcolors + 1];
                    byte[] colortable = new byte[numberofcolors << 2];
                    in.read(colortable, 0, numberofcolors << 2);
                    int count = 0;
                    for (int i = 0; i < numberofcolors; i++) {
                        table[tableindex] = 0xFF000000 | ((colortable[count + 2] & 0xFF) << 16) | ((colortable[count + 1] & 0xFF) << 8) | ((colortable[count] & 0xFF) << 0);
                        count += 4;

                        tableindex++;
                    }
                    int padding;
                    if ((padding = ((imagesize << 1) / hight) - widht) == 4)
                        padding = 0;

                    byte[] data = readData(in, ((long) (widht / 2) + padding) * hight, (((long) widht + 1) / 2) * hight);
                    if (data == null)
                        return null;
                    int[] pixel = new int[widht * hight];
                    count = 0;
                    for (int l = 0; l < hight; l++) {
                        for (int k = 0; k < widht - 1; k += 2) {
                            pixel[(widht * (hight - l - 1)) + k] = table[data[count] & 0x0F];
                            pixel[(widht * (hight - l - 1)) + k + 1] = table[(data[count] & 0xF0) / 0x0F];
                            System.out.print("1:" + (data[count] & 0x0F) + "\t");
                            System.out.print("2:" + ((data[count] & 0xF0) / 0x0F) + "\t");
                            count++;
                        }
                    }

                    image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(widht, hight, pixel, 0, widht));
                } else {
                    image = null;
                }
            } else {
                int pixeloffset = 3;
                if (bitCount == 32)
                    pixeloffset = 4;
                int padding = (imagesize / hight) - (widht * pixeloffset);
                if (padding < 0)
                    return null;
                byte[] data = readData(in, ((long) widht + padding) * pixeloffset * hight, ((long) widht * pixeloffset + padding) * hight);
                if (data == null)
                    return null;
                int[] pixel = new int[hight * widht];

                int count = 0;
                for (int l = 0; l < hight; l++) {
                    for (int k = 0; k < widht; k++) {
                        pixel[(widht * (hight - l - 1)) + k] = 0xFF000000 | ((data[count + 2] & 0xFF) << 16) | ((data[count + 1] & 0xFF) << 8) | ((data[count] & 0xFF) << 0);
                        count += pixeloffset;
                    }
                    count += padding;
                }
                image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(widht, hight, pixel, 0, widht));

            }
            in.close();
            return image;

        } catch (Exception e) {
            // unreadable data yields no image
        }
        return null;
    }
}
