/*
 * Shows the credits page in a full-screen WebView loaded from the CREDIT_URL string resource with
 * JavaScript enabled, and offers a single back menu item that finishes the activity. The WebView
 * is built in onResume, so each return to the activity creates and loads a fresh view as the
 * content.
 */
package com.lanretix.ar.satch.satchviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * クレジット表記画面アクティビティ
 */
public class CreditActivity extends Activity {
    /** メニューID：戻る */
    private static final int MENU_ID_MENU1 = Menu.FIRST + 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onResume() {
        super.onResume();

        WebView webview = new WebView(this);

        // Marshmallow未満ではスクロールバーをオーバーレイ表示にする
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            webview.setVerticalScrollbarOverlay(true);
        }
        WebSettings ws = webview.getSettings();
        ws.setJavaScriptEnabled(true);
        webview.loadUrl(getResources().getString(R.string.CREDIT_URL));
        // This replaces any WebView set as the content on an earlier resume.
        setContentView(webview);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ID_MENU1, Menu.NONE, "戻る");
        menu.findItem(MENU_ID_MENU1).setIcon(R.drawable.settings_ic_menu_revert_stt);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            //前画面に戻る
            case MENU_ID_MENU1:
                // The back item is handled here and reported as consumed; every other item goes to
                // the default handling.
                finish();
                return true;

            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }
}
