/*
 * Implements Detector on a FRITE_tracker (a MultipleTracker) driven through static FRITE calls,
 * plus a FaceDetector run on a background AsyncTask. setConfig loads tracker and target configs
 * into FRITE, initializes the tracker and reports ready. startDetect, stopDetect and reset move
 * mStatus and notify the listener. Each detect call feeds a preview frame to FRITE, may turn it
 * into a new target, and starts a face task if none is running, using the rotation type from
 * changeRotation. Target counts, tracked IDs and pose matrices are read only while the FRITE
 * config is loaded and the tracker is initialized.
 */
package jp.nortara.ar;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;

import jp.nortara.effect.FaceDetector;
import jp.nortara.frite.FRITE;
import jp.nortara.frite.FRITE_tracker;
import jp.nortara.frite.Log;
import jp.nortara.frite.MultipleTracker;
import jp.nortara.frite.camera.CameraUtil;
import jp.nortara.frite.hideengine.HideEngine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mStatus holds STATUS_UNLOAD after reset, STATUS_READY when ready or stopped, and STATUS_RUN while
 * detecting.
 */
public class ImageDetector implements Detector {
	public static final String CONFIG_KEY_TRACKER = "trackerConfig";
	public static final String CONFIG_KEY_TARGET = "targetConfig";
	public static final String CONFIG_KEY_TARGETDIR = "targetDirectory";

	public static final String METHOD_ADD_TARGET = "addTarget";
	public static final String METHOD_CLEAR_TARGET = "clearTarget";
	public static final String METHOD_GET_PROPERTY = "getProperty";
	public static final String METHOD_HIDE_PARAM = "setHideEngine";
	public static final String METHOD_INIT = "init";
	public static final String METHOD_MODE = "setMode";
	public static final String METHOD_RESET = "reset";
	public static final String METHOD_START = "start";
	public static final String METHOD_STOP = "stop";
	public static final String MODE_ENABLE = "enable";
	public static final String MODE_NAME = "name";

	private static final String DETECTOR_NAME = "frite";
	private static final int POSE_MATRIX_SIZE = 16; // 4x4
	
	private boolean isStarted;
	private boolean isWaitAddTarget;
	private FRITE_tracker mTracker;
	private int mPreviewWidth = 640;
	private int mPreviewHeight = 480;
	private StatusListener mStatusListener;
	private int mStatus = STATUS_UNLOAD;
	private String targetConfigPath = "";
	private String targetDir = "";

	private static final String TARGET_IMAGE_DIRNAME = "targets";
	private static final String CNAME = ImageDetector.class.getSimpleName();

	private boolean doSkyExtraction;
	//Effect
	private FaceDetector mFaceDetector;
	private AsyncFaceDetectionTask mFaceDetectionTask;
	private boolean isFaceDetectorInitialized = false;
	private boolean mTaskRunning = false;
	/**
	 * Rotation type 0 to 3, set by changeRotation and read by each face task when it runs.
	 */
	private int mRotateType = 0;

