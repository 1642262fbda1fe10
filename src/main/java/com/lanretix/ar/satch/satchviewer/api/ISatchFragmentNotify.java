package com.lanretix.ar.satch.satchviewer.api;

import org.json.JSONObject;

/**
 * Requests the host accepts from content: commands, component messages, input feedback and camera
 * capture. A true return means the request was permitted; picture data arrives later through
 * SvPictureCallback.
 */
public interface ISatchFragmentNotify {

	/**
	 * Send command to scanservice
	 * 
	 * @param cmd
	 *            command name
	 * @param parameters
	 */
	boolean enqueueCommand(String cmd, String[] parameters);

	/**
	 * Send message to DCKService.
	 * 
	 * @param json
	 *            message
	 */
	boolean sendComponentMessage(JSONObject json);

	/**
	 * Interface to get ERN capture callback
	 */
	public interface SvPictureCallback {
		/**
		 * Called when ERN capture and get picture buffer (JPEG)
		 * 
		 * @param buffer
		 *            Buffer for picture (JPEG)
		 */
		void onTakenPicture(byte[] buffer);
	}

	/**
	 * Perform UI feedback according to user input.
	 */
	void userInputNotify();

	/**
	 * Take Cmperal camera image.
	 * 
	 * @param cameraOnly
	 *            True : the camera image alone. False : the rendered view over the camera image.
	 * @return Return true if taking picture is permitted, otherwise false.
	 */
	boolean takePicture(boolean cameraOnly);

	/**
	 * Capture ERN view screen
	 * 
	 * @param cameraOnly
	 *            True : the camera image alone. False : the rendered view over the camera image.
	 * @return Return true if requesting capture is permitted, otherwise false.
	 */
	public boolean takeScreenShot(boolean cameraOnly);

}
