/*
 * A static facade over native hand-pose analysis in the TENORIN_CORE library: pose estimation,
 * thresholds, results such as model-view matrices and fist detection, debug lines and a
 * human-image display. Each public method forwards straight to a private native method, so the
 * library must already be loaded, either by init or by another class that loads it. useTenorin is
 * a public flag that no code in this class reads.
 */
package jp.co.belrifen;

public class TenorinIF {

    public static boolean useTenorin = false;

    public static void init() {
        // Calling this again after the library is loaded has no further effect in the same class
        // loader.
        System.loadLibrary("TENORIN_CORE");
    }

    public static void ReleaseAnalysisMemory(){
        ReleaseAnalysisMemoryJNI();
    }

    public static boolean PoseEstimation(byte[] pixels, int width, int height, int iFlag) {
        // This native method is declared on this class, so JNI binds it separately from the method
        // of the same name in Preview.
        return PoseEstimationJNI(pixels, width, height, iFlag);
    }

    private static native boolean PoseEstimationJNI(byte[] pixels, int width, int height, int iFlag);
    private static native void ReleaseAnalysisMemoryJNI();
    private static native byte[] DisplayHumanImageJNI();
    private static native double[] GetModelViewMatrixJNI(int res);
    private static native double[] GetModelViewMatrix4x4JNI();
    private static native int[] GetDebugLinesJNI(int res);
    private static native boolean SetThresholdJNI(int[] iThreshold);
    private static native boolean isAnalysisSuccessJNI();
    private static native boolean isFistShapeJNI();
    private static native boolean DisplayHumanImageStartJNI();
    private static native boolean DisplayHumanImageEndJNI();
    private static native void SetAutoThresholdLinePosition(double y_position);

    public static boolean DisplayHumanImageStart() {
        return DisplayHumanImageStartJNI();
    }

    public static boolean DisplayHumanImageEnd() {
        return DisplayHumanImageEndJNI();
    }

    public static boolean isAnalysisSuccess(){ return isAnalysisSuccessJNI(); }

    public static byte[] DisplayHumanImage() {
        return DisplayHumanImageJNI();
    }

    public static double[] GetModelViewMatrix(int result_type) {
        return GetModelViewMatrixJNI(result_type);
    }

    public static double[] GetModelViewMatrix4x4() {
        return GetModelViewMatrix4x4JNI();
    }

    public static boolean SetThreshold(int[] iTthreshold) {
        return SetThresholdJNI(iTthreshold);
    }

    public static boolean isFistShape(){return isFistShapeJNI();}

    public static void SetAutoThresholdLinePositionJava(double y_position){
        // The public name wraps the private native method, whose name has no JNI suffix.
        SetAutoThresholdLinePosition(y_position);
    }

    public static int[] GetDebugLines(int resultType)
    {
        return GetDebugLinesJNI(resultType);
    }

}
