/*
 * Connects an Android camera view, an optional detector, an optional local search and a GL render
 * view into one AR session placed in a caller's layout. initialize builds the camera wrapper and
 * the render view and installs proxy listeners. Each camera frame, from the Camera1 preview
 * callback or the Camera2 ImageReader, goes first to the detector, then to the renderer, local
 * search and the client's preview callback, and may become a screenshot or a picture. Proxy
 * listeners pass camera, render and detector events on to client listeners, mostly by posting to a
 * Handler on the thread that built the object. initialize must run before the camera, content or
 * picture calls, and terminate releases everything.
 */
package jp.nortara.ar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanretix.ar.satch.satchviewer.util.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import jp.co.belrifen.MotionPlay;
import jp.co.belrifen.Preview;
import jp.nortara.effect.ImageEffector;
import jp.nortara.frite.Log;
import jp.nortara.frite.camera.CameraUtil;
import jp.nortara.frite.camera.CameraView;
import jp.nortara.frite.camera.SvCameraViewWrapper;
import jp.nortara.frite.render.GLRenderView;
import jp.nortara.frite.render.GamePlayView;
import jp.nortara.frite.render.RenderView;
import jp.nortara.frite.render.StubGLRenderView;

import org.json.JSONException;
import org.json.JSONObject;

public class ArComponent {
    static {
    	// Loads the native libraries the first time the class is initialized. If any one is
    	// missing, class initialization fails with UnsatisfiedLinkError before any constructor
    	// runs.
    	System.loadLibrary("FRITE");
    	System.loadLibrary("GamePlayEngine");
        System.loadLibrary("renderer_v2");
        System.loadLibrary("TENORIN_CORE");
    }

    public static final int EXCEPTION_CAMERA_PARAM = 1;
    /**
     * Used by the one-argument initialize, so the render view fills the base layout in both
     * directions.
     */
    protected static final ViewGroup.LayoutParams COVER_FULL_SCREEN = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Device size in pixels, set by setDeviceSize. Comparing the two values decides portrait
     * versus landscape, and setCameraOrientation and onResume size the camera holder from them.
     */
    protected int mDeviceWidth, mDeviceHeight;
    // camera orinetation
    protected int mCameraOrientation;
    /**
     * Set by setDeviceOrientation. It goes together with mCameraOrientation, which setOrientation
     * sets; setCameraOrientation stores mRequestedRotation instead. changeRotation forwards both
     * values to the render view and the detector.
     */
    protected int mDeviceOrientation;
    // listeners
    protected CameraListener mCameraListener;
    protected DetectorListener mDetectorListener;
    protected RenderListener mRenderListener;
    /**
     * Set in initialize from the API the camera wrapper reports it chose. It switches autofocus,
     * picture capture, camera attach and render view attachment between the Camera1 and Camera2
     * paths.
     */
    protected boolean mUseCamera2API = false;
    protected ImageEffector mImageEffector;

    /**
     * Camera2 only. takePicture sets it, so that the next frame processCaptureImage handles
     * without a pending screenshot is sent to onPictureTaken.
     */
    private boolean mRequestPicture = false;
    /**
     * Keeps the value given to setRenderKeepAspect, so a render view created later in initialize
     * receives it too.
     */
    private boolean isKeepAspect;
    /**
     * Set at the end of initialize and cleared by terminate. playContents does nothing while it is
     * false, and terminate runs its teardown only once.
     */
    private boolean isInitialized;
    /**
     * Guards loadContents against a second load. goSuspend and terminate clear it; unloadContents
     * does not.
     */
    private boolean isContentLoaded;
    /**
     * EngineUtil uses it to pick the render view class, to fit camera parameters and to decide
     * whether the render view is attached on Camera2. attachCamera asks attachCamera2 for
     * camera-only mode when it equals 1.
     */
    private int mEngineType;
    /**
     * First argument of setCameraOrientation. culcCameraOrientation uses it to rotate camera-only
     * screenshots and the camera image in createMixedBitmap.
     */
    private int mRequestedRotation;
    private Context mContext;
    private Activity mActivity;
    private ViewGroup mBaseLayout;
    private GLRenderView mRenderView;
    private ViewGroup.LayoutParams mLayoutParams;
    private SvCameraViewWrapper mCameraView;
    /**
     * RelativeLayout that wraps the camera view. onResume adds it to the base layout and onPause
     * removes it, so the camera view enters and leaves the layout with it.
     */
    private RelativeLayout mCameraViewHolder;
    private Detector mDetector;
    /**
     * Chosen for each screenshot request. True encodes the camera frame alone; false mixes the
     * frame with the renderer's capture.
     */
    private boolean isCameraOnly;
    /**
     * A value of 0 decodes screenshot frames to gray; any other value decodes them in color.
     */
    private int mPreviewColorMode;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs
     * this object, and posted listener calls run there. Constructing it on a thread without a
     * Looper throws.
     */
    private Handler mHandler = new Handler();
    // for screen shot
    private boolean isTakingPicture;
    /**
     * Holds the pending client autofocus callback. While it is non-null a request is in flight,
     * and further requests are ignored.
     */
    private AutoFocusCallback mAutoFocusCallback;
    /**
     * takePicture stores the shutter and picture callbacks, and each is cleared once delivered.
     * While mPictureCallback is non-null, new takePicture calls are refused.
     */
    private ShutterCallback mShutterCallback;
    private PictureCallback mPictureCallback;
    /**
     * Non-null while a screenshot waits for the next frame; it is cleared after delivery.
     */
    private ScreenshotCallback mScreenshotCallback;
    /**
     * Client callback that receives every processed frame together with the recorded preview size.
     */
    private PreviewCallback mPreviewCallback;
    /* local search */
    private LocalSearchManager mLocalSearchManager;
    // store detector config
    private JSONObject mDetectorConfig;
    // store preview size
    private int mPreviewWidth;
    /**
     * Preview size recorded on each camera attach. The Camera1 path flips and detects with it. The
     * Camera2 path detects and reports with it but flips with the image's own size.
     */
    private int mPreviewHeight;

    /**
     * Defaults to engine type 2 and preview color mode 0, so screenshots come out gray. The second
     * constructor lets the caller choose the engine type.
     */
    public ArComponent(Context context) {
        mContext = context;
        mEngineType = 2;
        mPreviewColorMode = 0;
    }

    public ArComponent(Context context, int renderEngine) {
        mContext = context;
        mEngineType = renderEngine;
        mPreviewColorMode = 0;
    }

