/*
 * Reads sharing settings from a JSON object into immutable string fields, once, at construction.
 * Each field takes the value under its PARAM_ key, or an empty string when the key is absent, so
 * with a non-null object no field is null.
 */
package com.lanretix.ar.satch.satchviewer.model;

import org.json.JSONObject;

public class ShareParam {

	/**
	 * These strings are the same as SmlParam's PARAM_ constants of the same names, so SmlParam's
	 * parameter object uses matching keys.
	 */
	public static final String PARAM_URL 				= "url";
	public static final String PARAM_TITLE 				= "title";
	public static final String PARAM_CONTENTURL 		= "contenturl";
	public static final String PARAM_ALERTTEXT			= "alerttext";
	public static final String PARAM_MAILHEADER			= "mailheader";
	public static final String PARAM_MAILBODY			= "mailbody";
	public static final String PARAM_TWITTERTEXT 		= "twittertext";
	public static final String PARAM_FACEBOOKTEXT 		= "facebooktext";
	public static final String PARAM_THUMBNAILURL 		= "thumbnailurl";
	public static final String PARAM_FACEBOOKALBUMTITLE = "facebookalbumtitle";
	public static final String PARAM_BOOKMARKURL		= "bookmarkurl";
	public static final String PARAM_CALLBACKURL		= "callbackurl";
	public static final String PARAM_VIEWTYPE			= "viewtype";
	public static final String PARAM_DATA				= "data";
	public static final String PARAM_DEBUG				= "debug";
	public static final String PARAM_GLES				= "gles";

	public final String mTitle;
	public final String mContentUrl;
	public final String mThumbnailUrl;
	public final String mAlertText;
	public final String mMailHeader;
	public final String mMailBody;
	public final String mTwitterText;
	public final String mFaceBookText;
	public final String mFaceBookAlbumTitle;
	public final String mCallBackURL;
	public final String mViewType;

	/**
	 * json must be non-null; optString stores non-string values in their text form, so a number 3
	 * becomes "3" and a JSON null becomes "null".
	 */
	public ShareParam(JSONObject json) {
		mTitle 		= json.optString(PARAM_TITLE, "");
		mContentUrl = json.optString(PARAM_CONTENTURL, "");
		mThumbnailUrl = json.optString(PARAM_THUMBNAILURL, "");
		mAlertText 	= json.optString(PARAM_ALERTTEXT, "");
		mMailHeader = json.optString(PARAM_MAILHEADER, "");
		mMailBody 	= json.optString(PARAM_MAILBODY, "");
		mTwitterText     = json.optString(PARAM_TWITTERTEXT, "");
		mFaceBookText     = json.optString(PARAM_FACEBOOKTEXT, "");
		mFaceBookAlbumTitle     = json.optString(PARAM_FACEBOOKALBUMTITLE, "");
		mCallBackURL     = json.optString(PARAM_CALLBACKURL, "");
		mViewType = json.optString(PARAM_VIEWTYPE, "");
	}

}
