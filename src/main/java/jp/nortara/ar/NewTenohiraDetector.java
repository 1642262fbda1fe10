/*
 * Adapts a native hand-pose analysis, reached through static TenorinIF calls, to the Detector
 * interface with one target and a 16-value pose matrix. setConfig initializes the native side and
 * makes the detector ready. startDetect moves it to running, and only while running does detect
 * pass camera frames to PoseEstimation. stopDetect returns it to ready, and reset releases native
 * memory and returns it to unloaded. Tracking and pose queries read native state directly, without
 * checking the status, and setConfig, startDetect, stopDetect and reset each notify the
 * StatusListener when one is set.
 */
package jp.nortara.ar;

import jp.co.belrifen.TenorinIF;
import jp.nortara.frite.Log;

import org.json.JSONObject;

public class NewTenohiraDetector implements Detector {
    private static final String CNAME = TenohiraDetector.class.getSimpleName();
    private static final String DETECTOR_NAME = "tenohira";

    /**
     * Sixteen doubles, a 4x4 matrix as read from GetModelViewMatrix4x4; getPoseMatrix copies
     * exactly this many.
     */
    private static final int POSE_MATRIX_SIZE = 16;
    private Detector.StatusListener mStatusListener;
    /**
     * Passed unchanged as the last argument of every PoseEstimation call; nothing in this class
     * assigns it after construction.
     */
    private int autoThresholdMode = AutoThresholdStatus.TRUE;

    // 1: new, 2: initialized, 4: detecting
    private int mStatus = STATUS_UNLOAD;

    /**
     * Integer codes for the auto-threshold argument of PoseEstimation; only TRUE is used in this
     * class.
     */
    public static class AutoThresholdStatus {
        public static final int FALSE=0;
        public static final int TRUE=3;
    }

    @Override
    public boolean setConfig(JSONObject conf) {
        // The config object is ignored; the status becomes ready before native init runs, and true
        // is returned whenever TenorinIF.init() returns normally.
        mStatus = STATUS_READY;

        TenorinIF.init();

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
        // Native analysis memory is freed before the status drops to unloaded, so a later
        // startDetect returns false until setConfig runs again.
        TenorinIF.ReleaseAnalysisMemory();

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
            // The native outcome is not checked here; true only means the frame was handed over
            // while running.
            TenorinIF.PoseEstimation(image, width, height, autoThresholdMode);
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
        // The count is 0 or 1, taken from the native success flag.
        if(TenorinIF.isAnalysisSuccess()) {
            count ++;
        }
        return count;
    }

    @Override
    public int getTrackingResult(int targetId) {
        int r = 0;
        // targetId is ignored because there is a single target; 1 means tracked and 0 means not.
        if(TenorinIF.isAnalysisSuccess()) {
            r = 1;
        }
        return r;
    }

    @Override
    public boolean getTrackingResults(int[] out) {
        boolean r = false;
        // Needs a non-null array of at least getTargetCount() = 1 entries; only out[0] is written,
        // and a shorter array returns false with out untouched.
        if(out!=null && out.length >= getTargetCount()) {
            out[0] = getTrackingResult(0);
            r = true;
        }
        return r;
    }

    @Override
    public boolean getPoseMatrix(int targetId, double[] out) {
        boolean r = false;
        // targetId is ignored; a null or shorter array returns false without calling native code,
        // and otherwise the first 16 native values fill out.
        if(out!=null && out.length >= POSE_MATRIX_SIZE) {
            double[] src = TenorinIF.GetModelViewMatrix4x4();
            System.arraycopy(src, 0, out, 0, POSE_MATRIX_SIZE);
            r = true;
        }
        return r;
    }

    @Override
    public boolean getProjectionParams(float[] out) {
        // Two fixed values go into out[0] and out[1] whatever the state; out must be non-null with
        // at least two entries, or the assignment throws.
        out[0] = 45f;
        out[1] = 1.3333f;
        return true;
    }

    @Override
    public boolean getProjectionParamsWithRotation(float[] out, int rotation) {
        // The rotation argument does not change the values written.
        out[0] = 45f;
        out[1] = 1.3333f;
        return true;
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
