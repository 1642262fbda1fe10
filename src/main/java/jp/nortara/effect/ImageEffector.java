/*
 * Turns a camera config JSON into settings for the native comic effect and applies them to one
 * frame. initializeEffect reads the file and, when comicEffect is "true", parses the
 * comma-separated values into fields and flat token lists. filterComicEffect then regroups those
 * tokens by fixed counts per entry, passes them to ComicEffect in a set order, runs the buffer
 * conversion, and returns the path of result.bmp beside the config file. filterComicEffect depends
 * on mConfigPath, which only a successful initializeEffect sets.
 */
package jp.nortara.effect;

import com.lanretix.ar.satch.satchviewer.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class ImageEffector {

	private String mConfigPath;

	//マンガエフェクト関連
	//スクリーントーン定義
	private ArrayList<String> mScreenTones		= new ArrayList<String>();
	//輝度バンド定義
	private ArrayList<Integer> mLumas			= new ArrayList<Integer>();
	//オーバーレイ定義
	private ArrayList<String> mOverlays			= new ArrayList<String>();
	//エッジ検出パラメータ定義
	private float mEdgeTh1						= -1;
	private float mEdgeTh2						= -1;
	private int mApertureSize					= -1;

	//マンガ効果の有無（コンフィグから読み込む）
	//カメラエフェクトの初期化に成功したかどうか.
	private boolean isInitializedComicEffect	= false;
	
	private int mPosterizationNum;
	private int mBaseWidth						= -1;
	private int mBaseHeight						= -1;
	
	//バクマン（ドットの出る）エフェクトを使うかどうか
	private boolean useBakumanEffect			= false;

	//顔認識を実施するかどうか
	private boolean useFaceDetection			= false;
	//顔認識のパラメータファイルパス
	private String mFaceDetectionParam;
	
	
	private ArrayList<String> mClipPos			= new ArrayList<String>();
	private ArrayList<String> mSetPos			= new ArrayList<String>();
	private ArrayList<String> mColorOverlays	= new ArrayList<String>();
	private int mFirstDraw						= 0;
	private ArrayList<String> mClipDisplayRate	= new ArrayList<String>();

	public boolean initializeEffect(String cameraConfigPath) {
		boolean ret = true;

		JSONObject cameraConfJson = FileUtil.readJSONFromFile(cameraConfigPath, null);
		// Any value other than exactly "true", including a missing key read as "", returns false.
		// In that case mConfigPath and the parsed settings stay unset.
		if (cameraConfJson.optString("comicEffect").equals("true")) {
			loadComicEffectConfig(cameraConfJson);
			isInitializedComicEffect = true;

			mConfigPath = cameraConfigPath;
		} else {
			ret = false;
		}

		return ret;
	}

	public boolean isInitializedComicEffect() {
		return isInitializedComicEffect;
	}

	//======================================
	// Srcipt loaders & unloaders
	//======================================
	private void loadComicEffectConfig(JSONObject param) {

		// Empties every list, so a reload replaces the entries instead of appending to them.
		unloadComicEffect();

		//マンガエフェクト用のパラメータを解析.
		mPosterizationNum = param.optInt("posterizationNum", 3);
		// A null default means a missing key leaves the list empty, so filterComicEffect's loop
		// for it does nothing.
		String toneArray = param.optString("screenTonePath", null);
		if (toneArray != null) {
			String toneLists[] = toneArray.split(",");
			for (int i=0; i<toneLists.length; i++) {
				mScreenTones.add(toneLists[i]);
			}
		}

		String lumaValues = param.optString("lumaValue", null);
		if (lumaValues != null) {
			String lumaLists[] = lumaValues.split(",");
			for (int i=0; i<lumaLists.length; i++) {
				// Every token must be an integer, or NumberFormatException leaves initializeEffect
				// partway through loading.
				mLumas.add(Integer.parseInt(lumaLists[i]));
			}
		}
		
		String overlayPaths = param.optString("overlayPath", null);
		if (overlayPaths != null) {
			String overlayLists[] = overlayPaths.split(",");
			for (int i=0; i<overlayLists.length; i++) {
				mOverlays.add(overlayLists[i]);
			}
		}
		
		String edgeParam = param.optString("edgeDetectionParam", null);
		if (edgeParam != null) {
			// Three integer tokens are expected, as in "50,150,3" for the two thresholds and the
			// aperture. Fewer than three throws ArrayIndexOutOfBoundsException.
			String edgeParams[] = edgeParam.split(",");
			mEdgeTh1 = Integer.parseInt(edgeParams[0]);
			mEdgeTh2 = Integer.parseInt(edgeParams[1]);
			mApertureSize = Integer.parseInt(edgeParams[2]);
		}
		
		//バクマン読み込み
		if (param.optString("bakumanEffect").equals("true")) {
			useBakumanEffect = true;
		}
		
		//顔認識読み込み
		if (param.optString("faceDetector").equals("true")) {
			useFaceDetection = true;
		}
		
		mFaceDetectionParam = param.optString("faceDetectorParamFile");
		
		String baseSize = param.optString("baseSize", null);
		if (baseSize != null) {
			// The value is "width,height". A missing key keeps the -1 defaults, which make
			// filterComicEffect skip setBaseSize.
			String sizeParams[] = baseSize.split(",");
			mBaseWidth = Integer.parseInt(sizeParams[0]);
			mBaseHeight = Integer.parseInt(sizeParams[1]);
		}
		
		String clipPos = param.optString("clipPos", null);
		if (clipPos != null) {
			String clipPosLists[] = clipPos.split(",");
			for (int i=0; i<clipPosLists.length; i++) {
				mClipPos.add(clipPosLists[i]);
			}
		}
		
		String setPos = param.optString("setPos", null);
		if (setPos != null) {
			String setPosLists[] = setPos.split(",");
			for (int i=0; i<setPosLists.length; i++) {
				mSetPos.add(setPosLists[i]);
			}
		}
		
		
				
		String coloOverlayPath = param.optString("colorOverlayPath", null);
		if (coloOverlayPath != null) {
			String overlayLists[] = coloOverlayPath.split(",");
			for (int i=0; i<overlayLists.length; i++) {
				mColorOverlays.add(overlayLists[i]);
			}
		}
		
		
		// Any other value leaves mFirstDraw as it was, which is 0 on a new object.
		if (param.optString("firstDraw").equals("ORIGINAL")) {
			mFirstDraw = 0;
		} else if (param.optString("firstDraw").equals("EFFECTED")) {
			mFirstDraw = 1;
		}
		
		String clipDisplayRate = param.optString("clipDisplayRate", null);
		if (clipDisplayRate != null) {
			String list[] = clipDisplayRate.split(",");
			for (int i=0; i<list.length; i++) {
				mClipDisplayRate.add(list[i]);
			}
		}
		
		
	}

	/**
	 * Only the lists are cleared. Flags, edge parameters, base size, posterization count and
	 * mFirstDraw keep values from an earlier load unless the new config sets them again.
	 */
	private void unloadComicEffect() {
		mScreenTones.clear();
		mClipPos.clear();
		mSetPos.clear();
		mColorOverlays.clear();
		mClipDisplayRate.clear();
		mLumas.clear();
		mOverlays.clear(); 
	} 

	public String filterComicEffect(int[] src_data, int w, int h) {
		
		if(useBakumanEffect){
			// The effect is enabled before initComicEffect, keeping the native call order
			// ImageEffector always uses.
			ComicEffect.enableBakuanEffect();
		}
		boolean ret = ComicEffect.initComicEffect(mPosterizationNum);
		if (!ret) {
			return null;
		}

		String outputFilename = null;
		
		File f = new File(mConfigPath);
		// When the config file is missing, this returns null after native init has already run but
		// before any setter.
		if(f.exists()){
			outputFilename = new File(f.getParent(), "result.bmp").getPath();
		} else {
			return null;
		}

		// スクリーントーン設定.
		for (int i=0; i<(mScreenTones.size()/2); i++) {
			String path = FileUtil.getFileNameInBaseDir(f.getParent(), mScreenTones.get(i * 2));
			ComicEffect.setScreenTone(path, Integer.parseInt(mScreenTones.get((i * 2) + 1)));
		}
		
		// 輝度設定.
		for (int i=0; i<(mLumas.size()/2); i++) {
			ComicEffect.setLayerValue(mLumas.get(i * 2), mLumas.get((i * 2) + 1));
		}
		
		// オーバーレイ画像設定.
		for (int i=0; i<(mOverlays.size()/5); i++) {
			String path = FileUtil.getFileNameInBaseDir(f.getParent(), mOverlays.get(i * 5));
			int x = Integer.parseInt(mOverlays.get((i * 5) + 1));
			int y = Integer.parseInt(mOverlays.get((i * 5) + 2));
			int width = Integer.parseInt(mOverlays.get((i * 5) + 3));
			int height = Integer.parseInt(mOverlays.get((i * 5) + 4));
			ComicEffect.setOverlayImage(path, x, y, width, height);
		}
		
		// エッジ検出設定.
		if (0.0f < mEdgeTh1 && 0.0f < mEdgeTh2 && mApertureSize > 0) {
			ComicEffect.setEdgeDetectionParameter(mEdgeTh1, mEdgeTh2, mApertureSize);
		}
				
		// 顔検出設定.
		if (useFaceDetection) {
			if (mFaceDetectionParam != null) {
				String path = FileUtil.getFileNameInBaseDir(f.getParent(), mFaceDetectionParam);
				ComicEffect.enableFaceDetection(path);				
			}
		}
		
		if(-1 != mBaseWidth && -1 != mBaseHeight){
			ComicEffect.setBaseSize(mBaseWidth , mBaseHeight);
		}
		
		// Each entry uses nine tokens: four x,y corners followed by a mode word. ORIGINAL gives 0,
		// EFFECTED gives 1, and any other word also falls back to 0.
		for (int i=0; i<(mClipPos.size()/9); i++) {
			String mode =  (mClipPos.get(9 * i + 8));
			
			
			int m = 0;
			if(mode.equals("ORIGINAL")){
				m = 0;
			}else if(mode.equals("EFFECTED")){
				m = 1;
			}
			ComicEffect.setClipPosition(Integer.parseInt(mClipPos.get(9 * i + 0)),Integer.parseInt(mClipPos.get(9 * i + 1)),Integer.parseInt(mClipPos.get(9 * i + 2)),Integer.parseInt(mClipPos.get(9 * i + 3)),Integer.parseInt(mClipPos.get(9 * i + 4)),Integer.parseInt(mClipPos.get(9 * i + 5)),Integer.parseInt(mClipPos.get(9 * i + 6)),Integer.parseInt(mClipPos.get(9 * i + 7)),m);
		}
		
		
		// Each entry uses three tokens: x, y and a mode word, mapped as for clip positions.
		for (int i=0; i<(mSetPos.size()/3); i++) {
			String mode =  (mSetPos.get(3 * i + 2));
			
			
			int m = 0;
			if(mode.equals("ORIGINAL")){
				m = 0;
			}else if(mode.equals("EFFECTED")){
				m = 1;
			}
			ComicEffect.setDisplayPosition(Integer.parseInt(mSetPos.get(3 * i + 0)),Integer.parseInt(mSetPos.get(3 * i + 1)),m);
		}
		
		// Color overlays use the same five-token layout as plain overlays but go to
		// setColorOverlayImage.
		for (int i=0; i<(mColorOverlays.size()/5); i++) {
			String path = FileUtil.getFileNameInBaseDir(f.getParent(), mColorOverlays.get(i * 5));
			int x = Integer.parseInt(mColorOverlays.get((i * 5) + 1));
			int y = Integer.parseInt(mColorOverlays.get((i * 5) + 2));
			int width = Integer.parseInt(mColorOverlays.get((i * 5) + 3));
			int height = Integer.parseInt(mColorOverlays.get((i * 5) + 4));
			ComicEffect.setColorOverlayImage(path, x, y, width, height);
		}
		
		// This is sent on every call, so a config without firstDraw still passes 0.
		ComicEffect.setFirstDraw(mFirstDraw);
		
		for (int i=0; i<(mClipDisplayRate.size()/2); i++) {
			String mode =  (mClipDisplayRate.get(2 * i + 1));			
			int m = 0;
			if(mode.equals("ORIGINAL")){
				m = 0;
			}else if(mode.equals("EFFECTED")){
				m = 1;
			}			
			// The first token is an integer percentage scaled by 0.01, so "75" becomes 0.75f. The
			// second token is a mode word.
			ComicEffect.setClipImgDisplayRate((float)Integer.parseInt(mClipDisplayRate.get(2 * i ))*0.01f,m);
		}
		
		
		// The result of the conversion is not checked. The returned path is only where native code
		// was asked to write the image, and the output buffer is left null.
		ComicEffect.convertImage(w, h, src_data, null, outputFilename);

		return outputFilename;
	}
}
