/*
 * Drives ArComponent from an SML content directory described by an SmlParam, whose version selects
 * one of two loading schemes. Callers first call initialize with a layout and the parameter:
 * version 1 initializes the base component at once, and version 2 only caches the layout and
 * parameter. setContent then finds the config files under the base directory. For version 2 it
 * also derives the engine type and runs the deferred base initialization. initializeTracker and
 * loadContents later set up the detector and the render content from the paths that setContent
 * stored, and the camera listener reads the preview size and camera config from the same fields.
 * Component messages are routed by their "name" and "method" keys, and only in version 2.
 */
package jp.nortara.ar;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.lanretix.ar.satch.satchviewer.model.SmlParam;
import com.lanretix.ar.satch.satchviewer.util.DebugUtils;
import com.lanretix.ar.satch.satchviewer.util.FileUtil;
import com.lanretix.ar.satch.satchviewer.view.ViewType;

import java.io.File;
import java.io.IOException;

import jp.co.belrifen.TenorinIF;
import jp.nortara.frite.Log;
import jp.nortara.frite.camera.CameraUtil;
import jp.nortara.frite.camera.CameraView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A null path field means the file was not found or not configured, and later steps test for null
 * to decide what to set up.
 */
public class ArComponentWrapper extends ArComponent {
    /**
     * Targets config file name.
     */
    public static final String TARGET_CONFIG = "target.config";

    /**
     * Tracker config file name.
     */
    public static final String TRACKER_CONFIG = "tracker-android.config";

    /**
     * Content config file name.
     */
    public static final String CONTENT_CONFIG = "content.config";

    /**
     * Parameter of camera preview size.
     */
    private int mRequestPreviewWidth = 640;

    /**
     * Parameter of camera preview size.
     */
    private int mRequestPreviewHeight = 480;

    /**
     * Root directory path of sml.
     */
    private String mBaseDirPath;

    /**
     * Cache tracker config path.
     */
    private String mTrackerPath;

    /**
     * Cache target config path.
     */
    private String mTargetsConfPath;

    /**
     * Cache targets directory path.
     */
    private String mTargetsDirPath;

    /**
     * Cache gameplay config path.
     */
    private String mGameplayConfPath;

    /**
     * Cache mmd content path.
     */
    private String mMmdContentPath;

    /**
     * Cache project config path.
     */
    private String mProjectConfPath;

    /**
     * Cache localsearch config path.
     */
    private String mLocalsearchConfPath;

    /**
     * Cache trackMovie config path.
     */
    private String mTrackMovieConfPath;

    /**
     * Cache camera config path.
     */
    private String mCameraConfPath;

    /**
     * Cache camera config JSON object.
     */
    private JSONObject mCameraConfJson;

    /**
     * Set when resume called.
     */
    private boolean isResumed;

    /**
     * Set when tracker created.
     */
    private boolean isInitializedTracker;

    /**
     * Cache base layout.
     */
    private ViewGroup mTempBaseLayout;

    /**
     * Cache parameter.
     */
    private ViewGroup.LayoutParams mTempLayoutParams;

    /**
     * Cache param.
     */
    private SmlParam mSmlParam;

    /**
     * Sml version.
     */
    private int mSmlVersion = 1;

