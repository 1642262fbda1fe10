package com.lanretix.ar.satch.satchviewer.api;

import android.content.Intent;

import com.lanretix.ar.satch.satchviewer.model.SmlPackage;
import com.lanretix.ar.satch.satchviewer.model.SmlParam;

import org.json.JSONObject;

/**
 * Listener for SvWebView.
 */
public interface SmlViewListener {
    /**
     * Result codes passed to onVisionSearchFinished. Besides these, most request callbacks in this
     * listener return true when the request was handled, so false tells the view nothing acted on
     * it.
     */
    public static final int VSEARCH_OK = 0;
    public static final int VSEARCH_ERROR_IO = 1;
    public static final int VSEARCH_ERROR_TIMEOUT = 2;
    /**
     * The value is 4, not 3, so the series is 0, 1, 2, 4 with 3 unused. Compare against the
     * constants, never against a computed next value.
     */
    public static final int VSEARCH_ERROR_OTHER = 4;

    /**
     * Notify page loading started.
     * 
     * @param url
     *            URL of the started page
     */
    public void onPageStarted(String url);

    /**
     * Notify contents loaded.
     * 
     * @param url
     *            URL of the finished page
     * @param success
     *            Whether loading succeeded
     */
    public void onPageFinished(String url, boolean success);

    /**
     * Called when executing callback command on webview via user JS.
     * 
     * @param command command name
     * @param args command arguments
     */
    public boolean onEnqueueCommand(String command, String[] args);

    /**
     * Notify that background process started.
     */
    public void onVisionSearchStarted();

    /**
     * Receive a request to perform JS event of "open fullview" command sent by
     * index page
     * 
     * @return Return true if it is usable.
     */
    public boolean onChangeViewRequested(SmlParam param);

    /**
     * Receive a request to perform JS event of alert() sent by index page
     * 
     * @param data
     *            JSON about alert()
     * @return Return true if it is usable.
     */
    public boolean onAlertRequested(JSONObject data);

    /**
     * Notify that the camera has been opened for a long time.
     */
    public void onCameraLongOpened();

    /**
     * Receive a request to perform JS event of "toast" command sent by index
     * page
     * 
     * @param data
     *            JSON about toast component
     * @return Return true if it is usable.
     */
    public boolean onToastRequested(JSONObject data);

    /**
     * Receive request of taking picture from camera. (JS should return only one
     * callback.)
     * 
     * @param cameraJson
     *            "camera" object specifies. e.g.) "camera":{ "mode":"preview",
     *            "inurl":"http://example.com/param", "outurl"
     *            :"http://example.com/result" }
     */
    public boolean onTakePictureRequested(JSONObject cameraJson);

    /**
     * Receive a request to load the URL
     * 
     * @param url
     *            URL to load
     * @return true if this view was handled correctly
     */
    public boolean onWillLoadWithInBrowser(String url);

    /**
     * Receive a request to hide the system UI.
     */
    public boolean onHideSystemUIRequested();

    /**
     * Receive a request to show the system UI.
     */
    public boolean onShowSystemUIRequested();

    /**
     * Receive a request to end ERN view JS.
     * 
     * @param intent
     *            Intent object of "ass" protocol
     * @return true if this request was handled correctly
     */
    public boolean onGoingTo(Intent intent);

    /**
     * Send arbitrary message to DCKService.
     * 
     * @param jsonObject message
     * @return true if this message was handled correctly
     */
    public boolean onSendComponentMessage(JSONObject jsonObject);
    
    /**
     * Receive a request to start vision search.
     * 
     * @param cameraJson
     * @return true if this request was handled correctly
     */
    public boolean onVisionSearchRequested(JSONObject cameraJson);

    /**
     * Unlike most callbacks here, this returns nothing, so the view gets no confirmation that it
     * was handled.
     */
    public void onLowMemory();

    /**
     * Notify that Dfusion is used.
     */
    public void onUseDfusion();

    /**
     * Notify a request to add the specified bookmark
     * 
     * @param smlPackage
     */
    public boolean onBookmarkRequested(SmlPackage smlPackage);
    
    
    /**
     * Perform auto focus on device side.
     * 
     * @param jsonObject
     */
    public void doAutoFocus(JSONObject jsonObject);
    
    /**
     * Called when vision search is finished
     * 
     * @param result
     *            Result of vision search
     * @param error
     *            Error message
     */
    public void onVisionSearchFinished(int result, String error, boolean isLocal);
    
    
    
    /**
     * Notify that app can't communicate with server.
     */
    public void onConnectivityDisable();


}
