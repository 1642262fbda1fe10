/*
 * Static wrappers over native pose estimation and native memory release, with the two native
 * libraries loaded when the class initializes. onPreviewFrame sends a frame together with this
 * instance's autoThresholdMode_ as the flag. MotionPlay.surfaceDestroyed uses releaseRenderMemory.
 */
package jp.co.belrifen;

public class Preview {

        static{
            System.loadLibrary("TENORIN_CORE");
            System.loadLibrary("renderer_v2");
        }

       //surface退避/復元時にレンダリングのSurface関係をリセットするためのオブジェクト

        public int autoThresholdMode_ = AutoThresholdStatus.TRUE;

        public Preview() {
        }

        public void pauseCamera() {
        }

        public static void releaseAnalyzeMemory() {
            releaseAnalysisMemoryJNI();
        }

        public static void releaseRenderMemory() {
            destroyRenderer();
        }

        public void onPreviewFrame(byte[] data, int width, int height) {
            // A null frame is dropped and never reaches native code; the boolean that native code
            // returns is discarded.
            if( data == null ){
                return;
            }
            poseEstimationJNI(data, width, height, autoThresholdMode_);
        }
    
        public static boolean poseEstimationJNI(byte[] pixels, int width, int height, int iFlag) {
            return PoseEstimationJNI(pixels, width, height, iFlag);
        }

        private static native boolean PoseEstimationJNI(byte[] pixels, int width, int height, int iFlag);

        public static void releaseAnalysisMemoryJNI() {
            ReleaseAnalysisMemoryJNI();
        }

        private static native void ReleaseAnalysisMemoryJNI();

        public static void destroyRenderer() {
            DestroyRendererJNI();
        }

        private static native void DestroyRendererJNI();
}
