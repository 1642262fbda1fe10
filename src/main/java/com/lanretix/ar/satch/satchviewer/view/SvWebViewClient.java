/*
 * Decides which link loads the app handles itself and forwards page, error and HTTP authentication
 * events to one EventListener. shouldOverrideUrlLoading reports satch, market, auonemkt, mailto
 * and tel URLs and .mp4 or .m4v files to the listener with a Status, and keeps the WebView from
 * loading them. A main-frame error stores its URL in failingUrl, and the next onPageStarted for
 * that same URL is not reported. onPageStarted, onPageFinished and the auth dialog call the
 * listener without a null check, so setWebViewClientListener must be called before pages load.
 */
package com.lanretix.ar.satch.satchviewer.view;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SvWebViewClient extends WebViewClient {

	private EventListener mListener;// イベント通知先

	private String failingUrl;
	private String loginCookie;

	private int retryCount = 0;

	public enum Status {
		SML,
		MARKET,
		AU_MARKET,
		MOVIE,
		MAIL,
		TEL
	}

	public SvWebViewClient() {
		super();
	}

	/**
	 * URL読み込み前のコールバック
	 * @param view
	 * @param url
	 * @return true:アプリ側で処理した
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		long nowMillis = System.nanoTime() / (1000 * 1000);

		// 直接リンクの処理
		if (url.startsWith("satch")) {
			url = url.replace("satch:", "http:");
			if (mListener != null) {
				mListener.onStopLoading(url, Status.SML);
			}
			return true;
		}
		if (url.startsWith("market")) {
			if (mListener != null) {
				mListener.onStopLoading(url, Status.MARKET);
			}
			return true;
		}
		if (url.startsWith("auonemkt")) {
			if (mListener != null) {
				mListener.onStopLoading(url, Status.AU_MARKET);
			}
			return true;
		}
		if (url.endsWith(".mp4") || url.endsWith(".m4v")) {
			if (mListener != null) {
				mListener.onStopLoading(url, Status.MOVIE);
			}
			return true;
		}
		if (url.startsWith("mailto:")) {
			if (mListener != null) {
				mListener.onStopLoading(url, Status.MAIL);
			}
			return true;
		}
		if (url.startsWith("tel:")) {
			if (mListener != null) {
				mListener.onStopLoading(url, Status.TEL);
			}
			return true;
		}
		// Every branch above returns true so the WebView skips those URLs; false lets it load the
		// URL itself.
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// javascript: and about: URLs are never reported as page starts.
		if (!url.equals(failingUrl)) {
			if (!url.startsWith("javascript") && !url.startsWith("about:")) {

				mListener.onPageStarted(url);
			}

		} else {
			// Only the start that follows the failure is skipped; a retry is reported.
			failingUrl = null;
		}

		super.onPageStarted(view, url, favicon);
	}

	// Basic認証/ダイジェスト認証を求められた時のコールバック
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

		String[] up = view.getHttpAuthUsernamePassword(host, realm);

		// If any authentication exist
		if(up != null && up.length == 2 && up[0] != null) {
			// retryCount counts answers since the last dialog: stored credentials are offered once
			// (count 0 to 1), a further request, or a missing password, cancels and erases them,
			// and with no stored name the count resets and the listener shows a dialog.
			// clearRetryCount starts over.
			if(retryCount == 0 && up[0] != null && up[1] != null) {
				// try first auth
				handler.proceed(up[0], up[1]);
				retryCount ++;
			} else {
				// authentication failed 2nd time.
				handler.cancel();
				// delete auth-info.
				view.setHttpAuthUsernamePassword(host, realm, null, null);
				retryCount ++;
			}
		} else {
			// Clear count
			retryCount = 0;
			// ask user for auth info.
			showHttpAuthDialog(handler, host, realm, null, null, null);
		}
	}

	/**
	 * Every SSL error cancels the load; the listener is not told.
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// SSLエラー時は読み込みを中止する
		handler.cancel();
	}

	/**
	 * HTTP認証ダイアログの表示を依頼する
	 * @param host
	 * @param realm
	 */
	private void showHttpAuthDialog(HttpAuthHandler handler, String host, String realm, String title, String name, String password) {
		mListener.showHttpAuthDialog(handler, host, realm, title, name, password);
	}

	/**
	 * ページロード終了のコールバック
	 * @param view
	 * @param url URL
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		// Finishes with an empty URL are not reported.
		if(!url.equals("")){
			mListener.onPageFinished(url);
		}

		super.onPageFinished(view,url);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	public interface EventListener {
		void onStopLoading(String url, Status result);
		void onPageStarted(String url);
		void onPageFinished(String url);
		void onReceivedError(int errorCode, String description, String failingUrl);
		void showHttpAuthDialog(HttpAuthHandler handler, String host, String realm, String title, String name, String password);
	}

	public void setWebViewClientListener(EventListener listener) {
		this.mListener = listener;
	}

	public void clearRetryCount() {
		retryCount = 0;
	}

	/**
	 * 配信側からエラー情報を受け取った時のコールバック
	 * @param view
	 * @param request
	 * @param error
	 */
	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		// Subresource errors only reach super; main-frame errors set failingUrl and are reported
		// with the request URL.
		if (request.isForMainFrame()) {
			failingUrl = request.getUrl().toString();
		}
		if (mListener != null && request.isForMainFrame()) {
			mListener.onReceivedError(error.getErrorCode(), (String) error.getDescription(), request.getUrl().toString());
		}
		super.onReceivedError(view, request, error);
	}

}
