/*
 * Implements the tracker contract by forwarding each call to a static native method. The only work
 * done in Java is unpacking a Bitmap into an ARGB pixel array and computing projection parameters
 * from a camera matrix. Because the natives are static and receive no instance, all target and
 * tracking state is held natively and shared by every instance of this class. Methods without an
 * id feed preview id 0 but query with the empty null_preview_id array.
 */
package jp.nortara.frite;

import android.graphics.Bitmap;

public final class MultipleTracker implements FRITE_tracker {

	public boolean isTrackerInitialized() {
		return isTrackerInitializedJNI();
	}
	
	public void initializeTracker() {
		initializeTrackerJNI();
	}

	public void clearTargets() {
		clearTargetsJNI();
	}

	public int addTarget(Bitmap pImage, String targetsDir) {
		// Holds one packed ARGB int per pixel in row-major order, with the stride equal to the
		// width; a 640x480 bitmap yields 307200 ints. getPixels throws if the bitmap has been
		// recycled.
		int[] pArray = new int[pImage.getWidth() * pImage.getHeight()];
		pImage.getPixels(pArray, 0, pImage.getWidth(), 0, 0, pImage.getWidth(),
				pImage.getHeight());
		// Zero is passed for both actual sizes when the caller gives none, as addTargetFromFile
		// also does.
		return addTargetFromArrayJNI(pArray, pImage.getWidth(), pImage.getHeight(), 0, 0, targetsDir);
	}

	public int addTargetWithActualSize(Bitmap pImage, float actual_w, float actual_h, String targetsDir) {
		int[] pArray = new int[pImage.getWidth() * pImage.getHeight()];
		pImage.getPixels(pArray, 0, pImage.getWidth(), 0, 0, pImage.getWidth(),
				pImage.getHeight());
		return addTargetFromArrayJNI(pArray, pImage.getWidth(), pImage.getHeight(), actual_w, actual_h, targetsDir);
	}

	public int addTargetFromFile(String pImagePath, String targetsDir) {
		return addTargetFromFileJNI(pImagePath, 0, 0, targetsDir);
	}

	public int addTargetFromFileWithActualSize(String pImagePath, float actual_w, float actual_h, String targetsDir) {
		return addTargetFromFileJNI(pImagePath, actual_w, actual_h, targetsDir);
	}

	public boolean add3dTargetFromFile(int es_version, String pModelPath) {
		return add3dTargetFromFileJNI(es_version, pModelPath);
	}

	public int addTargetFromCurrentFrame(String targetsDir) {
		return addTargetFromCurrentFrameJNI(targetsDir);
	}
	
	public void runTrackerAndInputPreview(byte[] pImage) {
		// The run without an id uses preview id 0, the same default FRITE uses for preview input.
		runTrackerAndInputPreviewWithId(pImage, 0);
	}

	public void runTrackerAndInputPreviewWithId(byte[] pImage, long preview_id) {
		runTrackerAndInputPreviewJNI(pImage, preview_id);
	}
	
	public void runTracker() {
		runTrackerJNI();
	}
	
	public int getNInliers() {
		return getNInliersJNI();
	}
	
	public int getNTrackedObjects() {
		return getNTrackedObjectsWithId(null_preview_id);
	}

	public int getNTrackedObjectsWithId(long[] preview_id) {
		return getNTrackedObjectsJNI(preview_id);
	}
	
	public void getTrackedIDs(int[] pIDs) {
		getTrackedIDsWithId(pIDs, null_preview_id);	
	}
	
	public void getTrackedIDsWithId(int[] pIDs, long[] preview_id) {
		getTrackedIDsJNI(pIDs, preview_id);
	}
	
	public void getTrackedTypes(int[] pTypes) {
		getTrackedTypesWithId(pTypes, null_preview_id);
	}
	
	public void getTrackedTypesWithId(int[] pTypes, long[] preview_id) {
		getTrackedTypesJNI(pTypes, preview_id);
	}
	
	public boolean getTrackedPose(float[] pMatrix, int pID) {
		return getTrackedPoseWithId(pMatrix, pID, null_preview_id);
	}

	public boolean getTrackedPoseWithId(float[] pMatrix, int pID, long[] preview_id) {
		return getTrackedPoseJNI(pMatrix, pID, preview_id);
	}
	
