/*
 * Loads the authorization page from the "auth_url" extra in a JavaScript-enabled WebView with
 * password saving off, and checks each navigation the page attempts. The first URL carrying an
 * oauth_verifier query parameter ends the screen with that value. Both outcomes return RESULT_OK,
 * so the caller tells them apart by which extra is present.
 */
package com.lanretix.ar.satch.satchviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Twitter sign-in page. Shows "auth_url"; when the service sends the browser on to the callback,
 * returns RESULT_OK with "oauth_verifier". Backing out returns RESULT_OK with "is_back" true.
 */
public class TwitterLoginActivity extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSavePassword(false);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null) {
					// Returning false lets the WebView follow any URL without the parameter.
					return false;
				}
				Intent data = new Intent();
				data.putExtra("oauth_verifier", verifier);
				setResult(RESULT_OK, data);
				finish();
				return true;
			}
		});
		webview.loadUrl(getIntent().getStringExtra("auth_url"));
		setContentView(webview);
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra("is_back", true);
		setResult(RESULT_OK, data);
		finish();
	}
}
