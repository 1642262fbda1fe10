/*
 * Shows an AR view through ArComponentWrapper, which is created only once camera permission is
 * granted. That happens either in onStart or later in onLocalRequestPermissionsResult. Loading is
 * gated by two flags. loadContents records the path and, once the wrapper exists, passes it on and
 * marks content ready, while the render surface callback marks the surface ready. loadContent then
 * initializes the tracker, applies sky extraction unless the device model is excluded and loads
 * the content, and onContentLoaded starts playback. Detector and render events are forwarded to
 * mListener unchanged on the UI thread.
 */
package com.lanretix.ar.satch.satchviewer.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanretix.ar.satch.satchviewer.R;
import com.lanretix.ar.satch.satchviewer.api.SatchFragmentListener;
import com.lanretix.ar.satch.satchviewer.util.DebugUtils;
import com.lanretix.ar.satch.satchviewer.util.PermissionManager;

import java.io.File;

import jp.nortara.ar.ArComponent;
import jp.nortara.ar.ArComponentWrapper;
import jp.nortara.ar.DefaultDetectorListener;
import jp.nortara.ar.DefaultRenderListener;
import jp.nortara.frite.Log;

import org.json.JSONObject;

public class VisionFragment extends SatchBaseFragment {
    public static final String TAG = "SatchVisionView";
    public static final String TRACKER_CONFIG = "tracker-android.config";
    public static final String CONTENT_CONFIG = "content.config";
    public static final String TARGET_CONFIG = "target.config";

    /**
     * Root view returned by onCreateView and handed to the wrapper's initialize.
     */
    private RelativeLayout mFrameLayout;
    /**
     * Null until camera permission is granted. The lifecycle and command methods check for null,
     * but takeScreenShot, changeRotation and doAutoFocus do not, so they need the wrapper to
     * exist.
     */
    private ArComponentWrapper mArComponent;
    /**
     * Cleared in onSurfaceDestroy, so each new surface triggers another load.
     */
    private boolean isRenderSurfaceReady;
    /**
     * Set only when loadContents runs with a wrapper present.
     */
    private boolean isContentReadyToLoad;
    /**
     * Last extracted content path, kept so a late permission grant can still load it.
     */
    private File mContentPath;

