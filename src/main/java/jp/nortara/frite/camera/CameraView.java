/*
 * Declares the camera contract that a surface view implements, so callers can drive the older
 * Camera API or Camera2 through one type. A caller attaches a camera and learns the outcome
 * through CameraStatusListener.onCameraAtached. It then starts a preview with parameters and takes
 * pictures or receives preview frames, and stopPreview and detachCamera undo these steps. Methods
 * ending in 2 and the listener holder classes carry the Camera2 variants, while the plain methods
 * take Camera1 callbacks directly.
 */
package jp.nortara.frite.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.media.ImageReader;

import java.io.IOException;

public interface CameraView {

    /**
     * Preview size comes from params whenever params is set, and the width and height fields are
     * read only when params is null; for example, a null params with width 640 makes
     * getPreviewWidth() return 640.
     */
    class SatchCameraParams {
        public int deviceId;
        public Camera.Parameters params;
        public int width;
        public int height;

        public int getPreviewWidth() {
            return this.params != null ? this.params.getPreviewSize().width : width;
        }
        public int getPreviewHeight() {
            return this.params != null ? this.params.getPreviewSize().height : height;
        }
    };

    public class SatchPreviewListener {
        public Camera.PreviewCallback previewCallback;//Camera1 用
        public ImageReader.OnImageAvailableListener imageAvailableListener;//Camera2 用
    }

    /**
     * Bundles the capture callbacks so one object can reach either picture path; the Camera1 path
     * reads only shutterCallback and pictureCallback from it.
     */
    public class SatchTakePictureListener {
        public Camera.ShutterCallback shutterCallback;       // used Camera1
        public Camera.AutoFocusCallback autoFocusCallback;
        public Camera.PictureCallback pictureCallback;       // used Camera1
    }

    public interface CameraStatusListener {
        //SVから見たカメラ状態のシグナル
        //UI系のタイミングを取るため
        void onSurfaceReady(int camNum, int screenWidth, int screenHeight);

        void onSurfaceDestroy();

        void onCameraAtached(SatchCameraParams params);

        void onStartPreview(SatchCameraParams params);

        /**
         * byPicture is true when the preview stopped because a capture was requested, and false
         * for an explicit stopPreview.
         */
        void onStopPreview(boolean byPicture);

        void onCameraDetached();
    }

    boolean attachCamera();

    boolean attachCamera(int deviceId);

    boolean attachCamera2(Activity activity, boolean useFrontCamera, boolean useCameraOnly);

    boolean changeCameraDevice(int deviceId);

    boolean applayCameraParameter(String key, String value);

    boolean startPreview(Camera.Parameters params) throws IOException;

    boolean startPreview2(SatchCameraParams params) throws IOException;

    void stopPreview();

    void detachCamera();

    void onResume();

    void onPause();

    void terminate();

    boolean isSurfaceReady();

    boolean requestAutoFocus(Camera.AutoFocusCallback afCallback);

    boolean takePicture(Camera.ShutterCallback shutterCallback, Camera.PictureCallback pictureCallback);                // used Camera1
    boolean takePicture2(SatchTakePictureListener listener);          // used Camera2

    void setCameraOrientation(int surfaceOrientation, int deviceOrientation);

    void setPreviewCallback(Camera.PreviewCallback previewCallback);

    void setPreviewCallback2(SatchPreviewListener listener);

    void setCameraListener(CameraStatusListener listener);
}
