/*
 * Holds one market content item as a mutable record with no logic beyond field access. The first
 * field group is the catalog and purchase data meant for the database: ids, name, description,
 * price, provider, music and motion names, site title and URL, a paid flag, three date strings and
 * an Android Market flag. The second group (auth data, signature, order id) is marked as not
 * needing storage. Callers build an item with one of the two constructors and then read or
 * overwrite single fields through the getters and setters, none of which validate or transform
 * values.
 */
package com.lanretix.ar.tenorin;

/**
 * マーケットLibのデータを保有するクラス
 *
 */
public class MarketDataListItem {

    // データベースに持っている必要があるデータ
    private String mContentId;
    private String mContentName;
    private String mExplane;
    /**
     * Stored as a plain int with no range or currency handling, so zero or negative values are
     * kept exactly as given.
     */
    private int mPrice;
    private String mProvider;
    private String mMusicName;
    private String mMotionName;
    private String mSiteTitle;
    private String mSiteUrl;
    private boolean mIsPay;
    /**
     * The three dates are kept as strings with no parsing, so their format is whatever the caller
     * supplies.
     */
    private String mDownloadDate;
    private String mReleaseDate;
    private String mLimitDate;
    /**
     * Kept separately from mContentId, so an item can carry both its market content id and an
     * Android Market id.
     */
    private String mAMContentId;
    private boolean mIsAndroidMarketPayment;

    // dbに持っていなくていいデータ
    private String mAuthData;
    /**
     * Neither constructor argument list covers this field or mOrderId; they are filled only
     * through their setters or the no-argument constructor.
     */
    private String mSignature;
    private String mOrderId;

    /**
     * Sets every field, including the three non-database ones, to an empty string, 0 or false, so
     * a fresh item returns no null from any getter until a setter stores one.
     */
    public MarketDataListItem() {
        this.mContentId = "";
        this.mContentName = "";
        this.mExplane = "";
        this.mPrice = 0;
        this.mProvider = "";
        this.mMusicName = "";
        this.mMotionName = "";
        this.mSiteTitle = "";
        this.mSiteUrl = "";
        this.mIsPay = false;
        this.mDownloadDate = "";
        this.mReleaseDate = "";
        this.mLimitDate = "";
        this.mAMContentId = "";
        this.mIsAndroidMarketPayment = false;
        this.mAuthData = "";
        this.mSignature = "";
        this.mOrderId = "";
    }

    /**
     * Assigns the fifteen database fields in parameter order, with no null or range checks.
     * mAuthData, mSignature and mOrderId are not touched, so they keep Java's default of null
     * until their setters run.
     */
    public MarketDataListItem(String contentId, String contentName, String description,
        int price, String providerName, String musicName, String motionName, String siteTitle,
        String siteUrl, boolean isPay, String downloadDate, String releaseDate, String mLimitDate,
        String amContentId, boolean misAndroidMarketPayment) {

        this.mContentId = contentId;
        this.mContentName = contentName;
        // The description argument lands in mExplane, which is read back through getExplane.
        this.mExplane = description;
        this.mPrice = price;
        this.mProvider = providerName;
        this.mMusicName = musicName;
        this.mMotionName = motionName;
        this.mSiteTitle = siteTitle;
        this.mSiteUrl = siteUrl;
        this.mIsPay = isPay;
        this.mDownloadDate = downloadDate;
        this.mReleaseDate = releaseDate;
        // The parameter shares the field's name, so "this." is what makes this line write the
        // field; without it the parameter would be assigned to itself and mLimitDate would stay
        // null.
        this.mLimitDate = mLimitDate;
        this.mAMContentId = amContentId;
        this.mIsAndroidMarketPayment = misAndroidMarketPayment;
    }

    /**
     * マーケットコンテンツIDを取得します。
     * @return マーケットコンテンツID
     */
    public String getContentId() {
        return mContentId;
    }

    /**
     * マーケットコンテンツIDを設定します。
     * @param contentId マーケットコンテンツID
     */
    public void setContentId(String contentId) {
        this.mContentId = contentId;
    }

    /**
     * コンテンツ名を取得します。
     * @return コンテンツ名
     */
    public String getContentName() {
        return mContentName;
    }

    /**
     * コンテンツ名を設定します。
     * @param contentName コンテンツ名
     */
    public void setContentName(String contentName) {
        this.mContentName = contentName;
    }

    /**
     * コンテンツの説明を取得します。
     * @return コンテンツの説明
     */
    public String getExplane() {
        return mExplane;
    }

    /**
     * コンテンツの説明を設定します。
     * @param explane コンテンツの説明
     */
    public void setExplane(String explane) {
        this.mExplane = explane;
    }

    /**
     * コンテンツの値段を取得します。
     * @return コンテンツの値段
     */
    public int getPrice() {
        return mPrice;
    }

    /**
     * コンテンツの値段を設定します。
     * @param price コンテンツの値段
     */
    public void setPrice(int price) {
        this.mPrice = price;
    }

    /**
     * 提供元を取得します。
     * @return 提供元
     */
    public String getProvider() {
        return mProvider;
    }

    /**
     * 提供元を設定します。
     * @param provider 提供元
     */
    public void setProvider(String provider) {
        this.mProvider = provider;
    }

    /**
     * 楽曲名を取得します。
     * @return 楽曲名
     */
    public String getMusicName() {
        return mMusicName;
    }

