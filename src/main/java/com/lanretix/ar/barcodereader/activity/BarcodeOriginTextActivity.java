/*
 * Shows the full barcode text passed in EXTRA_ORIGIN_TEXT in one text view. The result screen
 * opens it when its read-data text is tapped.
 */
package com.lanretix.ar.barcodereader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanretix.ar.barcodereader.R;

public class BarcodeOriginTextActivity extends Activity {
	
	public static final String EXTRA_ORIGIN_TEXT = "EXTRA_ORIGIN_TEXT";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_origin_text);
		
		String originText = getIntent().getStringExtra(EXTRA_ORIGIN_TEXT);
		TextView textOriginText = (TextView) findViewById(R.id.text_barcode_origin_text);
		textOriginText.setText(originText);
	}

}
