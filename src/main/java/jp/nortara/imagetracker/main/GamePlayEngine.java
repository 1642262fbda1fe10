/*
 * Static Java front end to the GamePlayEngine native library, which is loaded when the class is
 * first used. Public methods forward lifecycle, frame, input, sensor, camera-pose and script calls
 * to private native methods. initialize also prepares the Java side: it stores the resource
 * directory and creates the AudioManager whose handlers are registered with native code.
 * initialize should run before the other calls, because AudioManager resolves audio files against
 * the stored resource path.
 */
package jp.nortara.imagetracker.main;

import java.io.File;

public class GamePlayEngine {

	static {
		// Runs once at class load. If the library cannot be loaded, an UnsatisfiedLinkError is
		// thrown before any method can run.
		System.loadLibrary("GamePlayEngine");
	}

	public static class AndroidTouchType {
		static final int TYPE_PRESS = 0;
		static final int TYPE_RELEASE = 1;
		static final int TYPE_MOVE = 2;
	};

	public static class AndroidSensorType {
		static final int TYPE_ACCELEROMETER = 0;
		static final int TYPE_MAGNETIC_FIELD = 1;
		static final int TYPE_GYROSCOPE = 2;
		static final int TYPE_LIGHT = 3;
		static final int TYPE_PRESSURE = 4;
		static final int TYPE_PROXIMITY = 5;
		static final int TYPE_GRAVITY = 6;
		static final int TYPE_LINEAR_ACCELERATION = 7;
		static final int TYPE_ROTATION_VECTOR = 8;
		static final int TYPE_ORIENTATION = 9;
	}

	/**
	 * Progress phases for downloads and unzips. notificationTypeToInteger turns them into bit
	 * flags before they cross to native code.
	 */
	public enum NotificationType {
		TYPE_START, TYPE_PROGRESS, TYPE_FINISH, TYPE_CANCEL, TYPE_FAIL
	};

	private static String sResourcePath;
	/**
	 * Held statically so the AudioManager registered as a callback target stays referenced from
	 * Java.
	 */
	private static AudioManager sAudioManager = null;

	public static void setResourcePath(String file) {
		sResourcePath = file;
	}

	public static String getResourcePath() {
		return sResourcePath;
	}

	/**
	 * The resource path is the directory that contains file, so "/sdcard/app/main.lua" gives
	 * "/sdcard/app", and a bare name with no directory gives null. The path is set before the
	 * AudioManager registers its handlers and before native initialization. The result is always
	 * true and says nothing about native success; isInitialized queries the native side.
	 */
	public static boolean initialize(int width, int height, double fovy,
			double aspect, String file) {
		File _check = new File(file);
		setResourcePath(_check.getParent());
		sAudioManager = new AudioManager();
		sAudioManager.initialzie();
		GamePlayEngineInitializeJNI(width, height, fovy, aspect, file);
		return true;
	}

	public static void release() {
		GamePlayEngineFinalizeJNI();
	}

	public static void clear() {
		GamePlayEngineClearJNI();
	}

	/**
	 * Hands the tracking results for targetNum targets to native code, then advances one frame.
	 * Both calls run on every call, and the result is always true.
	 */
	public static boolean update(int targetNum, int[] results, double[] matrices) {
		GamePlayEngineSetScenesPoseJNI(targetNum, results, matrices);
		GamePlayEngineFrameJNI();
		return true;
	}

	public static void render() {
		GamePlayEngineRenderJNI();
	}

	/**
	 * Advances a frame without updating poses, unlike update.
	 */
	public static void frame() {
		GamePlayEngineFrameJNI();
	}

	/**
	 * Both scenario methods return true whatever the native call did.
	 */
	public static boolean pauseScenario() {
		GamePlayEnginePauseJNI();
		return true;
	}

	public static boolean playScenario() {
		GamePlayEngineResumeJNI();
		return true;
	}

	public static void enableRendering(boolean isRendering) {
		GamePlayEngineEnableRenderingJNI(isRendering);
	}

	public static boolean isInitialized() {
		return GamePlayEngineIsInitializedJNI();
	}

	static boolean isScenePaused() {
		return GamePlayEngineIsPausedJNI();
	}

	public static void touch(int eventId, int x, int y, int id) {
		GamePlayEngineTouchEventJNI(eventId, x, y, id);
	}

	public static void sensor(int sensorType, float[] values) {
		GamePlayEngineSensorEventJNI(sensorType, values);
	}

	public static void pinch(int x, int y, float factor) {
		GamePlayEngineGesturePinchEventJNI(x, y, factor);
	}

	public static void userEvent(int userEventId) {
		GamePlayEngineSetUserEventIdJNI(userEventId);
	}

	public static void enqueueCommand(String commandName, String[] args) {
		GamePlayEngineEnqueCommandJNI(commandName, args);
	}

	/**
	 * Passes a target object and a method name under functionId to the native side. AudioManager
	 * uses it with methods that take a single String array.
	 */
	public static void registerCommunicationCallback(String functionId,
			Object object, String methodName) {
		GamePlayEngineRegisterCommunicationCallbackJNI(functionId, object,
				methodName);
	}

	/**
	 * Each phase maps to its own bit: START 0x01, PROGRESS 0x02, FINISH 0x04, CANCEL 0x08 and FAIL
	 * 0x10. No current constant reaches the default -1, and a null type makes the switch throw
	 * NullPointerException.
	 */
	private static int notificationTypeToInteger(NotificationType type) {
		int returnVal;

		switch (type) {
		case TYPE_START:
			returnVal = 0x01;
			break;
		case TYPE_PROGRESS:
			returnVal = 0x02;
			break;
		case TYPE_FINISH:
			returnVal = 0x04;
			break;
		case TYPE_CANCEL:
			returnVal = 0x08;
			break;
		case TYPE_FAIL:
			returnVal = 0x10;
			break;
		default:
			returnVal = -1;
			break;
		}

		return returnVal;
	}

