/*
 * Contract for a tracker: it registers image or 3D model targets, runs tracking on preview frames,
 * then reads counts, IDs, types, poses and results into arrays the caller supplies. It also offers
 * projection and drawing helpers. MultipleTracker is the implementation shown, and it forwards
 * almost every call to native code.
 */
package jp.nortara.frite;

import android.graphics.Bitmap;

public interface FRITE_tracker {

	public static final String LIBRARY_NAME = "FRITE";

	/**
	 * Interface fields are implicitly public static final, so every implementer and caller sees
	 * these same int codes.
	 */
	public static final int RE_TRACKING_SUCCESS = 5;
	public static final int TRACKING_SUCCESS = 3;
	public static final int INTERPORATION_SUCCESS = 9;
	public static final int CIR_CONVERSION_SUCCESS = 10;

	boolean isTrackerInitialized();

	void initializeTracker();

	void clearTargets();

	int addTarget(Bitmap pImage, String targetsDir);

	int addTargetWithActualSize(Bitmap pImage, float actual_w, float actual_h, String targetsDir);

	int addTargetFromFile(String pImagePath, String targetsDir);

	int addTargetFromFileWithActualSize(String pImagePath, float actual_w, float actual_h, String targetsDir);

	boolean add3dTargetFromFile(int es_version, String pModelPath);

	int addTargetFromCurrentFrame(String targetsDir);

	/**
	 * Methods that feed frames take the preview id as a single long, whereas the WithId query
	 * methods below take a long array.
	 */
	void runTrackerAndInputPreview(byte[] pImage);

	void runTrackerAndInputPreviewWithId(byte[] pImage, long preview_id);

	void runTracker();

	int getNInliers();

	int getNTrackedObjects();

	int getNTrackedObjectsWithId(long[] preview_id);

	void getTrackedIDs(int[] pIDs);

	void getTrackedIDsWithId(int[] pIDs, long[] preview_id);

	void getTrackedTypes(int[] pTypes);

	void getTrackedTypesWithId(int[] pTypes, long[] preview_id);

	boolean getTrackedPose(float[] pMatrix, int pID);

	boolean getTrackedPoseWithId(float[] pMatrix, int pID, long[] preview_id);

	void getTrackingResults(int[] pResults);

	void getTrackingResultsWithId(int[] pResults, long[] preview_id);

	/**
	 * Unlike the other two overloads, this form takes the frame size and camera matrix explicitly,
	 * and MultipleTracker computes its result in Java.
	 */
	void getProjectionParams(int pFrameHeight, int pFrameWidth, float[] pCameraMatrix, float[] pParameters);

	void getProjectionParamsWithRotation(float[] pParameters, int rotation);

	void getProjectionParams(float[] pParameters);

	int getNTargets();

	int getNSimultaneousTracking();

	void switchTrackingMode();

	void drawWireFrame(float[] pParams);

	void drawModel(float[] pParams);

	void getTextureSize(int id, int[] pResults);

	boolean getCurrentTexture(int id, byte[] pResults);
}
