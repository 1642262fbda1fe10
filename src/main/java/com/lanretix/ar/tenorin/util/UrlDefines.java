/*
 * Holds the server URLs as constants, each built by concatenating a scheme, the host, a shared
 * path prefix and an endpoint script path. Every URL_ constant uses SCHEME_HTTPS and
 * TOP_PASS_SERVER, so editing the host or prefix moves all endpoints together. The PATH_ constants
 * are format templates with one %s placeholder.
 */
package com.lanretix.ar.tenorin.util;

/**
 * URL定義
 */
public class UrlDefines {

    // プロトコル
    private static final String SCHEME_HTTPS = "https://";

    /**
     * Used only by SCHEME_HTTPS_DOMAIN_SERVER, which therefore uses the plain http scheme and no
     * "/tenorin3" prefix despite its name.
     */
    private static final String SCHEME_HTTP = "http://";

    // ドメイン
    private static final String DOMAIN_TENORIN_SERVER = "market.service.example";

    // サーバーパス
    private static final String TOP_PASS_SERVER = DOMAIN_TENORIN_SERVER + "/tenorin3";

    private static final String PASS_LOGIN = "/login.php";
    private static final String PASS_CHARGE = "/charge.php";
    private static final String PASS_DATAMARKET_LIST = "/market_info.php";
    private static final String PASS_DOWNLOAD = "/dl_info.php";
    private static final String PASS_DLCONTENTS = "/dl_complete.php";

    // コンテンツ画像パス共通フォーマット
    public static final String PATH_ICON = "%s/icon01.png";
    /**
     * String.format(PATH_IMAGE1, "abc") gives "abc/img01.png". The placeholder takes whatever
     * prefix the caller passes.
     */
    public static final String PATH_IMAGE1 = "%s/img01.png";
    public static final String PATH_IMAGE2 = "%s/img02.png";
    private static final String PASS_CONTENT = "/contents/";
    private static final String PASS_RO_REQUEST = "/rorequest.php";

    private static final String IN_APP_BILLING_STATE = "/billingsend.php";
    private static final String IN_APP_BILLING_FINISH = "/billing.php";

    private static final String IN_APP_BILLING_CANCEL = "/billingcancel.php";

    /**
     * HTTPプロトコルドメインでの会員サーバーAPIアクセス URL
     */
    public static final String SCHEME_HTTPS_DOMAIN_SERVER = SCHEME_HTTP + DOMAIN_TENORIN_SERVER;

    /**
     * 会員サーバーへのアクセス URL
     */
    public static final String URL_LOGIN = SCHEME_HTTPS + TOP_PASS_SERVER + PASS_LOGIN;
    /**
     * Each URL is the https scheme, then the host, "/tenorin3" and the script, so URL_CHARGE ends
     * in "/tenorin3/charge.php".
     */
    public static final String URL_CHARGE = SCHEME_HTTPS + TOP_PASS_SERVER + PASS_CHARGE;
    public static final String URL_DATAMARKET_LIST = SCHEME_HTTPS + TOP_PASS_SERVER + PASS_DATAMARKET_LIST;
    public static final String URL_DOWNLOAD = SCHEME_HTTPS + TOP_PASS_SERVER + PASS_DOWNLOAD;
    public static final String URL_DLCONTENTS = SCHEME_HTTPS + TOP_PASS_SERVER + PASS_DLCONTENTS;

    /**
     * Ends with "/" because PASS_CONTENT does.
     */
    public static final String URL_CONTENT = SCHEME_HTTPS + TOP_PASS_SERVER + PASS_CONTENT;
    public static final String URL_RO_REQUEST = SCHEME_HTTPS + TOP_PASS_SERVER + PASS_RO_REQUEST;
    /**
     * The three billing URLs are split over two lines but built the same way as the ones above.
     */
    public static final String URL_BILLING_CANCEL = SCHEME_HTTPS + TOP_PASS_SERVER
            + IN_APP_BILLING_CANCEL;
    public static final String URL_BILLING_STATE = SCHEME_HTTPS + TOP_PASS_SERVER
            + IN_APP_BILLING_STATE;
    public static final String URL_BILLING_FINISHED = SCHEME_HTTPS + TOP_PASS_SERVER
            + IN_APP_BILLING_FINISH;
}
