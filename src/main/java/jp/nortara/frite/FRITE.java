/*
 * Static facade over native code for tracker and target configuration, a preview texture and the
 * preview frames fed into it. Each public method forwards its arguments unchanged to a private
 * native method, so whatever state these calls build lives on the native side, shared by all
 * callers in the process. The short forms of preview input and readback pass preview id 0, while
 * drawPreviewTexture keeps its own native entry without an id. Any call made before the library
 * that provides these natives is loaded throws UnsatisfiedLinkError.
 */
package jp.nortara.frite;

public final class FRITE {

	public static boolean isConfigLoaded() {
		return isConfigLoadedJNI();
	}

	public static boolean loadTrackerConfig(String configFilePath, int es_version) {
		return loadTrackerConfigJNI(configFilePath, es_version);
	}

	public static boolean loadTargetsConfig(String targetsFilePath, String targetsDir) {
		return loadTargetsConfigJNI(targetsFilePath, targetsDir);
	}

	public static void clearConfig() {
		clearConfigJNI();
	}

	public static void initPreviewTexture(int es_version) {
		initPreviewTextureJNI(es_version);
	}

	/**
	 * The debug flag reaches native code as its draw_border argument.
	 */
	public static void drawPreviewTexture(boolean debug) {
		drawPreviewTextureJNI(debug);
	}

	public static void drawPreviewTextureWithId(long preview_id, boolean debug) {
		drawPreviewTextureWithIdJNI(preview_id, debug);
	}

	public static void clearPreviewTexture() {
		clearPreviewTextureJNI();
	}

	public static void inputPreview(byte[] data) {
		inputPreviewWithId(data, 0);
	}

	public static void inputPreviewWithId(byte[] data, long preview_id) {
		inputPreviewJNI(data, preview_id);
	}

	public static void inputPreviewImg(String imagePath) {
		inputPreviewImgWithId(imagePath, 0);
	}

	public static void inputPreviewImgWithId(String imagePath, long preview_id) {
		inputPreviewImgJNI(imagePath, preview_id);
	}

	/**
	 * This returns nothing, so any frame size it reports must come back through the caller's
	 * array. setFrameSize hands its array over in the same way.
	 */
	public static void getFrameSize(int[] frame_size) {
		getFrameSizeJNI(frame_size);
	}

	public static void setFrameSize(int[] frame_size) {
		setFrameSizeJNI(frame_size);
	}

	/**
	 * The caller supplies and owns the byte buffer; this method allocates nothing.
	 */
	public static void getPreviewRGBA(byte[] data) {
		getPreviewRGBAWithId(data, 0);
	}

	public static void getPreviewRGBAWithId(byte[] data, long preview_id) {
		getPreviewRGBAJNI(data, preview_id);
	}

	public static void changeRotation(int rotation) {
		changeRotationJNI(rotation);
	}

	private static native void clearConfigJNI();

	private static native void initPreviewTextureJNI(int es_version);

	private static native void drawPreviewTextureJNI(boolean draw_border);

	private static native void drawPreviewTextureWithIdJNI(long preview_id,
		boolean draw_border);

	private static native void clearPreviewTextureJNI();

	private static native void inputPreviewJNI(byte[] data, long preview_id);

	private static native void inputPreviewImgJNI(String imagePath, long preview_id);

	private static native boolean isConfigLoadedJNI();

	private static native boolean loadTrackerConfigJNI(String configFilePath, int es_version);

	private static native boolean loadTargetsConfigJNI(String targetsFilePath, String targetsDir);

	private static native void getFrameSizeJNI(int[] frame_size);

	private static native void setFrameSizeJNI(int[] frame_size);

	private static native void getPreviewRGBAJNI(byte[] result, long preview_id);

	private static native void changeRotationJNI(int rotation);
}
