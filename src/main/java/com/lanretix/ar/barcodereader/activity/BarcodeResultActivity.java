/*
 * Shows one scan result: the raw text, a pickup text that may become a fetched web page title, and
 * an ad view. onCreate first stores the entry through updateHistory. For a URL whose pickup text
 * still equals it, onCreate then loads the page in the layout's web view and takes the title back
 * through a Handler, which shows the title and replaces the stored entry. Tapping the pickup text
 * opens a dialog of actions chosen by barcode and data type. URL actions go to an in-process
 * viewer or to an external app, depending on a saved preference.
 */
package com.lanretix.ar.barcodereader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanretix.ar.barcodereader.R;
import com.lanretix.ar.barcodereader.barcode.BarcodeData;
import com.lanretix.ar.barcodereader.barcode.BarcodeReader;
import com.lanretix.ar.satch.satchviewer.util.NetworkUtils;
import com.norbelor.appcm.view.AppCmMovieView;
import com.socdm.d.adgeneration.ADG;

import java.util.ArrayList;

public class BarcodeResultActivity extends Activity {
	
	public static final String EXTRA_BARCODE_DATA = "EXTRA_BARCODE_DATA";
	public static final String EXTRA_INDEX = "EXTRA_INDEX";
	public static final String EXTRA_IS_NEW = "EXTRA_IS_NEW";
	