    /**
     * Clears the content-loaded flag so loadContents can load again, and drops a pending picture
     * so takePicture accepts new requests. It does not touch the camera or the render view.
     */
    public void goSuspend() {
        isContentLoaded = false;
        isTakingPicture = false;
        mShutterCallback = null;
        mPictureCallback = null;
    }

    /**
     * Each call creates a new LocalSearchManager, replacing any earlier one, and routes its status
     * to the same proxy the detector uses. It returns false in every case.
     */
    protected boolean initializeLocalSearch(String configPath) {
        mLocalSearchManager = new LocalSearchManager();
        mLocalSearchManager.initialize(configPath);
        mLocalSearchManager.setStatusListener(mProxyDetectorListener);
        return false;
    }

    /**
     * Returns true only when initializeLocalSearch has created a manager; the result does not say
     * whether stopping worked.
     */
    protected boolean stopLocalSearch() {
        boolean result = false;
        if (null != mLocalSearchManager) {
            mLocalSearchManager.stopDetect();
            result = true;
        }
        return result;
    }

    /**
     * Returns true only when a manager exists, whatever startDetect does with it.
     */
    protected boolean startLocalSearch() {
        boolean result = false;
        if (null != mLocalSearchManager) {
            mLocalSearchManager.startDetect();
            result = true;
        }
        return result;
    }

    protected void setEngineType(int engineType) {
        mEngineType = engineType;
    }

    /**
     * Needs the render view created by initialize and returns false before it exists.
     */
    protected boolean initializeTrackMovie(String movieConfigPath) {
        if (null != mRenderView) {
            mRenderView.setupTrackingMovie(movieConfigPath);
            return true;
        }
        return false;
    }

    protected boolean procTrackMovieMessage(JSONObject params) {
        return (null != mRenderView) ? mRenderView.handleComponentMessage(params) : false;
    }

    /**
     * Replaces any current detector with a new one from DetectorFactory and keeps config, so
     * notifyOpenedPreviewSizeForDetector can apply it again after a preview size change. Returns
     * true only when the detector was created and a render view exists to receive it. Before
     * initialize the detector is still kept and used for frames.
     */
    public boolean setDetector(int engine, JSONObject config) {
        boolean result = false;
        mDetector = DetectorFactory.create(engine);
        mDetectorConfig = config;
        if (null != mDetector) {
            mDetector.setStatusListener(mProxyDetectorListener);
            if (null != mRenderView) {
                mRenderView.setDetectorAndInfo(mDetector, config);
                Log.d("engine " + engine + " setConfig result is " + result);
                result = true;
            }
        } else {
            result = false;
            Log.d("Can't create detector.");
        }
        return result;
    }

    public void clearDetectTarget() {
    	if (null != mDetector) {
    		mDetector.clearTarget();
    	}
    }

    /**
     * Returns false when no detector has been set.
     */
    public boolean registerDetectTarget(String targetPath) {
        return (null != mDetector) ? mDetector.registerTargets(targetPath) : false;
    }

    public boolean registerDetectTarget(String configPath, String rootDirPath) {
        return (null != mDetector) ? mDetector.registerTargets(configPath, rootDirPath) : false;
    }

    public boolean startDetector() {
        return (null != mDetector) ? mDetector.startDetect() : false;
    }

    public void stopDetector() {
        if (null != mDetector) mDetector.stopDetect();
    }

    public void resetDetector() {
        if (null != mDetector) mDetector.reset();
    }

    /**
     * Switches the detector's "skyExtraction" mode and has no effect before setDetector.
     */
    public void useSkyExtractEffect(boolean use) {
    	if (null != mDetector) mDetector.setMode("skyExtraction", use);
    }

    public void setDeviceSize(int deviceWidth, int deviceHeight) {
        mDeviceWidth = deviceWidth;
        mDeviceHeight = deviceHeight;
    }

