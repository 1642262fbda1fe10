/*
 * Static facade over native code: each public method hands its arguments straight to a private
 * native method and returns that method's result unchanged. The only extra step is in
 * createMultiInstanceWithStartPoints, which adds the array length as a separate argument so the
 * native side receives the flat float array together with its size. The class has no fields; every
 * setting it passes on is kept only behind the native calls.
 */
package jp.nortara.frite.hideengine;

public final class HideEngine {
    public static void drawPreviewTextureFG(int degree) {
        drawPreviewTextureFGJNI(degree);
    }

    public static void setSkyLimit(int sky_limit) {
        HEsetSkyLimit(sky_limit);
    }

    public static void setCloudySkyLimit(int cloud_limit) {
        HEsetCloudySkyLimit(cloud_limit);
    }

    public static void setNightLimit(int night_limit) {
        HEsetNightLimit(night_limit);
    }

    public static void setCableReductionLimit(int cable_limit) {
        HEsetCableReductionLimit(cable_limit);
    }

    public static void setCableReductionNum(int reduction_num) {
        HEsetCableReductionNum(reduction_num);
    }

    public static boolean createMultiInstance(int num, int id) {
        return HEcreateMultiInstance(num, id);
    }

    public static boolean createMultiInstanceWithStartPoints(float[] startPointsList, int instanceNum) {
        // startPointsList must not be null: its length is read here, in Java, before the native
        // call, so a null argument throws NullPointerException. The length passed is the whole
        // array, not instanceNum.
        return HEcreateMultiInstanceWithStartPoints(startPointsList, startPointsList.length, instanceNum);
    }

    public static void removeAllInstance() {
        HEremoveAllInstance();
    }

    public static void setImageSize(int width, int height) {
        HEsetImageSize(width, height);
    }

    private static native void drawPreviewTextureFGJNI(int degree);

    private static native void HEsetSkyLimit(int sky_limit);

    private static native void HEsetCloudySkyLimit(int cloud_limit);

    private static native void HEsetNightLimit(int night_limit);

    private static native void HEsetCableReductionLimit(int cable_limit);

    private static native void HEsetCableReductionNum(int reduction_num);

    private static native boolean HEcreateMultiInstance(int num, int id);

    private static native boolean HEcreateMultiInstanceWithStartPoints(float[] startPointsList, int arrayLength, int instanceNum);

    private static native void HEremoveAllInstance();

    private static native void HEsetImageSize(int width, int height);
}
