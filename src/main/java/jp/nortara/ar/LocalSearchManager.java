/*
 * Runs local visual search on camera frames through a VSearchManager. initialize reads a JSON
 * config, resolves its cqcb, sscb and db entries against the config file's folder, sets up the
 * recognizer, then calls startDetect to register the result callback. detect throttles runs to eps
 * per second, sets the query size and region once, and starts a search. Results come back through
 * mSearchCallback and reach the listener as an onSvLocalSearchFinish event.
 */
package jp.nortara.ar;

import com.lanretix.ar.satch.satchviewer.util.FileUtil;

import java.io.File;
import java.util.List;

import jp.nortara.frite.Log;
import jp.nortara.vsearch.SearchResult;
import jp.nortara.vsearch.VSearchManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalSearchManager {
	private boolean isStartDetect;
	private VSearchManager mSearchManager;
	private Detector.StatusListener mStatusListener;
	private JSONObject mConfig;
	/**
	 * detect waits 1000 / executePerSecond ms between runs using integer math, so 4 gives 250 ms
	 * and 3 gives 333 ms; -1 turns throttling off.
	 */
	private int executePerSecond = 4;
	/**
	 * Starting far in the past lets the first detect call through.
	 */
	private long prevExecuteTime = -1000;

	public boolean initialize(String filename){
		mSearchManager = new VSearchManager();
		mConfig = FileUtil.readJSONFromFile(filename, null);
		if(mConfig != null){
			String cqcb = mConfig.optString("cqcb", null);
			String sscb = mConfig.optString("sscb", null);
			String db = mConfig.optString("db", null);
			String eps = mConfig.optString("eps", null);
			if(cqcb == null || sscb == null || db == null){
				return false;
			}
			String configDir = new File(filename).getParent();
			String cqcbFname = FileUtil.getFileNameInBaseDir(configDir, cqcb);
			String sscbFname = FileUtil.getFileNameInBaseDir(configDir, sscb);
			String dbFname = FileUtil.getFileNameInBaseDir(configDir, db);
			Log.v("cqcb:" + cqcbFname);
			Log.v("sscb" + sscbFname);
			Log.v("db:" + dbFname);
			if(eps != null){
				// eps must parse as an integer other than 0, since detect divides 1000 by it. A
				// non-numeric value throws NumberFormatException.
				executePerSecond = Integer.valueOf(eps);
				Log.v("eps:" + eps);
			}

			if(mSearchManager.setRecognizer(cqcbFname, sscbFname, dbFname)){
				Log.d("inited vsearch.");
				startDetect();
				return true;
			}
		}
		return false;
	}

	public boolean startDetect(){
		isStartDetect = true;
		mSearchManager.setSearchCallback(mSearchCallback);

		Log.d("Start Detect.");
		return true;
	}

	private int clip(int target, int min, int max) {
		int result = target;
		if(target < min) {
			result = min;
		} else if(target > max) {
			result = max;
		}
		return result;
	}
	public boolean detect(byte[] data, int width, int height){
		if(-1 != executePerSecond &&
			System.currentTimeMillis() - prevExecuteTime < 1000 / executePerSecond) {
			return false;
		}

		if(isStartDetect){
			// Query size and region are set only while the manager reports them unset. They
			// default to the full frame, and each edge is clipped into the query: query width 320
			// with roiX 300 and roiWidth 100 yields a region 20 pixels wide.
			if(!mSearchManager.isInitQuerySize()) {
				int qWidth  = mConfig.optInt("queryWidth", width);
				int qHeight = mConfig.optInt("queryHeight", height);
				int qsRoiX = clip( mConfig.optInt("roiX", 0), 0, qWidth );
				int qsRoiY = clip( mConfig.optInt("roiY", 0), 0, qHeight );
				int qsRoiW = clip( mConfig.optInt("roiWidth", qWidth), 0, qWidth - qsRoiX );
				int qsRoiH = clip( mConfig.optInt("roiHeight", qHeight), 0, qHeight - qsRoiY );
				mSearchManager.initQuerySizeWithRoi(width, height, qWidth, qHeight, qsRoiX, qsRoiY, qsRoiW, qsRoiH);
			}

			mSearchManager.doLocalVisionSearch(data);
		} else{
			Log.w("Detector doesn't work.");
			return false;
		}
		// Only completed searches move the timestamp; throttled or stopped calls leave it alone.
		prevExecuteTime = System.currentTimeMillis();
		return true;
	}

	public void setStatusListener(Detector.StatusListener listener) {
		mStatusListener = listener;
	}

	public void stopDetect(){
		isStartDetect = false;
		mSearchManager.setSearchCallback(null);
		Log.d("Stop Detect.");
	}
	public boolean handleComponentMessage(JSONObject param) {
		return false;
	}
	
	private VSearchManager.SearchCallback mSearchCallback = new VSearchManager.SearchCallback() {

		@Override
		public void onSearchResult(List<SearchResult> results) {
			// Each SearchResult is converted to JSON under the result key. On a JSONException the
			// stack trace is printed and no event is sent.
			if(mStatusListener != null) {
				try {
					JSONObject param = new JSONObject();
					JSONArray array = new JSONArray();
					for(int i = 0; i < results.size(); i++) {
						array.put(results.get(i).toJSONObject());
					}
					param.put("result", array);
					Log.e("result. " + param.toString());
					mStatusListener.onEvent("onSvLocalSearchFinish", param);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else{
				Log.w("Listener is null.");
			}
		}
	};
}