    /**
     * 楽曲名を設定します。
     * @param musicName 楽曲名
     */
    public void setMusicName(String musicName) {
        this.mMusicName = musicName;
    }

    /**
     * モーション名を取得します。
     * @return モーション名
     */
    public String getMotionName() {
        return mMotionName;
    }

    /**
     * モーション名を設定します。
     * @param motionName モーション名
     */
    public void setMotionName(String motionName) {
        this.mMotionName = motionName;
    }

    /**
     * サイトタイトルを取得します。
     * @return サイトタイトル
     */
    public String getSiteTitle() {
        return mSiteTitle;
    }

    /**
     * サイトタイトルを設定します。
     * @param siteTitle サイトタイトル
     */
    public void setSiteTitle(String siteTitle) {
        this.mSiteTitle = siteTitle;
    }

    /**
     * サイトのURLを取得します。
     * @return サイトのURL
     */
    public String getSiteUrl() {
        return mSiteUrl;
    }

    /**
     * サイトのURLを設定します。
     * @param siteUrl サイトのURL
     */
    public void setSiteUrl(String siteUrl) {
        this.mSiteUrl = siteUrl;
    }

    /**
     * 支払済チェックを取得します。
     * @return 支払済チェック
     */
    public boolean isPay() {
        // Returns the stored paid flag only; no check against mIsAndroidMarketPayment or the order
        // data is made here.
        return mIsPay;
    }

    /**
     * 支払済チェックを設定します。
     * @param isPay 支払済チェック
     */
    public void setPay(boolean isPay) {
        this.mIsPay = isPay;
    }

    /**
     * ダウンロード日を取得します。
     * @return ダウンロード日
     */
    public String getDownloadDate() {
        return mDownloadDate;
    }

    /**
     * ダウンロード日を設定します。
     * @param downloadDate ダウンロード日
     */
    public void setDownloadDate(String downloadDate) {
        this.mDownloadDate = downloadDate;
    }

    /**
     * 登録日を取得します。
     * @return 登録日
     */
    public String getReleaseDate() {
        return mReleaseDate;
    }

    /**
     * 登録日を設定します。
     * @param releaseDate 登録日
     */
    public void setReleaseDate(String releaseDate) {
        this.mReleaseDate = releaseDate;
    }

    /**
    * 販売期日を取得します。
    * @return 販売期日
    */
   public String getLimitDate() {
       return mLimitDate;
   }

   /**
    * 販売期日を設定します。
    * @param limitDate 販売期日
    */
   public void setLimitDate(String limitDate) {
       this.mLimitDate = limitDate;
   }

    /**
     * アンドロイドマーケットのコンテンツIDを取得します。<br>
     * @return Android Marketコンテンツ
     */
    public String getAMContentId() {
        return mAMContentId;
    }

    /**
     * アンドロイドマーケットのコンテンツIDを設定します。
     * @param contentId Android Marketコンテンツ
     */
    public void setAMContentId(String contentId) {
        // Overwrites only the Android Market id; mContentId is left as it was.
        mAMContentId = contentId;
    }

    /**
     * アンドロイドマーケットの購入か否かを取得します。
     * @return アンドロイドマーケットの購入か否か
     */
    public boolean isAndroidMarketPayment() {
        return mIsAndroidMarketPayment;
    }

    /**
     * アンドロイドマーケットの購入か否かを設定します。
     * @param isAndroidMarketPayment アンドロイドマーケットの購入か否か
     */
    public void setAndroidMarketPayment(boolean isAndroidMarketPayment) {
        // Independent of mIsPay: the two flags are set separately and nothing keeps them
        // consistent.
        mIsAndroidMarketPayment = isAndroidMarketPayment;
    }

    /**
     * authDataを取得します。
     * @return authData
     */
    public String getAuthData() {
        return mAuthData;
    }

    /**
     * authDataを設定します。
     * @param authdata (JSONオブジェクト)
     * <pre>nonce：ランダムな文字列(TX00000000+yyyyMMddHHmmss+16進数の乱数(5桁))(16byte)
     * userId：ユーザID(MAに紐づくユーザのID)(42byte)
     * packageName：パッケージ名(64byte)
     * versionCode：バージョンコード(8byte)
     * inAppId：アイテムID(256byte)
     * notificationId：お知らせ ID(256byte)
     * purchaseStatus：課金ステータス(4byte)
     * purchaseTime：購入日時(yyyyMMddHHmmss)(14byte)
     * developerPayload：デベロッパーペイロード(任意の文字列を指定 256byte)
     * </pre>
     */
    public void setAuthData(String authdata) {
        // Stores the string as given; the JSON layout and byte sizes in the comment above are not
        // parsed or enforced here.
        mAuthData = authdata;
    }

    /**
     * Signatureを取得します。
     * @return Signature
     */
    public String getSignature() {
        return mSignature;
    }

    /**
     * Signatureを設定します。
     * @param sig Signature
     */
    public void setSignature(String sig) {
        // Stored as given with no check against mAuthData; this class performs no verification.
        mSignature = sig;
    }

    /**
     * Orderidを取得します。
     * @return Orderid
     */
    public String getOrderId() {
        return mOrderId;
    }

    /**
     * Orderidを設定します。
     * @param orderId Orderid
     */
    public void setOrderId(String orderId) {
        // Like the auth data and signature, the order id is outside the database group and is kept
        // only on this object.
        mOrderId = orderId;
    }

}
