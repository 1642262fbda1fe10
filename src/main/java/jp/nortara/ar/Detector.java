package jp.nortara.ar;

import org.json.JSONObject;

/**
 * Common interface for the detectors built by DetectorFactory. Getters report targets, tracking
 * results and projection data; engine methods configure and drive detection.
 */
public interface Detector {
    /**
     * Unloading status.
     */
    public static final int STATUS_UNLOAD = 0x01;

    /**
     * Ready status.
     */
    public static final int STATUS_READY  = 0x02;

    /**
     * Run status.
     */
    public static final int STATUS_RUN    = 0x04;

    /**
     * Sky extraction mode.
     */
    public static final String MODE_SKY_EXTRACTION = "skyExtraction";

    /**
     * Listener of detector status changes.
     *
     */
    public interface StatusListener {
        /**
         * Call when detector is ready.
         *
         * @param detectorName
         */
        public void onReady(String detectorName);

        /**
         * Call when detect start.
         */
        public void onStartDetect();

        /**
         * Call when detect stop
         */
        public void onStopDetect();

        /**
         * Call when detector is reset.
         */
        public void onReset();

        /**
         * Call when detector receive the event.
         * @param event
         * @param param
         */
        public void onEvent(String event, JSONObject param);
    }

    /*
     * Getter method
     */

    public String getDetectorName();

    /**
     * The status constants are distinct bits (0x01, 0x02, 0x04), so they can also be tested as
     * masks.
     */
    public int getStatus();

    /**
     * Get number of targets that the target config has.
     *
     * @return stored(registered) target num.
     */
    public int getTargetCount();

    /**
     * Get number of targets that is detected.
     */
    public int getTrackingCount();

    public int getTrackingResult(int index);

    public boolean getTrackingResults(int[] resutls);

    public int getPoseMatrixSize();

    public boolean getPoseMatrix(int index, double[] data);

    public boolean getProjectionParams(float[] data);

    public boolean getProjectionParamsWithRotation(float [] data, int windowrotation);

    /**
     * Return frame count in frame window (number of managed frames).
     * @return The size of the frame window
     */
    public int getFrameWindowSize();

    public void setStatusListener(StatusListener listener);

    /*
     * Engine specific method
     */

    public void setOpenedPreviewSize(int width, int height);

    public boolean setConfig(JSONObject config);

    public boolean registerTargets(String targetsconfig);

    /**
     * Overload that takes a targets directory along with the targets config.
     */
    public boolean registerTargets(String targetsconfig, String targetsdir);

    public boolean addTarget(String path);

    public void clearTarget();

    public void changeRotation(int orientation, int devOrientation, int displayRotation, boolean isDivide);

    public void setMode(String mode, boolean sw);

    public boolean startDetect();

    public void stopDetect();

    public void reset();

    /**
     * Takes one preview frame as raw bytes with its width and height.
     */
    public boolean detect(byte[] data, int width, int height);

    public boolean drawProcFrame(int angle);

    public boolean isDrawForeGround();

    public boolean drawForeGroundFrame();

    public boolean drawMask();

    public void releaseProcFrames();

    public boolean handleComponentMessage(JSONObject jsonobj);
}
