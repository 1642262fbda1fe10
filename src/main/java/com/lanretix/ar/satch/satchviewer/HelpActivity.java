/*
 * Shows a help page full screen in a WebView with JavaScript on, and offers one options-menu item
 * that closes the screen.
 */
package com.lanretix.ar.satch.satchviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Display of help: the page given as extra "contenturl", else the default help page.
 */
public class HelpActivity extends Activity {

	private static final int MENU_ID_MENU1 = 2;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onResume() {
		// A new WebView is built on every resume, not once in onCreate, so coming back to this
		// screen loads the page again from scratch and drops its scroll position and history.
		super.onResume();
		WebView webview = new WebView(this);
		WebSettings ws = webview.getSettings();
		ws.setJavaScriptEnabled(true);

		String url = getIntent().getStringExtra("contenturl");
		// A missing or empty "contenturl" extra falls back to the HELP_URL string resource.
		if (url == null || url.length() == 0) {
			url = getResources().getString(R.string.HELP_URL);
		}
		webview.loadUrl(url);
		setContentView(webview);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ID_MENU1, 0, R.string.back);
		menu.findItem(MENU_ID_MENU1).setIcon(R.drawable.settings_ic_menu_revert_stt);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == MENU_ID_MENU1) {
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
