package jp.nortara.vsearch;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.nortara.frite.Log;

import org.json.JSONObject;

/**
 * Wraps the native search engine. Local searches run on a worker thread, and results come back
 * through a Handler.
 */
public class VSearchManager {

	private static final String SIRE_API_URL = "http://vsearch-api.example/api/search";
	private static final int LIMIT = 3;
	private static final float DEFAULT_SCORE_TH = 10.0f;
	private static final int MAX_RESULT_COUNT = 3;
	public static final int QUERY_WIDTH = 320;
	public static final int QUERY_HEIGHT = 240;
    
	private Handler mHandler;
	
	private boolean isEnabled;	// サービスの稼動状態
	private boolean isSetRecognizer;	// データベースと辞書を読み込み済みか
	private boolean isInitQuerySize;
	private boolean isServerSearchLocked;
	private volatile boolean isLocalSearchLocked;
	private SearchCallback mCallback;
	
    static {
        // Runs once when the class loads; if the library can't be loaded, an UnsatisfiedLinkError
        // is thrown.
        System.loadLibrary("SatchScan");
    };
    
    private static native int InitQuerySize(int srcWidth, int srcHeight, int queryWidth, int queryHeight);
    private static native int InitQuerySizeWithRoi(int srcWidth, int srcHeight, int queryWidth, int queryHeight, int roiX, int roiY, int roiWidth, int roiHeight);
    private static native int Init(String cqcbFname, String scbFname ,String dbFname);
    private static native int CameraQuery(byte[] yuvdata, String[] rname, float[] r2qscore, float[] r2qHm, int[] rimageSize);

	/**
	 * Instantiates a new VSearchManager.
	 *
	 */
	public VSearchManager() {
		initialize();
	}
	
	/**
	 * Initializes.
	 */
	private void initialize() {
		// The Handler binds to the main Looper, so callbacks run on the UI thread whichever thread
		// (the GL thread too) constructs this.
		mHandler = new Handler(Looper.getMainLooper());
		isEnabled = true;
		isSetRecognizer = false;
		isServerSearchLocked = false;
		mCallback = null;
	}

	/**
	 * 終了処理
	 */
	public void terminate() {
		isEnabled = false;
		isSetRecognizer = false;
		isInitQuerySize = false;
		this.mCallback = null;
		mHandler = null;	// clear handler
		yuv = null;			// clear yuv data
	}

	/**
	 * 検索結果のコールバックを設定
	 * @param callback コールバック
	 */
	public void setSearchCallback(SearchCallback callback){
		mCallback = callback;
	}

	/**
	 * 検索エンジンを初期化する
	 * @param config 検索エンジンの設定をあらわすJSONObject
	 * @return 設定に成功したかどうか
	 */
	public boolean setRecognizer(JSONObject config){
		// A missing key gives null, so setRecognizer returns false without calling Init.
		String cqcb = config.optString("cqcb", null);
		String sscb = config.optString("sscb", null);
		String db = config.optString("db", null);
		return setRecognizer(cqcb, sscb, db);
	}

	/**
	 * 検索エンジンを初期化する
	 * @param cqcbFname 量子化コードブックのファイル名
	 * @param sscbFname 空間制約コードブックのファイル名
	 * @param dbFname データベースのファイル名
	 * @return 設定に成功したかどうか
	 */
	public boolean setRecognizer(String cqcbFname, String sscbFname, String dbFname){
		boolean hasSucceeded = false;
		if(cqcbFname != null && sscbFname != null && dbFname != null){
			int error = Init(cqcbFname, sscbFname, dbFname);
	        // Only -1 counts as failure; any other return marks the recognizer as set.
	        if(error == -1){
	        	Log.w("Failed to set recognizer.");	// データベースのオープンに失敗した場合
	        }else{
		    	isSetRecognizer = true;
	        	hasSucceeded = true;
		    }
		}
		return hasSucceeded;
	}
	
	/**
	 * クエリ画像のサイズが初期化済みかをチェック
	 * @return 初期化済みかどうか
	 */
	public boolean isInitQuerySize(){
		return isInitQuerySize;
	}
	
