/*
 * Puts one facade over the chosen camera API. The constructor creates a Camera1 SvCameraView or an
 * SvCameraView2 from cameraApiNum, and the camera methods forward to whichever was created. The
 * API number is assigned only in the constructor, so for 1 or 2 exactly one view exists; for any
 * other value neither does, and calls return false, 0 or null, or do nothing. Listener holders are
 * unpacked here for the Camera1 path and passed whole to the Camera2 path. The wrapper also
 * remembers whether a front camera was requested.
 */
package jp.nortara.frite.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import com.lanretix.ar.satch.satchviewer.util.Log;

import java.io.IOException;

// CameraView ApiAdapter
public class SvCameraViewWrapper {

    /**
     * Constructor selectors; only 1 and 2 create a view, and the legacy value only logs.
     */
    public static final int CAMERA_API_LEGACY = 0;
    public static final int CAMERA_API_1 = 1;
    public static final int CAMERA_API_2 = 2;

    private int mCameraApiNum = CAMERA_API_1;
    private Context mContext;
    private SvCameraView mCameraView;
    private SvCameraView2 mCameraView2;
    /**
     * Records the front-camera choice from the attach calls for useFrontCamera to report; the
     * Camera1 path chooses its device by index alone.
     */
    private boolean mUseFrontCamera = false;

    public SvCameraViewWrapper(Context context, int cameraApiNum) {
        mCameraApiNum = cameraApiNum;
        mContext = context;
        if (mCameraApiNum == CAMERA_API_LEGACY) {
            Log.e("regacy camera api not supported");
        } else if (CAMERA_API_1 == mCameraApiNum) {
            mCameraView = new SvCameraView(mContext);
        } else if (CAMERA_API_2 == mCameraApiNum) {
            mCameraView2 = new SvCameraView2(mContext);
        }
    }

    /**
     * Returns the created view for placement in a layout, or null for the legacy value or any
     * unknown one.
     */
    public View getCameraView() {
        return CAMERA_API_1 == mCameraApiNum ? mCameraView :
                CAMERA_API_2 == mCameraApiNum ? mCameraView2 : null;
    }

    public int getSetCameraApi() {
        return mCameraApiNum;
    }

    //SVからみたカメラ状態を調べる
    public boolean isSurfaceReady() {
        return CAMERA_API_1 == mCameraApiNum ? mCameraView.isSurfaceReady() :
                CAMERA_API_2 == mCameraApiNum ? mCameraView2.isSurfaceReady() :
                        false;
    }

    //SVからみたカメラ状態の受け取り
    public void setCameraListener(CameraView.CameraStatusListener listener) {
        if (CAMERA_API_1 == mCameraApiNum) {
            mCameraView.setCameraListener(listener);
        } else if (CAMERA_API_2 == mCameraApiNum) {
            mCameraView2.setCameraListener(listener);
        }
    }

    public void setCameraOrientation(int surfaceOrientation, int deviceOrientation) {
        if (CAMERA_API_1 == mCameraApiNum) {
            mCameraView.setCameraOrientation(surfaceOrientation, deviceOrientation);
        } else if (CAMERA_API_2 == mCameraApiNum) {
            mCameraView2.setCameraOrientation(surfaceOrientation, deviceOrientation);
        }
    }

    /**
     * Only the Camera1 view takes focus requests; with API 2 this returns false without doing
     * anything.
     */
    public boolean requestAutoFocus(Camera.AutoFocusCallback afCallback) {
        boolean ret = false;
        if (CAMERA_API_1 == mCameraApiNum) {
            ret = mCameraView.requestAutoFocus(afCallback);
        } else if (CAMERA_API_2 == mCameraApiNum) {
            //該当機能なし
        }

        return ret;
    }

    //撮影（リスナを1つにまとめて渡す）
    public boolean takePicture(CameraView.SatchTakePictureListener listener) {
        // listener must be non-null for API 1 or 2; Camera1 receives only its shutter and picture
        // callbacks, while Camera2 receives the whole object.
        return CAMERA_API_1 == mCameraApiNum ? mCameraView.takePicture(listener.shutterCallback, listener.pictureCallback) :
                CAMERA_API_2 == mCameraApiNum ? mCameraView2.takePicture2(listener) :
                        false;
    }

    //プレビューリスナを登録
    public void setPreviewCallback(CameraView.SatchPreviewListener listener) {
        if (CAMERA_API_1 == mCameraApiNum) {
            // For API 1 only previewCallback is taken from the listener, so it must be non-null
            // here.
            mCameraView.setPreviewCallback(listener.previewCallback);
        } else if (CAMERA_API_2 == mCameraApiNum) {
            mCameraView2.setPreviewCallback2(listener);
        }
    }

