/*
 * Hosts HTML content in a WebView, and reports touches inside registered rectangles as not handled
 * so the parent can give them to other views. It also shows full-screen custom views such as video
 * for a chrome client. The constructor restores the cache mode from shared preferences, applies
 * JavaScript, storage, geolocation, zoom and user-agent settings, and requests focus. Java code
 * reaches page scripts through javascript: URLs, optionally prefixed with a namespace, passed to
 * loadUrl. Scroll offsets from onScrollChanged and the area map feed dispatchTouchEvent, and
 * onHideCustomView undoes the container, orientation and callback state that onShowCustomView sets
 * up.
 */
package com.lanretix.ar.satch.satchviewer.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lanretix.ar.satch.satchviewer.R;
import com.lanretix.ar.satch.satchviewer.util.Log;
import com.lanretix.ar.satch.satchviewer.util.UserAgentUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class SvWebView extends WebView implements SvWebChromeClient.WebCustomViewListener {

	private static final String CNAME = SvWebView.class.getSimpleName();

	/**
	 * True while a touch gesture that began outside every area is being passed to the WebView;
	 * reset on ACTION_UP, ACTION_CANCEL and resetParam.
	 */
	private boolean isHtmlFocus;

	private static final String PREFS_NAME = "websettings";
	/**
	 * Resolves to "SvWebViewCacheMode" because CNAME is the simple class name;
	 * restorePrefsSettings reads it and falls back to LOAD_DEFAULT when nothing is stored.
	 */
	private static final String PREFS_KEY_CACHE_MODE = new StringBuilder(CNAME).append("CacheMode").toString();

	/**
	 * Object prefix for generated script calls; the empty string means functions are called as
	 * globals.
	 */
	private String mNameSpace;
	/**
	 * Last scroll position, added to touch coordinates so they can be compared with area
	 * rectangles.
	 */
	private int scrOffsetLeft;
	private int scrOffsetTop;
	/**
	 * Rectangles keyed by area id; while the map is empty every touch goes straight to the
	 * WebView.
	 */
	private HashMap<String, Rect> mSvArea;

	private Activity mActivity;
	private FrameLayout mCustomViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private View mVideoProgressView;
    private Bitmap mDefaultVideoPoster;
    /**
     * Orientation the activity requested before a custom view was shown, restored when it is
     * hidden.
     */
    private int mOriginalOrientation;

	public SvWebView(Context context) {
		super(context);
		// The context must be an Activity or this cast throws ClassCastException; the activity is
		// later used for the decor view, orientation changes and inflating the progress view.
		mActivity = (Activity)context;
		mSvArea = new HashMap<String, Rect>();
		mNameSpace = "";
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        // The same color is set again in onHideCustomView after a custom view is removed.
        setBackgroundColor(Color.parseColor("#01010101"));
		// Passing false clears only the in-memory cache and keeps files on disk; onHideCustomView
		// passes true to remove those too.
		clearCache(false);

		restorePrefsSettings(context);
		initSettings(context);

		requestFocus(FOCUS_DOWN);
	}

	/**
	 * web viewの設定をおこなう
	 * @param context
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initSettings(Context context) {
		WebSettings ws = getSettings();

		// JavaScript設定
		ws.setJavaScriptEnabled(true);
		// プラグイン(Flashなど)を再生する
		ws.setPluginState(WebSettings.PluginState.ON);

		// 表示領域の設定
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);

		// Zoom
		setZoomEnable(true);

		// その他
		ws.setSavePassword(false);
		ws.setSaveFormData(true);

		// local storage & database
		ws.setDomStorageEnabled(true);
		// getDir creates the private directory if it is missing, so local storage and geolocation
		// each get their own database folder.
		String databasePath = context.getDir("localstorage", Context.MODE_PRIVATE).getPath();
		ws.setDatabasePath(databasePath);

		// geolocation
		ws.setGeolocationEnabled(true);
		databasePath = context.getDir("geolocation", Context.MODE_PRIVATE).getPath();
		ws.setGeolocationDatabasePath(databasePath);

		// UserAgentの設定
		ws.setUserAgentString(UserAgentUtils.getUserAgent(context));
	}

	/**
	 * preferenceの設定をおこなう
	 * @param context
	 */
	private void restorePrefsSettings(Context context) {
		WebSettings ws = getSettings();

		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

		// キャッシュモードの設定復元
		ws.setCacheMode(settings.getInt(PREFS_KEY_CACHE_MODE, WebSettings.LOAD_DEFAULT));
	}

	@Override
	public void destroy() {
		getSettings().setJavaScriptEnabled(false);
		mActivity = null;

		super.destroy();
	}

	/**
	 * Javascriptを実行する
	 * @param plainJs
	 */
	public void callJavascript( String plainJs ) {
		// The script text follows the javascript: scheme unchanged, so the caller must supply
		// complete, correctly quoted JavaScript.
		loadUrl( String.format("javascript:%s", plainJs));
	}

	/**
	 * Javascript関数呼び出し用の文字列を生成する(json)
	 * @param funcName
	 * @param obj
	 * @return Javascript関数呼び出し用の文字列
	 */
	public String prepareJsString(String funcName, JSONObject obj) {
		// A null object is sent as an empty JSON object literal, so the script function still
		// receives an argument.
		if (obj != null) {
			return prepareJsString(funcName, obj.toString());
		} else {
    		return prepareJsString(funcName, "{}");
		}
	}

	/**
	 * Javascript関数呼び出し用の文字列を生成する
	 * @param funcName
	 * @param param
	 * @return Javascript関数呼び出し用の文字列
	 */
	public String prepareJsString(String funcName, String param) {
		// Example: namespace "app", function "init" and param {"a":1} give
		// javascript:app.init({"a":1}); with an empty namespace the result is
		// javascript:init({"a":1}). The string is only returned, not loaded.
		StringBuilder nsBuilder = new StringBuilder("");
		if ( !"".equals(mNameSpace)  ) {
			nsBuilder.append(mNameSpace).append(".");
		}
		return String.format("javascript:%s%s(%s)", nsBuilder.toString(), funcName, param);
	}

	/**
	 * Javascript側にパラメータ付関数実行のコマンドを発行する
	 * @param funcName
	 * @param obj
	 */
	public void callJavascript( String funcName, JSONObject obj ) {
		if (obj != null) {
			callJavascript(funcName, obj.toString());
		} else {
    		callJavascript(funcName, "{}");
		}
	}

	/**
	 * Javascript側にパラメータ付関数実行のコマンドを発行する
	 * @param funcName
	 * @param param json形式文字列
	 */
	public void callJavascript( String funcName, String param ) {
		StringBuilder nsBuilder = new StringBuilder("");
		if ( !"".equals(mNameSpace)  ) {
			nsBuilder.append(mNameSpace).append(".");
		}
		// Builds the same string as prepareJsString and hands it to loadUrl at once.
		loadUrl( String.format("javascript:%s%s(%s)", nsBuilder.toString(), funcName, param));
	}

	public void setNameSpace(String namespace) {
		mNameSpace = namespace;
	}

	public String getNameSpace() {
		return mNameSpace;
	}


	/**
	 * 全内容の削除
	 */
	public void clearAll() {
		// Unlike resetParam, this forgets the namespace but keeps the scroll offsets and the touch
		// focus flag.
		mNameSpace = "";
		clearSvArea();
	}

	/**
	 * 指定HTMLエリアを追加する
	 * @param id HTMLエリア名
	 * @param left 左座標
	 * @param top 上座標
	 * @param right 右座標
	 * @param bottom 下座標
	 */
	public void addSvArea(String id, int left, int top, int right, int bottom) {
		// An id already present has its rectangle replaced; Rect.contains treats left and top as
		// inclusive and right and bottom as exclusive.
		mSvArea.put(id, new Rect(left, top, right, bottom));
	}

	/**
	 * 指定HTMLエリアを追加する
	 * @param id HTMLエリア名
	 * @param area 領域
	 */
	public void addSvArea(String id, Rect area) {
		// The given Rect is stored itself, not copied, so later changes to it move the area.
		mSvArea.put(id, area);
	}

	/**
	 * SVエリアを初期化する
	 */
	public void clearSvArea() {
		Log.e("");
		mSvArea.clear();
	}

	@Override
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// API 11 and later show the custom view in landscape, older levels in portrait.
		if(android.os.Build.VERSION.SDK_INT >= 11) {
			onShowCustomView(view, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, callback);
		} else {
			onShowCustomView(view, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, callback);
		}
	}
	private static final ViewGroup.LayoutParams COVER_SCREEN_PARAMS =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	@SuppressLint("NewApi")
	@Override
	public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
		Log.e("showCustomView");

		// A second show request hides the current view and drops the new one; its callback is told
		// that the new view is hidden.
		if ( mCustomView != null ) {
			onHideCustomView();
			callback.onCustomViewHidden();
			return;
		}

        // The container is built on the application context and added as the last child of the
        // decor view, which the cast assumes is a FrameLayout, so it is drawn above the window
        // content.
        mCustomViewContainer = new FrameLayout(mActivity.getApplicationContext());
        mCustomViewContainer.addView(view, COVER_SCREEN_PARAMS);
        mCustomViewContainer.setBackgroundColor(Color.BLACK);

        mCustomView = view;
        mCustomViewCallback = callback;
        mCustomViewContainer.setVisibility(View.VISIBLE);

        FrameLayout decor = (FrameLayout)mActivity.getWindow().getDecorView();
        decor.addView(mCustomViewContainer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mCustomViewContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        // The current orientation is saved before the new one is requested, so onHideCustomView
        // can put it back.
        mOriginalOrientation = mActivity.getRequestedOrientation();
        mActivity.setRequestedOrientation(requestedOrientation);
	}

	@Override
	public void onHideCustomView() {
		Log.e("hideCustomView");

        // With nothing shown both null checks fail, so the method does nothing and no callback
        // fires.
        if (mCustomView != null) {
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
        }
        if (mCustomViewContainer != null) {
        	mCustomViewContainer.setVisibility(View.GONE);

            FrameLayout decor = (FrameLayout)mActivity.getWindow().getDecorView();
            decor.removeView(mCustomViewContainer);
            // Restores the orientation saved by onShowCustomView and the background color set in
            // the constructor.
            mActivity.setRequestedOrientation(mOriginalOrientation);
            setBackgroundColor(Color.parseColor("#01010101"));

            if (mCustomViewCallback != null) {
            	// The callback is told once and then dropped, so a later hide cannot notify it
            	// again.
            	mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }
            if (mDefaultVideoPoster != null) {
                // The poster bitmap is recycled here, so getDefaultVideoPoster decodes a new one
                // on the next request.
                mDefaultVideoPoster.recycle();
                mDefaultVideoPoster = null;
            }
            if (mCustomViewContainer != null) {
            	mCustomViewContainer.removeAllViews();
            	mCustomViewContainer = null;
            }
            if (mVideoProgressView != null) {
            	mVideoProgressView = null;
            }
            // Passing true also removes cached files on disk, not just the in-memory cache.
            clearCache(true);
        }
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		// Decoded once and reused until onHideCustomView recycles it.
		if (mDefaultVideoPoster == null) {
            mDefaultVideoPoster =
                BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
        }
        return mDefaultVideoPoster;
	}

	@Override
	public View getVideoLoadingProgressView() {
		if (mVideoProgressView == null) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            // Inflated with no parent, so the caller decides where it is attached; the instance is
            // reused until onHideCustomView drops it.
            mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
        }
        return mVideoProgressView;
	}

	/**
	 * カスタムビュー処理中か取得する
	 * @return true:処理中
	 */
	public boolean inCustomView() {
		// True from a completed onShowCustomView until onHideCustomView clears mCustomView.
		return mCustomView != null;
	}

	// WebViewのタッチイベント
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// With no areas registered, every event goes to the WebView and isHtmlFocus is left
		// unchanged.
		if(mSvArea.size() == 0) {
			return super.dispatchTouchEvent(ev);
		}

		// Once a touch starts outside every area, the whole gesture goes to the WebView until
		// ACTION_UP or ACTION_CANCEL, so a drag that moves over an area is not split between views.
		if(!isHtmlFocus) {
			// WebView以外にイベントを飛ばすか判定
			int x = (int)ev.getX() + scrOffsetLeft;
			// Touch points are relative to the view, so the scroll offsets shift them into page
			// coordinates; a touch at (10, 20) with the page scrolled to (0, 300) is tested as
			// (10, 320).
			int y = (int)ev.getY() + scrOffsetTop;

			// WebViewにタッチイベントをわたす判定
			Set<String> keys = mSvArea.keySet();

			// タッチ位置がsvAreaに含まれているかチェック
			for (Iterator<String> it = keys.iterator(); it.hasNext();) {
				String key = it.next();

				if(mSvArea.get(key).contains(x, y)) {
					// SvAreaの指定座標である
					isHtmlFocus = false;
					// Returning false without calling super reports the event as not handled;
					// isHtmlFocus stays false, so every later event of this gesture is tested
					// against the areas again.
					return false;
				}
			}
			// no SvArea
			isHtmlFocus = true;
			// Setting the flag before dispatch makes the rest of this gesture skip the area test.
			return super.dispatchTouchEvent(ev);
		}

		if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			// フォーカス領域をリセット
			isHtmlFocus = false;
		}

		return super.dispatchTouchEvent(ev);

	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Kept for dispatchTouchEvent, which adds them to each touch position.
		scrOffsetLeft = l;
		scrOffsetTop = t;
		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * ページを読み込む
	 */
	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
	}

	/**
	 * 変数のリセットをする
	 */
	public void resetParam() {
		// Unlike clearAll, this keeps the namespace but zeroes the scroll offsets and ends any
		// gesture routed to the WebView.
		mSvArea.clear();

		scrOffsetLeft = 0;
		scrOffsetTop = 0;
		isHtmlFocus = false;
	}

	/**
	 * ビューのズーム機能の有効化／無効化
	 * @param enable 	有効フラグ true:有効
	 */
	public void setZoomEnable(boolean enable) {
		WebSettings ws = getSettings();

		// Both the built-in controls and zoom support follow the flag; when disabling, nothing
		// else is changed.
		ws.setBuiltInZoomControls(enable);
		ws.setSupportZoom(enable);

		if (enable) {
			try {
				// 拡大縮小コントロール表示を抑制する
				Class webSettingsClass = ws.getClass();
				// Reflection writes false into the settings object's private mBuiltInZoomControls
				// field while zoom support stays on; if the field is missing or cannot be set, the
				// catch turns built-in zoom controls off through the public setter instead.
				Field mBuildInZoomControls = webSettingsClass.getDeclaredField("mBuiltInZoomControls");
				mBuildInZoomControls.setAccessible(true);
				mBuildInZoomControls.set(ws, false);
			} catch (Exception e) {
				ws.setBuiltInZoomControls(false);
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// After destroy has cleared mActivity, only this short message is returned.
		if (mActivity == null) {
			return "mActivity is null.";
		}

		WebSettings settings = getSettings();
		if (settings == null) {
			return "settings is null.";
		}
		sb.append("SvWebView :\n");
		sb.append("    AllowFileAccess           = " + settings.getAllowFileAccess() + "\n");
		sb.append("    CacheMode                 = " + settings.getCacheMode() + "\n");
		sb.append("    DatabaseEnabled           = " + settings.getDatabaseEnabled() + "\n");
		sb.append("    DatabasePath              = " + settings.getDatabasePath() + "\n");
		sb.append("    DefaultTextEncodingName   = " + settings.getDefaultTextEncodingName() + "\n");
		sb.append("    DomStorageEnabled         = " + settings.getDomStorageEnabled() + "\n");
		sb.append("    JavaScriptEnabled         = " + settings.getJavaScriptEnabled() + "\n");
		sb.append("    LoadsImagesAutomatically  = " + settings.getLoadsImagesAutomatically() + "\n");
		// After the settings values, every non-null history entry is listed by index with its URL.
		WebBackForwardList list = copyBackForwardList();
		sb.append("    WebBackForwardList:\n");
		for (int i = 0; i < list.getSize(); i++) {
			if (list.getItemAtIndex(i) != null) {
				sb.append("        " + i + ": " + list.getItemAtIndex(i).getUrl() + "\n");
			}
		}
		return sb.toString();
	}

}
