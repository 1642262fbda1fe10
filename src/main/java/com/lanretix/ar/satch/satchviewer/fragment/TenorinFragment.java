/*
 * Shows a camera preview with AR content through an ArComponent, using a palm detector, and
 * reports loading and detection to mListener. onStart builds the component, wires the camera and
 * render listeners into it and lays its view out at 4:3 of the screen width. The camera listener
 * attaches the camera once its surface exists and then starts a 640x480 preview. Loading needs two
 * flags: loadContents or onNoDataUrl sets isContentReadyToLoad, and the render surface callback
 * sets isRenderSurfaceReady. Whichever comes second makes loadContent install the tracker config
 * and load mContentPath. Renderer callbacks are reposted with runOnUiThread before mListener is
 * called.
 */
package com.lanretix.ar.satch.satchviewer.fragment;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lanretix.ar.satch.satchviewer.R;
import com.lanretix.ar.satch.satchviewer.api.SatchFragmentListener;
import com.lanretix.ar.satch.satchviewer.util.DebugUtils;
import com.lanretix.ar.satch.satchviewer.util.FileUtil;
import com.lanretix.ar.satch.satchviewer.util.PathDefines;
import com.lanretix.ar.tenorin.util.Log;
import com.lanretix.ar.tenorin.util.SettingsManager;

import java.io.File;
import java.io.IOException;

import jp.co.belrifen.DemoRenderer;
import jp.nortara.ar.ArComponent;
import jp.nortara.ar.DefaultCameraListener;
import jp.nortara.ar.DefaultRenderListener;
import jp.nortara.ar.EngineUtil;
import jp.nortara.frite.camera.CameraView;

import org.json.JSONException;
import org.json.JSONObject;

public class TenorinFragment extends SatchBaseFragment {

    /**
     * Zip path recorded by shouldStopExtracting and passed unchanged to ArComponent.loadContents;
     * onNoDataUrl may set it to null.
     */
    private String mContentPath;
    /**
     * Set by loadContents or onNoDataUrl and never cleared here; loadContent needs both this and
     * isRenderSurfaceReady.
     */
    private boolean isContentReadyToLoad;
    /**
     * Set by the renderer's onSurfaceReady and never cleared in this class.
     */
    private boolean isRenderSurfaceReady;

    /**
     * Root view returned by onCreateView, into which ArComponent.initialize places its views
     * during onStart.
     */
    private RelativeLayout mPlayview;
    /**
     * Created in each onStart, terminated in onStop and nulled in onDestroy; the public methods
     * use it directly, so they must be called between onStart and onDestroy.
     */
    private ArComponent mArComponent;