    /**
     * Wrapper camera listener.
     */
    private ArComponent.CameraListener mCameraListener =
                                         new DefaultCameraListener() {
        // Uses the front camera only when the camera config read in setContent has "device" set to
        // "front" and CameraUtil finds a camera for 1. Every other case, including having no
        // camera config, falls back to the no-argument attachCamera.
        @Override
        public void onSurfaceReady(int cameraNum, int width, int height) {
            Log.d("cam count " + cameraNum);
            if (mCameraConfJson != null) {
                // optString returns an empty string when "device" is missing, so equals needs no
                // null check.
                String selectedCam = mCameraConfJson.optString("device");
                if (selectedCam.equals("front")) {
                    int cameraId = CameraUtil.getSpecifiedCamera(1);
                    // A result of -1 falls through to the default attach below.
                    if (cameraId != -1) {
                        attachCamera(cameraId, true);
                        // Returning here keeps the default attach below from also running.
                        return; //Finish
                    }
                }
            }

            attachCamera();
        }

        // Applies the current orientation first, then starts the preview by one of two routes.
        // With params present, the requested size is set on them and startPreview is used. Without
        // params, the size is copied into width and height and startPreview2 is used. The
        // requested size is 640x480 unless a tracker config set iframe_width and iframe_height. An
        // IOException is printed and the preview is not started.
        @Override
        public void onCameraAttached(CameraView.SatchCameraParams satchCamParams) {
            setCameraOrientation(mCameraOrientation, mDeviceOrientation);

            if (satchCamParams.params != null) {
                // This check covers any attach to that camera, not only one chosen through the
                // camera config, so such a camera keeps its own preview size.
                if (satchCamParams.deviceId == CameraUtil.getSpecifiedCamera(1)) {
                    Log.d("When use front camera, can't change preview size.");
                } else {
                    satchCamParams.params.setPreviewSize(mRequestPreviewWidth, mRequestPreviewHeight);
                }

                try {
                    Log.e("Preview Start with device " + satchCamParams.deviceId);
                    startPreview(satchCamParams.params);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // On this route the check only logs, and the requested size below is set for every
                // device.
                if (satchCamParams.deviceId == CameraUtil.getSpecifiedCamera(1)) {
                    Log.d("When use front camera, can't change preview size.");
                }

                try {
                    Log.e("Preview Start with device " + satchCamParams.deviceId);
                    satchCamParams.width = mRequestPreviewWidth;
                    satchCamParams.height = mRequestPreviewHeight;
                    startPreview2(satchCamParams);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("start preview failed");
                }
            }
        }
    };

    /**
     * Registering the wrapper's listener makes surface and attach events go through the handlers
     * above.
     */
    public ArComponentWrapper(Context context) {
        super(context);

        setCameraListener(mCameraListener);
    }

    public boolean setContent(File file)
    {
        // A null file returns false before the layout check in the string overload, so it never
        // throws.
        return (file == null) ? false : setContent(file.getPath());
    }

    /**
     * Requires initialize to have run first and throws otherwise. A missing directory only logs
     * and returns false. Version 1 only locates config files and returns true. Version 2 also
     * initializes the base component and returns that result. Unknown versions return false.
     */
    public boolean setContent(String baseDirPath) {
        boolean ret = false;

        if (mTempBaseLayout == null) {
            throw new RuntimeException("Base Layout is null. Call initialize first.");
        }

        File baseDir = new File(baseDirPath);
        if (!baseDir.exists()) {
            Log.e("Base dirctory doesn't exist.");
        } else {
            mBaseDirPath = baseDirPath;

            if (mSmlVersion == 1) {
                loadConfigs_v1(baseDir, mSmlParam);
                Log.d("initialize version " + mSmlVersion);
                ret = true;
            } else if (mSmlVersion == 2) {
                Log.d("initialize version " + mSmlVersion);
                loadConfigs_v2(baseDir, mSmlParam);
                // The engine type comes from the paths that loadConfigs_v2 just filled in, so it
                // must be computed after that call and before super.initialize uses it.
                setEngineType(culcEngineType(mSmlParam.getViewType()));
                ret = super.initialize(mTempBaseLayout, mTempLayoutParams);

                // onResume records isResumed even while the base is uninitialized, so a resume
                // that arrived between initialize and setContent is replayed here once
                // initialization succeeds.
                if (ret && isResumed) {
                    Log.d("Initialize and call onResume");
                    super.onResume();
                }
            } else {
                Log.e("Unknown version " + mSmlVersion);
            }
        }

        return ret;
    }

    // Combines the render engine bits and the detector bits into one engine type.
    private int culcEngineType(ViewType viewType) {
        // Engine bits: none by default, gameplay with a gameplay config, mmd with mmd content;
        // gameplay wins if both are set. Detector bits: FRITE for VISION with a tracker, local
        // search for LOCAL_SEARCH with a tracker, palm for PALM, TENOHIRA for TENOHIRA, else none.
        // Example: gameplay config with TENOHIRA gives 2 | 32 = 34; with nothing found it gives
        // 1 | 1 = 1.
        int engine = EngineUtil.ENGINE_RENDER_NONE;
        int detector = EngineUtil.ENGINE_NONE;

        if (mGameplayConfPath != null) {
            engine = EngineUtil.ENGINE_RENDER_GP;
        } else if (mMmdContentPath != null) {
            engine = EngineUtil.ENGINE_RENDER_MMD;
        }

        if (mTrackerPath != null && viewType == ViewType.VISION) {
            detector = EngineUtil.ENGINE_FRITE;
        } else if (mTrackerPath != null && viewType == ViewType.LOCAL_SEARCH) {
            detector = EngineUtil.ENGINE_LOCALSEARCH;
        } else if (viewType == ViewType.PALM) {
            detector = EngineUtil.ENGINE_PALM;
        } else if (viewType == ViewType.TENOHIRA) {
            detector = EngineUtil.ENGINE_TENOHIRA;
        }

        return engine | detector;
    }

    /**
     * Version 1 always reports true. Version 2 recomputes the engine type from the cached paths
     * and reports true unless EngineUtil.isUsingRenderEngine matches it against
     * ENGINE_RENDER_NONE. Any other version reports false. Version 2 needs mSmlParam, so
     * initialize must have run first.
     */
    public boolean isRenderUsed() {
        boolean renderUsed = false;
        if (mSmlVersion == 1) {
            renderUsed = true;
        } else if (mSmlVersion == 2) {
            int engine = culcEngineType(mSmlParam.getViewType());
            if (!EngineUtil.isUsingRenderEngine(engine, EngineUtil.ENGINE_RENDER_NONE)) {
                renderUsed = true;
            }
        }
        return renderUsed;
    }

    /**
     * The vision, tenohira, search and local-search view types search for the three fixed config
     * names. PALM uses the base directory itself as the mmd content path, which loadContents later
     * loads. Any other view type sets no path.
     */
    private void loadConfigs_v1(File baseDir, SmlParam smlParam) {
        ViewType viewType = smlParam.getViewType();

        if (viewType == ViewType.VISION || viewType == ViewType.TENOHIRA
            || viewType == ViewType.SEARCH || viewType == ViewType.SEARCH_DEBUG
            || viewType == ViewType.LOCAL_SEARCH) {
            searchConfigs(baseDir);
        } else if (viewType == ViewType.PALM) {
            // Relies on setContent assigning mBaseDirPath just before calling this method.
            mMmdContentPath = mBaseDirPath;
        }
    }

    /**
     * Search tracker, target and content configs.
     *
     * @param searchPath base directory to search
     */
    protected void searchConfigs(File searchPath) {
        Log.d(searchPath.toString());
        Log.e("1" + DebugUtils.updateTime(System.currentTimeMillis()));

        // Each search passes 2 as its limit, where loadConfigs_v2 passes 100. Fields are only
        // assigned when a file is found, so a value from an earlier call stays when a file is
        // missing.
        File tracker = FileUtil.searchTargetFile(searchPath, TRACKER_CONFIG, 2);

        if (tracker != null) {
            mTrackerPath = tracker.getPath();

            // The tracker config also sets the camera preview size. Each missing key keeps its
            // default: iframe_width 320 with no iframe_height gives 320x480. An unreadable file
            // leaves the previous size.
            JSONObject json = FileUtil.readJSONFromFile(mTrackerPath, null);

            if (json != null) {
                mRequestPreviewWidth  = json.optInt("iframe_width", 640);
                mRequestPreviewHeight = json.optInt("iframe_height", 480);
            }

            Log.d("CameraPreview w:" + mRequestPreviewWidth + ",h:" + mRequestPreviewHeight);
        }

        File targets = FileUtil.searchTargetFile(searchPath, TARGET_CONFIG, 2);

        if (targets != null) {
            mTargetsConfPath = targets.getPath();
        }

        File gameplay = FileUtil.searchTargetFile(searchPath, CONTENT_CONFIG, 2);
        // A found content.config is stored as the gameplay config, which makes culcEngineType pick
        // the gameplay render engine and loadContents load this file.
        if (gameplay != null) {
            mGameplayConfPath = gameplay.getPath();
        }
    }

    /**
     * Load sml v2 configs
     *
     * @param baseDir
     * @param smlParam
     */
    private void loadConfigs_v2(File baseDir, SmlParam smlParam) {
        // If project.config is not found or cannot be read, all path fields keep their earlier
        // values. Otherwise every path below is overwritten, with null where the component or
        // property is missing.
        File projectConfig = FileUtil.searchTargetFile(baseDir, "project.config", 100);
        if (projectConfig == null) {
            Log.e("Base directory doesn't exist.");
        } else {
            mProjectConfPath = projectConfig.getPath();

            JSONObject projectConf = FileUtil.readJSONFromFile(projectConfig.getPath(), null);
            if (projectConf == null) {
                Log.e("Project json can't load.");
            } else {
                // All paths resolve against the folder that holds project.config, not against
                // baseDir.
                mTrackerPath = setupConfigPath(projectConfig.getParent(), projectConf, "frite", "config");
                mTargetsConfPath = setupConfigPath(projectConfig.getParent(), projectConf, "frite", "targetsConfig");
                mTargetsDirPath = setupConfigPath(projectConfig.getParent(), projectConf, "frite", "targetsDir");

                mGameplayConfPath = setupConfigPath(projectConfig.getParent(), projectConf, "gameplay", "config");

                mLocalsearchConfPath = setupConfigPath(projectConfig.getParent(), projectConf, "localSearch", "config");

                mTrackMovieConfPath = setupConfigPath(projectConfig.getParent(), projectConf, "trackMovie", "config");

                mCameraConfPath = setupConfigPath(projectConfig.getParent(), projectConf, "camera", "config");

                // The camera config JSON is read only when its path was found. onSurfaceReady
                // consults it later to choose the camera.
                if (mCameraConfPath != null) {
                    mCameraConfJson = FileUtil.readJSONFromFile(mCameraConfPath, null);
                }

                Log.d(String.format("\ntracker:%s\ntargetConf:%s\ntargetDir:%s\ngameplay:%s\nlsearch:%s\nmovie:%s\ncamera:%s\n",
                        mTrackerPath, mTargetsConfPath, mTargetsDirPath, mGameplayConfPath,
                        mLocalsearchConfPath, mTrackMovieConfPath, mCameraConfPath));
            }
        }
    }

    // Prefers an "-android" variant of the configured file, falling back to the file itself.
    private String setupConfigPath(String basePath, JSONObject prjConf, String componentName, String propName) {
        // Returns null when componentName is empty, when the component object or property is
        // missing, or when neither candidate file is found. Otherwise it returns an absolute path.
        String ret = null;

        if (!TextUtils.isEmpty(componentName)) {
            JSONObject cmpConf = prjConf.optJSONObject(componentName);

            if (cmpConf != null) {
                // optString with a null fallback returns null for a missing key, which the next
                // check relies on.
                String configPath = cmpConf.optString(propName, null);

                if (configPath != null) {
                    Log.d("configPath is " + configPath);

                    // The name is split at its last dot. Example: "tracker.config" gives pre
                    // "tracker" and post ".config", so "tracker-android.config" is tried first.
                    // ".config" has an empty pre and is tried as ".config-android". A name
                    // without a dot, such as a folder, is all pre: "targets-android" is tried.
                    int dot = configPath.lastIndexOf(".");
                    String pre = dot < 0 ? configPath : configPath.substring(0, dot);
                    String post = dot < 0 ? "" : configPath.substring(dot, configPath.length());

                    Log.d("pre:" + pre + ",post:" + post);

                    String testPath = null;
                    if (pre.length() > 0) {
                        testPath = pre + "-android" + post;
                    } else {
                        testPath = post + "-android";
                    }

                    // The "-android" variant is checked first so a platform-specific file wins,
                    // and the plain name is tried only when the variant is not found.
                    File config = FileUtil.getFileInBaseDir(basePath, testPath);

                    if (config == null) {
                        config = FileUtil.getFileInBaseDir(basePath, configPath);
                    }

                    if (config != null) {
                        ret = config.getAbsolutePath();
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Handle component message
     *
     * @param jsonobj message object
     * @return
     */
    public boolean handleComponentMessage(JSONObject jsonobj) {
        // Only version 2 routes messages: the "name" key picks the handler, and a missing or
        // unknown name returns false. Version 1 and any other version only log and return false.
        boolean ret = false;

        if (mSmlVersion == 1) {
// Bad case. Bad usage.
            Log.d("SML Version 1 can't handle component message.");
        } else if (mSmlVersion == 2) {
// Handle by specified component
            String targetComponent = jsonobj.optString("name", "");

            if ("localSearch".equals(targetComponent)) {
                ret = handleLocalSearchMessage(jsonobj);
            } else if ("frite".equals(targetComponent)) {
                ret = handleFriteMessage(jsonobj);
            } else if ("trackMovie".equals(targetComponent)) {
                ret = handleTrackMovieMessage(jsonobj);
            }
        } else {
            Log.d("SML Version is invalid. version is " + mSmlVersion);
        }

        return ret;
    }

    /**
     * Handle localsearch message
     *
     * @param jsonobj
     * @return
     */
    private boolean handleLocalSearchMessage(JSONObject jsonobj) {
        // "start" and "stop" return the result of the base local-search calls. Any other or
        // missing method warns and returns false.
        boolean ret = false;
        String method = jsonobj.optString("method", "");

        Log.d("method " + method);

        if ("start".equals(method)) {
            ret = startLocalSearch();
        } else if ("stop".equals(method)) {
            ret = stopLocalSearch();
        } else {
            Log.w("Unknown message");
        }

        return ret;
    }

    /**
     * Handle frite message
     *
     * @param jsonobj
     * @return
     */
    private boolean handleFriteMessage(JSONObject jsonobj) {
        // "clearTargets" clears and always returns true. "registerTargets" needs a "param" object.
        // Every other method returns false.
        boolean ret = false;
        String method = jsonobj.optString("method", "");
        JSONObject param = jsonobj.optJSONObject("param");
        Log.d("method " + method);

        if ("clearTargets".equals(method)) {
            clearDetectTarget();
            ret = true;
        } else if ("addTarget".equals(method)) {
            // Not supported.
        } else if ("registerTargets".equals(method)) {
            if (param != null) {

                // Depends on mProjectConfPath from a version 2 setContent. Paths given in param
                // resolve against the project.config folder, and missing ones fall back to the
                // paths read from project.config. Example: {"targetsDir":"set2"} with no
                // targetsConfig uses mTargetsConfPath and set2 under the project folder.
                String prjConfDir = new File(mProjectConfPath).getParent();

                String targetsConfig = param.optString("targetsConfig", null);
                String targetsDir = param.optString("targetsDir", null);

                if (targetsConfig == null) {
                    targetsConfig = mTargetsConfPath;
                } else {
                    targetsConfig = FileUtil.getFileNameInBaseDir(prjConfDir, targetsConfig);
                }

                if (targetsDir == null) {
                    targetsDir = mTargetsDirPath;
                } else {
                    targetsDir = FileUtil.getFileNameInBaseDir(prjConfDir, targetsDir);
                }

                // Both paths are needed; if either is null, registration is skipped and false is
                // returned.
                if (targetsConfig != null && targetsDir != null) {
                    Log.e("TargetsConfig:" + targetsConfig + ", TargetsDir:" + targetsDir);
                    ret = registerDetectTarget(targetsConfig, targetsDir);
                } else {
                    Log.e("Targets config or directory is null.");
                }
            }
        } else if ("stopDetect".equals(method)) {
        } else if ("startDetect".equals(method)) {
        } else {
            Log.w("Unknown message");
        }

        return ret;
    }

    /**
     * Handle trackMovie message
     *
     * @param jsonobj
     * @return
     */
    private boolean handleTrackMovieMessage(JSONObject jsonobj) {
        return procTrackMovieMessage(jsonobj);
    }

    /**
     * Runs once until terminate or goSuspend clears the flag, and a repeat call logs and returns
     * false. The flag is set before the work, so a JSONException still counts as initialized and
     * returns false. It returns true otherwise, even when no detector was chosen or the version is
     * unknown.
     */
    public boolean initializeTracker() {
        boolean ret = false;

        if (isInitializedTracker) {
            Log.d("Already initialized");
        } else {
            isInitializedTracker = true;
            
            ViewType viewtype = mSmlParam.getViewType();
            
            Log.d("Viewtype is " + viewtype + ", version " + mSmlVersion);
            
            try {
                if (mSmlVersion == 1) {
                    // useTenorin is a static flag on TenorinIF. It is reset to false here and set
                    // true only when the TENOHIRA detector is chosen.
                    TenorinIF.useTenorin = false;

                    JSONObject json = new JSONObject();

                    if (viewtype == ViewType.VISION
                        || viewtype == ViewType.SEARCH || viewtype == ViewType.SEARCH_DEBUG) {
                        // The preview size is read again from the tracker config, with the same
                        // 640x480 defaults, overriding any earlier value.
                        JSONObject jsonTrackerTemp = FileUtil.readJSONFromFile(mTrackerPath, null);

                        if (jsonTrackerTemp != null) {
                            mRequestPreviewWidth  = jsonTrackerTemp.optInt("iframe_width", 640);
                            mRequestPreviewHeight = jsonTrackerTemp.optInt("iframe_height", 480);
                        }

                        json.put("trackerConfig", mTrackerPath);

                        if (mTargetsConfPath != null) {
                            json.put("targetConfig", mTargetsConfPath);
                        }

                        // Version 1 always passes the fixed name "targets" as the target
                        // directory, whereas version 2 passes the directory resolved from
                        // project.config.
                        json.put("targetDirectory", "targets");

                        setDetector(EngineUtil.ENGINE_FRITE, json);
                    } else if (viewtype == ViewType.LOCAL_SEARCH) {
                        json.put("config", mTrackerPath);
                        setDetector(EngineUtil.ENGINE_LOCALSEARCH, json);
                    } else if (viewtype == ViewType.TENOHIRA) {
                        TenorinIF.useTenorin = true;
                        setDetector(EngineUtil.ENGINE_TENOHIRA, null);
                    } else {
                        Log.d("Detector isn't specified.");
                    }
                } else if (mSmlVersion == 2) {
                    JSONObject json = new JSONObject();

                    // In version 2 a tracker path selects FRITE whatever the view type. TENOHIRA
                    // is chosen only when no tracker was found.
                    if (mTrackerPath != null) {
                        TenorinIF.useTenorin = false;

                        json.put("trackerConfig", mTrackerPath);

                        if (mTargetsConfPath != null) {
                            json.put("targetConfig", mTargetsConfPath);
                        }

                        // JSONObject.put with a null value removes the key, so "targetDirectory"
                        // is absent when no targets directory was configured.
                        json.put("targetDirectory", mTargetsDirPath);

                        setDetector(EngineUtil.ENGINE_FRITE, json);
                    } else if (viewtype == ViewType.TENOHIRA) {
                        TenorinIF.useTenorin = true;
                        setDetector(EngineUtil.ENGINE_TENOHIRA, null);
                    }

                    // Local search, trackMovie and the camera effect are set up independently of
                    // the detector choice, each only when its config path was found.
                    if (mLocalsearchConfPath != null) {
                        initializeLocalSearch(mLocalsearchConfPath);
                    }

                    if (mTrackMovieConfPath != null) {
                        initializeTrackMovie(mTrackMovieConfPath);
                    }

                    if (mCameraConfPath != null) {
                        // The camera effect needs both a camera config and the base component's
                        // image effector.
                        if (mImageEffector != null) {
                            mImageEffector.initializeEffect(mCameraConfPath);
                        }
                    }
                } else {
                    Log.w("SML Version is invalid.");
                }

                ret = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public boolean registerTargets() {
        boolean ret = false;

        return ret;
    }

    /**
     * PALM with an mmd content path loads that path. Otherwise the gameplay config loads if one
     * was found. With neither, it returns false; PALM without an mmd path also falls through to
     * the gameplay check.
     */
    public boolean loadContents() {
        boolean ret = false;
        ViewType viewtype = mSmlParam.getViewType();

        if (viewtype == ViewType.PALM && mMmdContentPath != null) {
            ret = super.loadContents(mMmdContentPath);
        } else if (mGameplayConfPath != null) {
            ret = super.loadContents(mGameplayConfPath);
        }

        return ret;
    }

    @Override
    public void onResume() {
        if (isInitialized()) {
            super.onResume();
        }

        isResumed = true;
    }

    @Override
    public void onPause() {
        // Clearing the flag stops a later setContent from resuming a paused component.
        super.onPause();

        isResumed = false;
    }

    @Override
    public boolean terminate() {
        boolean ret = false;

        mTempBaseLayout = null;
        mTempLayoutParams = null;
        mSmlParam = null;
        mRenderListener = null;

        isResumed = false;
        isInitializedTracker = false;

        ret = super.terminate();

        return ret;
    }

    public boolean initialize(ViewGroup layout, SmlParam param) {
        // Uses ArComponent.COVER_FULL_SCREEN as the layout parameters.
        return initialize(layout, ArComponent.COVER_FULL_SCREEN, param);
    }

    // Version 2 defers the actual initialization until setContent.
    public boolean initialize(ViewGroup layout, ViewGroup.LayoutParams params, SmlParam param) {
        boolean ret = true;

        mTempBaseLayout = layout;
        mTempLayoutParams = params;
        mSmlParam = param;
        // The version from param decides the path of every later call. For version 2, ret stays
        // true here because base initialization happens in setContent.
        mSmlVersion = param.getSmlVersion();

        if (mSmlVersion == 1) {
            setEngineType(2);
            ret = super.initialize(layout, params);
        }

        return ret;
    }

    @Override
    public boolean initialize(ViewGroup layout) {
        // Direct calls are blocked so the base is only initialized through the wrapper's own
        // paths. Those paths set the engine type and cache the SmlParam first, and reach the base
        // through super.
        throw new RuntimeException("Can't call initialize directly.");
    }

    @Override
    public boolean initialize(ViewGroup layout, ViewGroup.LayoutParams params) {
        throw new RuntimeException("Can't call initialize directly.");
    }

    @Override
    public void goSuspend() {
        // Clearing the flag lets initializeTracker set up the detector again after a suspend.
        isInitializedTracker = false;
        super.goSuspend();
    }

    @Override
    public void changeRotation() {
        // Reapplies the camera orientation, as onCameraAttached does, before the base handles the
        // rotation.
        setCameraOrientation(mCameraOrientation, mDeviceOrientation);
        super.changeRotation();
    }
}