	/**
	 * Replaces any earlier tracker with a fresh MultipleTracker, loads the configs into FRITE, and
	 * returns true only when the tracker comes up initialized. A missing trackerConfig key ends
	 * with false.
	 */
	@Override
	public boolean setConfig(JSONObject config) {
		if(mTracker != null) {
			mTracker.clearTargets();
			mTracker = null;
		}
		boolean result = false;
		mTracker = new MultipleTracker();
		do{
			if(mTracker == null) {
				Log.e("allocation tracker failed.");
				break;
			}
			try {
				String trackerConfigPath = config.getString(CONFIG_KEY_TRACKER);
				targetConfigPath = config.optString(CONFIG_KEY_TARGET, null);
				targetDir = config.optString(CONFIG_KEY_TARGETDIR, TARGET_IMAGE_DIRNAME);
				if(targetConfigPath == null) {
					// With no targetConfig, targetDir is taken relative to the tracker config's
					// folder, so a/tracker.dat gives a/targets. Targets are read from the tracker
					// config itself only if that folder exists.
					targetDir = new File(trackerConfigPath).getParent() + File.separator + targetDir;
					if(new File(targetDir).exists()) {
						result = FRITE.loadTrackerConfig(trackerConfigPath, 2);
						if(result) {
							result = FRITE.loadTargetsConfig(trackerConfigPath, targetDir);
						}
					} else {
						result = FRITE.loadTrackerConfig(trackerConfigPath, 2);
					}
				} else {
					// With an explicit targetConfig, targetDir is used exactly as given, without
					// resolving it against any folder.
					result = FRITE.loadTrackerConfig(trackerConfigPath, 2);
					if(result) {
						result = FRITE.loadTargetsConfig(targetConfigPath, targetDir);
					}
				}
				// The frame size is pushed to FRITE only when it differs from the 640x480 default,
				// so setOpenedPreviewSize must run before setConfig to take effect.
				if(640 != mPreviewWidth || 480 != mPreviewHeight) {
					int[] newSize = {mPreviewWidth, mPreviewHeight};
					FRITE.setFrameSize(newSize);
				}
				// The tracker is initialized only after the configs loaded, and result then
				// reflects whether initialization succeeded.
				if(result) {
					mTracker.initializeTracker();
					result = mTracker.isTrackerInitialized();
					int targetNum = mTracker.getNTargets();
					Log.i("targetNum:" + targetNum);
				}
				if(result) {
					mStatus = STATUS_READY;
					if(mStatusListener != null) {
						mStatusListener.onReady(DETECTOR_NAME);
					}
				} else {
					Log.e("Initilize tracker failed.");
				}
				// 顔認識のコンストラクタ
				mFaceDetector = new FaceDetector();
				mFaceDetector.ClearCascades();
				String mFaceDetectionParam;
				try {
					// The face detector is rebuilt from the same trackerConfig value whatever
					// result holds. Its outcome sets isFaceDetectorInitialized without affecting
					// the returned value.
					mFaceDetectionParam = config.getString(CONFIG_KEY_TRACKER);
					isFaceDetectorInitialized = mFaceDetector.initializeEffect(mFaceDetectionParam);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = false;
				break;
			}
		} while (false);
		
		return result;
	}

	@Override
	public void setOpenedPreviewSize(int width, int height) {
		mPreviewWidth = width;
		mPreviewHeight = height;
	}

	@Override
	public boolean startDetect() {
		boolean result = true;
		if(mTracker == null || !mTracker.isTrackerInitialized()) {
			return false;
		}
		// A second start only logs a warning. Status is still set to STATUS_RUN and the listener
		// is notified again.
		if(!isStarted) {
			isStarted = true;
		} else {
			Log.w(CNAME, "Detector has already worked.");
		}
		mStatus = STATUS_RUN;
		if(mStatusListener != null) {
			mStatusListener.onStartDetect();
		}
		return result;
	}

	@Override
	public void stopDetect() {
		// Status and listener change only for an initialized tracker, but a running face task is
		// cancelled regardless. Clearing isFaceDetectorInitialized then stops further face tasks
		// until setConfig runs again.
		if(mTracker != null && mTracker.isTrackerInitialized()) {
			if(!isStarted) {
				Log.w(CNAME, "Detector doesn't worked.");
			} else {
				isStarted = false;
			}
			mStatus = STATUS_READY;
			if(mStatusListener != null) {
				mStatusListener.onStopDetect();
			}
		}

		if(mFaceDetectionTask != null) {
			mFaceDetectionTask.cancel(true);
			mFaceDetectionTask = null;
			isFaceDetectorInitialized = false;
		}

	}

	@Override
	public void reset() {
		// Clears FRITE's global config first, so isTargetActive turns false even though mTracker
		// stays set.
		if(FRITE.isConfigLoaded()) {
			FRITE.clearConfig();
		}
		if(mTracker != null && mTracker.isTrackerInitialized()) {
			mTracker.clearTargets();
		}
		mStatus = STATUS_UNLOAD;
		if(mStatusListener != null) {
			mStatusListener.onReset();
		}
		if(mFaceDetectionTask != null) {
			mFaceDetectionTask.cancel(true);
			mFaceDetectionTask = null;
		}
		// Unlike stopDetect, this clears the face flag even when no task exists.
		isFaceDetectorInitialized = false;
	}

	@Override
	public boolean detect(byte[] frame, int width, int height) {
		if(mTracker == null || !mTracker.isTrackerInitialized()) {
			return false;
		}
		if(frame != null) {

			FRITE.inputPreview(frame);

			// One-shot capture: the flag is cleared first so each request adds one target. The
			// target is built by decoding the YUV420SP frame into one ARGB int per pixel, so
			// 640x480 gives 307200 ints.
			if(isWaitAddTarget) {
				isWaitAddTarget = false;
				int[] rgb = new int[width * height];
				CameraUtil.decodeYUV420SP(rgb, frame, width, height);
				Bitmap target = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);
				mTracker.addTarget(target, targetDir);
				target.recycle();
			}

			// facedetection
			detectFaces(frame, width, height);

		} else if(!isFaceDetectorInitialized) {
			mTracker.runTracker();
		}
		return true;
	}

