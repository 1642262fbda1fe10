/*
 * Adapts a native hand-pose analysis to the Detector interface with one target and a 12-value pose
 * matrix. Frames go to Preview.poseEstimationJNI, and results are read from DemoRenderer static
 * methods. setConfig only marks the detector ready, startDetect moves ready to running, detect
 * forwards frames only while running, stopDetect returns to ready, and reset frees native analysis
 * memory through Preview and returns to unloaded. Tracking and pose getters read DemoRenderer
 * state without consulting the status, and no projection parameters are supplied.
 */
package jp.nortara.ar;

import jp.co.belrifen.DemoRenderer;
import jp.co.belrifen.Preview;
import jp.nortara.frite.Log;

import org.json.JSONObject;

public class TenohiraDetector implements Detector {
    private static final String CNAME = TenohiraDetector.class.getSimpleName();
    private static final String DETECTOR_NAME = "tenohira";

    /**
     * Twelve doubles are copied from DemoRenderer.getModelViewMatrix(0), so callers size their
     * arrays by getPoseMatrixSize().
     */
    private static final int POSE_MATRIX_SIZE = 12;
    private Detector.StatusListener mStatusListener;
    /**
     * Passed unchanged as the last argument of every poseEstimationJNI call; nothing in this class
     * assigns it after construction.
     */
    private int autoThresholdMode = AutoThresholdStatus.TRUE;

    // 1: new, 2: initialized, 4: detecting
    private int mStatus = STATUS_UNLOAD;

    public static class AutoThresholdStatus {
        public static final int FALSE=0;
        public static final int TRUE=3;
    }

    @Override
    public boolean setConfig(JSONObject conf) {
        // conf is ignored and no native setup happens here; the detector becomes ready and true is
        // returned.
        mStatus = STATUS_READY;

        if (mStatusListener != null) {
            mStatusListener.onReady(DETECTOR_NAME);
        }

        return true;
    }

    @Override
    public boolean registerTargets(String targetDir) {
        // Targets are not loaded from disk: the directory form reports success without reading
        // targetDir, while the bin/index form below reports failure.
        return true;
    }

    @Override
    public boolean registerTargets(String binPath, String indexPath) {
        return false;
    }

    @Override
    public boolean addTarget(String targetDir) {
        return true;
    }

    @Override
    public void clearTarget() {
        return;
    }

    @Override
    public void reset() {
        // Native analysis memory is freed first; once unloaded, startDetect returns false until
        // setConfig runs again.
        Preview.releaseAnalysisMemoryJNI();

        mStatus = STATUS_UNLOAD;

        if (mStatusListener != null) {
            mStatusListener.onReset();
        }
    }

    @Override
    public boolean startDetect() {
        boolean isStarted = false;
        switch (mStatus) {
            case STATUS_UNLOAD:
                isStarted = false;
                break;
            // Falls through: starting while already running logs a warning but still returns true
            // and fires onStartDetect again. A status matching no case leaves isStarted false.
            case STATUS_RUN:
                Log.w(CNAME,"TenohiraDetector has already worked.");
            case STATUS_READY:
                isStarted = true;
                mStatus = STATUS_RUN;
                if (mStatusListener != null) {
                    mStatusListener.onStartDetect();
                }
                break;
        }
        return isStarted;
    }

    @Override
    public boolean detect(byte[] image, int width, int height) {
        boolean r = false;
        if(mStatus == STATUS_RUN) {
            // The native outcome is not checked; true only means the frame was handed over while
            // running.
            Preview.poseEstimationJNI(image, width, height, autoThresholdMode);
            r = true;
        } else {
            Log.d(CNAME,"detector is not started");
        }
        return r;
    }

    @Override
    public void stopDetect() {
        switch (mStatus) {
            // Falls through: stopping when ready warns but still fires onStopDetect. Unloaded
            // matches no case, so nothing happens.
            case STATUS_READY:
                Log.w(CNAME,"TenohiraDetector doesn't work.");
            case STATUS_RUN:
                mStatus = STATUS_READY;
                if (mStatusListener != null) {
                    mStatusListener.onStopDetect();
                }
                break;
        }
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public String getDetectorName() {
        return DETECTOR_NAME;
    }

    @Override
    public int getPoseMatrixSize() {
        return POSE_MATRIX_SIZE;
    }

    @Override
    public int getTargetCount() {
        return 1;
    }

    @Override
    public int getTrackingCount() {
        int count = 0;
        // The count is 0 or 1, taken from DemoRenderer's success flag.
        if(DemoRenderer.isAnalysisSuccess()) {
            count ++;
        }
        return count;
    }

    @Override
    public int getTrackingResult(int targetId) {
        int r = 0;
        // targetId is ignored because there is a single target; 1 means tracked and 0 means not.
        if(DemoRenderer.isAnalysisSuccess()) {
            r = 1;
        }
        return r;
    }

    @Override
    public boolean getTrackingResults(int[] out) {
        boolean r = false;
        // Needs a non-null array of at least one entry; only out[0] is written, and a shorter
        // array returns false with out untouched.
        if(out!=null && out.length >= getTargetCount()) {
            out[0] = getTrackingResult(0);
            r = true;
        }
        return r;
    }

    @Override
    public boolean getPoseMatrix(int targetId, double[] out) {
        boolean r = false;
        // targetId is ignored and matrix index 0 is always read; the source array must hold at
        // least 12 values or arraycopy throws.
        if(out!=null && out.length >= POSE_MATRIX_SIZE) {
            double[] src = DemoRenderer.getModelViewMatrix(0);
            System.arraycopy(src, 0, out, 0, POSE_MATRIX_SIZE);
            r = true;
        }
        return r;
    }

    @Override
    public boolean getProjectionParams(float[] out) {
        // No projection parameters are supplied; out is left untouched in both variants.
        return false;
    }

    @Override
    public boolean getProjectionParamsWithRotation(float[] out, int rotation) {
        return false;
    }

    @Override
    public int getFrameWindowSize(){
        return 0;
    }

    @Override
    public boolean drawProcFrame(int texid) {
        return false;
    }

    @Override
    public void releaseProcFrames(){}

    @Override
    public void setStatusListener(Detector.StatusListener listener) {
        // Stored as given; passing null stops all later notifications, since each notify site
        // checks for null first.
        this.mStatusListener = listener;
    }

    @Override
    public void changeRotation(int deviceOrientation, int viewOrientation, int cameraSensorOrientation, boolean facingFront) {
    }
    @Override
    public void setOpenedPreviewSize(int width, int height) {
    }
    @Override
    public boolean drawForeGroundFrame() {
        return false;
    }
    @Override
    public void setMode(String name, boolean value) {
    }
    @Override
    public boolean isDrawForeGround() {
        return false;
    }
    @Override
    public boolean drawMask() {
        return false;
    }

    @Override
    public boolean handleComponentMessage(JSONObject msg) {
        return false;
    }
}
