/*
 * Connects web pages shown in an SvWebView to native handlers. A page calls the native API by
 * raising a JavaScript alert whose text is "satchViewer:" followed by JSON that names a function
 * and its data. onJsAlert parses that JSON, finds a boolean method of that name by reflection and
 * invokes it on this object, then runs the page's success or failure callback or reports an error
 * to "onSvEvent". Most API methods parse the data, fill in defaults and pass it to the
 * WebChromeClientListener. Full-screen video hooks go to a separate WebCustomViewListener, and
 * both listeners and the Resources used for error messages are supplied through setters.
 */
package com.lanretix.ar.satch.satchviewer.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.lanretix.ar.satch.satchviewer.api.JsInterface;
import com.lanretix.ar.satch.satchviewer.model.SmlParam;
import com.lanretix.ar.satch.satchviewer.util.ControllerUtil;
import com.lanretix.ar.satch.satchviewer.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the WebChromeClient and as the JsInterface implementation that onJsAlert calls
 * into, so each API method's name is what a page puts in the "f" field.
 */
public class SvWebChromeClient extends WebChromeClient implements JsInterface {
    public static final String CNAME = SvWebChromeClient.class.getSimpleName();
    /**
     * Keys and values read from, or added to, the JSON objects that alert, startExternalFunc,
     * startCamera, toast and the geolocation methods hand to the listener.
     */
    public static final String KEY_ALERT_TITLE = "title";
    public static final String KEY_ALERT_MESSAGE = "message";
    public static final String KEY_ALERT_ORIG_URL = "origine_url";
    public static final String KEY_ALERT_POS_BTN = "positive";
    public static final String KEY_ALERT_NEG_BTN = "negative";
    public static final String KEY_ALERT_NEU_BTN = "neutral";
    public static final String KEY_ALERT_POS_CB = "pos-cb";
    public static final String KEY_ALERT_NEG_CB = "neg-cb";
    public static final String KEY_ALERT_NUE_CB = "neu-cb";
    public static final String KEY_EXTERNAL_ACTION = "action";
    public static final String KEY_EXTERNAL_URI = "uri";
    public static final String EXTERNAL_ACTION_VIEW = "view";
    public static final String EXTERNAL_ACTION_DIAL = "dial";
    public static final String EXTERNAL_ACTION_SENDTO = "sendto";
    public static final String KEY_STARTCAM_PAGECHANGE = "pagechange";
    public static final String KEY_TOAST_MESSAGE = "message";
    public static final String KEY_TOAST_MODE = "mode";
    public static final String KEY_GEO_PARAMETER = "parameter";