	private void detectFaces(byte[] frame, int width, int height) {
		// mTaskRunning allows at most one face task at a time. It is cleared in onPostExecute or onCancelled.
		if( mFaceDetector != null && isFaceDetectorInitialized && !mTaskRunning ){
			mTaskRunning = true;
			mFaceDetectionTask = new AsyncFaceDetectionTask(width, height);
			mFaceDetectionTask.execute(frame);
		}
	}

	@Override
	public int getStatus() {
		return mStatus;
	}

	@Override
	public String getDetectorName() {
		return DETECTOR_NAME;
	}

	@Override
	public int getPoseMatrixSize() {
		return POSE_MATRIX_SIZE;
	}

	@Override
	public int getTargetCount() {
		int result = 0;
		if(mTracker != null && isTargetActive()) {
			result = mTracker.getNTargets();
		}
		return result;
	}

	@Override
	public int getTrackingCount() {
		int ret = 0;
		int[] results = new int[getTargetCount()];
		getTrackingResults(results);
		for(int i = 0 ; i < results.length ; i++) {
			if(results[i] > 0) {
				ret++;
			}
		}
		// When mTracker is null the array above is empty and 0 is returned. Otherwise the
		// tracker's tracked-object count is what the method returns.
		if(mTracker != null) {
			ret = mTracker.getNTrackedObjects();
		}
		return ret;
	}

	@Override
	public int getTrackingResult(int targetID) {
		int result = -1;
		// Returns -1 when targets are inactive or targetID lies outside 0 to count-1. With 3
		// targets, ID 2 reads results[2] and ID 3 gives -1.
		if(isTargetActive() && targetID >= 0 && targetID < getTargetCount()) {
			int[] results = new int[getTargetCount()];
			getTrackingResults(results);
			result = results[targetID];
		}
		return result;
	}

	@Override
	public boolean getTrackingResults(int[] out) {
		boolean result = false;
		// out must hold at least getTargetCount entries; otherwise false is returned and out is
		// left untouched.
		if(mTracker != null && isTargetActive() && out != null && out.length >= getTargetCount()) {
			mTracker.getTrackedIDs(out);
			result = true;
		}
		return result;
	}

	@Override
	public boolean getPoseMatrix(int id, double[] out) {
		boolean result = true;
		// out needs at least 16 entries. The tracker fills a float buffer of out's length, which
		// is then copied element by element into the doubles.
		if (isTargetActive() && out!= null && out.length >= POSE_MATRIX_SIZE) {
			float[] outF = new float[out.length];
			mTracker.getTrackedPose(outF, id);
			for(int i = 0; i < out.length; i++) {
				out[i] = outF[i];
			}
		} else {
			result = false;
		}
		return result;
	}
	
	@Override
	public boolean getProjectionParams(float[] out) {
		boolean result = true;
		if(mTracker == null) {
			result = false;
		} else {
			mTracker.getProjectionParams(out);
		}
		return result;
	}
	
	@Override
	public boolean getProjectionParamsWithRotation(float[] out, int rotateType) {
		boolean result = true;
		if(mTracker == null) {
			result = false;
		} else {
			mTracker.getProjectionParamsWithRotation(out, rotateType);
		}
		return result;
	}

	@Override
	public int getFrameWindowSize() {
		return -1;
	}

	@Override
	public boolean registerTargets(String targetConfig) {
		boolean result = false;
		// Needs a loaded FRITE config. Targets are read with the bare default folder name, not the
		// folder resolved in setConfig, and the tracker is reinitialized after a successful load.
		if(mTracker != null && FRITE.isConfigLoaded()) {
			result = FRITE.loadTargetsConfig(targetConfig, TARGET_IMAGE_DIRNAME);
			if(result && (mTracker != null)) {
				mTracker.initializeTracker();
			}
		}
		return result;
	}

	@Override
	public boolean registerTargets(String trackerConfig, String target) {
		boolean result = false;
		if(mTracker != null && FRITE.isConfigLoaded()) {
			Log.d(trackerConfig + ", target: " + target);
			result = FRITE.loadTargetsConfig(trackerConfig, target);
			if(result && (mTracker != null)) {
				mTracker.initializeTracker();
				result = true;
				Log.d("Success.");
			} else {
				result = false;
				Log.e("Failed.");
			}
		} else {
			Log.w("Not initialized.");
		}
		return result;
	}

	@Override
	public boolean addTarget(String file) {
		return false;
	}

	@Override
	public void clearTarget() {
		if(mTracker != null && mTracker.isTrackerInitialized()) {
			mTracker.clearTargets();
		} else {
			Log.w("Not initialized.");
		}
	}