    /**
     * First stage of startup: the camera surface triggers attachCamera, and the attached camera
     * triggers the preview.
     */
    private ArComponent.CameraListener mCameraListener = new DefaultCameraListener() {
        @Override
        public void onSurfaceReady(final int type, final int width, final int height) {
            // The camera is attached only after its surface exists, and attachment leads to
            // onCameraAttached.
            mArComponent.attachCamera();
        }

        @Override
        public void onCameraAttached(final CameraView.SatchCameraParams satchCamParams) {
            // Passes the display rotation and the configuration orientation so the preview matches
            // how the screen is currently held.
            mArComponent.setCameraOrientation(
                    getActivity().getWindowManager().getDefaultDisplay().getRotation(),
                    getActivity().getResources().getConfiguration().orientation);
            // With a camera parameters object the size goes into it and startPreview is used;
            // without one the width and height fields are set and startPreview2 is used. Both
            // paths ask for 640x480, the same 4:3 ratio as the view sized in onStart.
            if (satchCamParams.params != null) {
                satchCamParams.params.setPreviewSize(640, 480);
                try {
                    Log.e("Preview Start");
                    // An IOException is only printed, so mListener hears nothing about a failed
                    // preview.
                    mArComponent.startPreview(satchCamParams.params);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                satchCamParams.width = 640;
                satchCamParams.height = 480;
                try {
                    Log.e("Preview Start");
                    mArComponent.startPreview2(satchCamParams);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Drives loading and forwards progress, completion and detection events to mListener.
     */
    private ArComponent.RenderListener mRenderListener = new DefaultRenderListener() {

        @Override
        public void onSurfaceReady(String rendererName, int width, int height) {
            // Sets the flag before the call so that, if content is already marked ready, this call
            // does the load; otherwise it returns and the later loadContents call loads instead.
            isRenderSurfaceReady = true;
            loadContent();
        }

        @Override
        public void onProgressLoading(final int progress) {
                // When the fragment is detached (no activity) the progress update is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                com.lanretix.ar.tenorin.util.Log.e("Progress " + progress);
                                if (mListener != null) {
                                    // Progress 0 is reported as LOAD_STARTED and any other value
                                    // as LOAD_PROGRESS. For example, 0 gives a started report, and
                                    // 35 gives a progress report carrying 35.
                                    if (progress == 0) {
                                        mListener.onContentLoadChanged(SatchFragmentListener.TaskType.ContentLoad,
                                                0, SatchFragmentListener.LOAD_STARTED, progress);
                                    } else {
                                        mListener.onContentLoadChanged(SatchFragmentListener.TaskType.ContentLoad,
                                                0, SatchFragmentListener.LOAD_PROGRESS, progress);
                                    }
                                }
                            }
                        }
                    );
                }
        }

        @Override
        public void onContentLoaded() {
            // Detection starts only once content is loaded; the null check covers a callback
            // arriving after onDestroy has cleared the component.
            if (mArComponent != null) {
                mArComponent.startDetector();
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    // Completion is always reported as 100, whatever the last
                                    // progress value was.
                                    mListener.onContentLoadChanged(SatchFragmentListener.TaskType.ContentLoad,
                                            0, SatchFragmentListener.LOAD_FINISHED, 100);
                                }
                            }
                        }
                );
            }
        }

        @Override
        public void onEvent(final String eventName, final JSONObject param) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    // Hand detected maps to onSvFocus and hand lost to
                                    // onSvUnFocus, each with the fixed payload ver 1, id palm,
                                    // target 0, keyframe 0. A content error maps to onError, and
                                    // other events are ignored.
                                    if (eventName.equals(DemoRenderer.EVENT_DETECT_HAND)) {
                                        JSONObject obj = new JSONObject();
                                        try {
                                            obj.put("ver", 1);
                                            obj.put("id", "palm");
                                            obj.put("target", 0);
                                            obj.put("keyframe", 0);
                                            mListener.onSatchEvent("onSvFocus", obj);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (eventName.equals(DemoRenderer.EVENT_LOSS_HAND)) {
                                        JSONObject obj = new JSONObject();
                                        try {
                                            obj.put("ver", 1);
                                            obj.put("id", "palm");
                                            obj.put("target", 0);
                                            obj.put("keyframe", 0);
                                            mListener.onSatchEvent("onSvUnFocus", obj);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (eventName.equals(DemoRenderer.EVENT_CONTENT_ERROR)) {
                                        // The message text comes from the app's string resources,
                                        // so getResources needs the fragment to still be attached
                                        // when this runs.
                                        mListener.onError(SatchFragmentListener.ERROR_ILLIGAL_CONTENT,
                                                getResources().getString(R.string.tenorin_no_content));
                                    }
                                }
                            }
                        }
                );
            }
        }
    };


    // ライフサイクル関連メソッド
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mPlayview = new RelativeLayout(getActivity().getApplicationContext());
        return mPlayview;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new component is built on every start because onStop terminates the previous one.
        mArComponent = new ArComponent(getActivity().getApplicationContext(), 4);
        mArComponent.setActivity(getActivity());
        mArComponent.setCameraListener(mCameraListener);
        mArComponent.setRenderListener(mRenderListener);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = getActivity().getWindowManager();
        wm.getDefaultDisplay().getMetrics(metrics);
        // 4:3 area based on the screen width
        final int width = metrics.widthPixels;
        // Multiplying before dividing keeps precision. For example, width 1080 gives 1080*4/3 =
        // 1440, and width 1081 gives 4324/3 = 1441 after integer truncation.
        final int height = metrics.widthPixels * 4 / 3;

        // The component gets the same 4:3 size as the layout params, so rendering and view agree.
        mArComponent.setDeviceSize(width, height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        com.lanretix.ar.tenorin.util.Log.e("params w:" + width + ", h:" + height);

        // The listeners are set above, before initialize, so the first surface callbacks reach
        // them.
        mArComponent.initialize(mPlayview, params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.lanretix.ar.tenorin.util.Log.e("");
        // The component is resumed before anything is sent to mListener.
        mArComponent.onResume();

        // Every resume reports onSvUnFocus with the same payload as a lost hand, so the listener
        // starts unfocused until a hand is detected. mListener is used without a null check here,
        // so it must be set before the fragment resumes.
        JSONObject obj = new JSONObject();
        try {
            obj.put("ver", 1);
            obj.put("id", "palm");
            obj.put("target", 0);
            obj.put("keyframe", 0);
            mListener.onSatchEvent("onSvUnFocus", obj);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        KeyguardManager km = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        km.inKeyguardRestrictedInputMode();
    }

    @Override
    public boolean enqueueCommand(String command, String[] commandParams) {
        // Always returns true; the command is handed straight to the component.
        mArComponent.enqueueCommand(command, commandParams);
        return true;
    }

    @Override
    public void onPause() {
        com.lanretix.ar.tenorin.util.Log.e("");
        // The component pauses before the base class handles onPause.
        mArComponent.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        com.lanretix.ar.tenorin.util.Log.e("");
        // Terminated on stop; onStart builds a fresh component, so nothing is reused across stop
        // and start.
        mArComponent.terminate();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        com.lanretix.ar.tenorin.util.Log.e("");
        // Clearing the reference lets the null check in onContentLoaded skip late callbacks.
        mArComponent = null;
        super.onDestroy();
    }

    @Override
    public boolean takeScreenShot(final boolean cameraOnly) {
        // The screenshot is taken inside the autofocus callback, whether or not focusing
        // succeeded.
        mArComponent.requestAutoFocus(
                new ArComponent.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success) {
                        mArComponent.takeScreenShot(
                                cameraOnly,
                                new ArComponent.ScreenshotCallback() {
                                    @Override
                                    public void onScreenshotTaken(final byte[] jpeg) {
                                        // The JPEG is passed to DebugUtils.fileOutput under a name
                                        // made of "capture_" and the current time in milliseconds.
                                        DebugUtils.fileOutput(String.format("capture_%d.jpg", System.currentTimeMillis()), jpeg);

                                        // The result goes to mListener on the UI thread and is
                                        // dropped if the fragment has been detached.
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mListener != null) {
                                                        mListener.onScreenshotFinished(jpeg);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                        );
                    }
                }
        );
        return true;
    }


    @Override
    public boolean takePicture(final boolean cameraOnly) {
        // Returns true at once; the JPEG arrives later through onTakePictureFinished.
        execTakePicture(cameraOnly);
        return true;
    }

    private void execTakePicture(final boolean cameraOnly) {
        mArComponent.takePicture(
                null,
                new ArComponent.PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] jpeg) {
                        // The JPEG is passed to DebugUtils.fileOutput as "picture_" plus the
                        // current milliseconds, before it is delivered.
                        DebugUtils.fileOutput(String.format("picture_%d.jpg", System.currentTimeMillis()), jpeg);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onTakePictureFinished(jpeg);
                                    }
                                }
                            });
                        }
                    }
                }
        );
    }

    @Override
    protected void loadContents(File extractedPath, boolean withDecryption) {
        // Marks content as ready. The file loaded is mContentPath recorded by
        // shouldStopExtracting, not extractedPath.
        isContentReadyToLoad = true;
        loadContent();
    }

    @Override
    protected boolean onCacheHit(File cachePath) {
        // Always reports no cache hit.
        return false;
    }

    private void loadContent() {
        // Both callers reach this point, and only the second of the two events gets past this
        // check.
        if (!isContentReadyToLoad || !isRenderSurfaceReady) {
            return;
        }

        com.lanretix.ar.tenorin.util.Log.e(mContentPath);

        // The tracker config asset is copied to the preset directory. Its path goes into the JSON
        // under trackerConfig for the palm detector. If the put fails, the detector still gets an
        // empty config.
        File preset = PathDefines.getPresetCopyingDir(getActivity());
        String outPath = FileUtil.copyAssetToDir(getActivity(), "tracker-android.config", preset.getAbsolutePath());

        JSONObject config = new JSONObject();
        try {
            config.put("trackerConfig", outPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mArComponent.setDetector(EngineUtil.ENGINE_PALM, config);

        // mContentPath may be null here after onNoDataUrl.
        mArComponent.loadContents(mContentPath);
    }

    @Override
    protected boolean shouldStopExtracting(String zipPath, File extractDir) {
        // Only records the zip path for loadContent and returns true to the base class.
        mContentPath = zipPath;
        return true;
    }

    @Override
    protected void onNoDataUrl() {
        // The current content (mContentPath null) is loaded once the surface is ready.
        isContentReadyToLoad = true;
        // Debug mode is switched off whenever there is no data URL.
        SettingsManager.setDebugMode(getActivity().getApplicationContext(), false);

        // Any content other than "preset" must exist as a zip in the download directory. For
        // example, content "abc" is looked for at dwndir + "abc.zip", with no separator added. If
        // the file is missing, the setting falls back to "preset".
        if (!"preset".equals(SettingsManager.getCurrentContent(getActivity().getApplicationContext()))) {
            String dwndir = com.lanretix.ar.tenorin.util.PathDefines.getDownloadDataDir(getActivity().getApplicationContext());
            File file = new File(dwndir +
                    SettingsManager.getCurrentContent(getActivity().getApplicationContext()) + ".zip");
            if (file.exists()) {
                mContentPath = null;
            } else {
                SettingsManager.setCurrentContents(getActivity().getApplicationContext(), "preset");
            }
        }
    }

    @Override
    public void changeRotation(Configuration newConfig) {
        // Order matters: rotation and orientation are set first, then the size, then the camera
        // orientation, and changeRotation comes last. The size here is the full display, not the
        // 4:3 area used in onStart.
        int orient = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int orientation = getActivity().getResources().getConfiguration().orientation;
        mArComponent.setOrientation(orient);
        mArComponent.setDeviceOrientation(orientation);
        Display disp = getActivity().getWindowManager().getDefaultDisplay();
        int width, height;
        // Display.getSize exists only from API 13, so older versions use getWidth and getHeight.
        if(Build.VERSION.SDK_INT < 13) {
            width = disp.getWidth();
            height = disp.getHeight();
        } else {
            Point p = new Point();
            disp.getSize(p);
            width = p.x;
            height = p.y;
        }
        mArComponent.setDeviceSize(width, height);
        mArComponent.setCameraOrientation(orient, orientation);
        mArComponent.changeRotation();
    }
}