    /**
     * Receives WebView's full-screen video hooks; when set, it is told of show and hide before the
     * default handling runs, and it fully replaces the default poster and loading view.
     */
    public interface WebCustomViewListener {
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback);
        public void onShowCustomView(View view, CustomViewCallback callback);
        public void onHideCustomView();
        public Bitmap getDefaultVideoPoster();
        public View getVideoLoadingProgressView();
    }

    /**
     * Receives the requests pages make through the JS API, mostly as JSON with defaults filled in;
     * in most methods the boolean it returns becomes the call's result and picks which page
     * callback runs.
     */
    public interface WebChromeClientListener {
        public void finishActivity();
        public boolean onVisionSearchRequest(JSONObject json);
        public boolean onStartCamera(JSONObject json) throws JSONException;
        public void doAutoFocus(JSONObject json) throws JSONException;
        public boolean onWatchGeoLocation(JSONObject json);
        public boolean onOneshotGeoLocation(JSONObject json);
        public boolean onClearGeoLocation(JSONObject json);
        public boolean onHideSystemUIRequested();
        public boolean onShowSystemUIRequested();
        public boolean onToastRequested(JSONObject json);
        public boolean onAlertRequested(JSONObject json);
        public boolean onInitCalled(SmlParam parseJson);
        public boolean onSendComponentMessage(JSONObject json);
        public boolean onPictureRequested(JSONObject json);
        public boolean onStartExternalFunc(JSONObject json) throws JSONException;
        public boolean onDeviceInfoRequested(JSONObject json);
        public boolean onEnqueueCommand(JSONObject json);
    }
    private WebCustomViewListener mCustomViewListener;
    /**
     * Must be set before pages call alert, toast, startExternalFunc, startCamera, doAutoFocus,
     * finishActivity or the geolocation methods, which call it without a null check.
     */
    private WebChromeClientListener mChromeClientListener;

    public void setVideoTagListener(WebCustomViewListener listener) {
        mCustomViewListener = listener;
    }

    public void setChromeClientListener(WebChromeClientListener listener) {
        mChromeClientListener = listener;
    }

    private boolean hasCustomViewListener() {
        return mCustomViewListener != null;
    }

	/*
	 * Raises the database quota to 5 MB.
	 */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                        long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // 5 * 1024 * 1024 = 5,242,880 bytes; the same quota is granted whatever estimatedSize asks
        // for.
        long maxDb = 5 * 1024 * 1024L;
        quotaUpdater.updateQuota(maxDb);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        // Grants location access to every origin that asks (allow = true) without retaining the
        // decision (retain = false), so the grant is not remembered.
        callback.invoke(origin, true, false); // success
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.e("");
        // The listener is told first, and the default handling still runs afterwards whether or
        // not a listener is set.
        if(hasCustomViewListener()) {
            mCustomViewListener.onShowCustomView(view, callback);
        }
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        Log.e("");
        if(hasCustomViewListener()) {
            mCustomViewListener.onShowCustomView(view, requestedOrientation, callback);
        }
        super.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onHideCustomView() {
        Log.e("");
        if(hasCustomViewListener()){
            mCustomViewListener.onHideCustomView();
        }
        super.onHideCustomView();
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        Log.e("");
        Bitmap bitmap = null;
        if(hasCustomViewListener()){
            // When a listener is set its result is returned as is, even null; the default poster
            // is used only when there is no listener.
            bitmap = mCustomViewListener.getDefaultVideoPoster();
        }else{
            bitmap = super.getDefaultVideoPoster();
        }
        return bitmap;
    }

    @Override
    public View getVideoLoadingProgressView() {
        Log.e("");
        View v = null;
        if(hasCustomViewListener()){
            v = mCustomViewListener.getVideoLoadingProgressView();
        }else{
            v =  super.getVideoLoadingProgressView();
        }
        return v;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message,
                               JsResult result) {
        // Logged, then left to WebView's default handling; only alerts carry API calls.
        Log.e("CHROMECLIENT", "onJsConfirm");
        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {
        Log.e("CHROMECLIENT", "onJsPrompt");
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        Log.e("CHROMECLIENT", "onProgressChanged pr:" + newProgress);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        boolean res = false;

        // Alerts from a plain WebView are confirmed at once and no dialog is shown; returning true
        // tells WebView the alert was handled.
        if(!(view instanceof SvWebView)){
            result.confirm();
            return true;
        }

        SvWebView svView = (SvWebView)view;

        // Only alerts with this prefix are API calls; all others fall through to the default
        // dialog at the end.
        if (message.startsWith("satchViewer:")) {
            // Strips "satchViewer" plus the colon, leaving the JSON text, e.g.
            // satchViewer:{"f":"toast","d":"{...}","cnt":3} leaves {"f":"toast",...}.
            String escapedJson = message.substring("satchViewer".length() + 1);
            // cnt is echoed back in any error report so the page can match it to its request; it
            // stays 0 if the error happens before it is read.
            int cnt = 0;
            try {
                JSONObject json = new JSONObject(escapedJson);

                // "cnt" may arrive as a string or a number: "7" is parsed to 7, 7 stays 7, and a
                // missing key gives 0; a non-numeric string throws NumberFormatException.
                if(json.opt("cnt") != null && json.get("cnt").getClass().getSimpleName()
                        .equalsIgnoreCase("String")) {
                    cnt = Integer.parseInt(json.optString("cnt", "0"));
                } else {
                    cnt = json.optInt("cnt", 0);
                }


                // "f" and "d" are required: getString throws JSONException when either is missing,
                // reported as ERR_JSON. "d" stays a string, and each API method parses it itself.
                String fName = json.getString("f");
                String dataStr = json.getString("d");
                // Callbacks are optional; the null fallback applies only when the key is absent,
                // and empty strings are skipped below.
                String successCb = json.optString("success", null);
                String failedCb = json.optString("failed", null);

                // Dispatch to the JS API method of the same name via reflection.
                boolean isCalled = false;
                // getInterfaces returns only the interfaces the runtime class itself declares, so
                // the candidates are the methods declared in them (JsInterface for this class),
                // not WebChromeClient's.
                Class cs[] = getClass().getInterfaces();

                int csl = cs.length;
                for(int i = 0; i < csl; ++ i){
                    Method[] ms = cs[i].getDeclaredMethods();
                    int msl = ms.length;

                    for(int j = 0; j < msl; ++ j) {
                        // Matching ignores case, so "Toast" reaches toast; every method whose name
                        // matches is invoked.
                        if (fName.equalsIgnoreCase(ms[j].getName())) {
                            Class rc = ms[j].getReturnType();
                            // API methods must return boolean because the result selects the
                            // callback; otherwise a plain Exception is thrown, reported as
                            // ERR_JSAPI_UNKOWN.
                            if(!boolean.class.equals(rc)){
                                String msg = "Can't call [" + ms[j].getName() + "] which doesn't return boolean value.";
                                Log.e("CHROMECLIENT", msg);
                                throw new Exception();
                            }

                            isCalled = true;
                            // Each method receives the view and the raw "d" string; an exception
                            // thrown inside it, such as a JSONException from bad data, arrives
                            // wrapped in InvocationTargetException.
                            res = (Boolean)ms[j].invoke(this, svView, dataStr);

                            // true runs the success callback and false the failure one, each as
                            // JavaScript in the same view.
                            if(res){
                                if(successCb != null && !"".equals(successCb)) {
                                    svView.callJavascript(successCb);
                                }
                            }else{
                                if(failedCb != null && !"".equals(failedCb)){
                                    svView.callJavascript(failedCb);
                                }
                            }
                        }
                    }

                    // Checked once an interface's methods have all been scanned; an unknown name
                    // is reported to the page as ERR_ILLEGAL_ACCESS.
                    if(!isCalled){
                        Log.w("CHROMECLIENT", "Can't call " + fName + " which isn't included in Js API.");
                        throw new IllegalAccessException();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                callErrorJs(svView, "onSvEvent", ControllerUtil.ERR_JSON, cnt);
            } catch (NumberFormatException e) {
                // NumberFormatException is a subclass of IllegalArgumentException, so it must be
                // caught before it to keep its own error code.
                e.printStackTrace();
                callErrorJs(svView, "onSvEvent", ControllerUtil.ERR_NUMBERFORMAT, cnt);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                callErrorJs(svView, "onSvEvent", ControllerUtil.ERR_ILLEGAL_ARGUMENT, cnt);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                callErrorJs(svView, "onSvEvent", ControllerUtil.ERR_ILLEGAL_ACCESS, cnt);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                // Covers exceptions thrown by the API method itself, so a JSONException inside
                // init is reported here rather than as ERR_JSON.
                callErrorJs(svView, "onSvEvent", ControllerUtil.ERR_INVOCATION_TARGET, cnt);
            } catch (Exception e) {
                e.printStackTrace();
                callErrorJs(svView, "onSvEvent", ControllerUtil.ERR_JSAPI_UNKOWN, cnt);
            }
            // Confirmed and consumed even after an error, so the page never sees a dialog and its
            // alert call returns.
            result.confirm();
            return true;
        }
        return super.onJsAlert(view, url, message, result);
    }

    /**
     * Builds the error object from mResources, the error code and cnt, and passes it to the page
     * function named by func.
     */
    private void callErrorJs(SvWebView view, String func, int errorKey, int cnt){
        view.callJavascript(func, ControllerUtil.makeErrorObj(mResources, errorKey, cnt));
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // The source ID and line are appended, e.g. "x is undefined\n   sourceID: page.js\n
        // line: 12 ".
        String message = "";
        message += consoleMessage.message();

        message += "\n   sourceID: " + consoleMessage.sourceId();
        message += "\n   line: " + consoleMessage.lineNumber() + " ";
        // LOG and TIP both map to INFO; any level not listed is not logged.
        switch (consoleMessage.messageLevel()) {
            case DEBUG:
                android.util.Log.println(android.util.Log.DEBUG, "About Js", message);
                break;
            case ERROR:
                android.util.Log.println(android.util.Log.ERROR, "About Js", message);
                break;
            case LOG:
                android.util.Log.println(android.util.Log.INFO, "About Js", message);
                break;
            case TIP:
                android.util.Log.println(android.util.Log.INFO, "About Js", message);
                break;
            case WARNING:
                android.util.Log.println(android.util.Log.WARN, "About Js", message);
                break;
            default:
                break;
        }
        // Every message is reported to WebView as handled by this client.
        return true;
    }

    @Override
    public boolean init(SvWebView view, String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        SmlParam smlParam = null;
        // The namespace defaults to an empty string and is set on the view before the parameters
        // are read.
        String ns = json.optString("ns", "");
        view.setNameSpace(ns);

        // SmlParam is built from the page's current URL, then filled from the whole init JSON;
        // without a listener init returns false.
        smlParam = new SmlParam(view.getUrl());
        smlParam.setParameters(json);

        Log.w("RequestFromJs", "init called.");

        return mChromeClientListener != null ? mChromeClientListener.onInitCalled(smlParam) : false;
    }

    @Override
    public boolean sendComponentMessage(SvWebView view, String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        // The data must be valid JSON, else the JSONException reaches onJsAlert wrapped; without a
        // listener the result is false.
        return mChromeClientListener != null ? mChromeClientListener.onSendComponentMessage(json) : false;
    }

    @Override
    public boolean hideSystemUI(SvWebView view, String data) throws JSONException {
        boolean res = false;
        // The data argument is ignored; without a listener the result is false, so the failure
        // callback runs.
        if (mChromeClientListener != null) {
            Log.e("");
            res = mChromeClientListener.onHideSystemUIRequested();
        }
        return res;
    }

    @Override
    public boolean showSystemUI(SvWebView view, String data) throws JSONException {
        boolean res = false;
        if (mChromeClientListener != null) {
            Log.e("");
            res = mChromeClientListener.onShowSystemUIRequested();
        }
        return res;
    }

    @Override
    public boolean setSvArea(SvWebView view, String data) throws
            JSONException, NumberFormatException {
        JSONObject json = new JSONObject(data);

        // id defaults to "0", but all four edges are required, since json.get throws JSONException
        // for a missing key.
        String id = json.optString("id", "0");

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        // Each edge may be a string or a number: {"left":"10","top":20} gives left 10 through
        // parseInt and top 20 through optInt, while "10px" throws NumberFormatException.
        if(json.get("left").getClass().getSimpleName().equalsIgnoreCase("String")) {
            left = Integer.parseInt(json.optString("left", "0"));
        } else {
            left = json.optInt("left", 0);
        }

        if(json.get("top").getClass().getSimpleName().equalsIgnoreCase("String")) {
            top = Integer.parseInt(json.optString("top", "0"));
        } else {
            top = json.optInt("top", 0);
        }

        if(json.get("right").getClass().getSimpleName().equalsIgnoreCase("String")) {
            right = Integer.parseInt(json.optString("right", "0"));
        } else {
            right = json.optInt("right", 0);
        }

        if(json.get("bottom").getClass().getSimpleName().equalsIgnoreCase("String")) {
            bottom = Integer.parseInt(json.optString("bottom", "0"));
        } else {
            bottom = json.optInt("bottom", 0);
        }

        // The view's areas are cleared only after all four values are read, so a parse failure
        // leaves them untouched; once parsing succeeds the call reports true.
        view.clearSvArea();
        view.addSvArea(id, left, top, right, bottom);

        return true;
    }

    @Override
    public boolean enqueueCommand(SvWebView view, String data) throws
            JSONException, NumberFormatException {
        JSONObject json = initEnqueueCommandObj(data);

        String command = json.optString("command", "0");
        boolean res = false;
        // Validation always passes, so the result comes from the listener, or is false when none
        // is set.
        if (validateEnqueueCommand(json)) {
            res = mChromeClientListener != null ? mChromeClientListener.onEnqueueCommand(json) : false;
        }
        return res;
    }

    @Override
    public boolean takePicture(SvWebView view, String serverAddr){
        // Does nothing and reports success, so the page's success callback runs.
        return true;
    }

    @Override
    public boolean requestPicture(SvWebView view, String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        return mChromeClientListener != null ? mChromeClientListener.onPictureRequested(json) : false;
    }

    @Override
    public boolean alert(SvWebView view, String data) throws JSONException {
        JSONObject json = initAlertObj(data);
        // The page's current URL is added under "origine_url" for the listener.
        json.put(KEY_ALERT_ORIG_URL, view.getUrl());
        boolean res = false;
        if (validateAlert(json)) {
            mChromeClientListener.onAlertRequested(json);
			/*
			 * always true even if alert failed.
			 */
            res = true;
        }
        return res;
    }

    @Override
    public boolean toast(SvWebView view, String data) throws JSONException {
        JSONObject json = initToastObj(data);
        // A mode other than "short" or "long" skips the toast but still returns true, e.g.
        // "medium" shows nothing and runs the success callback.
        return validateToast(json) ? mChromeClientListener.onToastRequested(json) : true;
    }

    @Override
    public boolean startExternalFunc(SvWebView view, String data) throws JSONException {
        JSONObject json = initStartExternalFuncObj(data);
        // Any full-screen custom view is closed before the listener starts the external action.
        if(view.inCustomView()){
            view.onHideCustomView();
        }
        // A wrong action returns false; a missing action or uri has already thrown JSONException
        // inside validation.
        return validateStartExternalFunc(json) ? mChromeClientListener.onStartExternalFunc(json) : false;
    }

    @Override
    public boolean finishActivity(SvWebView view, String data) {
        // Returns false even after asking the listener to finish, so the page's failure callback,
        // if any, is the one that runs.
        mChromeClientListener.finishActivity();
        return false;
    }

    @Override
    public boolean imageSearch(SvWebView view, String data) throws JSONException {
        JSONObject json = initVSearchObj(data);

        // && binds tighter than ?:, so this reads (valid && listener set) ? listener result :
        // false.
        return validateVSearch(json) && mChromeClientListener != null ? mChromeClientListener.onVisionSearchRequest(json) : false;
    }

    @Override
    public boolean startCamera(SvWebView view, String data) throws JSONException {
        JSONObject json = initStartCameraObj(data);
        if(view.inCustomView()){
            view.onHideCustomView();
        }
        boolean res = false;
        if (validateStartCamera(json)) {
            res = mChromeClientListener.onStartCamera(json);
        }
        return res;
    }

    @Override
    public boolean doAutoFocus(SvWebView view, String data) throws JSONException {
        // Reuses the camera parsing, so this JSON gets pagechange (default true) too; the call
        // reports true whatever the listener does.
        JSONObject json = initStartCameraObj(data);
        boolean res = false;
        if (validateDoAutoFocus(json)) {
            mChromeClientListener.doAutoFocus(json);

            res = true;
        }
        return res;
    }

    private JSONObject initAlertObj(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        // Negative and neutral labels stay only if the page gave them: when the key is absent the
        // fallback is null, and putting null adds nothing.
        json.put(SvWebChromeClient.KEY_ALERT_NEG_BTN, json.optString(SvWebChromeClient.KEY_ALERT_NEG_BTN, null));
        // An absent or empty positive label becomes "OK", e.g. {"positive":""} gives "OK".
        json.put(SvWebChromeClient.KEY_ALERT_POS_BTN, json.optString(SvWebChromeClient.KEY_ALERT_POS_BTN, "OK").equals("") ? "OK" : json.optString(SvWebChromeClient.KEY_ALERT_POS_BTN, "OK") );
        json.put(SvWebChromeClient.KEY_ALERT_NEU_BTN, json.optString(SvWebChromeClient.KEY_ALERT_NEU_BTN, null));
        json.put(SvWebChromeClient.KEY_ALERT_TITLE, json.optString(SvWebChromeClient.KEY_ALERT_TITLE, "title"));
        json.put(SvWebChromeClient.KEY_ALERT_MESSAGE, json.optString(SvWebChromeClient.KEY_ALERT_MESSAGE, "message"));
        // Callback code defaults to "void(0)", a JavaScript expression that does nothing, so each
        // button has something to run.
        json.put(SvWebChromeClient.KEY_ALERT_POS_CB, json.optString(SvWebChromeClient.KEY_ALERT_POS_CB, "void(0)"));
        json.put(SvWebChromeClient.KEY_ALERT_NEG_CB, json.optString(SvWebChromeClient.KEY_ALERT_NEG_CB, "void(0)"));
        json.put(SvWebChromeClient.KEY_ALERT_NUE_CB, json.optString(SvWebChromeClient.KEY_ALERT_NUE_CB, "void(0)"));

        return json;
    }

    private boolean validateAlert(JSONObject json) {
        return true;
    }

    private JSONObject initStartExternalFuncObj(String data) throws JSONException {
        return new JSONObject(data);
    }

    private boolean validateStartExternalFunc(JSONObject json) throws JSONException {
        String action = json.getString(SvWebChromeClient.KEY_EXTERNAL_ACTION);
        String uri = json.getString(SvWebChromeClient.KEY_EXTERNAL_URI);
        // Only view, dial and sendto pass, in any case, e.g. "DIAL".
        return (action != null && uri != null && (action.equalsIgnoreCase(SvWebChromeClient.EXTERNAL_ACTION_VIEW) || action.equalsIgnoreCase(SvWebChromeClient.EXTERNAL_ACTION_DIAL) || action.equalsIgnoreCase(SvWebChromeClient.EXTERNAL_ACTION_SENDTO)));
    }

    private JSONObject initStartCameraObj(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        // pagechange defaults to true when absent
        json.put(SvWebChromeClient.KEY_STARTCAM_PAGECHANGE, json.optBoolean(SvWebChromeClient.KEY_STARTCAM_PAGECHANGE, true));
        return json;
    }

    private boolean validateStartCamera(JSONObject json) {
        return true;
    }

    private boolean validateDoAutoFocus(JSONObject json) {
        return true;
    }

    private JSONObject initEnqueueCommandObj(String data) throws JSONException {
        return new JSONObject(data);
    }

    private boolean validateEnqueueCommand(JSONObject json) {
        return true;
    }

    private JSONObject initVSearchObj(String data) throws JSONException {
        return new JSONObject(data);
    }

    private boolean validateVSearch(JSONObject json) throws JSONException {
        return true;
    }

    private JSONObject initToastObj(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        // mode defaults to "short" and message to an empty string, so validateToast always finds a
        // mode.
        json.put(SvWebChromeClient.KEY_TOAST_MODE, json.optString(SvWebChromeClient.KEY_TOAST_MODE, "short"));
        json.put(SvWebChromeClient.KEY_TOAST_MESSAGE, json.optString(SvWebChromeClient.KEY_TOAST_MESSAGE, ""));
        return json;
    }

    private boolean validateToast(JSONObject json) throws JSONException {
        String mode = json.getString(SvWebChromeClient.KEY_TOAST_MODE);
        // Case-insensitive, so "Long" passes.
        return (mode.equalsIgnoreCase("short") || mode.equalsIgnoreCase("long")) ? true : false;
    }

    @Override
    public boolean getCurrentPositionCmpt(SvWebView view, String data)
            throws JSONException {
        JSONObject json = initGetCurrentPositionObj(data);
        boolean result = true;
        if (validateGetCurrentPosition(json))
            result = mChromeClientListener.onOneshotGeoLocation(json);
        return result;
    }

    private JSONObject initGetCurrentPositionObj(String data)
            throws JSONException {
        JSONObject json = new JSONObject(data);
        // parameter is kept in string form when present; when absent, putting null leaves it
        // absent.
        json.put(SvWebChromeClient.KEY_GEO_PARAMETER, json.optString(SvWebChromeClient.KEY_GEO_PARAMETER, null));
        return json;
    }

    private boolean validateGetCurrentPosition(JSONObject json)
            throws JSONException {
        return true;
    }

    @Override
    public boolean watchPositionCmpt(SvWebView view, String data) throws JSONException {
        JSONObject json = initWatchPositionObj(data);
        boolean result = true;

        if (validateWatchPosition(json))
            result = mChromeClientListener.onWatchGeoLocation(json);
        return result;
    }

    private JSONObject initWatchPositionObj(String data) throws JSONException {

        JSONObject json = new JSONObject(data);

        // parameter survives only when it is a JSON object: a string or number makes optJSONObject
        // return null, and putting null removes the key.
        json.put(SvWebChromeClient.KEY_GEO_PARAMETER, json.optJSONObject(SvWebChromeClient.KEY_GEO_PARAMETER));
        return json;
    }

    private boolean validateWatchPosition(JSONObject json) throws JSONException {
        return true;
    }

    @Override
    public boolean clearWatchCmpt(SvWebView view, String data) throws JSONException {
        JSONObject json = initClearWatchObj(data);

        boolean result = true;

        if (validateClearWatch(json))
            result = mChromeClientListener.onClearGeoLocation(json);
        return result;
    }

    private JSONObject initClearWatchObj(String data) throws JSONException {

        return new JSONObject(data);
    }

    private boolean validateClearWatch(JSONObject json) throws JSONException {
        return true;
    }

    /**
     * Used only by callErrorJs to build error objects; it stays null until setResources is called.
     */
    private Resources mResources;
    public void setResources(Resources r) {
        mResources = r;
    }

    @Override
    public boolean useSkyEffect(SvWebView view, String data) throws JSONException {
        // Always false, so the page's failure callback runs for every call.
        boolean result = false;
        return result;
    }
}
