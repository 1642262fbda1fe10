package jp.nortara.frite.camera;

import android.content.res.Configuration;
import android.hardware.Camera;

import java.util.List;

/**
 * Camera helpers: device choice, display orientation, NV21 decoding and capability checks.
 */
@SuppressWarnings("deprecation")
public class CameraUtil {

    /**
     * Returns the id of the first camera facing that way, or -1 when there is none.
     */
    public static int getSpecifiedCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    public static boolean canUseSpecifiedCameraDevice(int deviceId) {
        return deviceId >= 0 && deviceId < Camera.getNumberOfCameras();
    }

    /**
     * Sets one parameter; false when the device rejects it.
     */
    public static boolean applayCameraParameter(Camera camera, String key, String value) {
        try {
            Camera.Parameters params = camera.getParameters();
            params.set(key, value);
            camera.setParameters(params);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Degrees to turn the landscape camera image for the display with that surface rotation
     * (Surface.ROTATION_*): 90 on a portrait-natural device held upright. The device orientation
     * (Configuration.orientation) tells the device's natural orientation; 0 (unknown) is read like
     * ORIENTATION_LANDSCAPE, so the result is 0 or 180 and the image stays landscape (ArComponent's
     * captures rely on this).
     */
    public static int culcCameraOrientation(int surfaceRotation, int deviceOrientation) {
        boolean naturalPortrait = (deviceOrientation == Configuration.ORIENTATION_PORTRAIT) == (surfaceRotation % 2 == 0);
        int sensor = naturalPortrait ? 90 : 0;
        return (sensor - surfaceRotation * 90 + 360) % 360;
    }

    /**
     * NV21 to ARGB.
     */
    public static void decodeYUV420SP(int[] argb, byte[] yuv, int width, int height) {
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;
            int u = 0, v = 0;
            for (int i = 0; i < width; i++) {
                int y = (0xff & yuv[j * width + i]) - 16;
                if (y < 0) y = 0;
                if ((i & 1) == 0) {
                    v = (0xff & yuv[uvp++]) - 128;
                    u = (0xff & yuv[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    /**
     * NV21 luma to gray ARGB.
     */
    public static void decodeYUV420SPtoGray(int[] argb, byte[] yuv, int width, int height) {
        for (int i = 0; i < width * height; i++) {
            int y = 0xff & yuv[i];
            argb[i] = 0xff000000 | (y << 16) | (y << 8) | y;
        }
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 262143 ? 262143 : c);
    }

    public static boolean isSupportContinuousPicture(Camera.Parameters params) {
        return contains(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    public static boolean isSupportContinuousVideo(Camera.Parameters params) {
        return contains(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    public static boolean isSupportAutoFocus(Camera.Parameters params) {
        return contains(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public static boolean isSupportAntibandingAuto(Camera.Parameters params) {
        return contains(params.getSupportedAntibanding(), Camera.Parameters.ANTIBANDING_AUTO);
    }

    public static boolean isSupportWhiteBalance(Camera.Parameters params, String whiteBalance) {
        return contains(params.getSupportedWhiteBalance(), whiteBalance);
    }

    public static boolean isSupportPreviewSize(Camera.Parameters params, int width, int height) {
        return containsSize(params.getSupportedPreviewSizes(), width, height);
    }

    public static boolean isSupportPictureSize(Camera.Parameters params, int width, int height) {
        return containsSize(params.getSupportedPictureSizes(), width, height);
    }

    private static boolean contains(List<String> list, String value) {
        return list != null && list.contains(value);
    }

    private static boolean containsSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (size.width == width && size.height == height) {
                    return true;
                }
            }
        }
        return false;
    }
}