	private AppCmMovieView mAppCmMovieView;
	private TextView mTextPickupInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_result);
		
		// The extra must be present: data is used below without a null check and is captured by
		// the click listeners.
		final BarcodeData data = (BarcodeData) getIntent().getSerializableExtra(EXTRA_BARCODE_DATA);
		
		// バーコード読み取りデータ（変換前）
		TextView textReadData = (TextView) findViewById(R.id.text_barcode_read_data);
		textReadData.setText(data.originText);
		textReadData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), BarcodeOriginTextActivity.class);
				intent.putExtra(BarcodeOriginTextActivity.EXTRA_ORIGIN_TEXT, data.originText);
				startActivity(intent);
			}
		});
		
		// ピックアップ情報
		mTextPickupInfo = (TextView) findViewById(R.id.text_barcode_pickup_info);
		mTextPickupInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog opens only when the pickup row has text. Any exception while building
				// it is logged.
				if (!TextUtils.isEmpty(mTextPickupInfo.getText().toString())) {
					try {
						showPickupInfoDialog(data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// ピックアップ情報の表示
		updateHistory(data, false);
		// The updateHistory call above has already appended a new scan and set EXTRA_INDEX, so a
		// later call from the title callback replaces that same entry.
		if (data.dataType == 0 &&
				!TextUtils.isEmpty(data.analyzedText) &&
				URLUtil.isValidUrl(data.analyzedText) &&
				data.analyzedText.equals(data.pickupInfo)) {
			// Only a valid URL whose pickup text still equals the URL gets a title lookup. Once a
			// title is stored the two differ, so later views skip the fetch. The saved entry is
			// replaced in the callback, once the title is known.
			fetchWebPageTitle(data.pickupInfo, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// msg.obj is the page title, or the URL itself when offline.
					data.pickupInfo = (String) msg.obj;
					showPickupInfo(data.pickupInfo);
					// Unchanged text, such as when offline, leaves the history entry alone.
					updateHistory(data, !data.analyzedText.equals(data.pickupInfo));
				}
			});
		} else {
			showPickupInfo(data.pickupInfo);
		}
		
		FrameLayout layoutAd = (FrameLayout) findViewById(R.id.layout_ad);
		// ICE_CREAM_SANDWICH is API 14. From there on, the movie ad view is used and started and
		// stopped in onResume and onPause. Below it a banner is added instead, and mAppCmMovieView
		// stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Android 4.0以上ならAppCmのムービー広告を表示する
			mAppCmMovieView = new AppCmMovieView(this);
			layoutAd.addView(mAppCmMovieView);
		} else {
			// アドジェネレーションの広告タグ実装
			ADG adg = new ADG(this);
			adg.setLocationId("ADG_LOCATION_ID_RESULT");
			adg.setAdFrameSize(ADG.AdFrameSize.LARGE);
			layoutAd.addView(adg);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mAppCmMovieView != null) {
			mAppCmMovieView.start();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mAppCmMovieView != null) {
			mAppCmMovieView.stop();
		}
	}
	
	private void showPickupInfo(String pickupInfo) {
		// An empty or null text changes nothing. Text, once shown, makes the pickup row visible.
		if (!TextUtils.isEmpty(pickupInfo)) {
			((TextView) findViewById(R.id.text_barcode_pickup_info)).setText(pickupInfo);
			findViewById(R.id.layout_barcode_pickup_info).setVisibility(View.VISIBLE);
		}
	}
	
	private void fetchWebPageTitle(String url, final Handler handler) {
		// Offline, the URL itself is sent back without loading anything, so the callback sees
		// unchanged text and leaves the history entry alone.
		if (!NetworkUtils.isConnected(this)) {
			Message msg = handler.obtainMessage();
			msg.obj = url;
			handler.sendMessage(msg);
			return;
		}
		
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// cancel() stops loading a page whose certificate fails the checks.
				handler.cancel();
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				Message msg = handler.obtainMessage();
				// The title goes to the Handler created in onCreate, whose handleMessage shows and
				// stores it.
				msg.obj = title;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Appends when EXTRA_IS_NEW is set, once: the intent then names the new entry by EXTRA_INDEX
	 * (also for a recreated screen). Replaces the entry at EXTRA_INDEX only when the text
	 * changed. Otherwise the history is saved unchanged. Any failure, such as an out-of-range
	 * index, is logged and dropped.
	 */
	private void updateHistory(BarcodeData data, boolean isTextChanged) {
		try {
			ArrayList<BarcodeData> history = BarcodeReader.History.load(this);
			
			if (getIntent().getBooleanExtra(EXTRA_IS_NEW, false)) {
				history.add(data);
				getIntent().removeExtra(EXTRA_IS_NEW);
				// This is the index of the appended entry: for example, 4 when the loaded history
				// had 4 entries. Removing EXTRA_IS_NEW keeps later calls from appending again.
				getIntent().putExtra(EXTRA_INDEX, history.size() - 1);
			} else if (isTextChanged && getIntent().hasExtra(EXTRA_INDEX)) {
				// The default of 0 applies only when the extra is absent, which hasExtra has just
				// ruled out.
				int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
				history.set(index, data);
			}
			
			BarcodeReader.History.save(this, history);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showPickupInfoDialog(final BarcodeData data) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(data.pickupInfo);
		
		// barcodeType 0 gets search actions on the pickup text. Other types get actions by
		// dataType: 0 is a URL, 1 an email address, and any other value adds no items, so the
		// dialog shows only its title.
		if (data.barcodeType == 0) {
			builder.setItems(R.array.barcode_action_jan_code, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String url;
					if (which == 0) {
						// which is the index of the tapped item in the string array. 0 opens a web
						// search URL and any other value a shopping search URL, each with the
						// pickup text appended as it is.
						url = "https://www.google.co.jp/search?q=" + data.pickupInfo;
					} else {
						url = "http://www.amazon.co.jp/gp/search/?field-keywords=" + data.pickupInfo;
					}
					startBrowser(url);
				}
			});
		} else {
			switch (data.dataType) {
			case 0:
				// URL
				builder.setItems(R.array.barcode_action_url, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Every item opens the analyzed URL, whichever one is tapped.
						startBrowser(data.analyzedText);
					}
				});
				break;
			
			case 1:
				// メールアドレス
				builder.setItems(R.array.barcode_action_email, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 starts a new mail to the address. Any other item opens contact
						// creation with the address put in the "email" extra.
						if (which == 0) {
							// 新規メール作成
							Uri uri = Uri.parse("mailto:" + data.analyzedText);
							Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
							startActivity(intent);
						} else {
							// アドレス帳に登録
							Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
							intent.putExtra("email", data.analyzedText);
							startActivity(intent);
						}
					}
				});
				break;
			}
		}
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void startBrowser(String url) {
		SharedPreferences prefs =
				getSharedPreferences("satchviewer", MODE_PRIVATE);
		// Value 0, which is also the default when unset, sends the URL as a local broadcast, which
		// only reaches receivers in this app's process. Any other value hands the URL to whatever
		// app handles ACTION_VIEW.
		int browserSetting = prefs.getInt("browser_settings", 0);
		
		if (browserSetting == 0) {
            // Satchビューアで開く
            Intent intent = new Intent("com.lanretix.ar.satch.satchviewer.action.VIEW");
            intent.putExtra("url", url);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		} else {
			Uri uri = Uri.parse(url);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

}
