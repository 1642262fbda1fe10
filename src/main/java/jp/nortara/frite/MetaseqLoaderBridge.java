/*
 * Static native entry points that load, count, clear and call models, with no Java logic.
 */
package jp.nortara.frite;

public final class MetaseqLoaderBridge {

	public static native boolean loadModelJNI(String pModelPath, float scale);

	public static native void clearModelsJNI();

	public static native int getNModelsJNI();

	public static native void callModelJNI(int pIndex);

}
