/*
 * Implements every ArComponent.CameraListener callback with an empty body, so a listener can
 * extend it and override only the events it needs, as the wrapper's camera listener does for
 * surface-ready and camera-attached.
 */
package jp.nortara.ar;

import jp.nortara.frite.camera.CameraView;

public class DefaultCameraListener implements ArComponent.CameraListener {

    @Override
    public void onSurfaceReady(int cameraNum, int width, int height) {

    }

    @Override
    public void onCameraAttached(CameraView.SatchCameraParams satchCamParams) {

    }

    @Override
    public void onStartPreview(CameraView.SatchCameraParams satchCamParams) {

    }

    @Override
    public void onStopPreview(boolean terminated) {

    }

    @Override
    public void onCameraDetached() {

    }

    @Override
    public void onSurfaceDestroy() {

    }

    @Override
    public void onError(int errorcode) {

    }

}