	public void getTrackingResults(int[] pResults) {
		getTrackingResultsWithId(pResults, null_preview_id);
	}

	public void getTrackingResultsWithId(int[] pResults, long[] preview_id) {
		getTrackingResultsJNI(pResults, preview_id);
	}
	
	// pParameters[0]: vertical field of view in degrees, pParameters[1]: aspect ratio
	@Override
	public void getProjectionParams(int pFrameHeight, int pFrameWidth, float[] pCameraMatrix, float[] pParameters) {
		// Elements 0 and 4, the diagonal of a row-major 3x3 matrix, are scaled against height and
		// width, and taking absolute values means negative entries give the same result.
		// pFrameHeight / 2 is integer division, so a height of 481 counts as 240. Example: height
		// 480, width 640 and both entries 500 give 2 * atan(240 / 500) = 51.28 degrees.
		pParameters[0] = (float) (Math.atan((pFrameHeight / 2)
				/ Math.abs(pCameraMatrix[4])) * 2.0 / (2 * (float) Math.PI) * 360.0);
				// Width and height are each divided by their matrix entry before taking the ratio;
				// with the example above this is 1.28 / 0.96 = 1.333. The float cast makes the
				// whole expression floating point, so no integer truncation happens here.
				pParameters[1] = (float) pFrameWidth
				/ Math.abs(pCameraMatrix[0])
				/ (pFrameHeight / Math.abs(pCameraMatrix[4]));		
	}
	
	public void getProjectionParams(float[] pParameters) {
		// Passes -1 as the rotation when the caller gives none.
		getProjectionParamsWithRotation(pParameters, -1);
	}

	public void getProjectionParamsWithRotation(float[] pParameters, int rotation) {
		getProjectionParamsJNI(pParameters, rotation);
	}

	public int getNTargets() {
		return getNTargetsJNI();
	}
	
	public int getNSimultaneousTracking() {
		return getNSimultaneousTrackingJNI();
	}

	public void switchTrackingMode() {
		switchTrackingModeJNI();
	}
	
	public void drawWireFrame(float[] pParams) {
		drawWireFrameJNI(pParams);
	}
	
	public void drawModel(float[] pParams) {
		drawModelJNI(pParams);
	}

	public void getTextureSize(int id, int[] pResults) {
		getTextureSizeJNI(id, pResults);
	}

	public boolean getCurrentTexture(int id, byte[] pResults) {
		return getCurrentTextureJNI(id, pResults);
	}

	/**
	 * Shared empty array handed to every query without an id, so native code receives a
	 * zero-length array rather than null. Nothing in this class writes to it.
	 */
	protected long[] null_preview_id = {};

	private static native boolean isTrackerInitializedJNI();
	
	private static native void initializeTrackerJNI();
	
	private static native void clearTargetsJNI();

	private static native int addTargetFromArrayJNI(int[] pArray, int width, int height, float actual_w, float actual_h, String targetsDir);

	private static native int addTargetFromFileJNI(String pImagePath, float actual_w, float actual_h, String targetsDir);

	private static native boolean add3dTargetFromFileJNI(int es_version, String pModelPath);

	private static native int addTargetFromCurrentFrameJNI(String targetsDir);
	
	private static native void runTrackerAndInputPreviewJNI(byte[] pImage, long preview_id);
	
	private static native void runTrackerJNI();
		
	private static native int getNInliersJNI();
	
	private static native int getNTrackedObjectsJNI(long[] preview_id);
	
	private static native void getTrackedIDsJNI(int[] pIDs, long[] preview_id);
	
	private static native void getTrackedTypesJNI(int[] pTypes, long[] preview_id);
	
	private static native boolean getTrackedPoseJNI(float[] pMatrix, int pID, long[] preview_id);
	
	private static native void getTrackingResultsJNI(int[] pResults, long[] preview_id);

	private static native void getProjectionParamsJNI(float[] pParameters, int rotation);
	
	private static native int getNTargetsJNI();
	
	private static native int getNSimultaneousTrackingJNI();

	private static native void switchTrackingModeJNI();

	private static native void drawWireFrameJNI(float[] pParams);

	private static native void drawModelJNI(float[] pParams);

	private static native void getTextureSizeJNI(int id, int[] pResults);

	private static native boolean getCurrentTextureJNI(int id, byte[] pResults);

}
