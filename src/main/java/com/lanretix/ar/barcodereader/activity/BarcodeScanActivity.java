package com.lanretix.ar.barcodereader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.lanretix.ar.barcodereader.R;
import com.lanretix.ar.barcodereader.fragment.BarcodeCameraFragment;
import com.socdm.d.adgeneration.ADG;

/**
 * Hosts the camera fragment above the history button and an ad banner.
 */
public class BarcodeScanActivity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_scan);
		
		// カメラフラグメント (after a rotation the restored one is already there)
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.layout_camera, new BarcodeCameraFragment()).commit();
		}
		
		// アドジェネレーションの広告タグ実装
		ADG adg = new ADG(this);
		adg.setLocationId("ADG_LOCATION_ID_SCAN");
		adg.setAdFrameSize(ADG.AdFrameSize.SP);
		FrameLayout layoutAd = (FrameLayout) findViewById(R.id.layout_ad);
		layoutAd.addView(adg);
	}
	
	/** The history button of the layout. */
	public void onClickHistory(View view) {
		startActivity(new Intent(this, BarcodeHistoryActivity.class));
	}
	
}