    //カメラのアタッチ（ない可能性）
    public boolean attachCamera() {
        boolean result = false;

        // Opens the default back camera through Camera1; with API 2 this returns false without
        // acting, so attachCamera2 is the entry point there.
        if (CAMERA_API_1 == mCameraApiNum) {
            result = mCameraView.attachCamera();
        } else if (CAMERA_API_2 == mCameraApiNum) {
        }
        return result;
    }

    public boolean attachCamera(int idx, boolean useFront) {
        boolean result = false;

        if (CAMERA_API_1 == mCameraApiNum) {
            mUseFrontCamera = useFront;
            // idx selects the Camera1 device, and true means only that the open was queued, not
            // that it finished.
            result = mCameraView.attachCamera(idx);
        } else if (CAMERA_API_2 == mCameraApiNum) {
            //未対応
        }
        return result;
    }

    //カメラのアタッチ
    public boolean attachCamera2(Activity activity, boolean useFront, boolean satchCameraOnly) {
        // The front flag is recorded even on the API 1 path, which returns false without
        // attaching.
        mUseFrontCamera = useFront;

        return CAMERA_API_1 == mCameraApiNum ? false :
                CAMERA_API_2 == mCameraApiNum ? mCameraView2.attachCamera2(activity, useFront, satchCameraOnly) :
                        false;
    }


    //カメラパラメータを設定してプレビュー開始
    public boolean startPreview(CameraView.SatchCameraParams satchCamParam) throws IOException {
        // Camera1 receives only satchCamParam.params, so a null params there means the default
        // 640x480 sizes; satchCamParam itself must be non-null.
        return CAMERA_API_1 == mCameraApiNum ? mCameraView.startPreview(satchCamParam.params) :
                CAMERA_API_2 == mCameraApiNum ? mCameraView2.startPreview2(satchCamParam) :
                        false;
    }

    //カメラデバイスの切替
    public boolean changeCameraDevice(int idx) {
        // Camera1 switching closes the current camera and queues an open of idx, or returns true
        // if idx is already open.
        return CAMERA_API_1 == mCameraApiNum ? mCameraView.changeCameraDevice(idx) :
                CAMERA_API_2 == mCameraApiNum ? mCameraView2.changeCameraDevice(idx) :
                        false;
    }

    //カメラデバイスに対してのパラメータの設定
    public boolean applayCameraParameter(String prmKey, String prmVal) {
        return CAMERA_API_1 == mCameraApiNum ? mCameraView.applayCameraParameter(prmKey, prmVal) :
                CAMERA_API_2 == mCameraApiNum ? mCameraView2.applayCameraParameter(prmKey, prmVal) :
                        false;
    }

    //プレビュー停止
    public void stopPreview() {
        if (CAMERA_API_1 == mCameraApiNum) {
            mCameraView.stopPreview();
        } else if (CAMERA_API_2 == mCameraApiNum) {
            mCameraView2.stopPreview();
        }
    }

    //カメラのデタッチ
    public void detachCamera() {
        if (CAMERA_API_1 == mCameraApiNum) {
            mCameraView.detachCamera();
        } else if (CAMERA_API_2 == mCameraApiNum) {
            mCameraView2.detachCamera();
        }
    }

    //イベントハンドリング
    public void onResume() {
        if (CAMERA_API_1 == mCameraApiNum) {
            mCameraView.onResume();
        } else if (CAMERA_API_2 == mCameraApiNum) {
            mCameraView2.onResume();
        }
    }

    public void onPause() {
        if (CAMERA_API_1 == mCameraApiNum) {
            // For Camera1 this cancels a pending open or detaches the camera, so it should pair
            // with onResume in the host's lifecycle.
            mCameraView.onPause();
        } else if (CAMERA_API_2 == mCameraApiNum) {
            mCameraView2.onPause();
        }
    }

    //終了処理
    public void terminate() {
        if (CAMERA_API_1 == mCameraApiNum) {
            // Clears listeners and buffers in the active view; camera release is left to
            // detachCamera or onPause.
            mCameraView.terminate();
        } else if (CAMERA_API_2 == mCameraApiNum) {
            mCameraView2.terminate();
        }
    }

    public int getOpenedDeviceId() {
        // Without a view this returns 0, whereas SvCameraView reports -1 when nothing has been
        // opened.
        return CAMERA_API_1 == mCameraApiNum ? mCameraView.getOpenedDeviceId() :
                CAMERA_API_2 == mCameraApiNum ? mCameraView2.getOpenedDeviceId() :
                        0;
    }

    public int getCameraSensorOrientation() {
        // Falls back to 0 degrees when no view exists.
        return CAMERA_API_1 == mCameraApiNum ? mCameraView.getCameraSensorOrientation() :
                CAMERA_API_2 == mCameraApiNum ? mCameraView2.getCameraSensorOrientation() :
                        0;
    }

    public boolean useFrontCamera() {
        return mUseFrontCamera;
    }
}
