/*
 * Shows a Camera1 preview on a SurfaceView and manages the camera's lifecycle for the host screen.
 * attachCamera opens the device in a background AsyncTask, and the task reports back to the status
 * listener when it completes. startPreview then binds the surface, applies parameters and passes
 * frames through one reused buffer to an external callback. Surface callbacks track readiness and
 * detach the camera when the surface goes away, and onPause either cancels a pending open or
 * detaches. The mCamera field is the state most methods check, and calls that need a camera return
 * false or skip the camera step while it is null; the Camera2 methods here return false or do
 * nothing.
 */
package jp.nortara.frite.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.nortara.frite.Log;

public class SvCameraView extends SurfaceView implements CameraView {

    /**
     * Fallback preview and picture size, which startPreview uses when the caller passes no
     * parameters.
     */
    private final static int PREVIEW_DEFAULT_WIDTH = 640;
    private final static int PREVIEW_DEFAULT_HEIGHT = 480;

    /**
     * Non-null only while an open is in flight; attachCamera refuses to queue a second open while
     * it is set, and onPause cancels it.
     */
    private CameraOpenTask mCameraOpenTask;

    private Camera mCamera;
    private CameraStatusListener mCameraListener;
    private boolean isSurfaceReady;

    private Camera.PreviewCallback mExternalPreviewCallback;
    /**
     * The one frame buffer, sized in startPreview and handed back to the camera after every frame
     * and after each picture.
     */
    private byte[] mPreviewBuffer;

    private boolean isResumed;
    /**
     * True from a successful startPreview until the next stopPreview; startPreview uses it to stop
     * a running preview before starting again.
     */
    private boolean isPreviewStarting;
    /**
     * Written at the start of every open attempt, before Camera.open can fail, and reported as
     * deviceId in onCameraAtached.
     */
    private int mCurrentDeviceId;
    /**
     * Rotation computed by the last setCameraOrientation call; -1 until that is called.
     */
    private int mRotation = -1;

    // 開いたカメラのデバイスID（未オープン時は -1）
    private int openedDeviceId = -1;

    public SvCameraView(Context context) {
        super(context);
        init();
    }

