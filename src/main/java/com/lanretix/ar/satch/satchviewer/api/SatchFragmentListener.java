package com.lanretix.ar.satch.satchviewer.api;

import org.json.JSONObject;

/**
 * Listener for SatchFragment.
 */
public interface SatchFragmentListener {

    /**
     * Called when receiving event message of ERN or Component.
     * 
     * @param eventName
     *            Event name
     * @param jsonObject
     *            Event details
     */
    public void onSatchEvent(String eventName, JSONObject jsonObject);

    /**
     * Enumeration for SatchFragment state notification.
     */
    public enum TaskType {
        /** Preset-data download process. */
        Download, /** Preset-data decompression process. */
        Unzip, /** Preset-data user-assets load process. */
        Preset, /** ERN  content loading process. */
        ContentLoad, /** Other task. */
        Other,
    };

    /**
     * Load status values are single bits, so they can be combined with | and tested with &. They
     * are passed as status to onContentLoadChanged.
     */
    public static final int DOWNLOAD_STARTED = 1 << 0; // 0x0001
    public static final int DOWNLOAD_PROGRESS = 1 << 1; // 0x0002
    public static final int DOWNLOAD_FINISHED = 1 << 2; // 0x0004
    public static final int DOWNLOAD_CANCELED = 1 << 3; // 0x0008
    public static final int LOAD_STARTED = 1 << 4; // 0x0010
    public static final int LOAD_PROGRESS = 1 << 5; // 0x0020
    public static final int LOAD_FINISHED = 1 << 6; // 0x0040

    /**
     * LOAD_CANCELED and LOAD_ERROR continue the same bit series, ending at 1 << 8 = 256.
     */
    public static final int LOAD_CANCELED = 1 << 7; // 0x0080
    public static final int LOAD_ERROR = 1 << 8; // 0x0100
    /**
     * Error codes form a separate series that reuses the same numbers as the status flags, for
     * example ERROR_CAMERA_NOT_OPENED == DOWNLOAD_STARTED == 1. A value only has meaning together
     * with the callback that delivered it: onError or onContentLoadChanged.
     */
    public static final int ERROR_CAMERA_NOT_OPENED  = 1 << 0; // 0x0001
    public static final int ERROR_CAMERA_LONG_OPENED = 1 << 1; // 0x0002
    public static final int ERROR_LOW_MEMORY = 1 << 2; // 0x0004
    public static final int ERROR_ILLIGAL_CONTENT = 1 << 3; // 0x0008
    public static final int ERROR_DFUSION_CONTENT = 1 << 4; // 0x0010
    public static final int ERROR_NO_CONTENT = 1 << 5; // 0x0020
    public static final int ERROR_CANT_DOWNLOAD = 1 << 6; // 0x0040
    public static final int ERROR_CANT_LOAD = 1 << 7; // 0x0080
    /**
     * Highest error bit, 1 << 8 = 0x0100 = 256. A new code would take 1 << 9.
     */
    public static final int ERROR_CANT_USE_TERMINAL = 1 << 8; // 0x0100
    /**
     * Notify SatchFragment status.
     * 
     * @param type
     *            Current task type
     * @param taskId
     *            Id of the task
     * @param status
     *            Task status (LOAD_*)
     * @param progress
     *            Progress of the task status notification
     */
    public void onContentLoadChanged(TaskType type, int taskId, int status, int progress);

    /**
     * Notify SatchFragment status without task type.
     */
    @Deprecated
    public void onContentLoadChanged(int status, int current, int max);

    /**
     * Called when starting to take picture of ERN camera.
     */
    public void onTakePictureStarted();

    /**
     * Called when finishing to take picture of ERN camera.
     * 
     * @param data Data of taken picture
     */
    public void onTakePictureFinished(byte[] data);

    /**
     * Notify that some errors happened.
     * 
     * @param errorCode Error message ID
     */
    public void onError(int errorCode, String errorMesg, boolean isDialogMode);

    /**
     * Notify that some errors happened.
     * 
     * @param errorCode Error message ID
     * @param errorMesg  Error message
     */
    public void onError(int errorCode, String errorMesg);

    /**
     * Notify that some errors happened.
     * 
     * @param errorCode Error message ID
     */
    public void onError(int errorCode);
    
    
    /**
     * Called when ERN view is taken screenshot.
     * 
     * @param data Data of screenshot picture
     */
    public void onScreenshotFinished(byte[] data);
    
    /**
     * Called when starting to take screenshot of ERN camera.
     */
    public void onScreenshotStarted();

}
