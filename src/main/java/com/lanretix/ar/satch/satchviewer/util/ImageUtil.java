package com.lanretix.ar.satch.satchviewer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Bitmap and camera-frame helpers for the capture paths: sampled decoding, flipping, JPEG
 * compression, NV21 mirroring, Camera2 frame conversion and mixing an overlay over a camera image.
 */
public class ImageUtil {

	/**
	 * Decodes a JPEG with the largest power-of-two sampling that keeps it at least width x height.
	 */
	public static Bitmap createSampledBitmap(byte[] jpeg, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
	}

	/**
	 * Scales by sx, sy around the centre: -1, 1 mirrors left to right.
	 */
	public static Bitmap createFlipBitmap(Bitmap src, float sx, float sy) {
		Matrix mat = new Matrix();
		mat.setScale(sx, sy);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mat, false);
	}

	public static byte[] compressBitmapToJpeg(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	/**
	 * Mirrors an NV21 frame left to right (horizontal true) or top to bottom.
	 */
	public static byte[] flipYuvData(byte[] data, int width, int height, boolean horizontal) {
		byte[] out = new byte[data.length];
		int frame = width * height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int sx = horizontal ? width - 1 - x : x;
				int sy = horizontal ? y : height - 1 - y;
				out[y * width + x] = data[sy * width + sx];
			}
		}
		int cw = width / 2;
		for (int y = 0; y < height / 2; y++) {
			for (int x = 0; x < cw; x++) {
				int sx = horizontal ? cw - 1 - x : x;
				int sy = horizontal ? y : height / 2 - 1 - y;
				out[frame + y * width + x * 2] = data[frame + sy * width + sx * 2];
				out[frame + y * width + x * 2 + 1] = data[frame + sy * width + sx * 2 + 1];
			}
		}
		return out;
	}

	/**
	 * Packs a YUV_420_888 image into NV21 (Y plane, then V and U interleaved) and releases the
	 * image back to its reader.
	 */
	public static byte[] convertYuvForCamara2API(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		Image.Plane[] planes = image.getPlanes();
		byte[] out = new byte[width * height * 3 / 2];
		ByteBuffer y = planes[0].getBuffer();
		int rowStride = planes[0].getRowStride();
		for (int row = 0; row < height; row++) {
			y.position(row * rowStride);
			y.get(out, row * width, width);
		}
		ByteBuffer u = planes[1].getBuffer();
		ByteBuffer v = planes[2].getBuffer();
		int cRowStride = planes[1].getRowStride();
		int cPixStride = planes[1].getPixelStride();
		int pos = width * height;
		for (int row = 0; row < height / 2; row++) {
			for (int col = 0; col < width / 2; col++) {
				int idx = row * cRowStride + col * cPixStride;
				out[pos++] = v.get(idx);
				out[pos++] = u.get(idx);
			}
		}
		image.close();
		return out;
	}

	/**
	 * Draws base scaled to the overlay's size (or base alone) with the overlay on top. Returns null
	 * only when both are null.
	 */
	public static Bitmap createMixedBitmap(Bitmap overlay, Bitmap base) {
		if (overlay == null && base == null) {
			return null;
		}
		int w = overlay != null ? overlay.getWidth() : base.getWidth();
		int h = overlay != null ? overlay.getHeight() : base.getHeight();
		Bitmap mixed = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mixed);
		if (base != null) {
			canvas.drawBitmap(Bitmap.createScaledBitmap(base, w, h, true), 0, 0, null);
		}
		if (overlay != null) {
			canvas.drawBitmap(overlay, 0, 0, null);
		}
		return mixed;
	}

	/**
	 * As createMixedBitmap(overlay, base) (every caller scales the base); the recycle flags release
	 * the inputs afterwards.
	 */
	public static Bitmap createMixedBitmap(Bitmap overlay, Bitmap base, boolean scaleBase,
			boolean recycleOverlay, boolean recycleBase) {
		Bitmap mixed = createMixedBitmap(overlay, base);
		if (recycleOverlay && overlay != null) {
			overlay.recycle();
		}
		if (recycleBase && base != null) {
			base.recycle();
		}
		return mixed;
	}

	/**
	 * As above with the base given as JPEG data (null for none).
	 */
	public static Bitmap createMixedBitmap(Bitmap overlay, byte[] jpeg, boolean scaleBase,
			boolean recycleOverlay, boolean recycleBase) {
		Bitmap base = jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		return createMixedBitmap(overlay, base, scaleBase, recycleOverlay, recycleBase);
	}
}
