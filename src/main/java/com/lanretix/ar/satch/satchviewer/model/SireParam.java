/*
 * Result holder that SireHandler fills while parsing a search result: public flags and strings for
 * the web URL, movie options, score and scan URL, plus resultObj, a JSON mirror of the parsed
 * tags. The mode constants are the texts that mode elements hold; SireHandler compares
 * WEB_MODE_OUTER.
 */
package com.lanretix.ar.satch.satchviewer.model;

import org.json.JSONObject;

/**
 * SireHandler による解析結果
 */
public class SireParam {

    /** モード_web_外部ブラウザ */
    public static final String WEB_MODE_OUTER = "outer";
    /** モード_web_オーバレイ */
    public static final String WEB_MODE_OVERLAY = "overlay";
    /** モード_tracker_自動 */
    public static final String TRACKER_MODE_AUTO = "auto";
    /** モード_tracker_別スレッド */
    public static final String TRACKER_MODE_THREAD = "thread";
    /** モード_JSON_Web */
    public static final String JSON_MODE_WEB = "web";
    /** モード_JSON_Lua */
    public static final String JSON_MODE_LUA = "lua";

    /** 外部ブラウザ切替情報 */
    public boolean isExternalBrowse;

    /** WebURL有効 */
    public boolean isHttpOrHttpsUrl;
    /** スコアー */
    public String score;
    /** WebURL */
    public String webUrl;
    /** WebURL(後処理対応) */
    public String afterWebUrl;
    /** マジックフレームフラグ */
    public boolean isArContent;
    /** ScanUrl */
    public String scanUrl;
    /** TrackerURL */
    public String trackerUrl;
    /** mp4動画Flag */
    public boolean isMovieUrl;
    /** mp4動画ループ再生Flag */
    public boolean isMovieLoop;
    /** 結果オブジェクト */
    public JSONObject resultObj;

    /**
     * 結果オブジェクトが存在するか<br>
     * @return true=存在する
     */
    public boolean isResultObjExist() {
        // True only when resultObj exists and has at least one key; SireHandler starts it empty,
        // so it turns true once base, user or error is added.
        if (resultObj != null && resultObj.length() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        String ret = null;
        ret = "SireParam :\n";
        // Labels differ from field names: isChangeView prints isExternalBrowse and isValid prints
        // isHttpOrHttpsUrl; afterWebUrl, isMovieUrl and isMovieLoop are not printed.
        ret += "    isChangeView = " + isExternalBrowse + "\n";
        ret += "    isValid      = " + isHttpOrHttpsUrl + "\n";
        ret += "    score        = " + score + "\n";
        ret += "    webUrl       = " + webUrl + "\n";
        ret += "    trackerUrl   = " + trackerUrl + "\n";
        ret += "    isArContent  = " + isArContent + "\n";
        ret += "    scanUrl      = " + scanUrl + "\n";
        ret += "    resultObj    = " + ((resultObj != null) ? resultObj.toString() : null) + "\n";
        return ret;
    }
}
