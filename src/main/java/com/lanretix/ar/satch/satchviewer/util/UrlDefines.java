/*
 * Holds fixed http addresses as public string constants, each a complete address except the
 * private SIRE_DOMAIN host name. Because they are compile-time constants, Java copies their values
 * into any class that reads them, so changing one requires rebuilding those callers as well as
 * this class. SIRE_URL carries the Deprecated annotation, so uses of it draw a compiler warning.
 */
package com.lanretix.ar.satch.satchviewer.util;

/**
 * SCANアプリ内で使用するURLを定義するクラス
 */
public class UrlDefines {
    /** SCAN AV Content Preview API読み込み親ページ */
    public static final String SIRE_API_URL = "http://api-host.example/api/search";

    /** SIRE コンテントプレビュー読み込み先URL設定情報（非推奨化） */
    @Deprecated
    public static final String SIRE_URL = "http://scenario-host.example/data/scenario/main/index.html";

    /** SCAN APP送信先登録先URL */
    public static final String PUSH_REGISTER_URL = "http://api-host.example/push/api/regist_android.php";

    /** SCAN 告知チェック確認先URL */
    public static final String INFO_UPDATE_URL = "http://viewer-host.example/update.json";

    /** SCAN 告知一覧表示先URL */
    public static final String INFO_LIST_URL = "http://viewer-host.example/sp/news/index.html";

    /** SCAN 事業者バナー等更新チェック先URL */
    public static final String TOP_BANNER_URL = "http://api-host.example/pref_banner/api/get_banner_info.php";

    /** SCAN 事業者バナー等更新チェック先URLがうまくとれないときにTOPに表示するデフォルトURL */
    public static final String TOP_DEFAULT_BANNER_URL = "http://viewer-host.example/sp/";

    /** SCAN 事業者バナー等更新チェック先URLがうまくとれないときにTOPから遷移するデフォルトURL */
    public static final String PUBLIC_SITE = "http://viewer-host.example/";

    /** SCAN IMG LIST URL */
    public static final String IMAGE_LIST_URL = "http://viewer-host.example/scan/imglist.html";

    /** SCAN Encrypted AccountID取得URL */
    public static final String ENCRYPTED_ACCOUNTID_URL = "http://api-host.example/api/getCryptAccount";

    private static final String SIRE_DOMAIN = "api-host.example";
}
