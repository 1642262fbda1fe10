/*
 * Shows one popup ad at a time over the host activity. showPopupAd asks the ad loader for "popup"
 * data at a timing, and the callback builds either a video view or a WebView. That view is sized
 * to the screen, framed by an inflated layout and added to the window over a dimmed backdrop that
 * swallows touches. Lifecycle calls pass through to the video view, the movie's played time is
 * reported once via postMovieEndAsync, and state is saved under the APPCM_POPUP_ prefix. A
 * recreated manager reads that state back and shows the ad again if the screen turned within 3
 * seconds of the save.
 */
package com.norbelor.appcm.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.norbelor.appcm.OnErrorListener;
import com.norbelor.appcm.OnPopupCloseListener;
import com.norbelor.appcm.R;
import com.norbelor.appcm.functional.Either;
import com.norbelor.appcm.functional.Func;
import com.norbelor.appcm.model.json.AdData;
import com.norbelor.appcm.model.json.MovieData;
import com.norbelor.appcm.model.json.WebViewData;
import com.norbelor.appcm.network.AdLoader;

import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * ポップアップ広告のView を管理するクラス
 */
public class PopupManager {
	private static final String TAG = PopupManager.class.getSimpleName();
	private static final String PREFIX = "APPCM_POPUP_";
	private final Activity activity;
	private final AdLoader adLoader;
	private final Bundle savedInstanceState;
	private FrameLayout contentView;
	private MovieThymeView movieThymeView;
	private AdData adData;
	/**
	 * True from when a web or movie view is built until removeFromParent; it is saved so a
	 * recreated manager knows a popup was up.
	 */
	private boolean adLaunched = false;
	/**
	 * Lets only the first onResume request the "start" popup; it is restored from state so
	 * recreation does not request it again.
	 */
	private boolean alreadyInitialized = false;
	private int duration = 0;
	/**
	 * The last save time and the display rotation at that save are restored so the constructor can
	 * compare them with the current values.
	 */
	private long lastSaveTime;
	private int rotation = 0;
	private OnPopupCloseListener onPopupCloseListener;
	private String timing;
	/**
	 * Permits one end-of-movie report per movie ad; it is set when a movie view is built and
	 * cleared when the report is sent.
	 */
	private boolean shouldPostView = false;
	private final String appSecret;
	/**
	 * Blocks overlapping requests. It is set when a request starts and cleared when nothing got
	 * attached, when a non-timeout failure occurs, or when the popup is removed.
	 */
	private boolean showing = false;

	public PopupManager(Activity activity, AdLoader adLoader, Bundle savedInstanceState, String appSecret) {
		this.activity = activity;
		this.savedInstanceState = savedInstanceState;
		this.adLoader = adLoader;
		this.appSecret = appSecret;
		if (savedInstanceState != null) {
			restore(savedInstanceState);
		}
		
		// If Screen rotate, restart movie
		Display d = activity.getWindowManager().getDefaultDisplay();
		int rotation = d.getRotation();
		long start = System.currentTimeMillis();
		// With state saved at 10000 ms and the manager built at 11500 ms after rotation went from
		// 0 to 1, a popup that was up is requested again with the saved timing. A save older than
		// 3 s or an unchanged rotation shows nothing.
		if (start - lastSaveTime < 3000 && rotation != this.rotation) {
			// this.rotation 回転前の回転方向
			// rotation 今の回転方向
			// 回転前の方向のときに、回転中の状態を保存した場合は
			// 回転中のきに再描画したいので強制的に元に戻す
			if (adLaunched) {
				adLaunched = false;
				showPopupAd(timing);
			}
		}
		this.rotation = rotation;
	}
	
	/**
	 * The popup counts as shown only while its container is attached to a parent, not merely
	 * built.
	 */
	private boolean isStarted() {
		return contentView != null && contentView.getParent() != null;
	}

	public void showPopupAd(String timing) {
		showPopupAd(timing, null);
	}
	
