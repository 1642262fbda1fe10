/*
 * Packs the active camera-side engines and render engines into int bit flags, tests those flags,
 * and tunes Camera.Parameters for the engines that analyse preview frames. fittingCameraParams
 * checks the engine value with isUsingCameraEngine. Only when FRITE, PALM or LOCALSEARCH is set
 * does it change focus, white balance, antibanding, preview size and picture size on the
 * parameters object it then returns.
 */
package jp.nortara.ar;

import android.hardware.Camera;

import jp.nortara.frite.Log;
import jp.nortara.frite.camera.CameraUtil;

public class EngineUtil {

	/**
	 * Camera flags are single bits combined with OR. Their values 1 to 16 reuse the render flags'
	 * bits, so an engine int has a meaning only together with the check that reads it.
	 */
	public static final int ENGINE_NONE = 1;
	public static final int ENGINE_FRITE = 2;
	public static final int ENGINE_PALM = 4;
	public static final int ENGINE_LOCALSEARCH = 8;
	public static final int ENGINE_HIDE_BG = 16;
	private static final int MASK_CAMERA_ENGINE = ENGINE_NONE | ENGINE_FRITE | ENGINE_PALM | ENGINE_LOCALSEARCH | ENGINE_HIDE_BG;

	public static final int ENGINE_RENDER_NONE = 1;
	public static final int ENGINE_RENDER_GP = 2;
	public static final int ENGINE_RENDER_MMD = 4;
	public static final int ENGINE_RENDER_METASEQ = 8;
	public static final int ENGINE_RENDER_PREVIEW = 16;
	public static final int ENGINE_TENOHIRA = 32;
	private static final int MASK_RENDER_ENGINE = 0x11110000;

	/**
	 * The mask holds every camera engine flag and is ANDed with the engine, so for every target
	 * only the engine's own bits decide the result. For example, engine 6 with
	 * target 4 gives true.
	 */
	public static final boolean isUsingCameraEngine(int engine, int target) {
		return ((engine & MASK_CAMERA_ENGINE) & target) > 0;
	}
	/**
	 * The mask's bits (16, 20, 24, 28) are not used by any render flag, so for those flags the
	 * engine decides. For example, engine 6 with ENGINE_RENDER_MMD gives 0x11110006 & 4 = 4, which
	 * is true.
	 */
	public static final boolean isUsingRenderEngine(int engine, int target) {
		return ((MASK_RENDER_ENGINE | engine) & target) > 0;
	}

	/**
	 * For example, engine 20 (PALM | HIDE_BG) is adjusted, while engine 16 or 1 comes back
	 * untouched.
	 */
	public static Camera.Parameters fittingCameraParams(Camera.Parameters params, int engine) {
		if(EngineUtil.isUsingCameraEngine(engine, EngineUtil.ENGINE_FRITE) ||
			EngineUtil.isUsingCameraEngine(engine, EngineUtil.ENGINE_PALM) ||
			EngineUtil.isUsingCameraEngine(engine, EngineUtil.ENGINE_LOCALSEARCH)) {
			// Focus falls back from continuous picture to continuous video to auto, and stays as
			// it was if none of them is supported.
			if(CameraUtil.isSupportContinuousPicture(params)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if(CameraUtil.isSupportContinuousVideo(params)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else if(CameraUtil.isSupportAutoFocus(params)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			if(CameraUtil.isSupportWhiteBalance(params, Camera.Parameters.WHITE_BALANCE_AUTO)) {
				params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			}
			if(CameraUtil.isSupportAntibandingAuto(params)) {
				params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
			}

			// preview size: 640x480 or QVGA
			Camera.Size origSize = params.getPreviewSize();
			// A preview already at 320x240 or 640x480 is kept. Any other size becomes 640x480 if
			// supported, else 320x240, else stays, so 1280x720 with 640x480 on offer turns into
			// 640x480.
			if(origSize.width == 320 && origSize.height == 240 || origSize.width == 640 && origSize.height == 480) {
				Log.d("preview size is not overrided.");
			} else if(CameraUtil.isSupportPreviewSize(params, 640, 480)) {
				params.setPreviewSize(640, 480);
			}else if(CameraUtil.isSupportPreviewSize(params, 320, 240)) {
				params.setPreviewSize(320, 240);
			}
			// Comparing with the size read before any change means the warning fires only when one
			// of the set calls above ran.
			if(origSize.width != params.getPreviewSize().width || origSize.height != params.getPreviewSize().height) {
				Log.w("PreviewSize is override in engine. width:" + params.getPreviewSize().width
					+", height: " +params.getPreviewSize().height);
			}

			// picture size: 640x480 or QVGA
			origSize = params.getPictureSize();
			if(origSize.width == 320 && origSize.height == 240 || origSize.width == 640 && origSize.height == 480) {
				Log.d("picture size is not overrided.");
			} else if(CameraUtil.isSupportPictureSize(params, 640, 480)) {
				params.setPictureSize(640, 480);
			}else if(CameraUtil.isSupportPictureSize(params, 320, 240)) {
				params.setPictureSize(320, 240);
			}
			if(origSize.width != params.getPictureSize().width || origSize.height != params.getPictureSize().height) {
				Log.w("PictureSize is override in engine. width:" + params.getPictureSize().width
					+", height: " +params.getPictureSize().height);
			}
		}

		return params;
	}
}