    public SvCameraView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    /**
     * Registers the surface callbacks that set isSurfaceReady and detach the camera; the
     * push-buffer surface type is set only below API 11.
     */
    private void init() {
        SurfaceHolder holder = getHolder();
        holder.addCallback(mCallback);
        if (Build.VERSION.SDK_INT < 11) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);//旧式のAPIを使うとき限定
        }

        isSurfaceReady = false;
    }

    @Override
    public boolean changeCameraDevice(int deviceId) {
        boolean result = false;
        // mCurrentDeviceId holds the id of the last open attempt, so a camera must also be open
        // for it to count.
        if (mCurrentDeviceId == deviceId && mCamera != null) {
            Log.w("Already open camera " + deviceId);
            result = true;
        } else if (CameraUtil.canUseSpecifiedCameraDevice(deviceId)) {
            detachCamera();
            result = attachCamera(deviceId);
        } else {
            Log.e("Can't use camera " + deviceId);
        }
        return result;
    }


    @Override
    public boolean applayCameraParameter(String key, String value) {
        // Returns false when no camera is open, and otherwise returns what
        // CameraUtil.applayCameraParameter reports.
        return mCamera != null ? CameraUtil.applayCameraParameter(mCamera, key, value) : false;
    }

    public boolean isCameraActive() {
        return mCamera != null;
    }

    /**
     * Blocks overlapping focus requests: it is set when autoFocus is issued and cleared in the
     * focus callback or when autoFocus throws.
     */
    private boolean isDoingAutoFocus;
    @Override
    public boolean requestAutoFocus(Camera.AutoFocusCallback afCallback) {
        boolean result = false;
        if (isDoingAutoFocus) {
            return false;
        }

        if (mCamera != null) {
            isDoingAutoFocus = true;
            try {
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(final boolean success, Camera camera) {
                        isDoingAutoFocus = false;
                        // On this one device model the result reaches the caller after a
                        // one-second timer instead of at once, and cancelAutoFocus is not called.
                        if ("IS11CA".equals(Build.MODEL)) {
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    // The camera argument handed to the caller is null in both
                                    // branches, so callers must not use it.
                                    if (afCallback != null) afCallback.onAutoFocus(success, null);
                                }
                            }, 1000);
                        } else {
                            if (afCallback != null) {
                                afCallback.onAutoFocus(success, null);
                                // cancelAutoFocus runs only when the caller gave a callback, and
                                // only after that callback returns.
                                mCamera.cancelAutoFocus();
                            }
                        }
                    }
                });
                result = true;
            } catch (RuntimeException e) {
                e.printStackTrace();
                isDoingAutoFocus = false;
            }
        }
        return result;
    }

    @Override
    public void setCameraOrientation(int surfaceOrientation, int deviceOrientation) {
        // CameraUtil combines the two orientations, and the result is sent to the camera only if
        // one is open at this moment.
        mRotation = CameraUtil.culcCameraOrientation(surfaceOrientation, deviceOrientation);
        if (mCamera != null) {
            mCamera.setDisplayOrientation(mRotation);
        }
    }

    @Override
    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        mExternalPreviewCallback = previewCallback;
    }

    @Override
    @SuppressLint("InlinedApi")
    public boolean attachCamera() {
        boolean result = false;
        // Before Gingerbread there is no device selection, so device 0 is used; later, the
        // back-facing camera CameraUtil reports is used, with 0 as the fallback when it returns a
        // negative id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            result = attachCamera(0);
        } else {
            int cam = CameraUtil.getSpecifiedCamera(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
            result = cam < 0 ? attachCamera(0) : attachCamera(cam);
        }

        return result;
    }

    @Override
    public boolean attachCamera(int deviceId) {
        boolean result = false;
        // Attaching while paused is only logged; the open still goes ahead.
        if (!isResumed) {
            Log.e("Dangerous");
        }

        // A true result means the background open was queued; the outcome arrives later through
        // onCameraAtached, whose params are null if opening failed.
        if (mCamera != null || mCameraOpenTask != null) {
            Log.w("Already attachCamera");
        } else {
            Log.w("Open task");
            mCameraOpenTask = new CameraOpenTask();
            mCameraOpenTask.execute(deviceId);
            result = true;
        }
        return result;
    }

    @Override
    public boolean startPreview(Camera.Parameters params) throws IOException {
        boolean result = false;
        if (mCamera == null) {
            result = false;
        } else {
            // A running preview is stopped first, which also sends onStopPreview(false) to the
            // listener.
            if (isPreviewStarting) {
                stopPreview();
            }

            try {
                // Preview Surface の紐付け
                mCamera.setPreviewDisplay(getHolder());
            } catch (IOException e) {
                e.printStackTrace();

                // If the surface cannot be bound, the camera is released and mCamera cleared
                // before the exception is rethrown, so the caller must attach again.
                mCamera.release();
                mCamera = null;
                throw e;
            }

            if (params != null) {
                Log.w("Use manual params");
            } else {
                params = mCamera.getParameters();
                params.setPreviewSize(PREVIEW_DEFAULT_WIDTH, PREVIEW_DEFAULT_HEIGHT);
                params.setPictureSize(PREVIEW_DEFAULT_WIDTH, PREVIEW_DEFAULT_HEIGHT);
            }

            // Preview サイズの確定
            Camera.Parameters camOrgParam = mCamera.getParameters();
            camOrgParam.getSupportedPreviewSizes();
            mCamera.setParameters(params);


            int width = params.getPreviewSize().width;
            int height = params.getPreviewSize().height;
            int previewFormat = params.getPreviewFormat();
            // Buffer size is width*height*bitsPerPixel/8; for example, 640x480 in the 12-bit NV21
            // format gives 640*480*1.5 = 460800 bytes.
            double bitPerPix = android.graphics.ImageFormat.getBitsPerPixel(previewFormat) / 8.0;
            int bufferSize = (int) (width * height * bitPerPix);
            mPreviewBuffer = new byte[bufferSize];

            // Only this one buffer is queued, so a new frame can be delivered only after the
            // previous one has been handed back.
            mCamera.addCallbackBuffer(mPreviewBuffer);
            mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
            mCamera.startPreview();

            if (mCameraListener != null) {
                SatchCameraParams satchCamParams = new SatchCameraParams();
                // The parameters are read back from the camera, so the listener receives the
                // camera's current values rather than the requested object.
                satchCamParams.params = mCamera.getParameters();
                mCameraListener.onStartPreview(satchCamParams);
            }

            isPreviewStarting = true;
            result = true;
        }
        return result;
    }

    @Override
    public void stopPreview() {
        // The flag is cleared even when no camera is open, but the listener hears
        // onStopPreview(false) only when one is.
        if (mCamera != null) {
            mCamera.stopPreview();
            if (mCameraListener != null) {
                mCameraListener.onStopPreview(false);
            }
        }
        isPreviewStarting = false;
    }

    @Override
    public void detachCamera() {
        // onCameraDetached fires only when a camera was actually open.
        if (mCamera == null) {
            Log.e("Alreandy detached");
        } else {
            // Cleanup
            closeCamera();
            if (mCameraListener != null) {
                mCameraListener.onCameraDetached();
            }
        }
    }

    /**
     * Synchronized because the open task's cancel path can reach it through detachCamera on the
     * background thread, while the UI thread can reach it too.
     */
    private synchronized void closeCamera() {
        Log.e("closeCamera");
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onResume() {
        isResumed = true;
    }

    @Override
    public void onPause() {
        // A pending open is cancelled rather than detached; openCamera closes any camera it has
        // just opened once it sees the cancellation.
        isResumed = false;

        if (mCameraOpenTask != null) {
            mCameraOpenTask.cancel(true);
            mCameraOpenTask = null;
        } else {
            detachCamera();
        }
    }

    @Override
    public void terminate() {
        // Drops the listener, the external frame callback and the buffer so no further events
        // reach the host; the camera is not released here.
        mCallback = null;
        mCameraListener = null;
        mExternalPreviewCallback = null;
        mPreviewBuffer = null;

        Log.e("");
    }

    private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        // Readiness is reported on every size change rather than at creation, so onSurfaceReady
        // can arrive several times with new dimensions.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d("surfaceChanged w:" + width + ", h:" + height);
            if (mCameraListener != null) {
                mCameraListener.onSurfaceReady(getCameraNum(), width, height);
            }
            isSurfaceReady = true;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera is detached before the listener hears onSurfaceDestroy, since the surface
            // the preview was bound to is gone.
            isSurfaceReady = false;
            detachCamera();

            if (mCameraListener != null) {
                mCameraListener.onSurfaceDestroy();
            }
        }
    };

    /**
     * Passes each frame to the external callback, then queues the same byte array again so the
     * camera can fill it with the next frame.
     */
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            //動作的にはほぼ意味ないけど
            camera.setPreviewCallbackWithBuffer(null);

            if (mExternalPreviewCallback != null) {
                mExternalPreviewCallback.onPreviewFrame(data, camera);
            }

            // data is the mPreviewBuffer array, and handing it back before registering the
            // callback again keeps the single-buffer cycle going.
            camera.addCallbackBuffer(data);
            camera.setPreviewCallbackWithBuffer(mPreviewCallback);
        }
    };

    @Override
    public boolean takePicture(Camera.ShutterCallback shutterCallback, final Camera.PictureCallback pictureCallback) {
        boolean result = false;
        if (mCamera != null) {
            // This clears the buffered preview callback set in startPreview too. Taking the
            // picture stops the preview; both come back once the picture has arrived.
            mCamera.setPreviewCallback(null);
            Log.e("");

            // No raw callback is requested; only the JPEG data reaches the caller's callback.
            mCamera.takePicture(shutterCallback, null /*rawCallBack*/
                    , new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // The buffered preview is restarted before the caller's callback runs;
                            // pictureCallback must be non-null or this throws.
                            camera.addCallbackBuffer(mPreviewBuffer);
                            camera.setPreviewCallbackWithBuffer(mPreviewCallback);
                            camera.startPreview();
                            pictureCallback.onPictureTaken(data, camera);
                        }
                    });

            // The listener hears byPicture true right after the capture is requested, before the
            // picture arrives.
            if (mCameraListener != null) {
                mCameraListener.onStopPreview(true);
            }
            result = true;
        }
        return result;
    }

    @Override
    public boolean takePicture2(SatchTakePictureListener listener) {
        // Camera2 capture is not available in this view and always returns false.
        return false;
    }

    private int getCameraNum() {
        //以下のAPIはFroyo以前から非対応
        return Build.VERSION.SDK_INT < 9 ? 1 : Camera.getNumberOfCameras();
    }

    @Override
    public boolean isSurfaceReady() {
        return this.isSurfaceReady;
    }

    private class CameraOpenTask extends AsyncTask<Integer, Integer, Boolean> {

        private int REPEAT_MAX = 50;

        @Override
        protected Boolean doInBackground(Integer... params) {
            Log.w("do in background");
            return openCamera(params[0], 0);
        }

        /**
         * Runs on the background thread and sets mCamera directly. It returns true only when a
         * camera opened and the task was not cancelled. A RuntimeException from Camera.open, for
         * example when the camera is busy, yields false with mCamera still null.
         */
        private boolean openCamera(int devId, int repeat) {
            boolean result = false;
            try {
                mCurrentDeviceId = devId;

                if (!isCancelled()) {
                    long cur = System.currentTimeMillis();
                    Log.w("try camera open " + cur);

                    // Camera.open() with no id opens the default camera, which is recorded as
                    // device 0.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        mCamera = Camera.open();
                        setOpenedDeviceId(0);
                    } else {
                        mCamera = Camera.open(devId);
                        setOpenedDeviceId(devId);
                    }
                    long delta = System.currentTimeMillis() - cur;
                    Log.w("camera open " + delta + "ms");

                    // If onPause cancelled the task during the slow open, the new camera is closed
                    // at once and the opened id goes back to -1.
                    if (isCancelled()) {
                        Log.w("canceled immidiately ");
                        detachCamera();
                        setOpenedDeviceId(-1);
                    } else {
                        result = true;
                    }
                }
            } catch (RuntimeException e) {
                // 開けなかった場合は false を返す
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread; clearing the task reference first lets attachCamera queue
            // another open.
            mCameraOpenTask = null;
            if (mCameraListener != null) {
                SatchCameraParams satchCamParams = new SatchCameraParams();
                satchCamParams.deviceId = mCurrentDeviceId;

                // onCameraAtached is sent even when opening failed, and a null params then tells
                // the listener that no camera is available.
                if (mCamera != null) {
                    satchCamParams.params = mCamera.getParameters();
                } else {
                    satchCamParams.params = null;
                }

                mCameraListener.onCameraAtached(satchCamParams);
            }
        }
    }

    @Override
    public void setPreviewCallback2(SatchPreviewListener listener) {
        //not support API1
    }

    @Override
    public boolean attachCamera2(Activity activity, boolean useFrontCamera, boolean useCameraOnly) {
        //not support API1
        return false;
    }

    @Override
    public boolean startPreview2(SatchCameraParams params) throws IOException {
        //not support API1
        return false;
    }

    @Override
    public void setCameraListener(CameraStatusListener listener) {
        this.mCameraListener = listener;
    }

    public int getOpenedDeviceId() {
        return openedDeviceId;
    }

    public void setOpenedDeviceId(int openedId) {
        openedDeviceId = openedId;
    }

    /**
     * Uses camera 0's info when no open has succeeded, which getOpenedDeviceId shows as -1.
     */
    public int getCameraSensorOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        if( (-1) != getOpenedDeviceId()) {
            Camera.getCameraInfo(getOpenedDeviceId(), info);
        } else {
            Camera.getCameraInfo(0, info);
        }
        return info.orientation;
    }
}