	/**
	 * ポップアップ広告を表示する
	 * @param timing start 起動時, finish 終了時、click クリック時
	 */
	public void showPopupAd(final String timing, final OnErrorListener onErrorListener) {
		if (showing) {
			return;
		}
		showing = true;
		this.timing = timing;
		adLoader.getAdDataAsync("popup", timing, new Func<Either<Exception, AdData>, Object>() {
			@Override
			public Object apply(Either<Exception, AdData> arg) {
				if (arg.isRight()) {
					// A second ad is dropped while one is both launched and attached.
					if (adLaunched && isStarted()) { /* already showing. */ return null; }
					adData = arg.getRight();
					if (adData != null) {
						if (adData.movie != null) {
							shouldPostView = true;
							initMovie(adData.movie, timing);
						} else if (adData.webview != null) {
							initWebView(adData.webview, timing);
						}
					}
					// If the data held neither a movie nor a web view, nothing was attached, so
					// the flag is cleared to allow the next request.
					if (!isStarted()) {
						showing = false;
					}
				} else {
					Exception e = arg.getLeft();
					Log.e(TAG, "showPopupAd", e);
					// A timeout still shows a popup, a WebView on the loader's fallback URL, and
					// reports (0, 0); showing stays set because a view gets attached.
					if (e instanceof SocketTimeoutException ||
							e instanceof ConnectTimeoutException) {
						WebViewData webViewData = new WebViewData();
						webViewData.url = adLoader.getWebViewUrl();
						initWebView(webViewData, timing);
						if (onErrorListener != null) {
							onErrorListener.onError(0, 0);
						}
					} else {
						// Other failures at finish close the activity directly with (0, 1); at
						// other timings the listener, if any, gets (0, 0).
						showing = false;
						if ("finish".equals(timing)) {
							activity.finish();
							if (onErrorListener != null) { onErrorListener.onError(0, 1); }
						} else if (onErrorListener != null) {
							onErrorListener.onError(0, 0);
						}
					}
				}
				return null;
			}
		});
	}

	public void setOnPopupCloseListener(
			OnPopupCloseListener onPopupCloseListener) {
		this.onPopupCloseListener = onPopupCloseListener;
	}

	private void initWebView(WebViewData webViewData, String timing) {
		if (webViewData == null) {
			Log.e(TAG, "webView url is null");
			return;
		}
		// The popup is marked launched before its page loads.
		adLaunched = true;
		Log.d(TAG, webViewData.url);
		final WebView webView = new WebView(activity);
		com.norbelor.appcm.util.Util.configWebViewForAd(webView);
	    webView.setWebViewClient(new WebViewClient() {
	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	    	// Every link the page tries to open goes to another activity through a view
    	    	// intent. Returning true keeps the WebView on its own page, and a missing handler
    	    	// is only logged.
    	    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	    	try {
    	    		activity.startActivity(intent);
    	    	} catch (ActivityNotFoundException e) {
    	    		Log.e(TAG, "shouldOverrideUrlLoading", e);
    	    	}
				return true;
			}
		});