	@Override
	public boolean drawProcFrame(int index) {
		FRITE.drawPreviewTexture(false);
		return true;
	}
	
	@Override
	public void releaseProcFrames() {
		FRITE.clearPreviewTexture();
	}

	@Override
	public void setStatusListener(StatusListener listener) {
		mStatusListener = listener;
	}

	private boolean isTargetActive() {
		return FRITE.isConfigLoaded() && (mTracker != null) && mTracker.isTrackerInitialized();
	}

	@Override
	public boolean handleComponentMessage(JSONObject param) {
		return false;
	}

	@Override
	public boolean drawMask() {
		boolean ret = true;
		if(mTracker != null){
			float[] out = new float[]{0, 0, 10, 2000};
			mTracker.getProjectionParams(out);
			mTracker.drawModel(out);
		}else{
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean drawForeGroundFrame() {
		boolean result = false;
		if(doSkyExtraction){
			int idx = 0;
			HideEngine.drawPreviewTextureFG(idx);
			HideEngine.drawPreviewTextureFG(idx);
			result = true;
		}
		return result;
	}

	@Override
	public void setMode(String mode, boolean enable) {
		// Only the skyExtraction mode is recognized and other names are ignored; a null mode
		// throws NullPointerException.
		if(mode.equals("skyExtraction")){
			if(enable){
				doSkyExtraction = true;
				Log.w("Enable SkyExtraction");
			}else{
				doSkyExtraction = false;
				Log.w("RemoveAllInstance");
			}
		}
	}

	/**
	 * Derives mRotateType 0 to 3 and leaves it unchanged for device orientations other than 1 and
	 * 2. For device 2, display 0 or 1 gives 0, and display 2 or 3 gives 3. For device 1, display 0
	 * or 3 gives 2, and display 1 or 2 gives 1.
	 */
	@Override
	public void changeRotation(int deviceOrientation,
			int displayOrientation, int cameraSensorOrientation,
			boolean isFrontCamera) {
		//　0:正面、1:右、　2:左、 3:逆さま //デバイス回転時と，カメラセンサの向きを同時に考慮

		if (2 == deviceOrientation) { //横持ち時
			if (1 == displayOrientation) { //横持ち　左に傾いたとき
				mRotateType = 0;
			} else if (3 == displayOrientation) { //横持ち　 右に傾いたとき(上下逆転)
				mRotateType = 3;
			} else if (displayOrientation == 0) { //縦持ち時
				mRotateType = 0;
			} else if (2 == displayOrientation) { //縦持ち時（逆さまとき）
				mRotateType = 3;
			}
			
		} else if(1 == deviceOrientation) { //縦持時
			// The flip test below sees the reduced sensor value. For example, device 1, display 2,
			// sensor 90 on a front camera gives type 1, and the sensor becomes 0, so the type
			// flips to 2.
			cameraSensorOrientation -= 90;
			if (displayOrientation == 0) { //縦持ち時(カメラセンサ値も影響) 
				mRotateType = 2;
			} else if (2 == displayOrientation) { //縦持ち時（右が上のとき）
				mRotateType = 1;
			}
			
			if (1 == displayOrientation) { //横持ち　左に傾いたとき
				mRotateType = 1;
			} else if (3 == displayOrientation) { //横持ち　右に傾いたとき(上下逆転)
				mRotateType = 2;
			}
			
		} else {
			return;
		}
		
		// A sensor value of 270, or 0 on a front camera, mirrors the type as 3 minus itself, so 0
		// becomes 3 and 1 becomes 2.
		if(270 == cameraSensorOrientation) {
			mRotateType = 3 - mRotateType;
		} else if(0 == cameraSensorOrientation && isFrontCamera) {
			mRotateType = 3 - mRotateType;
		}
	}

	@Override
	public boolean isDrawForeGround() {
		return doSkyExtraction;
	}

	/**
	 * Reads the outer mFaceDetector and the current mRotateType on a background thread, with the
	 * frame size captured when the task was created.
	 */
	class AsyncFaceDetectionTask extends AsyncTask<byte[], Void, Void> {

		int mWidth, mHeight;

		public AsyncFaceDetectionTask(int width, int height) {
			mWidth = width;
			mHeight = height;
		}

		@Override
		protected Void doInBackground(byte[]... frame) {
			mFaceDetector.detectFace(mWidth, mHeight, frame[0], mRotateType);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mTaskRunning = false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so both
			// must clear mTaskRunning or detectFaces would never start another task.
			mTaskRunning = false;
		}

	}
	
}