    public VisionFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mFrameLayout = new RelativeLayout(getActivity().getApplicationContext());
        return mFrameLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onLocalRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is handled; for any other code nothing happens, not even the
        // base class call.
        switch (requestCode) {
            case PermissionManager.REQUEST_CAMERA:
                super.onLocalRequestPermissionsResult(requestCode, permissions, grantResults);
                // Needs exactly one result and that it be granted.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startArComponent();
                    // granted late: the fragment is already resumed, with its content ready
                    if (isResumed()) {
                        mArComponent.onResume();
                    }
                    if (mContentPath != null) {
                        // Replays loadContents with the stored path, now that the wrapper exists;
                        // decryption is passed as false.
                        loadContents(mContentPath, false);
                    }
                } else {
                    Log.e("permission denied");
                }
        }
    }

    private void startArComponent() {
        mArComponent = new ArComponentWrapper(getActivity());
        mArComponent.setActivity(getActivity());
        // Rotation, orientation and size are set before initialize, so the first layout uses the
        // current display.
        mArComponent.setOrientation(getActivity().getWindowManager().getDefaultDisplay().getRotation());
        mArComponent.setDeviceOrientation(getActivity().getResources().getConfiguration().orientation);

        Display disp = getActivity().getWindowManager().getDefaultDisplay();
        int width, height;
        // Display.getSize exists only from API 13, so older versions use getWidth and getHeight.
        if (Build.VERSION.SDK_INT < 13) {
            width = disp.getWidth();
            height = disp.getHeight();
        } else {
            Point p = new Point();
            disp.getSize(p);
            width = p.x;
            height = p.y;
        }
        mArComponent.setDeviceSize(width, height);
        // The listeners are attached before initialize so the first surface and detector callbacks
        // reach them.
        mArComponent.setRenderListener(mRenderListener);
        mArComponent.setDetectorListener(mDetectorListener);
        // The preview color mode and keep-aspect setting come from mSmlParam supplied by the base
        // class; keep-aspect is applied after initialize.
        mArComponent.setPreviewColorMode(mSmlParam.getSearchQueryMode());
        mArComponent.initialize(mFrameLayout, mSmlParam);
        mArComponent.setRenderKeepAspect(mSmlParam.getKeepAspect());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("");

        PermissionManager permission = new PermissionManager(getActivity());
        // If the call returns true, the wrapper starts now. Otherwise startup waits for
        // onLocalRequestPermissionsResult. The dialog's button opens this app's system settings
        // page in a new task.
        if (permission.requestCameraPermission(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
                myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myAppSettings);
            }
        })) {
            startArComponent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("");
        // The wrapper is still null while permission is pending.
        if (mArComponent != null) {
            mArComponent.onResume();
        }
    }

    @Override
    public void onPause() {
        Log.e("");
        if (mArComponent != null) {
            mArComponent.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.e("");
        if (mArComponent != null) {
            // Terminated on stop; the next onStart creates a new wrapper once permission is
            // confirmed.
            mArComponent.terminate();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.e("");
        if (mArComponent != null) {
            mArComponent = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean takeScreenShot(final boolean cameraOnly) {
        // The screenshot is taken inside the autofocus callback, whatever the focus result.
        mArComponent.requestAutoFocus(
                new ArComponent.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success) {
                        mArComponent.takeScreenShot(
                                cameraOnly,
                                new ArComponent.ScreenshotCallback() {
                                    @Override
                                    public void onScreenshotTaken(final byte[] jpeg) {
                                        // The JPEG is passed to DebugUtils.fileOutput, then handed
                                        // to mListener on the UI thread if the fragment is still
                                        // attached.
                                        DebugUtils.fileOutput(String.format("capture_%d.jpg", System.currentTimeMillis()), jpeg);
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
        // Returns true at once; the picture arrives later through onTakePictureFinished.
        execTakePicture(cameraOnly);
        return true;
    }

    @Override
    public void changeRotation(Configuration newConfig) {
        // Updates rotation, orientation and full display size, then calls changeRotation last so
        // it sees the new values.
        mArComponent.setOrientation(getActivity().getWindowManager().getDefaultDisplay().getRotation());
        mArComponent.setDeviceOrientation(getActivity().getResources().getConfiguration().orientation);
        Display disp = getActivity().getWindowManager().getDefaultDisplay();
        int width, height;
        if (Build.VERSION.SDK_INT < 13) {
            width = disp.getWidth();
            height = disp.getHeight();
        } else {
            Point p = new Point();
            disp.getSize(p);
            width = p.x;
            height = p.y;
        }
        mArComponent.setDeviceSize(width, height);
        mArComponent.changeRotation();
    }

    @Override
    public void doAutoFocus() {
        // Focus is requested and the result is ignored.
        mArComponent.requestAutoFocus(new ArComponent.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success) {
            }
        });
    }

    private void execTakePicture(final boolean cameraOnly) {
        mArComponent.takePicture(
                null,
                new ArComponent.PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] jpeg) {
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

    /**
     * Starts detection as soon as the detector reports ready, and forwards its events unchanged.
     */
    private ArComponent.DetectorListener mDetectorListener = new DefaultDetectorListener() {
        @Override
        public void onDetectorReady(String detectorName) {
            mArComponent.startDetector();
        }

        @Override
        public void onEvent(final String eventName, final JSONObject param) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onSatchEvent(eventName, param);
                    }
                }
            });
        }
    };

    private ArComponent.RenderListener mRenderListener = new DefaultRenderListener() {
        @Override
        public void onSurfaceReady(String rendererName, int width, int height) {
            isRenderSurfaceReady = true;
            loadContent();
        }

        @Override
        public void onContentLoaded() {
            // Playback begins only after the wrapper reports the content loaded.
            mArComponent.playContents();
        }

        @Override
        public void onEvent(final String eventName, final JSONObject param) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onSatchEvent(eventName, param);
                    }
                }
            });
        }

        // Clearing the flag makes the next onSurfaceReady run loadContent again; the lost surface
        // took the engine with it, so the tracker and the content are set up anew.
        @Override
        public void onSurfaceDestroy() {
            isRenderSurfaceReady = false;
            mArComponent.goSuspend();
        }
    };

    @Override
    public boolean enqueueCommand(String command, String[] commandParams) {
        // Returns false when the wrapper does not exist yet, so the caller knows the command was
        // not queued.
        if (mArComponent != null) {
            Log.e(""+command);
            mArComponent.enqueueCommand(command, commandParams);
            return true;
        }
        return false;
    }

    @Override
    public boolean sendComponentMessage(JSONObject message) {
        if (mArComponent != null) {
            // The wrapper's own result is returned; without a wrapper the message is not handled.
            return mArComponent.handleComponentMessage(message);
        }
        return false;
    }

    private void loadContent() {
        // The surface flag matters only when the wrapper uses rendering. Without rendering, the
        // content flag alone is enough.
        if((mArComponent.isRenderUsed() && !isRenderSurfaceReady) || !isContentReadyToLoad) {
            return;
        }

        // The tracker is initialized on every load, including reloads after the surface was
        // destroyed.
        mArComponent.initializeTracker();

        if (mSmlParam.getUseSkyAR()) {
            // comma-separated list of models that cannot use sky extraction
            final String notInService = mSmlParam.getNotInService();
            boolean isUseSky = true;
            if (notInService != null) {
                // Matching ignores case but not spaces. For example, the list "ModelA,ModelB" on a
                // device whose model is "modelb" disables sky extraction, but " ModelB" with a
                // leading space would not match.
                String[] notInServiceModels = notInService.split(",");
                String model = android.os.Build.MODEL;
                for (String m : notInServiceModels ) {
                    if (m.equalsIgnoreCase(model)) {
                        isUseSky = false;
                        break;
                    }
                }
            }
            if (!isUseSky) {
                // The error is reported on the UI thread, and loading still continues below
                // without the sky effect.
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.onError(SatchFragmentListener.ERROR_CANT_USE_TERMINAL, getResources().getString(R.string.sky_ar_error));
                                }
                            }
                        }
                );
            } else {
                mArComponent.useSkyExtractEffect(true);
                Log.e("Use sky extraction");
            }
        } else {
            Log.e("Unuse sky extraction");
        }

        // Runs whether or not sky extraction is enabled.
        mArComponent.loadContents();
    }

    @Override
    protected boolean onCacheHit(File cachePath) {
        return false;
    }

    @Override
    protected void loadContents(File extractedPath, boolean withDecryption) {
        // Before startArComponent has run only the path is recorded; a late permission grant loads
        // it.
        mContentPath = extractedPath;
        if (mArComponent != null) {
            // The flag and content are set before loadContent, whose check reads the flag.
            isContentReadyToLoad = true;
            mArComponent.setContent(extractedPath);
            loadContent();
        }
    }

    @Override
    protected void onNoDataUrl() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mArComponent != null) {
            // The wrapper is suspended before the base class saves state.
            mArComponent.goSuspend();
        }
        super.onSaveInstanceState(outState);
    }

    public boolean isScenarioPlaying() {
        // Always returns true.
        return true;
    }
}
