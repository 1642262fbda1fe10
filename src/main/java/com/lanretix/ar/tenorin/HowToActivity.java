/*
 * Shows the tutorial page, whose address comes from a string resource, in a WebView with
 * JavaScript enabled, and closes when the top text view is tapped.
 */
package com.lanretix.ar.tenorin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class HowToActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_to);

        final WebView webView = (WebView)findViewById(R.id.webview_page);
        webView.getSettings().setJavaScriptEnabled(true);
        // Scroll bars drawn inside the overlay sit over the page content instead of taking width
        // beside it.
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(getResources().getString(R.string.url_tutorial));

        /* Setup the top button */
        final TextView topButton = (TextView)findViewById(R.id.info_top_button);
        topButton.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(final View v)
                {
                    // Finishing returns to the launching activity; no result is set.
                    HowToActivity.this.finish();
                }
        });

    }
}
