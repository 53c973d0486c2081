/*
 * Builds the whole ICO file in one byte array, then writes it in a single call.
 */
package com.selranex.socketjw;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

// Writes an image as a single-image 32-bpp ICO (ICONDIR, one entry, BITMAPINFOHEADER at offset 22,
// bottom-up BGRA pixels, AND mask); RdpScreenSession patches it into a CUR.
public final class IconWriter {
	public static void write(BufferedImage image, OutputStream out) throws IOException {
		int w = image.getWidth();
		int h = image.getHeight();
		// Each AND-mask row is padded to a 4-byte boundary; w=16 gives ((16+31)/32)*4 = 4 bytes a
		// row.
		int maskStride = ((w + 31) / 32) * 4;
		// For 16x16 this is 40 + 1024 + 64 = 1128, so the array is 1150 bytes.
		int dataSize = 40 + w * h * 4 + maskStride * h;
		byte[] b = new byte[22 + dataSize];
		// ICONDIR: reserved, type 1 (icon), one image
		putShort(b, 2, 1);
		putShort(b, 4, 1);
		// ICONDIRENTRY
		b[6] = (byte) (w >= 256 ? 0 : w);
		b[7] = (byte) (h >= 256 ? 0 : h);
		putShort(b, 10, 1); // planes
		putShort(b, 12, 32); // bits per pixel
		putInt(b, 14, dataSize);
		// The image data starts right after the 6-byte ICONDIR and the 16-byte entry, at offset
		// 22.
		putInt(b, 18, 22);
		// BITMAPINFOHEADER, height counts XOR and AND bitmaps
		putInt(b, 22, 40);
		putInt(b, 26, w);
		// Doubled, because the header's height covers both the colour bitmap and the mask.
		putInt(b, 30, h * 2);
		putShort(b, 34, 1);
		putShort(b, 36, 32);
		// Offset 62 = 22 + 40, the first byte after the BITMAPINFOHEADER.
		int pos = 62;
		int maskPos = pos + w * h * 4;
		// Rows are written bottom-up, as bitmaps store them.
		for (int y = h - 1; y >= 0; y--) {
			for (int x = 0; x < w; x++) {
				int argb = image.getRGB(x, y);
				// Low byte first, so an ARGB pixel is stored as B, G, R, A.
				b[pos++] = (byte) argb;
				b[pos++] = (byte) (argb >> 8);
				b[pos++] = (byte) (argb >> 16);
				b[pos++] = (byte) (argb >> 24);
				// Mask bits are most significant first, so x=9 sets bit 0x40 in the row's second
				// byte.
				if ((argb >>> 24) == 0) // transparent
					b[maskPos + x / 8] |= (byte) (0x80 >> (x % 8));
			}
			maskPos += maskStride;
		}
		out.write(b);
	}

	private static void putShort(byte[] b, int pos, int v) {
		// Little-endian, as ICO fields are.
		b[pos] = (byte) v;
		b[pos + 1] = (byte) (v >> 8);
	}

	private static void putInt(byte[] b, int pos, int v) {
		putShort(b, pos, v);
		putShort(b, pos + 2, v >> 16);
	}
}
