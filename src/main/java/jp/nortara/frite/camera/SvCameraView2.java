/*
 * Drives a Camera2 device in a fixed order. attachCamera2 finds the first camera with the
 * requested lens facing and opens it asynchronously. onOpened stores the device and reports it
 * through onCameraAtached. startPreview2 then builds an ImageReader and a capture session whose
 * repeating request feeds both the view's surface and the reader. stopPreview closes only the
 * session and the reader. detachCamera, which onPause and surfaceDestroyed also call, closes the
 * device as well. The counter mOpenRequest ties each open to the latest attach, so a device that
 * opens after a detach is closed at once.
 */
package jp.nortara.frite.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.nortara.frite.Log;

/**
 * SurfaceView preview using the Camera2 API, the twin of SvCameraView. Frames reach the
 * SatchPreviewListener's imageAvailableListener as YUV_420_888 images of the requested size
 * through an ImageReader. The Camera1-only methods, and the device change and raw parameters that
 * nothing reaches through the wrapper, do nothing or return false. Callbacks and frames arrive on
 * the UI thread.
 */
@TargetApi(23)
public class SvCameraView2 extends SurfaceView implements CameraView {

    /**
     * This size is reported to the listener on attach, and startPreview2 uses it when the params
     * carry no positive width or height.
     */
    private final static int PREVIEW_DEFAULT_WIDTH = 640;
    private final static int PREVIEW_DEFAULT_HEIGHT = 480;

    /**
     * Every device, session and reader callback is posted to this main-looper handler, so those
     * callbacks all run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CameraStatusListener mCameraListener;
    private SatchPreviewListener mPreviewListener;
    /**
     * Set in surfaceChanged and cleared in surfaceDestroyed; startPreview2 adds the view's surface
     * as a target only while it is true.
     */
    private boolean isSurfaceReady;
    /**
     * Only attachCamera2 checks this flag, and it logs but still proceeds when the view is not
     * resumed.
     */
    private boolean isResumed;
    private CameraManager mCameraManager;
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    private ImageReader mImageReader;
    /**
     * Holds -1 while no device is open; onOpened sets it by parsing the Camera2 id string.
     */
    private int openedDeviceId = -1;
    /**
     * Generation of the newest open request. attachCamera2 and detachCamera both increment it, and
     * onOpened compares its captured copy to discard a stale device.
     */
    private int mOpenRequest;
    /**
     * Sensor rotation of the camera chosen in attachCamera2, or 0 when the characteristic is
     * missing.
     */
    private int mSensorOrientation;

    public SvCameraView2(Context context) {
        super(context);
        getHolder().addCallback(mCallback);
    }

