/*
 * Runs an AR rendering loop on a GLSurfaceView and loads the content it shows. loadContents opens
 * a content zip, which is either an encrypted download or a given path. It feeds the models,
 * textures, motion data and shadow into PmmBase and RendererGL20, copies the music to a temporary
 * file for a looping MediaPlayer, and sets mContentsState. updatePose copies the Detector's
 * tracking results into a flat pose buffer. On each frame, onDrawFrame counts detected and
 * undetected frames to resume or pause the music, raise listener events and step the native
 * threshold line, then passes the poses to RendererGL20. A listener must be set before the surface
 * changes or content loads, because those paths call it without a null check.
 */
package jp.co.belrifen;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;

import com.lanretix.ar.tenorin.ContentsConfig;
import com.lanretix.ar.tenorin.Tuple;
import com.lanretix.ar.tenorin.parser.ContentConfigXmlParser;
import com.lanretix.ar.tenorin.util.ContentController;
import com.lanretix.ar.tenorin.util.ImageDecoder;
import com.lanretix.ar.tenorin.util.KslDrmZipContentController;
import com.lanretix.ar.tenorin.util.PathDefines;
import com.lanretix.ar.tenorin.util.SettingsManager;
import com.lanretix.ar.tenorin.util.Util;
import com.lanretix.ar.tenorin.util.ZipContentController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.nortara.ar.Detector;
import jp.nortara.frite.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoRenderer implements GLSurfaceView.Renderer, RendererGL20.CaptureCallback {
	
	static {
        // Loads the native library behind the static native methods below, once for the class,
        // before any of them can be called.
        System.loadLibrary("TENORIN_CORE");
    }
	
	public int glVersion = 2;
	private RendererGL20 rendererGL20_;

	/**
	 * Passed as the content-count argument of createRenderer in onSurfaceChanged.
	 */
	private static final int CHANGE_CONTENTS_NUM = 1;

	// 検出中、イベント通知までのフレーム数
	private int mWaitAnalysis = 20;
	/**
	 * Reset value for mWaitAnalysis. The event fires only when the counter drops below zero, so it
	 * takes 21 detected frames in a row (20 down to -1).
	 */
	private static final int ANALYSIS_FRAMES = 20;

	// 未検出時、イベント通知までのフレーム数
	private int mWaitStop = 50;
	/**
	 * Reset value for mWaitStop. Likewise, 51 non-detected frames in a row are needed before the
	 * loss event fires.
	 */
	private static final int STOP_FRAMES = 50;

	/**
	 * Event ids for onContentEvent: EVENT_LOSS_HAND is sent from the mWaitStop countdown,
	 * EVENT_DETECT_HAND from the mWaitAnalysis countdown, each with the string value written here.
	 */
	public static final String EVENT_LOSS_HAND = "detectHand";
	public static final String EVENT_DETECT_HAND = "lossHand";
	/**
	 * Sent by sendContentsError with a JSON argument holding the failing state.
	 */
	public static final String EVENT_CONTENT_ERROR = "TenorinContentsStateError";

	/**
	 * Tracking buffers start empty, so isDetect stays false until updatePose fills them.
	 * mPoseMatrices holds one pose block per target, back to back, and mTrackParams is the scratch
	 * block for one target.
	 */
	private int mTargetNum = 0;
	private int[] mTrackResult = new int[0];
	private double[] mPoseMatrices = new double[0];
	private double[] mTrackParams = new double[0];

	/**
	 * Null until loadContents_v2 creates it. In onDrawFrame any exception from it is caught and
	 * sets the position to 1.
	 */
	private MediaPlayer mMediaPlayer = null;

	// 現在の再生時間
	private int mCurrentPosition;

	// 描画中
	private boolean isRendering;

	// ポーズアップデート中
	private boolean isUpdating;

	// フレーム停止
	private boolean isPauseFrame;

	// コンテンツの状態
	public int mContentsState = -1;

	// シャッター中
	private boolean isTakingPicture;

	// 画面のサイズ
	private int glWindowWidth;
	private int glWindowHeight;

	private Context mContext = null;

	private TakeGLPictureCallback mCallback;
	/**
	 * Called without a null check from onSurfaceChanged and the send* helpers, so it must be set
	 * through setDemoRenderListener before those run.
	 */
	private DemoRenderListener mListener;

	/**
	 * Read from SettingsManager at construction; only the value 2 turns on the threshold-line
	 * sweep in onDrawFrame.
	 */
	private int content_version = 1;

	/**
	 * Reads the content version, pushes the default thresholds to native code, and creates the GL
	 * renderer whose surface setup comes later in onSurfaceChanged.
	 */
	public DemoRenderer(Context context) {
		mContext = context;
		content_version = SettingsManager.getContentsVersion(context);
		initThreshold();

		rendererGL20_ = new RendererGL20();
	}
	
	/**
	 * Sends the fixed six-value YUV threshold set to native code and ignores its result. It is
	 * called again on the loss event to undo changes made since.
	 */
	private void initThreshold(){
		int[] thYuv = { 51, 200, 22, 178, 127, 205 };
		SetThresholdJNI(thYuv);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The stored size is reused by onCapture to size the pixel buffer and bitmap.
		glWindowWidth = width;
		glWindowHeight = height;

		mListener.onSurfaceReady(width, height);
		
		if (!rendererGL20_.createRenderer(glWindowWidth, glWindowHeight,
				CHANGE_CONTENTS_NUM, mContext)) {
			// レンダラーの生成に失敗しても処理は続行する
		}
	}
	
	/**
	 * Does nothing until loadContents has set isUpdating, or while a capture is running, so the
	 * pose data stays frozen during a picture. Arrays are reallocated only when the count or size
	 * changes. For example, with 2 targets and a pose size of 16, mPoseMatrices gets 32 doubles
	 * and target 1 starts at offset 16.
	 */
	public void updatePose(Detector detector) {

		if (!isUpdating || isTakingPicture) {
			return;
		}

		mTargetNum = detector.getTargetCount();

		// A negative count skips the update and keeps the previous frame's data.
		if (mTargetNum >= 0) {
			if (mTrackResult == null || mTrackResult.length != mTargetNum) {
				mTrackResult = new int[mTargetNum];
			}

			final int poseMatSize = detector.getPoseMatrixSize();

			// mTrackParams is resized only together with mPoseMatrices, which is resized whenever
			// the target count or pose size changes.
			if (mPoseMatrices == null || mPoseMatrices.length != mTargetNum * poseMatSize) {
				mTrackParams = new double[poseMatSize];
				mPoseMatrices = new double[mTargetNum * poseMatSize];
			}

			// トラッキングの成功有無を配列に取得
			if (!detector.getTrackingResults(mTrackResult)) {
				// A failed result fetch is only logged; the loop below then uses whatever
				// mTrackResult still holds.
				Log.e("");
			}

			// 複数のターゲットについて毎フレーム、計算
			for (int i = 0; i < mTargetNum; i++) {
				// トラッキングの状態から処理の振り分け
				if (mTrackResult[i] != 0) {
					// トラッキングができている場合は ポーズ行列の取得
					if (!detector.getPoseMatrix(i, mTrackParams))
						Log.e("");
				} else {
					// トラッキングが出来ていない場合は 0 で埋める
					Arrays.fill(mTrackParams, 0.0);
				}

				// ポーズ行列を一次元配列にセット
				System.arraycopy(mTrackParams, 0, mPoseMatrices, poseMatSize * i, poseMatSize);
			}
		}
	}

	/**
	 * Looks only at the first target: true when its result is 1 or more, false for an empty array.
	 */
	private boolean isDetect() {
		return (mTrackResult != null && mTrackResult.length >= 1 && mTrackResult[0] >= 1);
	}

	/*
	 * 解析が成功したかを返す
	 */
	public static boolean isAnalysisSuccess() {
		return isAnalysisSuccessJNI();
	}

	// モデルビュー行列を取得する
	public static double[] getModelViewMatrix(int type) {
		return GetModelViewMatrixJNI(type);
	}

	/**
	 * State for the threshold-line sweep in onDrawFrame. falseCount counts undetected frames since
	 * the last step, and Pos is the line position sent to native code.
	 */
	private int falseCount = 0;
	private final double AddValue = 0.1;
	private final double PositionTOPLimit = 0.7;
	private final double PositionBTMLimit = 0.0;
	private final int CountLimit = 15;
	private double Pos = 0.0;

	/**
	 * Skips the frame until content is loaded (state 0). It then picks the music position, updates
	 * the detection countdowns and music, steps the threshold line, fires events, and renders.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {

		// コンテンツが未設定または不正な場合
		if (mContentsState != 0) {
			Log.d("Content hasn't set or invalid content has set.");
			return;
		}

		// A paused frame keeps the last position; a playing or capturing player reports its real
		// position; otherwise -1 is passed. An exception from the player sets 1.
		try {
			if (isPauseFrame) {
				// フレーム停止
				Log.d("OnFramePause");
			} else if (mMediaPlayer.isPlaying()) {
				mCurrentPosition = mMediaPlayer.getCurrentPosition();
			} else if (isTakingPicture) {
				mCurrentPosition = mMediaPlayer.getCurrentPosition();
			} else {
				mCurrentPosition = -1;
			}
		} catch (Exception e) {
			mCurrentPosition = 1;
		}

		// A paused frame always takes the not-detected branch, so it pauses the music and counts
		// toward the loss event.
		if (!isPauseFrame && (isDetect())) {
			mWaitAnalysis--;
			mWaitStop = STOP_FRAMES;

			// 音楽を再開する
			mediaResume();
		} else {
			mWaitAnalysis = ANALYSIS_FRAMES;
			mWaitStop--;

			// 音楽を止める
			mediaPause();
		}

		if (falseCount == 0) {
		}

		// 未検出が続いたら閾値ラインの位置をずらす
		if (content_version == 2 && !isDetect()) {
			// Every 15 undetected frames Pos grows by 0.1 and is sent before the limit check. The
			// step that takes Pos above 0.7 is still sent once, and then Pos goes back to 0.0.
			falseCount++;

			if (CountLimit <= falseCount) {
				Pos += AddValue;
				falseCount = 0;

				SetAutoThresholdLinePosition(Pos);

				if (PositionTOPLimit < Pos) {
					Pos = PositionBTMLimit;
				}
			}
		}

		// イベントを通知
		if (mWaitAnalysis < 0 && mListener != null) {
			// After firing, the counter is reset, so continued detection fires again every 21
			// frames.
			mListener.onContentEvent(EVENT_DETECT_HAND, null);

			mWaitAnalysis = ANALYSIS_FRAMES;
		}

		// イベントを通知し、閾値を初期化
		if (mWaitStop < 0 && mListener != null) {
			// Restores the default thresholds from initThreshold; Pos and falseCount keep their
			// values.
			mListener.onContentEvent(EVENT_LOSS_HAND, null);
			initThreshold();
			mWaitStop = STOP_FRAMES;
		}

		// The full pose buffer is passed, but the detection flag reflects only the first target.
		rendererGL20_.render(mPoseMatrices, isDetect(), mCurrentPosition);
	}
	
	private static native boolean SetThresholdJNI(int[] thYuv);

	private static native byte[] DisplayHumanImageJNI();

	private static native double[] GetModelViewMatrixJNI(int num);

	private static native boolean isAnalysisSuccessJNI();

	private static native boolean isFistShapeJNI();

	/**
	 * Receives Pos from the sweep in onDrawFrame.
	 */
	private static native void SetAutoThresholdLinePosition(double param);

	/**
	 * Callbacks into the host. onSurfaceReady runs on every surface change, before the GL renderer
	 * is created. Loading reports progress values from 0 to 100 and then either finishes or sends
	 * an error event.
	 */
	interface DemoRenderListener {

		/**
		 * 表示領域の準備ができたときに呼び出されます。
		 * 
		 * @param windowWidth
		 *            表示領域の幅
		 * @param windowHeight
		 *            表示領域の高さ
		 */
		void onSurfaceReady(int windowWidth, int windowHeight);

		/**
		 * フレームバッファをクリアします。 背景色を表すRGBAカラーを設定します。
		 * 
		 * @param red
		 *            赤の値
		 * @param green
		 *            緑の値
		 * @param blue
		 *            青の値
		 * @param alpha
		 *            アルファ値
		 */
		void onClear(int red, int green, int blue, int alpha);

		/**
		 * AR表示に必要なデータを取得します。
		 * 
		 * @param param
		 *            データを格納する配列
		 */
		void getProjectionParams(float[] param);

		/**
		 * コンテンツの読込を開始する時に呼び出されます。
		 */
		void onStartContentLoading();

		/**
		 * コンテンツの読み込みの進捗を通知する。プログレス・バーなどに読み込みの進捗を表示したい場合に使用します。
		 */
		boolean onProgressContentLoading(int persentage);

		/**
		 * コンテンツの読込を終了する時に呼び出されます。
		 */
		void onFinishContentLoading();

		/**
		 * コンテンツからイベント発生の通知を促す場合に呼び出されます。
		 */
		void onContentEvent(String eventId, JSONObject params);
	}

	/**
	 * DemoRendererへのメッセージの処理をするリスナーを設定します。
	 */
	public void setDemoRenderListener(DemoRenderListener listener) {
		mListener = listener;
	}

	/**
	 * While true, onDrawFrame keeps the last music position and treats each frame as undetected.
	 * takePicture sets it, and only this method clears it.
	 */
	public void setPauseFrame(boolean enable) {
		isPauseFrame = enable;
	}

	/**
	 * Receives the captured Bitmap, or null when the renderer supplied no capture data.
	 */
	interface TakeGLPictureCallback {
		void onTakePicture(Bitmap picture);
	}

	/**
	 * 音楽を一時停止します。
	 */
	public void mediaPause() {
		// Safe to call before any content has loaded; the isPlaying check avoids pausing twice.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
	}

	/**
	 * 一時停止していた音楽を再開します。
	 */
	public void mediaResume() {
		// Restarts playback from the paused position; it does nothing while no player exists or
		// one is already playing.
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
		}
	}

	/**
	 * 音楽制御のためのオブジェクトを返します。
	 */
	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	/**
	 * フレームを停止して静止画像を撮影し、コールバックに渡します。
	 */
	public void takePicture(TakeGLPictureCallback callback) {

		// Only one capture can run at a time; a second call while one runs is just logged. Setting
		// isTakingPicture freezes updatePose, pauses the frame and music, and registers this
		// object so RendererGL20 later calls onCapture.
		if (!isTakingPicture) {
			Log.e("");

			mCallback = callback;
			isTakingPicture = true;
			isPauseFrame = true;
			mediaPause();

			rendererGL20_.setCaptureCallback(this);

		} else {
			Log.e("");
		}
	}

	// キャプチャのコールバック
	public void onCapture(byte[] captureData) {
		// The buffer holds one int per pixel of the last surface size, for example 1080x1920 gives
		// 2,073,600 ints. isTakingPicture is cleared before the callback, so the callback may
		// start another capture, but the frame stays paused.
		int[] argbData = new int[glWindowWidth * glWindowHeight];

		if (captureData == null) {
			isTakingPicture = false;
			mCallback.onTakePicture(null);
			return;
		}

		ImageDecoder.decodeRgbaToArgb(captureData, argbData, glWindowWidth, glWindowHeight);

		// ビットマップを生成
		Bitmap bmp = Bitmap.createBitmap(argbData, glWindowWidth, glWindowHeight, Bitmap.Config.ARGB_4444);

		isTakingPicture = false;

		mCallback.onTakePicture(bmp);
	}

	/**
	 * 内部処理のエラーを通知
	 */
	private void sendCriticalError(int contentsState) {
		Log.e("");
		mListener.onContentEvent("test", null);
	}

	/**
	 * コンテンツからのエラーを通知
	 */
	private void sendContentsError(int contentsState) {
		Log.e("");
		// Builds a payload such as {"state":-4} from the numeric state.
		String def = "{\"state\":" + contentsState + "}";
		JSONObject args = null;
		try {
			args = new JSONObject(def);
			mListener.onContentEvent(EVENT_CONTENT_ERROR, args);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * コンテンツの読み込みの進捗を通知
	 */
	private void sendContentsLoad(int progress) {
		// The boolean that onProgressContentLoading returns is ignored.
		Log.e("prgoress " + progress);
		mListener.onProgressContentLoading(progress);
	}

	private void sendFinishLoad() {
		Log.e("");
		mListener.onFinishContentLoading();
	}

	/*
	 * version2コンテンツの読み込み
	 */
	private int loadContents_v2(String zipPath)
			throws Exception {
		// Returns 0 on success. Otherwise it returns checkContents' nonzero state, or -4 when a
		// file is missing or rejected. It throws on read or music setup failures, and each error
		// return closes the controller first. Progress is reported in steps from 0 to 100 along
		// the way.
		Log.e(zipPath);

		String contentId = SettingsManager.getCurrentContent(mContext);
		int state = 0;

		// コンテンツ読込開始を通知
		sendContentsLoad(0);

		ContentController controller = null;

		// With no path, the encrypted download named after the current content id plus ".zip" is
		// used; otherwise the given file is read as a plain zip.
		if (zipPath == null) {
			// 暗号化されたzipファイルからコントローラを生成
			String contentsPath = PathDefines.getDownloadDataDir(mContext)
					+ contentId
					+ ".zip";
			File drmFile = new File(contentsPath); // kslzipファイル
			controller = new KslDrmZipContentController(mContext, drmFile);
			state = controller.checkContents();

		} else {
			File zipFile = new File(zipPath);
			controller = new ZipContentController(mContext, zipFile);
			state = controller.checkContents();
		}
		if (state != 0) {
			controller.close();
			return state;
		}

		sendContentsLoad(10);

		// The controller is opened only after checkContents has returned 0.
		controller.open();

		ContentController.DataSource cfgDataSource = controller.getDataSource("config.xml");
		if (cfgDataSource == null) {
			controller.close();
			return -4;
		}

		String xmlStr = "";

		try {
			xmlStr = Util.getStringFromInputStream(cfgDataSource.getInputStream());
			cfgDataSource.close();
		} catch (Exception e) {
			controller.close();
			return -4;
		}

		// The config supplies every name read below: models, textures, the motion file and music,
		// along with scale, translation, rotation and the shadow flag.
		ContentsConfig contentsConfig = ContentConfigXmlParser.parseContentConfig_v2(xmlStr);

		sendContentsLoad(20);

		PmmBase pmmBase = new PmmBase();

		// モデルデータの読み込み
		int model_count = contentsConfig.getModelNum();

		String model_name[] = new String[model_count];

		for (int i = 0; i < model_count; i++) {
			model_name[i] = contentsConfig.getModelNameAt(i);
		}

		sendContentsLoad(30);

		// Results are used by index, so entry i must match model_name[i]; a null array means -4.
		ContentController.DataSource pmdDataSource[] = controller.getDataSource(model_name);
		if (pmdDataSource == null) {
			controller.close();
			return -4;
		}

		// PMDのロード
		for (int i = 0; i < model_count; i++) {
			try {
				byte[] pmdBuf = Util.getByteArrayFromDataSource(pmdDataSource[i]);
				// PMD エントリ
				if (pmmBase.entryPmdModel(pmdBuf, pmdBuf.length) == false) {

					Log.e("");

					controller.close();
					return -4;
				}
			} catch (Exception e) {
				e.printStackTrace();

				controller.close();
				throw new RuntimeException("file open error", e);
			}

		}

		// Errors while closing are printed and ignored, so they never fail the load.
		for (int i = 0; i < model_count; i++) {
			try {
				pmdDataSource[i].close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		sendContentsLoad(50);

		int texture_count = contentsConfig.getTextureNum();

		String textureName[] = new String[texture_count];

		for (int i = 0; i < texture_count; i++) {
			textureName[i] = contentsConfig.getTextureNameAt(i);
		}

		ContentController.DataSource texDataSource[] = controller.getDataSource(textureName);
		if (texDataSource == null) {
			controller.close();
			return -4;
		}

		sendContentsLoad(60);

		// テクスチャのロード
		for (int i = 0; i < texture_count; i++) {

			byte[] texBuf;
			try {
				texBuf = Util.getByteArrayFromDataSource(texDataSource[i]);
			} catch (Exception e) {
				controller.close();
				throw e;
			}
			// Each texture is registered under its config name; a rejected texture returns -4.
			if (pmmBase.setTexture(texBuf, texBuf.length, textureName[i]) == false) {

				controller.close();
				Log.e("");
				return -4;
			}
		}

		for (int i = 0; i < texture_count; i++) {
			texDataSource[i].close();
		}

		sendContentsLoad(70);

		rendererGL20_.setShadowType(1);

		String pmmFilename = contentsConfig.getPMMName();
		ContentController.DataSource pmmDataSource = controller.getDataSource(pmmFilename);
		if (pmmDataSource == null) {

			controller.close();
			Log.e("");
			return -4;
		}

		byte[] pmmBuf;
		try {
			pmmBuf = Util.getByteArrayFromDataSource(pmmDataSource);
		} catch (Exception e) {
			controller.close();
			throw e;
		}
		pmmDataSource.close();

		// A rejected motion buffer returns -4 and logs the buffer size.
		if (pmmBase.initilaizePmmData(pmmBuf, pmmBuf.length) == false) {

			controller.close();

			Log.e("buf size " + pmmBuf.length);
			return -4;
		}

		double modelScale = contentsConfig.getScale();

		pmmBase.setModelScale(modelScale);

		Tuple translate = contentsConfig.getTranslate();

		pmmBase.setModelPosition(translate.getX(), translate.getY(), translate.getZ());

		rendererGL20_.enableModelTilt(true);

		boolean shadow = contentsConfig.getShadowSetting();
		rendererGL20_.setDrawShadow(shadow);

		// Shadow data comes from the app's assets, not the zip. Each buffer is sized by
		// available(), and an IOException here is caught so loading continues.
		if (shadow) {

			double shadowScale = 0.75;

			// ##############shadow#################

			String shadowPmdName = "shadow.pmd";
			String shadowPmmName = "shadow.pmm";
			String shadowShadowName = "shadow.png";

			InputStream pmd = null;
			InputStream pmm = null;
			InputStream texture = null;
			AssetManager assetManager = mContext.getResources().getAssets();
			try {
				pmd = assetManager.open(shadowPmdName);

				int pmdSize = pmd.available();
				byte[] pmdBuffer = new byte[pmdSize];

				pmd.read(pmdBuffer, 0, pmdSize);

				pmm = assetManager.open(shadowPmmName);

				int pmmSize = pmm.available();
				byte[] pmmBuffer = new byte[pmmSize];

				pmm.read(pmmBuffer, 0, pmmSize);

				texture = assetManager.open(shadowShadowName);

				int texSize = texture.available();
				byte[] texBuffer = new byte[texSize];

				texture.read(texBuffer, 0, texSize);

				// set shadow data
				rendererGL20_.loadShadowData(pmmBuffer, pmmSize, pmdBuffer, pmdSize, texBuffer, texSize, shadowShadowName,
						shadowScale);

			} catch (IOException e) {

			} finally {
				if (pmd != null) {
					pmd.close();
				}

				if (pmm != null) {
					pmm.close();
				}

				if (texture != null) {
					texture.close();
				}
			}

		}

		sendContentsLoad(80);
		// ##############shadow#################

		// モデルの回転を設定
		Tuple rotation1 = contentsConfig.getRotatation();
		pmmBase.setModelRotation(rotation1.getX(), rotation1.getY(), rotation1.getZ(), 0.0);

		// MP3読み込み
		byte[] musicBuffer;
		// The music is copied to a private file so MediaPlayer can open it by path; any file error
		// becomes a RuntimeException.
		try {
			String musicName = contentsConfig.getMusicName();
			ContentController.DataSource mp3DataSource = controller.getDataSource(musicName);
			if (mp3DataSource == null) {
				controller.close();
				return -4;
			}
			musicBuffer = Util.getByteArrayFromDataSource(mp3DataSource);
			mp3DataSource.close();

			// mp3を一時ファイルにコピーする
			FileOutputStream musicTemp = mContext.openFileOutput("temp1.mp3", Context.MODE_PRIVATE);
			try {
				musicTemp.write(musicBuffer);
			} finally {
				musicTemp.close();
			}

		} catch (FileNotFoundException e) {
			controller.close();
			throw new RuntimeException("temp music file create error", e);
		} catch (IOException e) {
			controller.close();
			throw new RuntimeException("temp music file create error", e);
		}
		sendContentsLoad(90);

		// コンテンツをmp3として読む

		String mMusicPath[] = new String[3];

		mMusicPath[0] = mContext.getFilesDir().getAbsolutePath() + "/" + "temp1.mp3";

		try {
			String path = mMusicPath[0];

			// Any player from an earlier load is released before it is replaced. prepare runs
			// synchronously and playback loops; playing starts later through mediaResume.
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepare();
			mMediaPlayer.setLooping(true);
		} catch (Exception e) {
			controller.close();
			throw new RuntimeException("mp3 file open error", e);
		}

		sendContentsLoad(100);
		controller.close();
		return 0;
	}

	/**
	 * コンテンツを読み込みます。
	 */
	public int loadContents(String zipPath) {

		// An Error is printed but leaves mContentsState at its previous value (for example -1 on
		// the first load), while any Exception sets -4. isUpdating is set whatever the result, so
		// updatePose runs even after a failed load, while onDrawFrame waits for state 0.
		try {

			mContentsState = loadContents_v2(zipPath);

		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();

			mContentsState = -4;
		}

		if (mContentsState != 0) {
			sendContentsError(mContentsState);
		} else {
			sendFinishLoad();
		}

		isUpdating = true;
		return mContentsState;
	}
}
