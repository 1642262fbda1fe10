package com.lanretix.ar.tenorin.util;

/**
 * Pixel format conversion for renderer captures.
 */
public class ImageDecoder {

	/**
	 * Converts width x height RGBA bytes into ARGB ints.
	 */
	public static void decodeRgbaToArgb(byte[] rgba, int[] argb, int width, int height) {
		int n = width * height;
		for (int i = 0; i < n; i++) {
			int p = i * 4;
			argb[i] = ((rgba[p + 3] & 0xff) << 24) | ((rgba[p] & 0xff) << 16)
					| ((rgba[p + 1] & 0xff) << 8) | (rgba[p + 2] & 0xff);
		}
	}
}