    	webView.loadUrl(webViewData.url);
		FrameLayout.LayoutParams lp = getLayoutParams(timing, 300, 250);
		// Scales the 300-unit-wide creative to the computed width as a percentage: a width of 1020
		// px gives 1020 * 100 / 300 + 1 = 341.
		webView.setInitialScale(((lp.width * 100) / 300) + 1);
		showAdView(webView, lp, timing);
	}

	private void initMovie(MovieData movieData, String timing) {
		if (movieData == null) {
			Log.e(TAG, "movie is null");
			return;
		}
		adLaunched = true;
		Log.d(TAG, movieData.path);
		// The activity's saved bundle carries the "volume" and "duration" keys that MovieThymeView
		// wrote into the same bundle.
		movieThymeView = new MovieThymeView(activity, savedInstanceState, appSecret, movieData, timing);
		// The view's "click" and "close" events go to postView, which sends the played time once.
		movieThymeView.setOnAdClickListener(new MovieThymeView.OnAdClickListener() {
			@Override
			public void OnAdClick(String action) {
				postView(action);
			}
		});
		FrameLayout.LayoutParams lp = getLayoutParams(timing, 300, 169);
		showAdView(movieThymeView, lp, timing);
	}
	
	/**
	 * Fits a targetWidth by targetHeight ratio into the measured content area minus the margins
	 * reserved around it. If the content view is missing or not yet measured, it falls back to the
	 * target size in dp.
	 */
	private FrameLayout.LayoutParams getLayoutParams(String timing, int targetWidth, int targetHeight) {
		View contentRoot = activity.findViewById(android.R.id.content);
		FrameLayout.LayoutParams params = null;
		if (contentRoot == null)	{ // check it is exist
			params = new FrameLayout.LayoutParams(com.norbelor.appcm.util.Util.dpToPx(targetWidth, activity), com.norbelor.appcm.util.Util.dpToPx(targetHeight, activity), Gravity.CENTER);
		} else { // contentRoot exist
			int width = contentRoot.getMeasuredWidth();
			int height = contentRoot.getMeasuredHeight();
			if (width > 0 && height > 0) {
				if ("finish".equals(timing)) {
					// Finish popups reserve 87 dp of height and others 42 dp; both reserve 20 dp
					// of width.
					height -= com.norbelor.appcm.util.Util.dpToPx(87, activity);
					width -= com.norbelor.appcm.util.Util.dpToPx(20, activity);
				} else {
					height -= com.norbelor.appcm.util.Util.dpToPx(42, activity); // close button height
					width -= com.norbelor.appcm.util.Util.dpToPx(20, activity);
				}
				// Take 1080 x 1920 px, 3 px per dp and a 300:169 target: after margins the area is
				// 1020 x 1794. 1794/1020 = 1.76 exceeds 169/300 = 0.56, so height becomes 1020 *
				// 169 / 300 = 574 by integer division and width stays 1020.
				double ratio = (double) height / (double) width;
				double ad_ratio = (double) targetHeight / (double) targetWidth;
				if (ratio > ad_ratio) {
					// h > w : height
					height = width * targetHeight / targetWidth;
				} else {
					// w > h : width
					width = height * targetWidth / targetHeight;
				}
				Log.d(TAG, "width = " + width + ", height = " + height);
				params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
			} else {
				params = new FrameLayout.LayoutParams(com.norbelor.appcm.util.Util.dpToPx(targetWidth, activity), com.norbelor.appcm.util.Util.dpToPx(targetHeight, activity), Gravity.CENTER);
			}
		}
		return params;
	}

	/** @see Activity#onResume() */
	public void onResume() {
		if (movieThymeView != null) {
			movieThymeView.onResume();
		}
		if (!alreadyInitialized) {
			showPopupAd("start");
		}
		alreadyInitialized = true;

	}

	/** @see Activity#onPause() */
	public void onPause() {
		if (movieThymeView != null) {
			movieThymeView.onPause();
		}

	}

	/** @see Activity#onStop() */
	public void onStop() {
		if (movieThymeView != null) {
			movieThymeView.onStop();
		}
		// movieThymeView.onStop runs first and adds the played position, so the "close" report
		// carries the full time; postView sends nothing if a report was already sent.
		postView("close");
	}
	
	private void showAdView(View childView, FrameLayout.LayoutParams lp, String timing) {
		// The container is built only when none exists, so a call while a popup is up adds
		// nothing. In the finish layout, the exit button removes the popup, then calls the close
		// listener or, without one, finishes the activity.
		if (contentView == null) {
			contentView = new FrameLayout(activity);
			contentView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// アドビュー以外のタッチを無効にするためのハック
					return true;
				}
			});
			this.timing = timing;
			View view;
			if ("finish".equals(timing)) {
				view = LayoutInflater.from(activity).inflate(R.layout.com_norbelor_appcm_popup_finish, contentView, false);
				View exitAppButton = view.findViewById(R.id.exit);
				if (exitAppButton != null) {
					exitAppButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeFromParent("close");
							if (onPopupCloseListener != null) {
								onPopupCloseListener.onClose();
							} else {
								activity.finish();
							}
						}
					});
				}
			} else {
				view = LayoutInflater.from(activity).inflate(R.layout.com_norbelor_appcm_popup, contentView, false);
			}
			View closeButton = view.findViewById(R.id.close);
			if (closeButton != null) {
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeFromParent("close");
					}
				});
			}
			FrameLayout wrap = (FrameLayout) view.findViewById(R.id.wrap);
			wrap.addView(childView, lp);
			contentView.addView(view, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			// A half-transparent black backdrop covers the whole window behind the framed ad.
			contentView.setBackgroundColor(Color.argb(128, 0, 0, 0));
			activity.getWindow().addContentView(contentView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/** Activity の停止時処理 */
	public void onSaveInstanceState(Bundle outState) {
		// The save time lets a recreated manager tell a quick rotation restart from a later
		// relaunch.
		lastSaveTime = System.currentTimeMillis();
		outState.putLong(PREFIX + "lastSaveTime", lastSaveTime);
		// The ad data and the video view's own keys are saved only while a movie ad exists.
		if (movieThymeView != null) {
			outState.putSerializable(PREFIX + "saved", adData);
			outState.putInt(PREFIX + "duration", duration);
			movieThymeView.onSaveInstanceState(outState);
		}
		outState.putBoolean(PREFIX + "alreadyInitialized", alreadyInitialized);
		outState.putBoolean(PREFIX + "adLaunched", adLaunched);
		outState.putInt(PREFIX + "rotation", rotation);
		outState.putString(PREFIX + "timing", timing);
	}

	/**
	 * 保存された状態を復元する
	 * @param savedInstanceState Bundle
	 */
	private void restore(Bundle savedInstanceState) {
		adData = (AdData) savedInstanceState.getSerializable(PREFIX + "saved");
		duration = savedInstanceState.getInt(PREFIX + "duration", 0);
		rotation = savedInstanceState.getInt(PREFIX + "rotation", 0);
		lastSaveTime = savedInstanceState.getLong(PREFIX + "lastSaveTime", 0);
		alreadyInitialized = savedInstanceState.getBoolean(PREFIX
				+ "alreadyInitialized", false);
		adLaunched = savedInstanceState.getBoolean(PREFIX + "adLaunched", false);
		timing = savedInstanceState.getString(PREFIX + "timing");
	}

	/** Activity の終了時処理 ポップアップを表示したらtrueを返す */
	public boolean onFinish() {
		// Returns true only when the popup being closed had the "finish" timing. With no popup
		// attached, it requests a "finish" popup and returns false.
		boolean ret = false;
		if (isStarted()) {
			removeFromParent("close");
			ret = "finish".equals(timing);
		} else {
			showPopupAd("finish");
		}
		return ret;
	}
	
	private void postView(String event) {
		// Reports only movie ads, and only once, sending the view's total played milliseconds, the
		// movie's ad id, the timing and "popup".
		if (shouldPostView && adData != null) {
			// ムービーの表示時間を使うので movie の場合のみ
			if (adData.movie != null && movieThymeView != null) {
				shouldPostView = false;
				adLoader.postMovieEndAsync(event, movieThymeView.getDuration(), adData.movie.ad_id, timing, "popup");
			}
		}
	}

	/** ポップアップ広告を削除 */
	protected void removeFromParent(String event) {
		// postView runs before movieThymeView is nulled because it reads the view's played time;
		// the container is then emptied and detached from the window.
		showing = false;
		adLaunched = false;
		postView(event);
		if (movieThymeView != null) {
			movieThymeView.onExit();
			movieThymeView = null;
		}
		if (contentView != null) {
			contentView.removeAllViews();
			ViewGroup vg = (ViewGroup) contentView.getParent();
			if (vg != null) {
				vg.removeView(contentView);
			}
			contentView = null;
		}
	}
}