	/**
	 * クエリ画像のサイズを初期化する
	 * 
	 * @param srcWidth 入力画像幅
	 * @param srcHeight 入力画像高さ
	 * @param dstWidth リサイズ後の幅
	 * @param dstHeight リサイズ後の高さ
	 * @return 初期化に成功したかどうか
	 */
	public boolean initQuerySize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		boolean ret = false;
		if (isSetRecognizer) {
			// The native return value is ignored, so this is true whenever the recognizer is set.
			InitQuerySize(srcWidth, srcHeight, dstWidth, dstHeight);
			isInitQuerySize = true;
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Initializes roi
	 *
	 * @param srcWidth the src width
	 * @param srcHeight the src height
	 * @param dstWidth the dst width
	 * @param dstHeight the dst height
	 * @param roiX the roi x
	 * @param roiY the roi y
	 * @param roiWidth the roi width
	 * @param roiHeight the roi height
	 * @return true, if successful
	 */
	public boolean initQuerySizeWithRoi(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int roiX, int roiY, int roiWidth, int roiHeight) {
		boolean ret = false;
		if (isSetRecognizer) {
			InitQuerySizeWithRoi(srcWidth, srcHeight, dstWidth, dstHeight, roiX, roiY, roiWidth, roiHeight);
			isInitQuerySize = true;
			ret = true;
		}
		return ret;
	}

	/**
	 * Copy of the frame handed to the search thread.
	 */
	private byte[] yuv;
	public void doLocalVisionSearch(byte[] yuvdata) {
		// Only one search runs at a time, and frames arriving meanwhile are dropped. The lock is
		// cleared only by the Runnable posted to mHandler.
		if (isLocalSearchLocked){	// ローカル検索処理中なら何もしない
			return;
		}
		if(!isSetRecognizer){
			Log.w("dropped yuv frame. Recognizer is not set.");
			return;
		}
		if(mCallback == null){
			Log.w("dropped yuv frame. Listener is not set.");
			return;
		}
		if(!isEnabled){
			Log.w("dropped yuv frame. Engine has terminated.");
			return;
		}
		isLocalSearchLocked = true;
		// A copy, so the caller may reuse its buffer while the native query reads this one.
		yuv = yuvdata.clone();
		Log.d("search thread start.");
		new Thread(localSearchRunnable).start();
	}

	/**
	 * ローカル検索を実行するRunnable
	 */
	private Runnable localSearchRunnable = new Runnable(){
		
		// These buffers are shared by every run; the lock keeps runs from overlapping. There are 9
		// entries per result, so 27 for 3 results.
		private String[] rnameArray = new String[MAX_RESULT_COUNT];
		private float[] scoreArray = new float[MAX_RESULT_COUNT];
		private float[] r2qHmArray = new float[MAX_RESULT_COUNT * 9];
		private int[] rimageSizeArray = new int[MAX_RESULT_COUNT * 9];
		private long preTime = (long)0;

		@Override
		public void run() {
			
			if(isEnabled && mCallback == null){
				Log.d("Local search disable or null callback.");	// コールバックが未設定の場合
			}

			long time = System.currentTimeMillis();
			// This logs the gap between run starts; the first run measures from 0.
			Log.e("TIME", "frame " + (time-preTime));
			preTime = time;
            
			int nmatch = 0;
			
			// terminate() may clear yuv while this thread is starting
			byte[] frame = yuv;
			if(frame != null){
				synchronized(frame){
	            	nmatch = CameraQuery(frame, rnameArray, scoreArray, r2qHmArray, rimageSizeArray);
				}
			}
			List<SearchResult> resultList = new ArrayList<SearchResult>();
            if(nmatch > 0){
            	for(int i=0;i<nmatch;i++){
                    // A result needs a score strictly above 10.0, so exactly 10.0 is dropped.
                    if( scoreArray[i] > DEFAULT_SCORE_TH) {	// 閾値より大きいスコアがあればリストに入れる
                    	resultList.add(new SearchResult(rnameArray[i], scoreArray[i], ""));
                    }
                }
            }
            
            // After terminate() nothing is posted, so the callback never fires and the lock stays
            // set.
            Handler handler = mHandler;
            if(handler != null){
	            handler.post(new Runnable(){
					@Override
					public void run() {
						// The lock is released before the callback, so a new search may start
						// while results are handled.
						isLocalSearchLocked = false;
						Log.d("Search Finish");	// 後処理
						if(mCallback != null){
			            	mCallback.onSearchResult(resultList);	// コールバックを呼び出し
			            }
					}
	            });
            }
		}
			
	};

	public static interface SearchCallback {
		void onSearchResult(List<SearchResult> results);
	}
	
}
