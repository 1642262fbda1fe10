/*
 * Holds the parameters for opening a view: a target URL, a data reference, a ViewType, sharing
 * texts and a set of flags and numeric modes. An instance is built from an Android Bundle (keys
 * read directly), from a JSONObject (each listed key routed through setParameter's string parsing)
 * or from a bare URL, and init supplies the defaults for the last two. getBundle and getShareParam
 * write most fields back under the same keys the Bundle constructor reads; gles, the sire URL,
 * charset and the encrypted account id are not written. getData and getThumbnailurl resolve
 * relative references against mUrl on every read, so the stored values stay exactly as given.
 */
package com.lanretix.ar.satch.satchviewer.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanretix.ar.satch.satchviewer.view.ViewType;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class SmlParamOld implements Cloneable {
    
    /**
     * Keys shared by the Bundle constructor, getBundle, getShareParam and setParameter; Bundle
     * lookups match them exactly, while setParameter compares them ignoring case.
     */
    public static final String PARAM_URL = "url";
    public static final String PARAM_VIEWTYPE = "viewtype";
    public static final String PARAM_DATA = "data";
    public static final String PARAM_DEBUG = "debug";
    public static final String PARAM_GLES = "gles";
    public static final String PARAM_CONTENTURL = "contenturl";
    public static final String PARAM_THUMBNAILURL = "thumbnailurl";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_ALERTTEXT = "alerttext";
    public static final String PARAM_MAILHEADER = "mailheader";
    public static final String PARAM_MAILBODY = "mailbody";
    public static final String PARAM_TWITTERTEXT = "twittertext";
    public static final String PARAM_FACEBOOKALBUMTITLE = "facebookalbumtitle";
    public static final String PARAM_FACEBOOKTEXT = "facebooktext";
    public static final String PARAM_CALLBACKURL = "callbackurl";
    public static final String PARAM_SIREURL = "sireurl";
	public static final String PARAM_USEDFUSION = "useDfusion";
    public static final String PARAM_BOOKMARKURL = "bookmarkurl";
    public static final String PARAM_SEARCH_CONDITION = "searchcondition";

	public static final String PARAM_SYSTEMUI = "systemUI";
	public static final String PARAM_VERSION = "version";
    public static final String PARAM_SEARCH_QUERY_MODE = "searchQueryMode";
	public static final String PARAM_USE_SKY_AR = "doSkyExtraction";
	public static final String PARAM_NOT_IN_SERVICE = "notInService";
	public static final String PARAM_KEEP_ASPECT = "keepAspect";

    /**
     * Expected values of mUseDfusion; setParameter and setUseDfusion store any integer, so callers
     * cannot assume one of these three.
     */
    public static final int USE_DFUSION_NONE = 0;
    public static final int USE_DFUSION_ONLY_CAMERA = 1;
    public static final int USE_DFUSION_SCENARIO = 2;
    
    /**
     * Base URL for cvtRelToAbs and the fallback callback URL in getShareParam; isPreset calls
     * equals on it, so it must not be null there.
     */
    private String mUrl;
    private String mData;
    /**
     * Set only through setCharset: no constructor or init assigns it and getBundle does not carry
     * it.
     */
    private String charset;
    private ViewType mViewType;
    private String mTitle;
    private boolean isDebug;
    /**
     * Defaults to 1 in init and for unparsable JSON values, but the Bundle constructor forces 2
     * whatever the bundle holds.
     */
    private int gles;
    private String mContenturl;
    private String mBookmarkurl;
    private String mThumbnailurl;
    private String mAlerttext;
    private String mMailheader;
    private String mMailbody;
    private String mTwittertext;
    private String mFacebookalubum;
    private String mFacebooktext;
    private String mCallbackurl;
    private String mSireurl;
    /**
     * Not reset by init and not written by getBundle or toString, so it lives only on this
     * instance and its clones.
     */
    private String mEncryptedAccountId;
    private boolean mIsOverThreshold;
    private int mUseDfusion;
    private boolean mSystemUI;
    private int mVersion;
    private int mSearchQueryMode;
    private boolean mUseSkyAR;
	private boolean mKeepAspect;
	private String mNotInService;

    /**
     * Does not call init for a non-null bundle, so every default comes from the Bundle getters:
     * missing strings become null, missing booleans false, and the listed int defaults apply.
     */
    public SmlParamOld(Bundle bundle) {
        super();
        if (bundle == null) {
            init("");
        } else {
            // An absent url becomes "", which isPreset treats as preset and which makes
            // cvtRelToAbs fall back to the raw relative value.
            mUrl = (bundle.getString(PARAM_URL) != null) ? bundle.getString(PARAM_URL) : "";
            mData = bundle.getString(PARAM_DATA);
            if (bundle.getString(PARAM_VIEWTYPE) != null) {
                mViewType = ViewType.getViewType(bundle.getString(PARAM_VIEWTYPE));
            } else {
                // WEBVIEW is used only when the key is absent; a present value is passed to
                // ViewType.getViewType as is.
                mViewType = ViewType.WEBVIEW;
            }
            mContenturl = bundle.getString(PARAM_CONTENTURL);
            mTitle = bundle.getString(PARAM_TITLE);
            mThumbnailurl = bundle.getString(PARAM_THUMBNAILURL);
            mAlerttext = bundle.getString(PARAM_ALERTTEXT);
            mMailheader = bundle.getString(PARAM_MAILHEADER);
            mMailbody = bundle.getString(PARAM_MAILBODY);
            mTwittertext = bundle.getString(PARAM_TWITTERTEXT);
            mFacebookalubum = bundle.getString(PARAM_FACEBOOKALBUMTITLE);
            mFacebooktext = bundle.getString(PARAM_FACEBOOKTEXT);
            mCallbackurl = bundle.getString(PARAM_CALLBACKURL);
            mBookmarkurl = bundle.getString(PARAM_BOOKMARKURL);
            isDebug = bundle.getBoolean(PARAM_DEBUG);
            // Fixed at 2 here, and getBundle does not write gles, so a Bundle round trip always
            // yields 2.
            gles = 2;
            mIsOverThreshold = bundle.getBoolean(PARAM_SEARCH_CONDITION);
            mSireurl = bundle.getString(PARAM_SIREURL);
            mUseDfusion = bundle.getInt(PARAM_USEDFUSION, USE_DFUSION_NONE);

			mSystemUI = bundle.getBoolean(PARAM_SYSTEMUI);
			mVersion = bundle.getInt(PARAM_VERSION, 0);

            mSearchQueryMode = bundle.getInt(PARAM_SEARCH_QUERY_MODE, 0);

			mUseSkyAR = bundle.getBoolean(PARAM_USE_SKY_AR);
			mNotInService = bundle.getString(PARAM_NOT_IN_SERVICE);
			mKeepAspect = bundle.getBoolean(PARAM_KEEP_ASPECT);

        }
    }
    
    /**
     * Runs init first, then feeds every key in the pattern list through setParameter with "" for
     * absent keys. Absent keys therefore get setParameter's reading of "": data becomes "" instead
     * of null, gles fails to parse and becomes 1, and systemUI becomes true because "" is not
     * "false".
     */
    public SmlParamOld(JSONObject viewParams) {
        super();
        init("");
        if (viewParams != null) {
            // Keys not in this list, such as url, searchcondition and facebookalbumtitle, are
            // never read from JSON and keep their init values.
            final String[] pattern = {PARAM_VIEWTYPE, PARAM_DATA, PARAM_DEBUG, PARAM_GLES, PARAM_TITLE, PARAM_THUMBNAILURL, PARAM_CONTENTURL,
                    PARAM_BOOKMARKURL, PARAM_ALERTTEXT, PARAM_MAILHEADER, PARAM_MAILBODY, PARAM_TWITTERTEXT, PARAM_FACEBOOKTEXT, PARAM_CALLBACKURL,
            		PARAM_SIREURL, PARAM_USEDFUSION, PARAM_SYSTEMUI, PARAM_VERSION, PARAM_SEARCH_QUERY_MODE, PARAM_USE_SKY_AR, PARAM_NOT_IN_SERVICE,
            		PARAM_KEEP_ASPECT};
            for (String s : pattern) {
                // optString also turns non-string JSON values into text, so a JSON true arrives as
                // "true" and 3 as "3".
                String value = viewParams.optString(s, "");
                setParameter(s, value);
            }
        }
    }
    
    public SmlParamOld(final String url) {
        super();
        init(url);
    }

    /**
     * Resets every field except charset and mEncryptedAccountId; the JSON constructor depends on
     * it so unlisted keys still have defined values.
     */
    private void init(final String url) {
        mUrl = url;
        mData = null;
        mViewType = ViewType.WEBVIEW;
        mContenturl = null;
        mTitle = null;
        mThumbnailurl = null;
        mAlerttext = null;
        mMailheader = null;
        mMailbody = null;
        mTwittertext = null;
        mFacebookalubum = null;
        mFacebooktext = null;
        mCallbackurl = null;
        mBookmarkurl = null;
        isDebug = false;
        gles = 1;
        mIsOverThreshold = false;
        mSireurl = null;
        mUseDfusion = USE_DFUSION_NONE;
        mSystemUI = false;
        mVersion = 0;
        mSearchQueryMode = 0;
        mUseSkyAR = false;
		mKeepAspect = false;
		mNotInService = null;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(final String data) {
        mUrl = data;
    }

    public boolean isPreset() {
        return mUrl.equals("") || mUrl.startsWith("file://");
    }
    
    /**
     * 相対URLを絶対URLに変換する.
     *
     * @param relativePath 相対URL(ex. "../CGCG.jpg")
     * @return absolute path
     */
    private String cvtRelToAbs(String relativePath){
        String target = null;

        try {
            URL context = new URL( mUrl );
            URL result  = new URL( context, relativePath );
            target = result.toString().replace( "file:/", "file:///" );
        } catch ( MalformedURLException e ) {
            e.printStackTrace();
            target = relativePath;
        }
        
        return target;
    }

    public String getData() {
        if (mData != null && !"".equals(mData) 
                && (!mData.toLowerCase().startsWith("http://") 
                && !mData.toLowerCase().startsWith("https://")
                && !mData.toLowerCase().startsWith("file://"))) {
            return cvtRelToAbs(mData);
        }
        else {
            return mData;
        }
    }

    public void setData(final String data) {
        mData = data;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(final String charset) {
        this.charset = charset;
    }
    
    public ViewType getViewType() {
        return mViewType;
    }
    
    public void setViewType(final ViewType viewType) {
        mViewType = viewType;
    }
    
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(final String data) {
        mTitle = data;
    }
    
    /**
     * Same resolution rule as getData; getShareParam puts the raw stored value in its Bundle, not
     * this resolved one.
     */
    public String getThumbnailurl() {
        if (mThumbnailurl != null && !"".equals(mThumbnailurl) 
                && (!mThumbnailurl.toLowerCase().startsWith("http://") 
                && !mThumbnailurl.toLowerCase().startsWith("https://")
                && !mThumbnailurl.toLowerCase().startsWith("file://"))) {
            return cvtRelToAbs(mThumbnailurl);
        }
        else {
            return mThumbnailurl;
        }
    }

    public void setThumbnailurl(final String data) {
        mThumbnailurl = data;
    }
    
    public String getAlerttext() {
        return mAlerttext;
    }

    public void setAlerttext(final String data) {
        mAlerttext = data;
    }
    
    public String getMailheader() {
        return mMailheader;
    }

    public void setMailheader(final String data) {
        mMailheader = data;
    }
    
    public String getMailbody() {
        return mMailbody;
    }

    public void setMailbody(final String data) {
        mMailbody = data;
    }
    
    public String getTwittertext() {
        return mTwittertext;
    }

    public void setTwittertext(final String data) {
        mTwittertext = data;
    }
    
    public String getFacebookalubum() {
        return mFacebookalubum;
    }

    public void setFacebookalubum(final String data) {
        mFacebookalubum = data;
    }
    
    public String getFacebooktext() {
        return mFacebooktext;
    }

    public void setFacebooktext(final String data) {
        mFacebooktext = data;
    }
    
    public String getCallbackurl() {
        return mCallbackurl;
    }

    public void setCallbackurl(final String data) {
        mCallbackurl = data;
    }
    
    public String getContenturl() {
        return mContenturl;
    }

    public void setContenturl(final String data) {
        mContenturl = data;
    }

    public String getBookmarkurl() {
        return mBookmarkurl;
    }

    public void setBookmarkurl(String bookmarkUrl) {
        mBookmarkurl = bookmarkUrl;
    }

    public String getSireurl() {
        return mSireurl;
    }
    
    public void setSireurl(final String sireurl) {
        this.mSireurl = sireurl;
    }
    
    public int getUseDfusion() {
        return mUseDfusion;
    }
    
    public void setUseDfusion(final int useDfusion) {
        this.mUseDfusion = useDfusion;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(final boolean isDebug) {
        this.isDebug = isDebug;
    }
    
    public int getGles() {
        return gles;
    }

    public void setGles(final int gles) {
        this.gles = gles;
    }
    
    public boolean isOverThreshold() {
        return mIsOverThreshold;
    }

    public void setOverThreshold(final boolean isOverThreshold) {
        this.mIsOverThreshold = isOverThreshold;
    }

    public boolean getSystemUI() {
        return mSystemUI;
    }

    public void setSystemUI(final boolean needUI) {
        this.mSystemUI = needUI;
    }

	public int getVersion() { return mVersion; }

	public void setVersion(final int version) {
		this.mVersion = version;
	}

    public int getSearchQueryMode() { return mSearchQueryMode; }

    public void setSearchQueryMode(final int searchQueryMode) {
        this.mSearchQueryMode = searchQueryMode;
    }

    public void setUseSkyAR(boolean useSkyAR) { this.mUseSkyAR = useSkyAR; }

    public boolean getUseSkyAR() { return mUseSkyAR; }

	public void setNotInService( String notInService ) {
		mNotInService = notInService;
	}

	public String getNotInService() {
		return mNotInService;
	}


	public void setKeepAspect(boolean keepAspect ) { mKeepAspect = keepAspect; }

	public boolean getKeepAspect() { return mKeepAspect; }

    /**
     * Shallow copy, but every field is a String, a primitive or an enum constant, so the copy
     * shares no mutable state with this instance.
     */
    @Override
    public SmlParamOld clone() throws CloneNotSupportedException {
        return (SmlParamOld)super.clone();
    }

    /**
     * Parses one textual value by key, ignoring the key's case; url and unknown keys are ignored.
     * Integer keys fall back to their init default when parsing fails, which also covers a null
     * value, since Integer.parseInt throws NumberFormatException for null.
     */
    public void setParameter(final String key, final String value) {
        if (PARAM_VIEWTYPE.equalsIgnoreCase(key)) {
            setViewType(ViewType.getViewType(value));
        } else if (PARAM_DEBUG.equalsIgnoreCase(key)) {
            // Any non-empty text other than "false" enables debug, so "0" or "no" turns it on.
            if (TextUtils.isEmpty(value) || "false".equalsIgnoreCase(value)) {
                setDebug(false);
            } else {
                setDebug(true);
            }
        } else if (PARAM_GLES.equalsIgnoreCase(key)) {
            try {
                // "2" gives 2; "2.0", "" or "abc" fall back to 1.
                setGles(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                setGles(1);
          }
        } else if (PARAM_DATA.equalsIgnoreCase(key)) {
            setData(value);
        } else if (PARAM_TITLE.equalsIgnoreCase(key)) {
            setTitle(value);
        } else if (PARAM_THUMBNAILURL.equalsIgnoreCase(key)) {
            setThumbnailurl(value);
        } else if (PARAM_ALERTTEXT.equalsIgnoreCase(key)) {
            setAlerttext(value);
        } else if (PARAM_MAILHEADER.equalsIgnoreCase(key)) {
            setMailheader(value);
        } else if (PARAM_MAILBODY.equalsIgnoreCase(key)) {
            setMailbody(value);
        } else if (PARAM_TWITTERTEXT.equalsIgnoreCase(key)) {
            setTwittertext(value);
        } else if (PARAM_FACEBOOKALBUMTITLE.equalsIgnoreCase(key)) {
            setFacebookalubum(value);
        } else if (PARAM_FACEBOOKTEXT.equalsIgnoreCase(key)) {
            setFacebooktext(value);
        } else if (PARAM_CALLBACKURL.equalsIgnoreCase(key)) {
            setCallbackurl(value);
        } else if (PARAM_CONTENTURL.equalsIgnoreCase(key)) {
            setContenturl(value);
        } else if (PARAM_BOOKMARKURL.equalsIgnoreCase(key)) {
            setBookmarkurl(value);
        } else if (PARAM_SIREURL.equalsIgnoreCase(key)) {
            setSireurl(value);
        } else if (PARAM_USEDFUSION.equalsIgnoreCase(key)) {
            try {
                setUseDfusion(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                setUseDfusion(SmlParamOld.USE_DFUSION_NONE);
            }
        } else if (PARAM_SEARCH_CONDITION.equalsIgnoreCase(key)) {
            // Only the word "OverThreshold", in any case, sets the flag; any other value clears
            // it.
            setOverThreshold("OverThreshold".equalsIgnoreCase(value));
        } else if (PARAM_SYSTEMUI.equalsIgnoreCase(key)) {
            // Inverted default: anything except "false" enables it, including "" and null.
            setSystemUI(!"false".equalsIgnoreCase(value));
        } else if (PARAM_VERSION.equalsIgnoreCase(key)) {
			try {
				setVersion(Integer.parseInt(value));
			} catch (NumberFormatException e) {
				setVersion( 0 );
			}
        } else if (PARAM_SEARCH_QUERY_MODE.equalsIgnoreCase(key)) {
            try {
                setSearchQueryMode(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                setSearchQueryMode(0);
            }
		} else if (PARAM_USE_SKY_AR.equalsIgnoreCase(key)) {
			// Only "true", in any case, enables these two flags; "1" or "yes" leave them false.
			setUseSkyAR(("true".equalsIgnoreCase(value)));
		} else if (PARAM_KEEP_ASPECT.equalsIgnoreCase(key)) {
			setKeepAspect(("true".equalsIgnoreCase(value)));
		} else if (PARAM_NOT_IN_SERVICE.equalsIgnoreCase(key)) {
			setNotInService( value );
        }
    }

    public void setEncryptedAccountId( String encryptedAccountId ) {
        mEncryptedAccountId = encryptedAccountId;
    }

    public String getEncryptedAccountId() {
        return mEncryptedAccountId;
    }
    
    /**
     * Starts from getShareParam, so the sharing keys, including the callback URL with its mUrl
     * fallback, come along, and rebuilding from this Bundle sets mCallbackurl to mUrl when it was
     * empty. mViewType must not be null here.
     */
    public Bundle getBundle() {
        Bundle sml = getShareParam();
        sml.putString(PARAM_URL, mUrl);
        // Writes the resolved form from getData, so a relative data value comes back absolute
        // after a Bundle round trip.
        sml.putString(PARAM_DATA, getData());
        sml.putString(PARAM_VIEWTYPE, mViewType.toString());
        sml.putString(PARAM_BOOKMARKURL, mBookmarkurl);
        sml.putBoolean(PARAM_DEBUG, isDebug);
        sml.putBoolean(PARAM_SEARCH_CONDITION, mIsOverThreshold);
        sml.putInt(PARAM_USEDFUSION, mUseDfusion);
        sml.putBoolean(PARAM_SYSTEMUI, mSystemUI);
		sml.putInt(PARAM_VERSION, mVersion);
        sml.putInt(PARAM_SEARCH_QUERY_MODE, mSearchQueryMode);
		sml.putBoolean(PARAM_USE_SKY_AR, mUseSkyAR);
		sml.putBoolean(PARAM_KEEP_ASPECT, mKeepAspect);
		sml.putString(PARAM_NOT_IN_SERVICE, mNotInService);
		
        return sml;
    }
    
    /**
     * An overload taking a Bundle, not an override of Object.equals, so collections and hashCode
     * never use it. It compares only url, data, viewtype and debug, against the raw mData rather
     * than getData(), and returns false when any of the three strings is missing; a null Bundle
     * throws.
     */
    public boolean equals(final Bundle sml) {
        boolean flg = false;
        
        String url = sml.getString(SmlParamOld.PARAM_URL);
        String data = sml.getString(SmlParamOld.PARAM_DATA);
        String viewtype = sml.getString(SmlParamOld.PARAM_VIEWTYPE);
        boolean debug = sml.getBoolean(SmlParamOld.PARAM_DEBUG);
        if (url != null && data != null && viewtype != null) {
            flg = url.equals(mUrl) && data.equals(mData) && debug == isDebug && viewtype.equals(mViewType.toString());
        }
        return flg;
    }
    
    /**
     * Collects the sharing texts and URLs as stored, without relative resolution.
     */
    public Bundle getShareParam() {
        Bundle bundle = new Bundle();
        bundle.putString(SmlParamOld.PARAM_CONTENTURL, mContenturl);
        bundle.putString(SmlParamOld.PARAM_TITLE, mTitle);
        bundle.putString(SmlParamOld.PARAM_ALERTTEXT, mAlerttext);
        bundle.putString(SmlParamOld.PARAM_THUMBNAILURL, mThumbnailurl);
        bundle.putString(SmlParamOld.PARAM_MAILHEADER, mMailheader);
        bundle.putString(SmlParamOld.PARAM_MAILBODY, mMailbody);
        bundle.putString(SmlParamOld.PARAM_TWITTERTEXT, mTwittertext);
        bundle.putString(SmlParamOld.PARAM_FACEBOOKTEXT, mFacebooktext);
        bundle.putString(SmlParamOld.PARAM_FACEBOOKALBUMTITLE, mFacebookalubum);
        
        // A null or empty callback URL falls back to mUrl, so the key always gets a value unless
        // mUrl itself is null.
        if(!TextUtils.isEmpty(mCallbackurl)){
            bundle.putString(SmlParamOld.PARAM_CALLBACKURL, mCallbackurl);
        }else{
            bundle.putString(SmlParamOld.PARAM_CALLBACKURL, mUrl);    
        }
        return bundle;
    }

    /**
     * Multi-line dump of all fields except mEncryptedAccountId; mViewType is null-checked so a
     * null view type prints "null" instead of throwing.
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("SmlParam :\n")
                .append("    Url             = " + mUrl + "\n")
                .append("    Data            = " + mData + "\n")
                .append("    charset         = " + charset + "\n")
                .append("    ViewType        = " + (mViewType != null ? mViewType.name() : null) + "\n")
                .append("    Title           = " + mTitle + "\n")
                .append("    isDebug         = " + isDebug + "\n")
                .append("    gles            = " + gles + "\n")
                .append("    Content url     = " + mContenturl + "\n")
                .append("    Bookmark url     = " + mBookmarkurl + "\n")
                .append("    Thumbnail url   = " + mThumbnailurl + "\n")
                .append("    Alert text      = " + mAlerttext + "\n")
                .append("    Mail header     = " + mMailheader + "\n")
                .append("    Mail body       = " + mMailbody + "\n")
                .append("    Twitter text    = " + mTwittertext + "\n")
                .append("    Facebook album  = " + mFacebookalubum + "\n")
                .append("    Facebook text   = " + mFacebooktext + "\n")
                .append("    Callback url    = " + mCallbackurl + "\n")
                .append("    Sire url        = " + mSireurl + "\n")
                .append("    Use Dfusion        = " + mUseDfusion + "\n")
                .append("    isOverThreshold = " + mIsOverThreshold + "\n")
				.append("    Version         = " + mVersion + "\n")
	            .append("    SystemUI\t\t = " + mSystemUI + "\n")
	            .append("    SearchQueryMode = " + mSearchQueryMode + "\n")
	            .append("    UseSkyAR\t\t = " + mUseSkyAR + "\n")
	            .append("    keepAspect\t\t = " + mKeepAspect + "\n")
				.append("    NotInService \t = " + mNotInService + "\n")
                .toString();
    }
    
}
