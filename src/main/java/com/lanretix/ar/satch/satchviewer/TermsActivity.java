/*
 * Shows the terms page full-screen in a WebView with JavaScript on, rebuilt each time the activity
 * resumes, and offers one options-menu item that closes the activity.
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
 *Display of terms
 *
 */
public class TermsActivity extends Activity{
	
	/**
	 * Menu item id added in onCreateOptionsMenu and matched in onMenuItemSelected to close the
	 * screen.
	 */
	private static final int MENU_ID_MENU1 = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onResume() {
		super.onResume();
	    // A fresh WebView replaces the content on every resume, so the page reloads and scroll
	    // position resets after each pause.
	    WebView webview = new WebView(this); 
	    
	    //Overlapping display of the scroll bar
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	    	webview.setVerticalScrollbarOverlay(true);
	    }
	    // JavaScriptを利用するためのセッティング
        // （デフォルトではfalseとなっているためこの設定をしないとJavaScriptを有効化できない）
        WebSettings ws = webview.getSettings();
        ws.setJavaScriptEnabled(true);
        
	    // The address comes from the TERMS_URL string resource.
	    webview.loadUrl(getResources().getString(R.string.TERMS_URL));
	    setContentView(webview);
	}

	//Option menu rendering
	@Override
	public boolean onCreateOptionsMenu(Menu menu)	{

		menu.add(0 , MENU_ID_MENU1, 0, "戻る");

		menu.findItem(MENU_ID_MENU1).setIcon(R.drawable.settings_ic_menu_revert_stt);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
	    switch(item.getItemId())
	    {
      	case MENU_ID_MENU1 :
      		{
      			finish();
      			return true;
      		}
		}
	    // Items other than MENU_ID_MENU1 get default handling.
	    return super.onMenuItemSelected(featureId, item);
	}


}