	public static void changeDownloadState(String downloadId, int progress,
			NotificationType notificationType) {

		int notificationVal = notificationTypeToInteger(notificationType);

		// Only a recognized phase is forwarded. For example, TYPE_FINISH with progress 100 sends
		// 0x04 and 100.
		if (-1 != notificationVal)
			GamePlayEngineChangeDownloadStateJNI(downloadId, progress,
					notificationVal);
	}

	public static void changeUnzipState(String unzipId, int progress,
			NotificationType notificationType) {
		int notificationVal = notificationTypeToInteger(notificationType);

		// Same rule as the download state: a -1 code is dropped silently.
		if (-1 != notificationVal)
			GamePlayEngineChangeUnzipStateJNI(unzipId, progress, notificationVal);
	}

	/**
	 * Called by AudioManager after a player is prepared and stored.
	 */
	static void addAudioPlayerInfo(String name) {
		GamePlayEngineAddAudioPlayerInfoJNI(name);
	}

	/**
	 * state carries AudioManager's status code, and isLooping is 1 or 0.
	 */
	static void changeAudioPlayerInfo(String name, int state, int isLooping) {
		GamePlayEngineChangeAudioPlayerInfoJNI(name, state, isLooping);
	}

	/**
	 * Three-axis readings are passed as separate floats, while sensor() takes a type code and an
	 * array.
	 */
	public static void setAccelerometerValues(float gx, float gy, float gz) {
		GamePlayEngineSetAccelerometerValuesJNI(gx, gy, gz);
	}

	public static void setMagneticFieldValues(float mx, float my, float mz) {
		GamePlayEngineSetMagneticFieldValuesJNI(mx, my, mz);
	}

	public static void setGyroscopeValues(float xAxis, float yAxis, float zAxis) {
		GamePlayEngineSetGyroscopeValuesJNI(xAxis, yAxis, zAxis);
	}

	public static void setViewSize(int width, int height, int glWidth, int glHeight) {
		GamePlayEngineSetViewSizeJNI(width, height, glWidth, glHeight);
	}

	public static void setProjectionParams(float fovy, float aspect) {
		GamePlayEngineSetProjectionParamsJNI(fovy, aspect);
	}

	/**
	 * cascadeNum and num are sent alongside the arrays, and nothing here checks them against the
	 * array lengths.
	 */
	public static void setFaceInfo(int[] cascadeResult, int cascadeNum, int[] faceInfo, int num) {
		GamePlayEngineSetFaceInfoJNI(cascadeResult, cascadeNum, faceInfo, num);
	}

	/**
	 * Asks the native engine to switch to another script file. The resource path set by initialize
	 * is not changed.
	 */
	public static void changeScript(String file) {
		GamePlayEngineChangeLuaScriptJNI(file);
	}

	/**
	 * Native entry points implemented in the GamePlayEngine library. Each is private, so it is
	 * reached only through the wrappers above.
	 */
	private static native void GamePlayEngineSetViewSizeJNI(int width, int height, int glWidth, int glHeight);

	private static native void GamePlayEngineInitializeJNI(int width,
			int height, double fovy, double aspect, String file);

	private static native boolean GamePlayEngineIsInitializedJNI();

	private static native void GamePlayEngineFinalizeJNI();

	private static native void GamePlayEngineClearJNI();

	private static native void GamePlayEnginePauseJNI();

	private static native void GamePlayEngineResumeJNI();

	private static native boolean GamePlayEngineIsPausedJNI();

	private static native void GamePlayEngineEnableRenderingJNI(
			boolean isRendering);

	private static native void GamePlayEngineFrameJNI();

	private static native void GamePlayEngineRenderJNI();

	private static native void GamePlayEngineTouchEventJNI(int eventId, int x,
			int y, int id);

	private static native void GamePlayEngineSensorEventJNI(int sensorType,
			float[] values);

	private static native void GamePlayEngineGesturePinchEventJNI(int x, int y,
			float factor);

	private static native void GamePlayEngineSetScenesPoseJNI(int targetNum,
			int[] results, double[] matrices);

	private static native void GamePlayEngineChangeDownloadStateJNI(
			String downloadId, int progress, int notificationVal);

	private static native void GamePlayEngineChangeUnzipStateJNI(
			String unzipId, int progress, int notificationVal);

	private static native void GamePlayEngineAddAudioPlayerInfoJNI(String name);

	private static native void GamePlayEngineChangeAudioPlayerInfoJNI(
			String name, int state, int isLooping);

	private static native void GamePlayEngineRegisterCommunicationCallbackJNI(
			String functionId, Object object, String methodName);

	private static native void GamePlayEngineEnqueCommandJNI(
			String commandName, String[] args);

	private static native void GamePlayEngineSetUserEventIdJNI(int userEventId);

	private static native void GamePlayEngineSetAccelerometerValuesJNI(float gx,
			float gy, float gz);
	private static native void GamePlayEngineSetMagneticFieldValuesJNI(float mx,
			float my, float mz);
	private static native void GamePlayEngineSetGyroscopeValuesJNI(float xAxis,
			float yAxis, float zAxis);

	private static native void GamePlayEngineSetProjectionParamsJNI(float fovy, float aspect);

	private static native void GamePlayEngineSetFaceInfoJNI(int[] cascadeResult, int cascadeNum, int[] faceInfo, int num);

	private static native void GamePlayEngineChangeLuaScriptJNI(String file);
}
