package com.lanretix.ar.satch.satchviewer.api;

import com.lanretix.ar.satch.satchviewer.view.SvWebView;

import org.json.JSONException;

/**
 * Bridge called from page scripts. Each method gets the calling SvWebView and a JSON string of
 * parameters, and returns true when no error was detected. Malformed JSON surfaces as
 * JSONException. enqueueCommand and setSvArea can also throw NumberFormatException when a numeric
 * field does not parse. finishActivity declares no exception. watchPositionCmpt registers a
 * position callback that clearWatchCmpt removes, while getCurrentPositionCmpt asks once for the
 * last position.
 */
public interface JsInterface {

    /**
     * Shared string constant. Pages may depend on the exact value, so changing it can break
     * existing content.
     */
    public static final String sPrefix = "satchViewer";
    /**
     * Callback names used toward page scripts. A page must define a function with exactly the same
     * name to receive the event, so these values must stay stable.
     */
    public static final String JS_EVENT = "onSvEvent";
    public static final String JS_USEREVENT = "onSvUserEvent";
    public static final String JS_FOCUS = "onSvFocus";
    public static final String JS_UNFOCUS = "onSvUnFocus";
    public static final String JS_TOUCH = "onSvTouch";
    public static final String JS_SEARCHFINISH = "onSvSearchFinish";
    public static final String JS_VIEWSTART = "onSvViewStart";
    public static final String JS_IMGSEARCH = "onImgSearchResult";

    /**
     * Callback name for tracking events, kept separate from the general event names above.
     */
    public static final String JS_TRACKING = "onSvTracking";

    /**
     * Paired results for position requests: one name is used on success, the other on failure.
     */
    public static final String JS_GEO_SUCCESS = "onSvGeoSuccess";
    public static final String JS_GEO_FAILED  = "onSvGeoFailed";

    /**
     * Initialization function. Called at startup JS.
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @return Return true if no error was detected.
     * @throws JSONException
     */
    boolean init(SvWebView view, String json) throws JSONException;

    /**
     * Display toast
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @return Return true if no error was detected.
     * @throws JSONException
     */
    boolean toast(SvWebView view, String json) throws JSONException;

    /**
     * Send command to DCKService native side.
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @return Return true if no error was detected.
     * @throws JSONException
     * @throws NumberFormatException
     */
    boolean enqueueCommand(SvWebView view, String json) throws JSONException, NumberFormatException;

    /**
     * Take Cmperal camera image.
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @return Return true if no error was detected.
     * @throws JSONException
     */
    boolean takePicture(SvWebView contentView, String json) throws JSONException;

    /**
     * Give feedback that user inputs touch operation to native UI.
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @return Return true if no error was detected.
     * @throws JSONException
     */
    boolean setSvArea(SvWebView view, String json) throws JSONException, NumberFormatException;

    /**
     * Notification to end the viewer activity.
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @return Return true if no error was detected.
     */
    boolean finishActivity(SvWebView view, String json);

    /**
     * Do auto focus.
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @return Return true if no error was detected.
     * @throws JSONException
     */
    boolean doAutoFocus(SvWebView view, String json) throws JSONException;

    /**
     * Display alert dialog to select from arbitrary number of items.
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @return Return true if no error was detected.
     * @throws JSONException
     */
    boolean alert(SvWebView view, String json) throws JSONException;

    /**
     * Hide SatchFragment's status bar and title bar.
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @return Return true if no error was detected.
     * @throws JSONException
     */
    boolean hideSystemUI(SvWebView view, String json) throws JSONException;

    /**
     * Show SatchFragment's status bar and title bar.
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @return Return true if no error was detected.
     * @throws JSONException
     */
    boolean showSystemUI(SvWebView view, String json) throws JSONException;

    /**
     * Notify camera is ready to start activity.
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @throws JSONException
     */
    boolean startCamera(SvWebView view, String json) throws JSONException;

    /**
     * Start external third-party's function.
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @throws JSONException
     */
    boolean startExternalFunc(SvWebView view, String json) throws JSONException;

    /**
     * Request_picture
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @throws JSONException
     */
    boolean requestPicture(SvWebView view, String json) throws JSONException;

    /**
     * Start image search.
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @return Return true if no error was detected.
     * @throws JSONException
     */
    boolean imageSearch(SvWebView view, String json) throws JSONException;

    /**
     * Watch current position - Provide specified callback when Homology was
     * succeeded, or failed.
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @throws JSONException
     */
    boolean watchPositionCmpt(SvWebView view, String json) throws JSONException;

    /**
     * Clear callback for Component Homology
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @throws JSONException
     */
    boolean clearWatchCmpt(SvWebView view, String json) throws JSONException;

    /**
     * Get last current position Homology.
     * 
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @throws JSONException
     */
    boolean getCurrentPositionCmpt(SvWebView view, String json) throws JSONException;

    /**
     * Messages to DCKService passed via Omotenashi
     *
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @return Return true if no error was detected.
     * @throws JSONException
     */
    boolean sendComponentMessage(SvWebView contentView, String json) throws JSONException;

    /**
     * Use Dfusion.
     * @param view SvWebView which called this winterface
     * @param json Parameters
     * @throws JSONException
     */
    boolean useSkyEffect(SvWebView view, String json) throws JSONException;
}