    private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mCameraListener != null) {
                // The camera count comes from the Camera1 API, and the listener runs before
                // isSurfaceReady turns true, so querying isSurfaceReady inside this call gives
                // false.
                mCameraListener.onSurfaceReady(Camera.getNumberOfCameras(), width, height);
            }
            isSurfaceReady = true;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            isSurfaceReady = false;
            // The camera is closed while the surface it streams to still exists, and
            // onCameraDetached is reported before onSurfaceDestroy.
            detachCamera();
            if (mCameraListener != null) {
                mCameraListener.onSurfaceDestroy();
            }
        }
    };

    @Override
    public boolean attachCamera2(Activity activity, boolean useFrontCamera, boolean useCameraOnly) {
        // A second attach is refused while a device is held. An open that is still pending is not
        // caught here, but the new request number supersedes it.
        if (mCamera != null) {
            Log.w("Already attachCamera");
            return false;
        }
        if (!isResumed) {
            Log.e("Dangerous");
        }
        try {
            mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            // Only the first id in the list with the matching facing is opened. Returning true
            // means the open was requested; the outcome arrives later through the callback.
            int facing = useFrontCamera ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            for (final String id : mCameraManager.getCameraIdList()) {
                CameraCharacteristics info = mCameraManager.getCameraCharacteristics(id);
                Integer lensFacing = info.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    Integer orientation = info.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    mSensorOrientation = orientation != null ? orientation : 0;
                    // Example: an attach takes request 1; if detachCamera runs before onOpened,
                    // mOpenRequest becomes 2, so the device from request 1 is closed on arrival.
                    final int request = ++mOpenRequest;
                    mCameraManager.openCamera(id, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice camera) {
                            if (request != mOpenRequest) {
                                camera.close();
                                return;
                            }
                            mCamera = camera;
                            openedDeviceId = Integer.parseInt(id);
                            notifyAttached();
                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {
                            // A disconnect clears the device without telling the listener.
                            // onError, by contrast, reports onCameraAtached with whatever
                            // openedDeviceId holds, which is -1 when no device was opened before.
                            camera.close();
                            mCamera = null;
                        }

                        @Override
                        public void onError(CameraDevice camera, int error) {
                            camera.close();
                            mCamera = null;
                            notifyAttached();
                        }
                    }, mHandler);
                    return true;
                }
            }
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
        // Reached when no camera has the requested facing or when the camera service threw.
        return false;
    }

    /**
     * Camera2 passes no Camera.Parameters; the size goes in width and height of the params.
     */
    private void notifyAttached() {
        if (mCameraListener != null) {
            SatchCameraParams params = new SatchCameraParams();
            params.deviceId = openedDeviceId;
            params.width = PREVIEW_DEFAULT_WIDTH;
            params.height = PREVIEW_DEFAULT_HEIGHT;
            mCameraListener.onCameraAtached(params);
        }
    }

    @Override
    public boolean startPreview2(final SatchCameraParams params) throws IOException {
        if (mCamera == null) {
            return false;
        }
        // Any earlier session and reader are closed first, so calling startPreview2 again replaces
        // the stream rather than adding a second one.
        closeSession();
        int width = params.width > 0 ? params.width : PREVIEW_DEFAULT_WIDTH;
        int height = params.height > 0 ? params.height : PREVIEW_DEFAULT_HEIGHT;
        // At most two images can be held at once, so the listener has to close each image it
        // acquires for frames to keep flowing.
        mImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        if (mPreviewListener != null) {
            mImageReader.setOnImageAvailableListener(mPreviewListener.imageAvailableListener, mHandler);
        }
        final List<Surface> targets = new ArrayList<Surface>();
        // The preview surface is optional: without a ready surface the session streams only to the
        // reader.
        if (isSurfaceReady && getHolder().getSurface() != null) {
            targets.add(getHolder().getSurface());
        }
        targets.add(mImageReader.getSurface());
        try {
            // Session setup is asynchronous. True is returned before onConfigured runs, and
            // onStartPreview is sent only once the repeating request is running.
            mCamera.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // A detach during configuration nulls mCamera, and the late session is then
                    // neither stored nor started.
                    if (mCamera == null) {
                        return;
                    }
                    mSession = session;
                    try {
                        CaptureRequest.Builder request = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface target : targets) {
                            request.addTarget(target);
                        }
                        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // Capture results are not observed; frames reach only the target surfaces.
                        session.setRepeatingRequest(request.build(), null, mHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (mCameraListener != null) {
                        mCameraListener.onStartPreview(params);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // No listener hears of a failed configuration, so onStartPreview never
                    // arrives.
                    Log.e("Preview session failed");
                }
            }, mHandler);
        } catch (CameraAccessException e) {
            throw new IOException(e);
        }
        return true;
    }

    /**
     * The session is closed before the reader whose surface it targets.
     */
    private void closeSession() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    @Override
    public void stopPreview() {
        // Without a device nothing is streaming, and no onStopPreview is sent.
        if (mCamera != null) {
            closeSession();
            if (mCameraListener != null) {
                mCameraListener.onStopPreview(false);
            }
        }
    }

    @Override
    public void detachCamera() {
        // The counter is bumped even when nothing is attached, so an open still in flight is
        // discarded when it completes.
        mOpenRequest++;
        if (mCamera == null) {
            Log.e("Alreandy detached");
        } else {
            closeSession();
            mCamera.close();
            mCamera = null;
            openedDeviceId = -1;
            if (mCameraListener != null) {
                mCameraListener.onCameraDetached();
            }
        }
    }

    @Override
    public boolean changeCameraDevice(int deviceId) {
        // This always returns false; a different camera is reached by detaching and calling
        // attachCamera2 with the other facing.
        return false;
    }

    @Override
    public boolean applayCameraParameter(String key, String value) {
        return false;
    }

    @Override
    public void onResume() {
        isResumed = true;
    }

    @Override
    public void onPause() {
        isResumed = false;
        // Pausing always releases the device. onResume only sets the flag, so the camera has to be
        // attached again after a resume.
        detachCamera();
    }

    @Override
    public void terminate() {
        // Clearing the listeners stops notifications but leaves any device open; detachCamera is
        // what releases it.
        mCameraListener = null;
        mPreviewListener = null;
    }

    @Override
    public boolean isSurfaceReady() {
        return isSurfaceReady;
    }

    /**
     * The still picture is taken from the next preview frame by the caller (ArComponent), so the
     * camera only has to keep streaming.
     */
    @Override
    public boolean takePicture2(SatchTakePictureListener listener) {
        return mSession != null;
    }

    @Override
    public void setCameraOrientation(int surfaceOrientation, int deviceOrientation) {
        // Camera2 has no display orientation: the frames keep the sensor's, which
        // getCameraSensorOrientation reports.
    }

    @Override
    public void setPreviewCallback2(SatchPreviewListener listener) {
        mPreviewListener = listener;
        // A reader that already exists gets the new listener at once; otherwise startPreview2
        // installs it when it creates one. Passing null stops frame delivery.
        if (mImageReader != null) {
            mImageReader.setOnImageAvailableListener(listener != null ? listener.imageAvailableListener : null, mHandler);
        }
    }

    @Override
    public void setCameraListener(CameraStatusListener listener) {
        mCameraListener = listener;
    }

    /**
     * Stays -1 until onOpened and again after detachCamera.
     */
    public int getOpenedDeviceId() {
        return openedDeviceId;
    }

    public int getCameraSensorOrientation() {
        return mSensorOrientation;
    }

    /**
     * Camera1 entry points: this Camera2 view answers each of them with false or does nothing.
     */
    @Override
    public boolean attachCamera() {
        return false;
    }

    @Override
    public boolean attachCamera(int deviceId) {
        return false;
    }

    @Override
    public boolean startPreview(Camera.Parameters params) throws IOException {
        return false;
    }

    @Override
    public boolean requestAutoFocus(Camera.AutoFocusCallback afCallback) {
        return false;
    }

    @Override
    public boolean takePicture(Camera.ShutterCallback shutterCallback, Camera.PictureCallback pictureCallback) {
        return false;
    }

    @Override
    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
    }
}
