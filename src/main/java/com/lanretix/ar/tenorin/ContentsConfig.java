package com.lanretix.ar.tenorin;

import java.util.ArrayList;
import java.util.List;

/**
 * コンテンツ設定クラス
 */
public class ContentsConfig {

	public static final String ICON_URL_OFF = "url_icon_off.png";
	public static final String ICON_URL_ON = "url_icon_on.png";

	// モデルファイルリスト
	private List<String> mModelNames;
	// テクスチャファイルリスト
	private List<String> mTextureNames;
	// スケール
	private double mScale;
	// 平行移動量
	private Tuple mTranslate;
	// 影描画有無
	private boolean mShadow;
	// 回転量
	private Tuple mRotatation;
	// VMMファイルパス
	private String mPMMName;
	// 音楽ファイル
	private String mMusicName;
	// 待ち時間カウント
	private int waitframecount;
	// URL
	private String mUrl;
	// ヘッダーアイコンの存在
	private boolean mhasIcon;
	// バージョン
	private int mVersion;

	/**
	 * コンストラクタ
	 * 
	 * @param modelNames
	 *            モデルファイルリスト
	 * @param scale
	 *            スケール
	 * @param translate
	 *            平行移動量
	 * @param shadow
	 *            影有無
	 * @param rotatation
	 *            回転量
	 */
	public ContentsConfig(double scale, Tuple translate, boolean shadow,
			List<String> modelNames, List<String> textureNames, Tuple rotatation, String PMMName,
			String musicName, int waitframecount,String url,int version) {
		mModelNames = modelNames;
		mTextureNames = textureNames;
		mScale = scale;
		mTranslate = translate;
		mShadow = shadow;
		mRotatation = rotatation;
		mPMMName = PMMName;
		mMusicName = musicName;
		this.waitframecount = waitframecount;
		mUrl = url;
		mVersion = version;
	}

	public ContentsConfig() {
		mModelNames = new ArrayList<String>();
		mTextureNames = new ArrayList<String>();
		mScale = 1.0f;
		mTranslate = new Tuple();
		mShadow = true;
		mRotatation = new Tuple();
		mPMMName = "";
		mMusicName = "";
		waitframecount = 0;
		mUrl = "";
		mVersion = 1;

	}

	/**
	 * 音楽ファイルの取得
	 * 
	 * @return String 音楽ファイル
	 */
	public String getMusicName() {
		return mMusicName;
	}

	/**
	 * 音楽ファイル設定
	 * 
	 * @param MusicName
	 *            音楽ファイル
	 */
	public void setMusicName(String MusicName) {
		this.mMusicName = MusicName;
	}
	
	/**
	 * ヘッダーアイコンの有無を取得
	 * 
	 * @return ヘッダーアイコンの有無
	 */
	public boolean hasIcon() {
		return mhasIcon;
	}
	
	/**
	 * ヘッダーアイコンの有無の設定
	 * 
	 * @param hasIcon ヘッダーアイコンの有無
	 */
	public void setHasIcon( boolean hasIcon ) {
		mhasIcon = hasIcon;
	}
	
	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	/**
	 * 待ち時間カウントの取得
	 * 
	 * @return int 待ち時間カウント
	 */
	public int getWaitFrameCount() {

		return waitframecount;
	}

	/**
	 * 待ち時間カウントの設定
	 * 
	 * @param count
	 *            待ち時間カウント
	 */
	public void setWaitFrameCount(String count) {
		waitframecount = Integer.parseInt(count);
	}

	/**
	 * スケールの取得
	 * 
	 * @return スケール
	 */
	public double getScale() {
		return mScale;
	}

	/**
	 * スケールの設定
	 * 
	 * @param num
	 *            スケール
	 */
	public void setScale(double num) {
		this.mScale = num;
	}

	/**
	 * 平行移動量の取得
	 * 
	 * @return 平行移動量
	 */
	public Tuple getTranslate() {
		return mTranslate;
	}

	/**
	 * 平行移動量の設定
	 * 
	 * @param translate
	 *            平行移動量
	 */
	public void setTranslate(Tuple translate) {
		mTranslate = translate;
	}

	/**
	 * 影有無の取得
	 * 
	 * @return 影有無
	 */
	public boolean getShadowSetting() {
		return mShadow;
	}

	/**
	 * 影有無の設定
	 * 
	 * @param str
	 *            影有無
	 */
	public void setShadowSetting(String str) {
		this.mShadow = (str.equals("on")) ? true : false;
		if (!mShadow) {
			this.mShadow = (str.equals("ON")) ? true : false;
		}
	}

	/**
	 * 回転量の取得
	 * 
	 * @return 回転量
	 */
	public Tuple getRotatation() {
		return mRotatation;
	}

	/**
	 * 回転量の設定
	 * 
	 * @param rotatation
	 *            回転量
	 */
	public void setRotatation(Tuple rotatation) {
		this.mRotatation = rotatation;
	}

	/**
	 * VMMファイルパスの取得
	 * 
	 * @return VMMファイルパス
	 */
	public String getPMMName() {
		return mPMMName;
	}

	/**
	 * VMMファイルパスの設定
	 * 
	 * @param pMMName
	 */
	public void setPMMName(String pMMName) {
		this.mPMMName = pMMName;
	}

	/**
	 * モデルファイル数を取得
	 * 
	 * @return
	 */
	public int getModelNum() {
		return mModelNames.size();
	}

	/**
	 * Mのモデルファイルを追加
	 * 
	 * @param modelNames
	 */
	public void addModel(String modelNames) {
		mModelNames.add(modelNames);
	}

	/**
	 * Mのモデルファイルを取得
	 * 
	 * @param index
	 */
	public String getModelNameAt(int index) {
		return mModelNames.get(index);
	}

	/**
	 * Mのモデルファイルを削除
	 * 
	 * @param modelNames
	 */
	public void removeModel(String modelNames) {
		mModelNames.remove(modelNames);
	}

	/**
	 * Mのモデルファイルを全て削除
	 */
	public void clearModel() {
		mModelNames.clear();
	}

	/**
	 * テクスチャファイル数を取得
	 * 
	 * @return
	 */
	public int getTextureNum() {
		return mTextureNames.size();
	}

	/**
	 * テクスチャファイルを追加
	 * 
	 * @param textureName
	 */
	public void addTexture(String textureName) {
		mTextureNames.add(textureName);
	}

	/**
	 * テクスチャファイルを取得
	 * 
	 * @param index
	 */
	public String getTextureNameAt(int index) {
		return mTextureNames.get(index);
	}

	/**
	 * テクスチャファイルを削除
	 * 
	 * @param textureName
	 */
	public void removeTexture(String textureName) {
		mTextureNames.remove(textureName);
	}

	/**
	 * テクスチャファイルを全て削除
	 */
	public void clearTexture() {
		mTextureNames.clear();
	}

	public int getVersion() {
		return mVersion;
	}

	public void setVersion(String mVersion) {
		this.mVersion = Integer.parseInt(mVersion.trim());
	}

}
