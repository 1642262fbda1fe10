/*
 * Holds a URL, a view type and a JSON object of options that describe how to open content, and
 * moves them between a Bundle, a JSON string and typed getters. The JSON object is the only store
 * for options: each getter reads one key with a default, and setParameters replaces the object and
 * derives the view type again from its viewtype key. Choosing SEARCH_DEBUG starts a background
 * download of an account id, which getSireUrl appends once it has arrived.
 */
package com.lanretix.ar.satch.satchviewer.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanretix.ar.satch.satchviewer.task.SimpleDownloadTask;
import com.lanretix.ar.satch.satchviewer.util.Log;
import com.lanretix.ar.satch.satchviewer.util.UrlDefines;
import com.lanretix.ar.satch.satchviewer.view.ViewType;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SmlParam implements Cloneable {
	public static final String KEY_URL 		= "url";
	public static final String KEY_PARAM 	= "parameter";
	public static final String KEY_VIEWTYPE = "viewtype";

	public static final String PARAM_GLES                 = "gles";
	public static final String PARAM_URL 				  = "url";
	public static final String PARAM_TITLE 				  = "title";
	public static final String PARAM_CONTENTURL 		  = "contenturl";
	public static final String PARAM_ALERTTEXT			  = "alerttext";
	public static final String PARAM_MAILHEADER			  = "mailheader";
	public static final String PARAM_MAILBODY			  = "mailbody";
	public static final String PARAM_TWITTERTEXT 	      = "twittertext";
	public static final String PARAM_FACEBOOKTEXT 		  = "facebooktext";
	public static final String PARAM_THUMBNAILURL 		  = "thumbnailurl";
	public static final String PARAM_FACEBOOKALBUMTITLE   = "facebookalbumtitle";
	public static final String PARAM_SIREURL              = "sireurl";
	public static final String PARAM_BOOKMARKURL 	      = "bookmarkurl";
	public static final String PARAM_DATA                 = "data";
	public static final String PARAM_USEDFUSION           = "useDfusion";
	public static final String PARAM_SYSTEMUI             = "systemUI";
	public static final String PARAM_DEBUG                = "debug";
	public static final String PARAM_SML_VERSION          = "smlVersion";
	public static final String PARAM_USE_SKY_AR           = "doSkyExtraction";
	public static final String PARAM_KEEP_ASPECT          = "keepAspect";
	public static final String PARAM_SEARCH_QUERY_MODE    = "searchQueryMode";
	public static final String PARAM_VERSION              = "version";
	public static final String PARAM_NOT_IN_SERVICE       = "notInService";
	public static final String PARAM_SEARCH_CONDITION     = "searchcondition";

	public static final String PARAM_VIEWTYPE 			  = "viewtype";

	/**
	 * Values of useDfusion; getUseDfusion yields USE_DFUSION_NONE when the key is missing or not
	 * numeric.
	 */
	public static final int USE_DFUSION_NONE = 0;

	public static final int USE_DFUSION_ONLY_CAMERA = 1;

	public static final int USE_DFUSION_SCENARIO = 2;

	private JSONObject mJsonParam;

	private String mUrl;

	/**
	 * Filled by the download started in setViewType; null until that download succeeds.
	 */
	private String mEncryptedAccountId;

	private ViewType mViewType;

	public SmlParam(String url) {
		init(url);
	}

	/**
	 * Restores what getBundle wrote; PARAM_VIEWTYPE equals KEY_VIEWTYPE. setParameters first
	 * applies any viewtype inside the JSON, then the Bundle's own viewtype overrides it; a missing
	 * parameter string keeps the empty object.
	 */
	public SmlParam(Bundle b) {
		init(b.getString(KEY_URL));
		setParameters(b.getString(KEY_PARAM));
		setViewType(ViewType.getViewType(b.getString(PARAM_VIEWTYPE)));
	}

	public SmlParam() {
		init("");
	}

	private void init(String str) {
		// A null URL becomes an empty string, so mUrl is non-null for equals and getData.
		mUrl = (str == null) ? "" : str;
		mViewType = ViewType.WEBVIEW;
		mJsonParam = new JSONObject();
	}

	public void setParameters (String param) {
		// A null string keeps the current object; malformed JSON is logged and also keeps it.
		if (param != null) {
			try {
				setParameters(new JSONObject(param));
			} catch (JSONException e) {
				Log.e("Couldn't set parameters with " + param);
				e.printStackTrace();
			}
		}
	}

	public void setParameters (JSONObject param) {
		// The caller's object is stored as is, not copied, so later changes to it show through; an
		// absent viewtype key passes an empty string to ViewType.getViewType.
		mJsonParam = param;
		setViewType(ViewType.getViewType(mJsonParam.optString(PARAM_VIEWTYPE)));
	}

	public String getParameters () {
		return mJsonParam.toString();
	}

	public String getUrl() {
		return mUrl;
	}

	public String getData() {
		String uri = mJsonParam.optString(PARAM_DATA);

		// 相対パスの場合は mUrl を基準に絶対パスへ変換
		if (TextUtils.isEmpty(uri) || uri.toLowerCase().startsWith("http://")
				|| uri.toLowerCase().startsWith("https://") || uri.toLowerCase().startsWith("file://")) {
		} else {
			// A relative value is resolved against mUrl: a base ending in /d/index.html with data
			// img/a.png gives /d/img/a.png on the same host.
			uri = cvtRelToAbs(mUrl, uri);
		}
		return uri;
	}

	public int getUseDfusion() {
		return mJsonParam.optInt(PARAM_USEDFUSION, USE_DFUSION_NONE);
	}

	public int getSmlVersion() {
		return mJsonParam.optInt(PARAM_SML_VERSION, 1);
	}

	public int getVersion() {
		return mJsonParam.optInt(PARAM_VERSION, 0);
	}

	public boolean getKeepAspect() {
		return mJsonParam.optBoolean(PARAM_KEEP_ASPECT,true);
	}

	public String getSireUrl(){
		String sireUrl = UrlDefines.SIRE_API_URL;
		// The account id is appended only in SEARCH_DEBUG; before its download succeeds the text
		// null is appended.
		if(mViewType == ViewType.SEARCH_DEBUG) {
			return sireUrl + "?account_id=" + mEncryptedAccountId;
		}
		return sireUrl;
	}

	public String getThumbnailUrl() {
		return mJsonParam.optString(PARAM_THUMBNAILURL);
	}

	public boolean isOverThreshold() {
		return false;
	}

	public String getContentUrl() {
		return mJsonParam.optString(PARAM_CONTENTURL);
	}

	public String getBookmarkUrl() {
		return mJsonParam.optString(PARAM_BOOKMARKURL);
	}

	public boolean isDebug(){
		// True only when the value reads exactly true; a JSON boolean true also reads as true
		// through optString.
		return mJsonParam.optString(PARAM_DEBUG).equals("true");
	}

	public boolean getUseSkyAR(){
		return mJsonParam.optString(PARAM_USE_SKY_AR).equals("true");
	}

	public boolean getNeedSystemUI(){
		// System UI stays on unless the value reads exactly false.
		return !(mJsonParam.optString(PARAM_SYSTEMUI).equals("false"));
	}

	public int getSearchQueryMode() {
		return mJsonParam.optInt(PARAM_SEARCH_QUERY_MODE,0);
	}

	public String getNotInService(){
		return mJsonParam.optString(PARAM_NOT_IN_SERVICE);
	}

	public void setViewType(ViewType viewType) {
		mViewType = viewType;
		if(mViewType == ViewType.SEARCH_DEBUG) {
			// The download runs in the background and setViewType returns at once; a failed
			// download leaves mEncryptedAccountId as it was.
			SimpleDownloadTask task = new SimpleDownloadTask(UrlDefines.ENCRYPTED_ACCOUNTID_URL);
			task.setOnCompletedListener(new SimpleDownloadTask.OnCompletedListener() {
				@Override
				public void onCompleted(boolean isSuccess, String data) {
					if(isSuccess){
						mEncryptedAccountId = data;
					}
				}
			});
			task.execute();
		}
	}

	public ViewType getViewType() {
		return mViewType;
	}

	public Bundle getBundle() {
		Bundle b = new Bundle();
		b.putString(KEY_URL, mUrl);
		// Requires mViewType to be non-null, which init ensures unless setViewType was given null.
		b.putString(KEY_VIEWTYPE, mViewType.toString());
		b.putString(KEY_PARAM, mJsonParam.toString());
		return b;
	}

	/**
	 * An overload, not an override of Object.equals; it compares the URL and the serialized JSON
	 * text and ignores the view type.
	 */
	public boolean equals(Bundle b) {
		if(!mUrl.equals(b.getString(KEY_URL))) return false;
		if(!mJsonParam.toString().equals(b.getString(KEY_PARAM))) return false;
		return true;
	}

	public Bundle getShareParam() {
		return getBundle();
	}

	/**
	 * 相対パスから絶対パスに変更
	 */
	public static String cvtRelToAbs(String baseUrlStr, String relativePathStr) {
		// On a malformed base, such as the empty URL of the no-argument constructor, the exception
		// is printed and relativePathStr comes back unchanged.
		try {
			URL baseUrl = new URL(baseUrlStr);
			URL getUrl = new URL(baseUrl, relativePathStr);
			relativePathStr = getUrl.toString().replace("file:/", "file:///");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return relativePathStr;
	}

	@Override
	public String toString() {
		String ret = null;
		ret = "SmlParam :\n";
		ret += "    Url             = " + mUrl + "\n";
		ret += "    ViewType        = " + mViewType + "\n";
		ret += "    Params          = " + mJsonParam.toString() + "\n";
		return ret;
	}
}
