/*
 * Runs native face detection configured from a camera config JSON. initializeEffect checks the
 * detectFace key and registers the cascade files named in the config. detectFace then passes each
 * frame to ComicEffect and hands the per-cascade results and face rectangles to
 * GamePlayEngine.setFaceInfo. The object must be initialized first; otherwise detectFace does
 * nothing. mCascadeNum, shared between the two steps, sizes the result array.
 */
package jp.nortara.effect;

import com.lanretix.ar.satch.satchviewer.util.FileUtil;

import java.io.File;

import jp.nortara.imagetracker.main.GamePlayEngine;

import org.json.JSONObject;

public class FaceDetector {

	String mConfigPath;
	// 顔検出の初期化に成功したかどうか.
	boolean isInitializedFaceDetector = false;
	int mCascadeNum = 0;
	public boolean initializeEffect(String cameraConfigPath) {
		boolean ret = true;

		JSONObject cameraConfJson = FileUtil.readJSONFromFile(cameraConfigPath, null);
		// optString without a default yields "" for a missing key, so only the exact value "true"
		// enables detection.
		if (cameraConfJson.optString("detectFace").equals("true")) {
			mConfigPath = cameraConfigPath;

			if(loadFaceDetectorConfig(cameraConfJson)){
				isInitializedFaceDetector = true;
			}
		} else {
			ret = false;
		}

		return ret;
	}

	public void ClearCascades(){

		ComicEffect.clearCascades();

	}
	public boolean isInitializedFaceDetector() {
		return isInitializedFaceDetector;
	}

	private boolean loadFaceDetectorConfig(JSONObject param) {

		//カスケードパスの登録
		ComicEffect.clearCascadePath();
		mCascadeNum = 0;
		String cascadeBase	= param.optString("cascadeFile", null);
		if(null != cascadeBase){
			String cascade[]	= cascadeBase.split(",");
	
			for(int i=0; i<cascade.length; i++){
				// Each name is resolved against the config file's directory. For example,
				// "a.xml,b.xml" registers two paths and sets mCascadeNum to 2.
				String path = FileUtil.getFileNameInBaseDir(new File(mConfigPath).getParent(), cascade[i]);
				ComicEffect.setCascadePath(path);
				mCascadeNum++;
			}
		} else {
			return true;
		}
		return true;
	}

	public boolean detectFace(int w , int h , byte src_data[] , int rotType){

		// This leaves room for 100 faces at four ints each: x, y, width and height.
		int outdata[] = new int[4 * 100];
		int facecascade[] = new int[1 * mCascadeNum];

		if(isInitializedFaceDetector){
			int facenum = ComicEffect.detectFace(w, h, src_data, facecascade, outdata , rotType);
			
			GamePlayEngine.setFaceInfo(facecascade, mCascadeNum, outdata, facenum);
		} else {
			return true;
		}
		return true;
	}
}
