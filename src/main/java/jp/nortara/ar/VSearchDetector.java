/*
 * Runs image search against a local recognizer through VSearchManager and reports matches as
 * listener events rather than poses. setConfig reads a JSON file named by conf's "config" entry,
 * resolves its cqcb, sscb and db files beside that file and loads the recognizer. startDetect
 * registers the search callback, each detect call with a camera frame sends it to
 * doLocalVisionSearch, and stopDetect unregisters the callback. Matches arrive through
 * mSearchCallback as an onVSearchFound event, while the tracking, pose and projection methods
 * report nothing.
 */
package jp.nortara.ar;

import com.lanretix.ar.satch.satchviewer.util.FileUtil;

import java.io.File;
import java.util.List;

import jp.nortara.frite.Log;
import jp.nortara.vsearch.SearchResult;
import jp.nortara.vsearch.VSearchManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class VSearchDetector implements Detector {
    /**
     * Method name strings; none of them is read inside this class.
     */
    public static final String METHOD_INIT = "init";
    public static final String METHOD_GET_PROPERTY = "getProperty";
    public static final String METHOD_START = "start";
    public static final String METHOD_STOP = "stop";
    public static final String METHOD_RESET = "reset";
    public static final String METHOD_MODE = "setMode";
    public static final String METHOD_ADD_TARGET = "addTarget";
    public static final String METHOD_CLEAR_TARGET = "clearTarget";
    
    /**
     * Created anew by each setConfig call; startDetect, stopDetect and detect dereference it, so
     * setConfig must run first.
     */
    private VSearchManager mSearchManager;

    private Detector.StatusListener mStatusListener;

    /**
     * Set by startDetect and cleared by stopDetect; detect searches only while it is true.
     */
    private boolean isStartDetect;

    /**
     * Parsed tracker config file; detect reads query size and region keys from it, so it must be
     * non-null before the first search.
     */
    private JSONObject mConfig;

    /**
     * Registered only between startDetect and stopDetect. Each result's JSON form is added in list
     * order under "result", so an empty list still yields an event with an empty array. A
     * JSONException drops the event, and with no listener the results are only logged as missing.
     */
    private VSearchManager.SearchCallback  mSearchCallback = new VSearchManager.SearchCallback() {
        @Override
        public void onSearchResult(List<SearchResult> results) {
            if (mStatusListener != null) {
                try {
                    JSONObject resultObj = new JSONObject();
                    JSONArray arrayResultObj = new JSONArray();

                    for (int i = 0; i < results.size(); i++) {
                        JSONObject tmp = results.get(i).toJSONObject();
                        arrayResultObj.put(tmp);
                    }
                    resultObj.put("result", arrayResultObj);
                    Log.e("result. " + resultObj.toString());


                    mStatusListener.onEvent("onVSearchFound", resultObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.w("Listener is null.");
            }
        }
    };


    /**
     * Resolves fname against the directory holding targetFname, e.g. "/data/t/config.json" with
     * "a.db" gives "/data/t/a.db"; returns null when that file does not exist, and setConfig
     * passes such a null on to setRecognizer.
     */
    private String getRelativePath(String targetFname, String fname) {
        String r = null;
        File tmp = new File(targetFname);
        File tmp2 = new File(tmp.getParent(), fname);
        if (tmp2.exists()) {
            r = tmp2.getPath();
        }
        return r;
    }
    @Override
    public boolean setConfig(JSONObject conf) {
        boolean r = false;

        mSearchManager = new VSearchManager();
        try {
            // getString throws JSONException when "config" is missing; it is caught below and the
            // method returns false.
            String trackerConfigPath = conf.getString("config");

            mConfig = FileUtil.readJSONFromFile(trackerConfigPath, null);
            if (mConfig != null) {
                // With a null default, optString yields null for absent keys, so all three names
                // must be present before the recognizer is set up.
                String cqcb = mConfig.optString("cqcb", null);
                String sscb = mConfig.optString("sscb", null);
                String db   = mConfig.optString("db", null);
                if ((cqcb != null) && (sscb !=null) && (db != null)) {
                    String cqcbFname = getRelativePath(trackerConfigPath, cqcb);
                    String sscbFname = getRelativePath(trackerConfigPath, sscb);
                    String dbFname   = getRelativePath(trackerConfigPath, db);

                    Log.e("cqcb:" + cqcbFname);
                    Log.e("sscb" + sscbFname);
                    Log.e("db:"  + dbFname);
                    // r takes the recognizer result, and onReady fires only when it is true.
                    r = mSearchManager.setRecognizer(cqcbFname, sscbFname, dbFname);
                    if (r) {
                        Log.e("inited vsearch.");
                        if (mStatusListener != null) {
                            mStatusListener.onReady("localsearch");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return r;
    }

    @Override
    public boolean registerTargets(String targetDir) {
        return false;
    }

    @Override
    public boolean registerTargets(String binPath, String indexPath) {
        return false;
    }

    @Override
    public boolean addTarget(String targetDir) {
        return false;
    }

    @Override
    public void clearTarget() {

    }

    @Override
    public void reset() {

    }

    @Override
    public boolean startDetect() {

        // Turns detection on and connects result delivery; the return value is false in every
        // case, so it does not report whether detection began.
        isStartDetect = true;

        mSearchManager.setSearchCallback(mSearchCallback);
        Log.e("Start Detect.");
        return false;
    }

    /**
     * Bounds src to [min, max]; e.g. clip(700, 0, 640) is 640 and clip(-5, 0, 640) is 0.
     */
    private int clip(int src, int min, int max) {
        int r;
        if (src < min) {
            r = min;
        } else {
           r =  (src > max) ? max : src;
        }
        return r;
    }

    @Override
    public boolean detect(byte[] image, int width, int height) {
        boolean r = false;
        // The renderer's per-frame call brings no image; only camera frames are searched.
        if (image == null) {
            return r;
        }
        if (isStartDetect) {

            // Runs only while the manager reports no query size yet, so the first searched frame's
            // width and height become the query size defaults.
            if (!mSearchManager.isInitQuerySize()) {
                // initialize only one time
                int qWidth  = mConfig.optInt("queryWidth", width);
                int qHeight = mConfig.optInt("queryHeight", height);

                // The region is kept inside the query size: with qWidth 640, roiX 100 and no
                // roiWidth key, roiWidth defaults to 640 and is clipped to 640 - 100 = 540, while
                // roiX 700 becomes 640 and leaves width 0.
                int roiX = clip(mConfig.optInt("roiX", 0), 0, qWidth);
                int roiY = clip(mConfig.optInt("roiY", 0), 0, qHeight);
                int roiWidth = clip(mConfig.optInt("roiWidth", qWidth),   0, qWidth - roiX);
                int roiHeight= clip(mConfig.optInt("roiHeight", qHeight),  0, qHeight - roiY);

                mSearchManager.initQuerySizeWithRoi(width, height, qWidth, qHeight, roiX, roiY, roiWidth, roiHeight);
            }
            
            // Nothing is returned from the search here; matches come back through mSearchCallback
            // when it is registered.
            mSearchManager.doLocalVisionSearch(image);
            r = true;
        } else {
            Log.w("Detector doesn't work.");
        }

        return r;
    }

    @Override
    public void stopDetect() {
        isStartDetect = false;
        // Passes null as the callback, undoing the registration made in startDetect.
        mSearchManager.setSearchCallback(null);
        Log.e("Stop Detect.");
    }

    @Override
    public int getStatus() {
        // Always 0 whatever setConfig or startDetect did; the target, tracking and pose methods
        // below likewise report 0 or false.
        return 0;
    }

    @Override
    public String getDetectorName() {
        // This name differs from the "localsearch" passed to onReady in setConfig.
        return "LocalSearch";
    }

    @Override
    public int getPoseMatrixSize() {
        return 0;
    }

    @Override
    public int getTargetCount() {
        return 0;
    }

    @Override
    public int getTrackingCount() {
        return 0;
    }

    @Override
    public int getTrackingResult(int targetId) {
        return 0;
    }

    @Override
    public boolean getTrackingResults(int[] out) {
        return false;
    }

    @Override
    public boolean getPoseMatrix(int targetId, double[] out) {
        return false;
    }

    @Override
    public boolean getProjectionParams(float[] out) {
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
        // Stored as given; the search callback and setConfig check it for null before notifying.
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