    public void setOrientation(int cameraOrientation) {
        mCameraOrientation = cameraOrientation;
    }

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    /**
     * Stores the requested rotation, forwards both values to the camera view, then sizes the
     * holder to a 3:4 box from the device size. Portrait 1080x1920: scale 1080/480 = 2.25 gives
     * 1080x1440 with no padding. Landscape 1920x1080: scale 2.25 gives 1440x1080, a border of 480
     * and a half border of 240.
     */
    public void setCameraOrientation(int cameraOrientation, int deviceOrientation) {
        mRequestedRotation = cameraOrientation;
        if (null != mCameraView) {
            mCameraView.setCameraOrientation(cameraOrientation, deviceOrientation);
        }
        if (null != mCameraViewHolder) {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)mCameraViewHolder.getLayoutParams();
            if (null != param) {
                int leftPadding = 0;
                if (mDeviceWidth < mDeviceHeight) {
                    float scaleW = mDeviceWidth / 480.f;
                    param.width = (int)(480.f * scaleW);
                    param.height = (int)(640.f * scaleW);
                } else {
                    float scaleH = mDeviceHeight / 480.f;
                    param.width = (int)(640.f * scaleH);
                    param.height = (int)(480.f * scaleH);
                    float borderH = mDeviceWidth - param.width;
                    leftPadding = (int)(borderH * 0.5f);
                }
                mCameraViewHolder.setLayoutParams(param);
                // The left padding is twice the computed half border, for example 480 in the
                // landscape case above, and 0 in portrait.
                mCameraViewHolder.setPadding(leftPadding * 2, 0, 0, 0);
            }
        }
    }

    /**
     * Adjusts the caller's parameters for the engine type through EngineUtil, wraps them in
     * SatchCameraParams and starts the preview. initialize must have created the camera view
     * first. startPreview2 passes the caller's parameters unchanged.
     */
    public boolean startPreview(Camera.Parameters parameters) throws IOException {
        Camera.Parameters p = EngineUtil.fittingCameraParams(parameters, mEngineType);
        CameraView.SatchCameraParams params = new CameraView.SatchCameraParams();
        params.params = p;
        return mCameraView.startPreview(params);
    }

    public boolean startPreview2(CameraView.SatchCameraParams params) throws IOException {
        return mCameraView.startPreview(params);
    }

    public void stopPreview() {
        mCameraView.stopPreview();
    }

    /**
     * Reads the sensor orientation from the camera view, or 0 when there is none. It sends the
     * device orientation, mCameraOrientation, the sensor orientation and the front-camera flag to
     * the render view and the detector. Preview start, render surface ready and content loaded all
     * call it, so both receive the current rotation after each.
     */
    public void changeRotation() {
        int camOrientation = 0;
        if (null != mCameraView) {
            camOrientation = mCameraView.getCameraSensorOrientation();
            Log.d("Cam sensor orientation " + camOrientation);
        }

        if (null != mRenderView) {
            mRenderView.changeRotation(mDeviceOrientation, mCameraOrientation, camOrientation, mCameraView.useFrontCamera());
        }
        if (null != mDetector) {
            mDetector.changeRotation(mDeviceOrientation, mCameraOrientation, camOrientation, mCameraView.useFrontCamera());
        }
    }

    /**
     * Only one request runs at a time; while a callback is pending, new calls return false.
     * Camera1 forwards the request to the camera through mProxyAFCallback and clears the callback
     * if the camera refuses. Camera2 reports success at once without calling the camera and
     * returns true.
     */
    public boolean requestAutoFocus(AutoFocusCallback callback) {
        boolean result = false;
        Log.d("");
        if (null == mAutoFocusCallback) {
            mAutoFocusCallback = callback;
            if(!mUseCamera2API) {
                result = mCameraView.requestAutoFocus(mProxyAFCallback);
                if (!result) mAutoFocusCallback = null;
            } else {
                mAutoFocusCallback.onAutoFocus(true);
                mAutoFocusCallback = null;
                result = true;
            }
        } else {
            Log.w("auto focus request ignored.");
        }
        return result;
    }

    /**
     * Refused, returning false, while a picture callback is pending or any capture is in progress.
     * Render updates stop until the picture is delivered. On Camera1 the camera takes a JPEG,
     * handled by the shutter and picture proxies. On Camera2 the wrapper is called with a null
     * listener and mRequestPicture marks the next processed frame as the picture.
     */
    public boolean takePicture(ShutterCallback shutterCallback, PictureCallback pictureCallback) {
        boolean result = false;
        if (null == mPictureCallback && !isTakingPicture) {
            isTakingPicture = true;
            mShutterCallback = shutterCallback;
            mPictureCallback = pictureCallback;
            mRenderView.stopUpdate(true);
            if(!mUseCamera2API) {
                CameraView.SatchTakePictureListener listener = new CameraView.SatchTakePictureListener();
                listener.shutterCallback = mProxyShutterCallback;
                listener.pictureCallback = mProxyPictureCallback;
                mCameraView.takePicture(listener);
            } else {
            	mRequestPicture = true;
            	mCameraView.takePicture(null);
            }
            result = true;
            Log.d("");
        } else {
            Log.d("request ignored.");
        }
        return result;
    }

    /**
     * Refused while a screenshot callback is pending or a capture is in progress. Records whether
     * only the camera frame is wanted and installs the preview listener again. The next frame that
     * reaches mProxyPreviewCallback or processCaptureImage produces the JPEG. Unlike takePicture,
     * it does not stop render updates.
     */
    public boolean takeScreenShot(boolean isCameraOnly, ScreenshotCallback callback) {
        boolean result = false;
        if (null == mScreenshotCallback && !isTakingPicture) {
            isTakingPicture = true;
            this.isCameraOnly = isCameraOnly;
            mScreenshotCallback = callback;
            if(!mUseCamera2API) {
                mCameraView.setPreviewCallback(mSatchPreviewListener);
            } else {
                mCameraView.setPreviewCallback(mSatchPreviewListener);
            }
            result = true;
        } else {
            Log.d("request ignored.");
        }

        return result;
    }

    public void setPreviewColorMode(int previewColorMode) {
        mPreviewColorMode = previewColorMode;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Camera1 lets the camera view choose its default camera. Camera2 goes through attachCamera
     * with id 0 and the front camera not requested.
     */
    public boolean attachCamera() {
    	boolean result = false;
    	
    	if(!mUseCamera2API)
    		result = mCameraView.attachCamera();
    	else
    		result = attachCamera(0, false);
        return result;
    }

    /**
     * Camera2 ignores camId and passes the Activity from setActivity. Engine type 1 requests
     * camera-only mode from attachCamera2.
     */
    public boolean attachCamera(int camId, boolean useFront) {
        boolean result = false;
        if(!mUseCamera2API) {
            result = mCameraView.attachCamera(camId, useFront);
        } else {
            boolean isCameraOnly = false;
            if(mEngineType == 1) {
                isCameraOnly = true;
            }
            result = mCameraView.attachCamera2(mActivity, useFront, isCameraOnly);
        }
    	return result;
    }

    /**
     * Can be called before initialize; the value is kept and applied when the render view is
     * created.
     */
    public void setRenderKeepAspect(boolean keepAspect) {
        if (null != mRenderView) mRenderView.setKeepAspect(keepAspect);
        isKeepAspect = keepAspect;
    }

    /**
     * Marks the content as loaded before asking the render view, so a second call returns false
     * even when the first load failed, until goSuspend or terminate clears the flag. Needs
     * initialize first.
     */
    public boolean loadContents(String contentConfigPath) {
        if (isContentLoaded) return false;
        isContentLoaded = true;
        return mRenderView.loadConfig(contentConfigPath);
    }

    /**
     * Leaves isContentLoaded set, so loadContents keeps refusing until goSuspend or terminate.
     */
    public void unloadContents() {
        if (isContentLoaded) mRenderView.unloadContent();
    }
    
    public void playContents() {
        if (isInitialized) mRenderView.playContents();
    }

    /**
     * Both this and registerCommunicationCallback go straight to the render view and need
     * initialize first.
     */
    public void enqueueCommand(String command, String[] params) {
        mRenderView.enqueueCommand(command, params);
    }

    public void registerCommunicationCallback(String command, Object objectReceiver, String methodName) {
        mRenderView.registerCommunicationCallback(command, objectReceiver, methodName);
    }

    /**
     * Takes the camera view out of its holder, pauses the camera and removes the holder, then
     * pauses and removes the render view. onResume adds them back, so calls to the two should
     * alternate.
     */
    public void onPause() {
        if (null != mCameraViewHolder) mCameraViewHolder.removeView(mCameraView.getCameraView());
        if (null != mCameraView) {
            mCameraView.onPause();
            mBaseLayout.removeView(mCameraViewHolder);
        }
        if (null != mRenderView) {
            mRenderView.onPause();
            mBaseLayout.removeView(mRenderView);
        }
    }

    /**
     * Resumes the camera and sizes the holder from the device size before adding it, so the render
     * view added afterwards sits above it. Portrait 1080x1920: scaleW 2.25 gives 1080x1440.
     * Landscape 1920x1080: scaleH 1080/640 = 1.6875 gives 1080x810. setCameraOrientation may
     * replace these layout params later.
     */
    public void onResume() {
        if (null != mCameraView) {
            mCameraView.onResume();

            float scaleH = mDeviceHeight / 640.0f;
            float scaleW = mDeviceWidth / 480.0f;
            int resultWidth, resultHeight;
            // portrait
            if (mDeviceWidth < mDeviceHeight) {
                resultWidth = (int)(480.f * scaleW);
                resultHeight = (int)(640.f * scaleW);
            } else { // landscape
                resultWidth = (int)(640.f * scaleH);
                resultHeight = (int)(480.f * scaleH);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(resultWidth, resultHeight);
            mCameraViewHolder.addView(mCameraView.getCameraView());
            mBaseLayout.addView(mCameraViewHolder, params);
        }
        // the render view is added after the camera view
        if (null != mRenderView) {
            // Camera1 always adds the render view back. Camera2 adds it only for the GP or MMD
            // engines, so the stub render view stays out of the layout there.
            if((!mUseCamera2API) || EngineUtil.isUsingRenderEngine(mEngineType, EngineUtil.ENGINE_RENDER_GP) ||
            		EngineUtil.isUsingRenderEngine(mEngineType, EngineUtil.ENGINE_RENDER_MMD)) {
                mRenderView.onResume();
                mBaseLayout.addView(mRenderView, mLayoutParams);
            }
        }
    }

    /**
     * Acts only on Camera2: it pauses the render view and takes it out of the base layout.
     */
    public void removeRenderView() {
        if (null != mRenderView && mUseCamera2API) {
            mRenderView.onPause();
            mBaseLayout.removeView(mRenderView);
        }
    }

    public boolean initialize(ViewGroup baseLayout) {
        return initialize(baseLayout, COVER_FULL_SCREEN);
    }

    /**
     * Creates the camera wrapper, render view, holder, preview listener and image effector, which
     * the camera, picture and content calls all rely on. It adds no views; onResume does that. It
     * always returns true.
     */
    public boolean initialize(ViewGroup baseLayout, ViewGroup.LayoutParams layoutParams) {
        mBaseLayout = baseLayout;
        mLayoutParams = layoutParams;

        // camera
        int cameraAPI_V2 = 2;
        int cameraAPI_V1 = 1;
        // check build version
        if(Build.VERSION.SDK_INT >= 23) {
        	cameraAPI_V2 = 2;
        } else {
        	cameraAPI_V2 = 1;
        }
        mCameraView = new SvCameraViewWrapper(mContext, cameraAPI_V2);
        
        if(cameraAPI_V1 == mCameraView.getSetCameraApi()) {
            mUseCamera2API = false;
        } else {
            mUseCamera2API = true;
        }

        // render
        if (EngineUtil.isUsingRenderEngine(mEngineType, EngineUtil.ENGINE_RENDER_GP)) {
            mRenderView = new GamePlayView(mContext);
            mRenderView.setZOrderMediaOverlay(true);
        } else if (EngineUtil.isUsingRenderEngine(mEngineType, EngineUtil.ENGINE_RENDER_MMD)) {
        	mRenderView = new MotionPlay(mContext);
        	new Preview();
            mRenderView.setZOrderOnTop(true);
        } else {
        	mRenderView = new StubGLRenderView(mContext);
        	mRenderView.setVisibility(View.GONE);
        }

        mRenderView.setKeepAspect(isKeepAspect);

        mCameraViewHolder = new RelativeLayout(mContext);
        mRenderView.hintUsingEngine(mEngineType);

        mRenderView.setRenderStatusListener(mProxyRenderStatusListener);
        mCameraView.setCameraListener(mProxyCameraListener);
        // One listener object carries both the Camera1 preview callback and, from API 23, the
        // ImageReader listener, so the same object serves both paths. takeScreenShot installs it
        // again.
        mSatchPreviewListener = new CameraView.SatchPreviewListener();
        mSatchPreviewListener.previewCallback = mProxyPreviewCallback;
        if(Build.VERSION.SDK_INT >= 23) {
	        mSatchPreviewListener.imageAvailableListener = new ImageReader.OnImageAvailableListener() {
	            @Override
	            public void onImageAvailable(ImageReader reader) {
	                // Closing the image in finally returns its buffer to the ImageReader even when
	                // processing throws, which the reader needs before it can hand out further
	                // images.
	                Image image = reader.acquireNextImage();
	                try {
	                    processCaptureImage(image);
	                } finally {
	                    if (null != image) image.close();
	                }
	            }
	        };
        }
        mCameraView.setPreviewCallback(mSatchPreviewListener);
        mImageEffector = new ImageEffector();
        
        isInitialized = true;
        return true;
    }

    /**
     * Runs its teardown once; later calls only return true. The order is: reset the detector,
     * remove all views from the base layout, detach the proxies and client listeners, pause and
     * terminate the renderer, terminate the camera, then drop the references.
     */
    public boolean terminate() {
        if (isInitialized) {
            isInitialized = false;
            isContentLoaded = false;
            if (null != mDetector) {
                mDetector.reset();
            }
            mBaseLayout.removeAllViews();
            removeAllCallbacks();
            if (null != mRenderView) {
                mRenderView.onPause();
                mRenderView.terminate();
            }
            if (null != mCameraView) {
                mCameraView.terminate();
            }
            mDetector = null;
            mCameraView = null;
            mRenderView = null;
            mBaseLayout = null;
            mContext = null;
        }
        return true;
    }

    /**
     * Detaches the proxies from the render view, camera view and detector before those are
     * terminated, and drops the client listeners and the preview callback.
     */
    private void removeAllCallbacks() {
        if (null != mRenderView) mRenderView.setRenderStatusListener(null);
        if (null != mCameraView) mCameraView.setCameraListener(null);
        if (null != mDetector) mDetector.setStatusListener(null);

        mCameraListener = null;
        mDetectorListener = null;
        mRenderListener = null;

        mProxyCameraListener = null;
        mProxyRenderStatusListener = null;

        mPreviewCallback = null;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    // listeners
    public interface AutoFocusCallback {
        /**
         * Called once for each accepted requestAutoFocus. On Camera2 it is always called with
         * true, immediately.
         */
        void onAutoFocus(boolean success);
    }

    public interface ShutterCallback {
        /**
         * Camera1 only; the shutter proxy calls it at most once per takePicture.
         */
        void onShutter();
    }

    public interface PictureCallback {
        /**
         * Receives a quality-100 JPEG of the camera image mixed with the renderer overlay, run
         * through the comic effect when that effect is initialized.
         */
        void onPictureTaken(byte[] jpegData);
    }

    public interface PreviewCallback {
        /**
         * Called for every frame after detection, with the frame (mirrored for the front camera)
         * and the recorded preview size.
         */
        void onPreview(byte[] previewData, int width, int height);
    }

    public interface ScreenshotCallback {
        /**
         * Receives a quality-100 JPEG of the next frame, either alone or mixed with the renderer
         * overlay.
         */
        void onScreenshotTaken(byte[] jpegData);
    }

    public interface SearchCallback {
        void onFinishSearch(String targetPosition);
    }

    public void setCameraListener(CameraListener listener) {
        mCameraListener = listener;
    }

    public void setDetectorListener(DetectorListener listener) {
        mDetectorListener = listener;
    }

    public void setRenderListener(RenderListener listener) {
        mRenderListener = listener;
    }

    public void setPreviewCallback(PreviewCallback previewCallback) {
        mPreviewCallback = previewCallback;
    }

    public interface CameraListener {
        void onSurfaceReady(int cams, int width, int height);
        void onCameraAttached(CameraView.SatchCameraParams params);
        void onStartPreview(CameraView.SatchCameraParams params);
        void onStopPreview(boolean withTakePict);
        void onCameraDetached();
        void onSurfaceDestroy();
        void onError(int errorCode);
    }

    public interface DetectorListener {
        /**
         * When a DetectorListener is set, the client must start detection itself after this.
         * Without one, ArComponent starts the detector on ready.
         */
        void onDetectorReady(String detectorName);
        void onStartDetect();
        void onStopDetect();

        void onDetectorReset();
        void onEvent(String name, JSONObject args);
        void onError(int errorCode);
    }

    public interface DetectorCallback {
        void onDetect(String targetName, String params);
        void onLoss(String targetName, String params);
    }

    public interface RenderListener {
        /**
         * Most methods are posted to the constructing thread's Handler. onEvent and
         * onProgressLoading are called directly on whatever thread raised them.
         */
        void onSurfaceReady(String supportOpenGLVersion, int maxVertexUniform, int maxFragmentUniform);

        void onContentLoaded();

        void onContentStarted();
        void onUpdateResumed();
        void onUpdatePaused();
        void onContentStopped();

        void onContentUnloaded();
        void onSurfaceDestroy();
        void onEvent(String name, JSONObject args);
        void onError(int errorCode);
        
        void onProgressLoading(int progress);
    }

    @SuppressWarnings("deprecation")
	private Camera.AutoFocusCallback mProxyAFCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            if (null != mAutoFocusCallback) {
                Log.d("");
                mAutoFocusCallback.onAutoFocus(success);
                mAutoFocusCallback = null;
            }
        }
    };

    @SuppressWarnings("deprecation")
    private Camera.ShutterCallback mProxyShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            if (null != mShutterCallback) {
                Log.d("");
                mShutterCallback.onShutter();
                mShutterCallback = null;
            } else {
                Log.d("");
            }
        }
    };

    @SuppressWarnings("deprecation")
    private Camera.PictureCallback mProxyPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            Log.d("");
            mRenderView.takePicture(new RenderView.TakePictureCallback() {
				@Override
				public void onTakePicture(Bitmap overlay) {
                    Log.d("");
                    if (null != mPictureCallback) {
						// Locks on the callback object itself. Delivery re-checks for null because
						// goSuspend can clear the field while this work runs.
						synchronized (mPictureCallback) {
							if (null == overlay && 
									!EngineUtil.isUsingRenderEngine(mEngineType, EngineUtil.ENGINE_RENDER_NONE))
								Log.e("Capture of renderer is null");
							
							Log.e("Create Mixed Bitmap");
                            Log.mem();
	                        Log
	                        .d("Camera data size "
	                                + data.length);
	                        
	                        if(null != overlay)
	                        	Log.e("Render bitmap w:" + overlay.getWidth() + ",h:" + overlay.getHeight());
	                        
	                        Bitmap decode = ImageUtil.createSampledBitmap(
	                                data, 640, 480);
	                        Bitmap mixBitmap;
	                        int camId = mCameraView.getOpenedDeviceId();
	                        int frontId = CameraUtil.getSpecifiedCamera(
	                                Camera.CameraInfo.CAMERA_FACING_FRONT);
	                        if(frontId == camId) {
	                            // A scale of -1 on x and 1 on y mirrors the image left to right.
	                            Bitmap flipped = ImageUtil.createFlipBitmap(decode, -1.0f, 1.0f);
	                            mixBitmap = createMixedBitmap(overlay, flipped);
	                            flipped.recycle();
	                        } else {
	                            mixBitmap = createMixedBitmap(overlay, decode);
	                        }
	                        
	                        Log.e("here");
	                        
	                        decode.recycle();
	                        if(null != overlay)
	                        	overlay.recycle();

	                        // 画像にエフェクトを適用する
	                        if(mImageEffector != null) {
	                            if(mImageEffector.isInitializedComicEffect()) {
	                                int mixWidth = mixBitmap.getWidth();
	                                int mixHeight = mixBitmap.getHeight();
	                                int[] pixels = new int[mixWidth*mixHeight];
	                                mixBitmap.getPixels(pixels, 0, mixWidth, 0, 0, mixWidth, mixHeight);
	                                String effectedFile = mImageEffector.filterComicEffect(pixels, mixWidth, mixHeight);
	                                mixBitmap.recycle();
	                                mixBitmap = BitmapFactory.decodeFile(effectedFile);
	                            }
	                        }

	                        if(null != mPictureCallback) {
	                            mPictureCallback.onPictureTaken(
	                                    ImageUtil.compressBitmapToJpeg(
	                                            mixBitmap, 100));
	                            // Clearing the callback and the flag lets the next takePicture
	                            // call through; rendering resumes.
	                            mPictureCallback = null;
	                            isTakingPicture = false;
	                            if(null != mRenderView) mRenderView.startUpdate();
	                            mixBitmap.recycle();
	                        }
						}
					}
                }
            }, 480, -1, Bitmap.Config.ARGB_8888);
        }
    };

    /**
     * Forwards camera events to the client CameraListener when one is set, and records the preview
     * size on attach.
     */
    private CameraView.CameraStatusListener mProxyCameraListener = new CameraView.CameraStatusListener() {
        @Override
        public void onSurfaceReady(int cams, int width, int height) {
            Log.d("cams:" + cams + ",width:" + width +",height:" + height);
            if (null != mCameraListener) mCameraListener.onSurfaceReady(cams, width, height);
        }

        @Override
        public void onCameraAtached(CameraView.SatchCameraParams params) {
            // The preview size is recorded, and the detector is told about it, on every attach,
            // after the client CameraListener (when one is set) has chosen it.
            Log.d("devId:" + params.deviceId);
            if (null != mCameraListener) {
                mCameraListener.onCameraAttached(params);
            }
            mPreviewWidth = params.getPreviewWidth();
            mPreviewHeight = params.getPreviewHeight();
            notifyOpenedPreviewSizeForDetector(params);
        }

        @Override
        public void onStartPreview(CameraView.SatchCameraParams params) {
            // Rotation is pushed after the client is notified, on every preview start.
            if (null != mCameraListener) mCameraListener.onStartPreview(params);
            changeRotation();
        }

        @Override
        public void onStopPreview(boolean withTakePict) {
        	Log.d("with take pict " + withTakePict);
            if (null != mCameraListener) mCameraListener.onStopPreview(withTakePict);
        }

        @Override
        public void onCameraDetached() {
            Log.d("");
            if (null != mCameraListener) mCameraListener.onCameraDetached();
        }

        @Override
        public void onSurfaceDestroy() {
            Log.d("");
            if (null != mCameraListener) mCameraListener.onSurfaceDestroy();
        }
    };

    private CameraView.SatchPreviewListener mSatchPreviewListener;
    // setPreviewCallback use this method.
    private Camera.PreviewCallback mProxyPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] dataOrg, Camera camera) {

            byte[] data;
            // Front camera frames are mirrored before any consumer sees them, using the size
            // recorded on attach.
            if(null != mCameraView) {
                if(mCameraView.useFrontCamera()) {
                    data = ImageUtil.flipYuvData(dataOrg, mPreviewWidth, mPreviewHeight, true);
                } else {
                    data = dataOrg;
                }
            } else {
                data = dataOrg;
            }

            if (null != mDetector) {
                mDetector.detect(data, mPreviewWidth, mPreviewHeight);
            }
            // setDetecotrとrequestRenderの呼び出し順。
            if (null != mRenderView && mRenderView.isInitializedRender()) {
                mRenderView.requestRenderWithDetector(mDetector);
            }
            if (null != mLocalSearchManager) {
                mLocalSearchManager.detect(data, mPreviewWidth, mPreviewHeight);
            }
            if (null != mPreviewCallback) mPreviewCallback.onPreview(data, mPreviewWidth, mPreviewHeight);
            // Runs on the first frame after a screenshot request. isTakingPicture is cleared at
            // once, so later frames skip this even though the mixed JPEG is produced
            // asynchronously.
            if(null != mScreenshotCallback && isTakingPicture) {
                isTakingPicture = false;
                byte[] fdata;
                Log.d("data length = " + data.length);
                fdata = data.clone();
                // The parameters are read now, and final, so the renderer callback can use the
                // preview size. The cloned frame likewise keeps the data for a callback that may
                // run after this method returns.
                final Camera.Parameters param = camera.getParameters();
                if(isCameraOnly) {
                    Log.d("fdata length = " + fdata.length);
                    // do processing jpegを作成する
                    int w = param.getPreviewSize().width;
                    int h = param.getPreviewSize().height;
                    int[] buf = new int[w*h];
                    if(mPreviewColorMode == 0)
                        CameraUtil.decodeYUV420SPtoGray(buf, fdata, w, h);
                    else
                        CameraUtil.decodeYUV420SP(buf, fdata, w, h);
                    Bitmap image = Bitmap.createBitmap(buf, w, h, Bitmap.Config.ARGB_8888);
                    Matrix mat = new Matrix();
                    // Rotates by culcCameraOrientation of the requested rotation, shifts right by
                    // h, then scales so the longer side becomes 640. For 1280x720, scale =
                    // 640/1280 = 0.5.
                    mat.setRotate(CameraUtil.culcCameraOrientation(mRequestedRotation, 0));
                    mat.postTranslate(h, 0.0f);
                    float compW = 640.f;
                    float scale = compW/((w<h)?h:w);
                    mat.postScale(scale, scale);
                    image = Bitmap.createBitmap(image, 0, 0, w, h, mat, false);

                    if(null != mScreenshotCallback) {
                        mScreenshotCallback.onScreenshotTaken(ImageUtil.compressBitmapToJpeg(image, 100));
                        mScreenshotCallback = null;
                        image.recycle();
                    }
                } else {
                    // do processing.  jpegを作成する
                    mRenderView.takePicture(new RenderView.TakePictureCallback() {
						@Override
						public void onTakePicture(Bitmap overlay_) {
	                        if(null != mRenderView) mRenderView.startUpdate();
	                        Log.d("");
	                        if(null == overlay_ && 
	                        		!EngineUtil.isUsingRenderEngine(mEngineType, EngineUtil.ENGINE_RENDER_NONE))
	                        	Log.e("Can't take renderBitmap.");
	                        
	                        // decode  fdata
	                        Log.d("fdata length = " + fdata.length);
	                        int w = param.getPreviewSize().width;
	                        int h = param.getPreviewSize().height;
	                        int[] buf = new int[w*h];
	                        if(mPreviewColorMode == 0)
	                            CameraUtil.decodeYUV420SPtoGray(buf, fdata, w, h);
	                        else
	                            CameraUtil.decodeYUV420SP(buf, fdata, w, h);
	                        Bitmap image = Bitmap.createBitmap(buf, w, h, Bitmap.Config.ARGB_8888);
	
	                        Bitmap image2 = createMixedBitmap(overlay_, image);
	
	                        if(null != mScreenshotCallback) {
	                            mScreenshotCallback.onScreenshotTaken(ImageUtil.compressBitmapToJpeg(image2, 100));
	                            mScreenshotCallback = null;
	                            image2.recycle();
	                        }
						}
                    }, 480, -1, Bitmap.Config.ARGB_8888);
                }
            }
            // force update render thread
            if(Build.VERSION.SDK_INT < 11) {
            	mRenderView.requestRender();
            }
        }
    };

    @TargetApi(23)
    private void processCaptureImage(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] dataOrg = ImageUtil.convertYuvForCamara2API(image);

        byte[] data;
        if(null != mCameraView) {
            if(mCameraView.useFrontCamera()) {
                data = ImageUtil.flipYuvData(dataOrg, width, height, true);
            } else {
                data = dataOrg;
            }
        } else {
            data = dataOrg;
        }
        // detect
        if (null != mDetector) {
            mDetector.detect(data, mPreviewWidth, mPreviewHeight);
        }
        // render
        if (null != mRenderView && mRenderView.isInitializedRender()) {
            mRenderView.requestRenderWithDetector(mDetector);
        }
        // local search
        if (null != mLocalSearchManager) {
            mLocalSearchManager.detect(data, mPreviewWidth, mPreviewHeight);
        }
        // user's callback
        if (null != mPreviewCallback) mPreviewCallback.onPreview(data, mPreviewWidth, mPreviewHeight);
        // screen shot
        if(null != mScreenshotCallback && isTakingPicture) {
            isTakingPicture = false;
            byte[] fdata;
            Log.d("data length = " + data.length);
            fdata = data.clone();
            if(isCameraOnly) {
                Log.d("fdata length = " + fdata.length);
                // do processing jpegを作成する
                int w = width;
                int h = height;
                int[] buf = new int[w*h];
				if (mPreviewColorMode == 0)
                    CameraUtil.decodeYUV420SPtoGray(buf, fdata, w, h);
                else
                    CameraUtil.decodeYUV420SP(buf, fdata, w, h);
                Bitmap shot = Bitmap.createBitmap(buf, w, h, Bitmap.Config.ARGB_8888);
                Matrix mat = new Matrix();
                mat.setRotate(CameraUtil.culcCameraOrientation(mRequestedRotation, 0));
                mat.postTranslate(h, 0.0f);
                float compW = 640.f;
                float scale = compW/((w<h)?h:w);
                mat.postScale(scale, scale);
                shot = Bitmap.createBitmap(shot, 0, 0, w, h, mat, false);

                mScreenshotCallback.onScreenshotTaken(ImageUtil.compressBitmapToJpeg(shot, 100));
                mScreenshotCallback = null;
                shot.recycle();
            } else {
                // as the Camera1 path: the frame mixed with the renderer's overlay
                final byte[] frame = fdata;
                final int w = width, h = height;
                mRenderView.takePicture(new RenderView.TakePictureCallback() {
                    @Override
                    public void onTakePicture(Bitmap overlay) {
                        if(null != mRenderView) mRenderView.startUpdate();
                        int[] buf = new int[w*h];
                        if(mPreviewColorMode == 0)
                            CameraUtil.decodeYUV420SPtoGray(buf, frame, w, h);
                        else
                            CameraUtil.decodeYUV420SP(buf, frame, w, h);
                        Bitmap mixed = createMixedBitmap(overlay, Bitmap.createBitmap(buf, w, h, Bitmap.Config.ARGB_8888));
                        if(null != mScreenshotCallback) {
                            mScreenshotCallback.onScreenshotTaken(ImageUtil.compressBitmapToJpeg(mixed, 100));
                            mScreenshotCallback = null;
                            mixed.recycle();
                        }
                    }
                }, 480, -1, Bitmap.Config.ARGB_8888);
            }
        } else if (mRequestPicture) {
        	mRequestPicture = false;
        	onPictureTaken(data, mPreviewWidth, mPreviewHeight);
        }
    }

    /**
     * Camera2 picture path. It asks the renderer for its overlay, then compresses the frame as
     * NV21 at quality 95 for the preview size and decodes it to a Bitmap. Mixing, front-camera
     * mirroring, the effect and delivery follow the Camera1 proxy, including resuming render
     * updates and clearing isTakingPicture.
     */
    private void onPictureTaken(final byte[] data, final int previewWidth, final int previewHeight) {
    	Log.d("");
    	mRenderView.takePicture(new RenderView.TakePictureCallback() {
    		@Override
    		public void onTakePicture(Bitmap overlay) {
    			Log.d("");
    			YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
    			ByteArrayOutputStream outBitmap = new ByteArrayOutputStream();
    			yuvImage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 95, outBitmap);
    			byte[] imageBytes = outBitmap.toByteArray();
    			Bitmap decode = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    			
    			if (null != mPictureCallback) {
    				synchronized (mPictureCallback) {
    					if (null == overlay
    							&& !EngineUtil.isUsingRenderEngine(
    									mEngineType,
    									EngineUtil.ENGINE_RENDER_NONE))
    						Log.e("Capture of renderer is null");

    					Log.e("Create Mixed Bitmap");
    					Log.mem();
    					Log.d("Camera data size " + data.length);

    					if (null != overlay)
    						Log.e("Render bitmap w:" + overlay.getWidth() + ",h:" + overlay.getHeight());

    					Bitmap mixBitmap;
    					int camId = mCameraView.getOpenedDeviceId();
    					int frontId = CameraUtil.getSpecifiedCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    					if (frontId == camId) {
    						Bitmap flipped = ImageUtil.createFlipBitmap(decode, -1.0f, 1.0f);
    						mixBitmap = createMixedBitmap(overlay, flipped);
    						flipped.recycle();
    					} else {
    						mixBitmap = createMixedBitmap(overlay, decode);
    					}

    					Log.e("here");

    					decode.recycle();
    					if (null != overlay)
    						overlay.recycle();

    					// 画像にエフェクトを適用する
    					if (mImageEffector != null) {
    						if (mImageEffector.isInitializedComicEffect()) {
    							int mixWidth = mixBitmap.getWidth();
    							int mixHeight = mixBitmap.getHeight();
    							int[] pixels = new int[mixWidth * mixHeight];
    							mixBitmap.getPixels(pixels, 0, mixWidth, 0, 0, mixWidth, mixHeight);
    							String effectedFile = mImageEffector.filterComicEffect(pixels, mixWidth, mixHeight);
    							mixBitmap.recycle();
    							mixBitmap = BitmapFactory.decodeFile(effectedFile);
    						}
    					}

    					if (null != mPictureCallback) {
    						mPictureCallback.onPictureTaken(
    								ImageUtil.compressBitmapToJpeg(
    										mixBitmap, 100));
    						mPictureCallback = null;
    						isTakingPicture = false;
    						if (null != mRenderView) mRenderView.startUpdate();
    						mixBitmap.recycle();
    					}
    				}
    			}
    		}
    	}, 480, -1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns null, and logs, only when both inputs are null. Otherwise the camera image is
     * rotated by culcCameraOrientation plus 90 degrees, shifted right by its height, and scaled by
     * 480/height on x and 640/width on y. 640x480 gives scales 1 and 1; 1280x720 gives 0.667 and
     * 0.5. ImageUtil then composes the overlay, which may be null, onto it.
     */
    private Bitmap createMixedBitmap(Bitmap overlay, Bitmap real) {
        Bitmap ret = null;
        if (null == overlay && null == real) {
            Log.e("overlay and base are null.");
        } else {
            if (null != real) {
                int realHeight = real.getHeight();
                int realWidth = real.getWidth();
                float scaleH = 480/(float)realHeight;
                float scaleW = 640/(float)realWidth;
                Log.d("base w:" + realWidth + ",h:" + realHeight);
                Log.d("scale w:" + scaleW + ",h:" + scaleH);
                Matrix mat = new Matrix();
                mat.setRotate(CameraUtil.culcCameraOrientation(mRequestedRotation, 0) + 90);
                mat.postTranslate(realHeight, 0.0f);
                mat.postScale(scaleH, scaleW);
                real = Bitmap.createBitmap(real, 0, 0, realWidth, realHeight, mat,
                        false);
            }
            if (null != overlay) {
                Log.d("overlay w:" + overlay.getWidth() + ",h:"
                        + overlay.getHeight());
            }
            Log.mem();
            // execute
            ret = ImageUtil.createMixedBitmap(overlay, real);
        }
        return ret;
    }

    // renderer status listener
    private RenderView.RenderStatusListener mProxyRenderStatusListener = new RenderView.RenderStatusListener() {
        @Override
        public void onSurfaceReady(final String supportOpenGLVersion, final int maxVertexUniform, final int maxFragmentUniform) {
            Log.d("");

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != mRenderListener) mRenderListener.onSurfaceReady(supportOpenGLVersion, maxVertexUniform, maxFragmentUniform);
                    changeRotation();
                }
            });
        }

        @Override
        public void onSurfaceDestroy() {
            Log.d("");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != mRenderListener) mRenderListener.onSurfaceDestroy();
                }
            });
        }

        @Override
        public void onContentLoaded() {
            Log.d("");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != mRenderListener) mRenderListener.onContentLoaded();
                    changeRotation();
                }
            });
        }

        @Override
        public void onStartContentRender() {
            Log.d("");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != mRenderListener) mRenderListener.onContentStarted();
                }
            });
        }

        @Override
        public void onStartContentUpdate() {
            Log.d("");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != mRenderListener) mRenderListener.onUpdateResumed();
                }
            });
        }

        @Override
        public void onStopContentUpdate(boolean withTakePict) {
            Log.d("");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != mRenderListener) mRenderListener.onUpdatePaused();
                }
            });
        }

        @Override
        public void onStopContentRender() {
            Log.d("");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != mRenderListener) mRenderListener.onContentStopped();
                }
            });
        }

        @Override
        public void onContentUnloaded() {
            Log.d("");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != mRenderListener) mRenderListener.onContentUnloaded();
                }
            });
        }

        @Override
        public boolean onProgressContentLoading(int progress) { 
            Log.d("");
            if(null != mRenderListener) mRenderListener.onProgressLoading(progress);
            return false;
        }

        @Override
        public void onContentEvent(String eventName, JSONObject params) {
            Log.d(eventName);
            // Handled here and not forwarded. configPath is required; without it the JSONException
            // is printed and nothing else happens. targetDirPath defaults to the config's parent
            // directory, for example "a/b" for "a/b/c.json". The detector's targets are replaced
            // and detection starts.
            if (eventName.equals("RequestRegisterTarget")) {
                try {
                    String configPath = params.getString("configPath");
                    String targetDirPath = params.optString("targetDirPath", new File(configPath).getParent());

                    if (null != mDetector) {
                        Log.d("set target. config:" + configPath + ",target:" + targetDirPath);
                        mDetector.clearTarget();
                        mDetector.registerTargets(configPath, targetDirPath);
                        mDetector.startDetect();
                    } else {
                        Log.e("Detector is null.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (null != mRenderListener) mRenderListener.onEvent(eventName, params);
            }
        }
    };

    /**
     * Relays detector and local search status to the client DetectorListener on the Handler
     * thread.
     */
    private Detector.StatusListener mProxyDetectorListener = new Detector.StatusListener() {

        @Override
        public void onReady(final String detectorName) {
            Log.d(detectorName);
            // With no listener, detection starts as soon as the detector is ready. With one, the
            // client decides when to start.
            if(null != mDetectorListener) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(null != mDetectorListener) mDetectorListener.onDetectorReady(detectorName);
                    }
                });
            } else {
                if(null != mDetector) mDetector.startDetect();
            }
        }

        @Override
        public void onStartDetect() {
            Log.d("");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(null != mDetectorListener) mDetectorListener.onStartDetect();
                }
            });
        }

        @Override
        public void onStopDetect() {
            Log.d("");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(null != mDetectorListener) mDetectorListener.onStopDetect();
                }
            });
        }

        @Override
        public void onReset() {
            Log.d("");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(null != mDetectorListener) mDetectorListener.onDetectorReset();
                }
            });
        }

        @Override
        public void onEvent(final String eventName, final JSONObject params) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is checked again inside the runnable, so a listener removed
                    // before the post runs is not called.
                    if (null != mDetectorListener) {
                        Log.d(eventName);
                        mDetectorListener.onEvent(eventName, params);
                    }
                }
            });
        }
    };

    /**
     * Acts only when the opened size differs from 640x480: the detector receives the new size, is
     * reset, and gets the config from setDetector again. For example, 1280x720 triggers this,
     * while 640x480 leaves the detector as it is. Without a detector nothing happens.
     */
    protected void notifyOpenedPreviewSizeForDetector(CameraView.SatchCameraParams params) {
        if(null != mDetector) {
            if(640 != params.getPreviewWidth() || 480 != params.getPreviewHeight()) {
                mDetector.setOpenedPreviewSize(params.getPreviewWidth(), params.getPreviewHeight());
                mDetector.reset();
                mDetector.setConfig(mDetectorConfig);
            }
        }
    }
}
