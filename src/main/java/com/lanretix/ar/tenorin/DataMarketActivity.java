/*
 * Shows a content catalogue downloaded from the shop server, lets the user open an item's detail
 * page, buy it through the in-app payment service and download it. A small State object, either
 * list or detail, decides which panel is visible and what Back does, and setCurrentState always
 * runs the old state's onExit before the new state's onEnter. A purchase runs as a chain in which
 * each step is started from the previous step's callback: the payment observer, a billing
 * confirmation POST, a DRM request built with KSLJava, the zip download and finally a completion
 * POST. Most of these steps read the selected item through mDataList and mCurrentDetailIndex, so
 * both must stay valid until the chain ends.
 */
package com.lanretix.ar.tenorin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretix.ar.satch.satchviewer.KSLJava;
import com.lanretix.ar.tenorin.parser.CheckErrorXmlParser;
import com.lanretix.ar.tenorin.parser.MarketDataListXmlParser;
import com.lanretix.ar.tenorin.parser.RoRequestDataXmlParser;
import com.lanretix.ar.tenorin.util.AbstractContentDownloadTask;
import com.lanretix.ar.tenorin.util.ContentDownloadKslTask;
import com.lanretix.ar.tenorin.util.ContentDownloadStringTask;
import com.lanretix.ar.tenorin.util.ExternalStorageCheck;
import com.lanretix.ar.tenorin.util.ImageLoader;
import com.lanretix.ar.tenorin.util.KslCipherSystem;
import com.lanretix.ar.tenorin.util.Log;
import com.lanretix.ar.tenorin.util.PathDefines;
import com.lanretix.ar.tenorin.util.SdStatusReceiver;
import com.lanretix.ar.tenorin.util.SettingsManager;
import com.lanretix.ar.tenorin.util.ShowCommonDialog;
import com.lanretix.ar.tenorin.util.TenorinPaymentCommon;
import com.lanretix.ar.tenorin.util.TenorinPaymentObserver;
import com.lanretix.ar.tenorin.util.TenorinPaymentResponseHandler;
import com.lanretix.ar.tenorin.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * Server replies are checked with CheckErrorXmlParser, and the callbacks share part of its codes:
 * 0 means success, 1 opens the certification dialog, which logs out, and where handled 7 opens the
 * login activity for a result so onActivityResult can retry the step.
 */
public class DataMarketActivity extends Activity {
	
	/**
	 * Broadcast action and extra read by mShowDetailReceiver to open the detail page for an index.
	 * The receiver only gets them between onResume, and only when the SD check passed there, and
	 * onPause.
	 */
	public static final String ACTION_SHOW_DETAIL = "com.lanretix.ar.tenorin.action.SHOW_DETAIL";
	public static final String EXTRA_DATA_INDEX = "data_index";

	/**
	 * Priority values sent as strings in the "priority" field by putStateServer, chosen by how
	 * serious the reported payment event is.
	 */
	private final static String STATE_NOTICE_PRI_CRITICAL = "2";
	private final static String STATE_NOTICE_PRI_WORN = "4";	
	private final static String STATE_NOTICE_PRI_ERR = "3";
	private final static String STATE_NOTICE_PRI_INFO = "6";
	
	/**
	 * Non-null only while both receivers are registered, so onPause uses it as the flag for
	 * unregistering them. startDownload asks it whether the card was ejected.
	 */
	SdStatusReceiver sdReceiver = null;
	
	/**
	 * Request codes for the login activity. On RESULT_OK, onActivityResult reloads the list for
	 * code 1 and resends the billing confirmation for codes 2 and 3.
	 */
	private final static int RETRY_LOGIN_MARKET_DATA_LIST = 1;
	private final static int RETRY_LOGIN_BILLING_FINISH = 2;
	private final static int RETRY_LOGIN_BILLING_RESULT = 3;
	
	/**
	 * Key in this activity's private preferences. It is set to true once a transaction restore
	 * reports RESULT_OK, after which restoreDatabase skips the restore.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	
	/**
	 * Descriptions longer than this many characters are shown cut to this length plus an ellipsis,
	 * with a show-more button.
	 */
	private static final int EXPLANE_TEXT_LENGTH = 100;
	
	private ListView mMarketDataListView = null;
	private ImageView mIconView = null;
	private ImageView mImage1View = null;
	private ImageView mImage2View = null;
	private ScrollView mMarketDataDetailScrollView = null;
	private View mMarketDataPanel = null;
	private View mBillingPanel = null;
	private TextView mBackHomeView = null;
	private ImageView mLogOutView = null;
	private Button mBuyButton = null;
	private Button mDownloadButton = null;
	private WebView mBillingWebView = null;
	private AlertDialog mConfirmDownloadDialog = null;
	private ProgressDialog mDownloadProgressDialog = null;
	private List<MarketDataListItem> mDataList = null;
	/**
	 * Index into mDataList of the item on the detail page. It is set by a list click, by the
	 * broadcast and by refreshDataList, and getCurrentItem reads it on every step of the purchase
	 * and download chain.
	 */
	private int mCurrentDetailIndex = 0;
	AbstractContentDownloadTask downloadTask = null;
	/**
	 * Set to true only by onBillingSupported(true). While it is false, selectBuyData shows the
	 * not-supported dialog and starts no purchase.
	 */
	private boolean billing_supported = false;
	/**
	 * Notify id and start id from the latest purchase state change. mBillingResultCallback passes
	 * them to ConfirmNotifications once the server accepts the purchase.
	 */
	private String mNotifyId = null;
	private int mStartId = 0;

	/**
	 * Content id from the launching intent's "contentID" extra. While it is set, every
	 * refreshDataList jumps to that item's detail page.
	 */
	private String mContentID = null;
	/**
	 * Drawables currently on the detail page. mDetailState.onExit and onDestroy recycle their
	 * bitmaps, and mHttpRequestListener replaces them when an image file arrives.
	 */
	private Drawable icon = null;
	private Drawable image1 = null;
	private Drawable image2 = null;

	private RelativeLayout mShowAccountPanel = null;
	private TextView mLoginIdTextView = null;

	TelephonyManager mTelephonyManager = null;
	/**
	 * Starts as out of service and only changes while phoneStateListener is registered, which
	 * onResume does only with the SD card mounted. registerDrmData stops with a no-service dialog
	 * while the value is out of service or power off.
	 */
	private int mTelephonyState = ServiceState.STATE_OUT_OF_SERVICE;

	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			mTelephonyState = serviceState.getState();
			super.onServiceStateChanged(serviceState);
		}
	};

	/**
	 * The zip download task and the DRM request task. The progress dialog cancels the first one,
	 * and registerDrmData checks the second so it never starts a second request while one is
	 * running; mDetailState.onExit cancels a running one.
	 */
	private ContentDownloadKslTask mKslDownloadTask = null;
	private ContentDownloadStringTask mRoDownloadTask = null;
	
	/**
	 * One screen state. The purchase observer compares getStatus against the constants. onKeyBack
	 * returns true when the state handled Back, so onKeyUp does not pass the key on.
	 */
	abstract class State {
		public static final int STATE_INIT = 0;
		public static final int STATE_LIST = 1;
		public static final int STATE_DETAIL = 2;
		public static final int STATE_LICENSE = 3;
		
		abstract int getStatus();
		void onEnter() {}
		void onExit() {}
		boolean onKeyBack() { return false; }
	}
	
	private State mCurrentState = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datamarket);
		
		mLoginIdTextView = (TextView)findViewById(R.id.login_id_textview);
		mShowAccountPanel = (RelativeLayout)findViewById(R.id.show_account);
		setAccountId();

		mLogOutView = (ImageView)findViewById(R.id.logout_button);
		mLogOutView.setOnClickListener(mLogoutClickListener);
		
		mMarketDataDetailScrollView = (ScrollView)findViewById(R.id.market_data_detail);
		
		mMarketDataPanel = findViewById(R.id.main_panel_layout);
		
		mMarketDataListView = (ListView)findViewById(R.id.data_list);
		mMarketDataListView.setOnItemClickListener(mMarketDataItemClickListener);
		
		mBackHomeView = (TextView)findViewById(R.id.home_button);
		mBackHomeView.setOnClickListener(mBackHomeClickListener);
		
		mBuyButton = (Button)findViewById(R.id.buy_button);
		mBuyButton.setOnClickListener(mBuyClickListener);
		
		mDownloadButton = (Button)findViewById(R.id.download_button);
		mDownloadButton.setOnClickListener(mDownLoadClickListener);
		
		mBillingPanel = findViewById(R.id.billing_panel_layout);
		mBillingPanel.setVisibility(View.GONE);
		
		mBillingWebView = (WebView)findViewById(R.id.billing_webview);
		mBillingWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mBillingWebView.clearCache(true);
		mBillingWebView.clearFormData();
		mBillingWebView.clearHistory();		
		WebSettings ws = mBillingWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT < 18) {
			ws.setSavePassword(false);
		}
		ws.setSaveFormData(false);
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		// The progress dialog follows page loads in the billing WebView. A load error blanks the
		// WebView and brings the market panel back.
		mBillingWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load, so the page is never shown over a
				// connection that failed verification.
				handler.cancel();
		    }
			@Override
			public void onPageStarted(WebView mWebView, String url, Bitmap favicon) {
				ShowCommonDialog.loadProgressDialog(DataMarketActivity.this, null);
			}
			@Override
			public void onPageFinished(WebView mWebView, String url) {
				ShowCommonDialog.deleteProgressDialog();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView mWebView, String url) {
				// Links under the charge page prefix are loaded in this same WebView; returning
				// true tells WebView the app handled them. Any other link goes to the default
				// handling.
				if(url.startsWith("https://shop.example/app3/charge.php")) {
					mWebView.loadUrl(url);
					return true;
				}
				return super.shouldOverrideUrlLoading(mWebView, url);
			}
			@Override
			public void onReceivedError(WebView mWebView, int errorCode, String description,
					String url) {
				ShowCommonDialog.deleteProgressDialog();
				// Loading an empty page drops the failed content before the panel is hidden, the
				// same cleanup that onKeyUp does when Back closes the panel.
				mBillingWebView.loadData("", "text/html", "utf-8");
				mBillingPanel.setVisibility(View.GONE);
				mMarketDataPanel.setVisibility(View.VISIBLE);
			}
		});
		
		// The list state is entered before any data exists, so the empty list is visible while the
		// catalogue request runs behind the progress dialog.
		setCurrentState(mListState);
		downloadMarketDataList();
		// Market連携
		String content_id = getIntent().getStringExtra("contentID");
		if (content_id != null) {
			mContentID = content_id;
		}
		
		// Market連携
		mHandler = new Handler();
		// The observer delivers payment callbacks through mHandler and is registered with
		// TenorinPaymentResponseHandler. onDestroy unbinds the service.
		mTenorinPaymentObserver = new TenorinPaymentPurchaseObserver(mHandler);
		mTenorinPaymentService = new TenorinPaymentService();
		mTenorinPaymentService.setContext(this);
		TenorinPaymentResponseHandler.register(mTenorinPaymentObserver);
		if (!mTenorinPaymentService.checkBillingSupported()) {
			billing_supported = false;
		}
	}
	
	private void setAccountId() {
		// The stored login id is encrypted. When decrypting gives null, the account panel is
		// hidden; otherwise "ID:" plus the id is shown.
		String crypted_id = SettingsManager.getLoginId(getBaseContext());
		String account_id = KslCipherSystem.decryptAuOneId(crypted_id);
		if( account_id == null ) {
			mShowAccountPanel.setVisibility(View.GONE);
		} else {
			mLoginIdTextView.setText("ID:"+account_id);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receivers and the phone listener are registered only when the SD check passes, and
		// the check shows its own popup when it fails. Without a card the detail broadcast is not
		// received and mTelephonyState keeps its previous value.
		if(ExternalStorageCheck.isMountedSdWithPopup(this)) {
			mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
			registerReceiver(mShowDetailReceiver, new IntentFilter(ACTION_SHOW_DETAIL));
			sdReceiver = new SdStatusReceiver();
			IntentFilter sdStatusFilter = new IntentFilter();
			sdStatusFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			// Media broadcasts carry a file URI, so the filter needs the "file" scheme to match
			// the eject action.
			sdStatusFilter.addDataScheme("file");
			registerReceiver(sdReceiver, sdStatusFilter);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// receivers are only registered when onResume found the SD card mounted
		if (sdReceiver != null) {
			unregisterReceiver(mShowDetailReceiver);
			unregisterReceiver(sdReceiver);
			sdReceiver = null;
		}
		// Once the first resume has set mTelephonyManager it stays set, so LISTEN_NONE is sent on
		// every later pause as well.
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		if (downloadTask != null && !downloadTask.isCancelled()) {
			downloadTask.cancel(true);
		}
	}

	@Override
	protected void onDestroy() {
		// Frees what the screen holds: it detaches background drawables from the billing frame and
		// the buttons, recycles the detail bitmaps, asks the adapter to release its bitmaps and
		// destroys the WebView after detaching its clients.
		super.onDestroy();
		mTenorinPaymentService.unbind();

		FrameLayout fl = (FrameLayout)findViewById(R.id.billing_panel_layout);
		if(fl != null){
			fl.getBackground().setCallback(null);
			fl.setBackground(null);
		}
		
		Button btn = (Button) findViewById(R.id.buy_button);
		if(btn != null){
			btn.getBackground().setCallback(null);
			btn.setBackground(null);
		}
		
		Button btn1 = (Button) findViewById(R.id.download_button);
		if(btn1 != null){
			btn1.getBackground().setCallback(null);
			btn1.setBackground(null);
		}
		
		Button btn2 = (Button) findViewById(R.id.show_more_button);
		if(btn2 != null){
			btn2.getBackground().setCallback(null);
			btn2.setBackground(null);
		}
		
		Button btn3 = (Button) findViewById(R.id.close_explane_button);
		if(btn3 != null){
			btn3.getBackground().setCallback(null);
			btn3.setBackground(null);
		}
		
		if( icon != null ) {
			// The cast requires a BitmapDrawable, the kind mHttpRequestListener creates. Recycling
			// frees the pixel memory at once, and nulling the field keeps later code from drawing
			// a recycled bitmap.
			Bitmap tmpBmp = ((BitmapDrawable)icon).getBitmap();
			if(tmpBmp != null && !tmpBmp.isRecycled()){
				tmpBmp.recycle();
			}
			icon=null;
		}
		
		if( image1 != null ) {
			Bitmap tmpBmp = ((BitmapDrawable)image1).getBitmap();
			if(tmpBmp != null && !tmpBmp.isRecycled()){
				tmpBmp.recycle();
			}
			image1=null;
		}
		
		if( image2 != null ) {
			Bitmap tmpBmp = ((BitmapDrawable)image2).getBitmap();
			if(tmpBmp != null && !tmpBmp.isRecycled()){
				tmpBmp.recycle();
			}
			image2=null;
		}

		if( adapter != null ) {
			adapter.ReleaseBitmap();
		}

		if (mBillingWebView != null) {
    		mBillingWebView.stopLoading();
    		mBillingWebView.setWebChromeClient(null);
    		mBillingWebView.setWebViewClient(null);
    		unregisterForContextMenu(mBillingWebView);
    		mBillingWebView.destroy();
    		mBillingWebView = null;
    	}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is given first to the billing WebView: it goes back in the WebView's history when
		// it can, and otherwise blanks and hides the panel. With the panel hidden, the current
		// state decides, and only when nothing handled the key does it reach super.onKeyUp.
		boolean ret = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Market 連携
			if (mBillingPanel.getVisibility() == View.VISIBLE) {
				if (mBillingWebView.canGoBack()) {
					mBillingWebView.goBack();
					return false;
				} else {
					mBillingWebView.loadData("", "text/html", "utf-8");
					mBillingPanel.setVisibility(View.GONE);
					mMarketDataPanel.setVisibility(View.VISIBLE);
					// If the detail state is already current, this runs its onExit, which cancels
					// a DRM request and recycles bitmaps, and then its onEnter, which rebuilds the
					// page from the current item.
					setCurrentState(mDetailState);
					return true;
				}
			} else {
				// The list state keeps the default onKeyBack, which returns false, so Back in the
				// list goes to the default handling. The detail state returns to the list and
				// reports the key as handled.
				ret = mCurrentState.onKeyBack();
			}
			break;
		}

		return ret ? true : super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login activity is started for a result. RESULT_OK retries the step that was
		// interrupted, and any other result code, such as the user leaving login, finishes this
		// activity.
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("resultCode:" + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			Log.v("requestCode:" + requestCode);
			switch (requestCode) {
			case RETRY_LOGIN_MARKET_DATA_LIST :
				downloadMarketDataList();
				break;
			case RETRY_LOGIN_BILLING_FINISH :
				getServerConfirm();
				break;
			case RETRY_LOGIN_BILLING_RESULT :
				getServerConfirm();
				break;
			default :
				break;
			}
		} else {
			finish();
		}
	}
	
	/**
	 * Handles the catalogue reply. With no data, the transport error code picks the dialog. With
	 * data, the parsed code decides: 0 fills the list and restores transactions, 1 certification,
	 * 7 login and retry, 3 connection, 2 maintenance, and any other code a loading-failed dialog.
	 */
	private AbstractContentDownloadTask.Callback mDataMarketDownloadCallback =
		new AbstractContentDownloadTask.Callback() {

		@Override
		public void onFinish(AbstractContentDownloadTask.Result result) {
			ShowCommonDialog.deleteProgressDialog();
			if(result == null){
				ShowCommonDialog.connectServerErrorDialog(DataMarketActivity.this);
			} else {
				if(result.getData()==null){
					switch(result.getErrorCode()){
					case AbstractContentDownloadTask.Result.OUT_OF_AREA:
						ShowCommonDialog.noServiceDialog(DataMarketActivity.this);
						break;
					case AbstractContentDownloadTask.Result.REQUEST_TIMEOUT:
						ShowCommonDialog.deadConnecitonDialog(DataMarketActivity.this);
						break;
					case AbstractContentDownloadTask.Result.SERVICE_UNAVAILABLE:
						ShowCommonDialog.crowdedServerDialog(DataMarketActivity.this);
						break;
					default:
						ShowCommonDialog.connectServerErrorDialog(DataMarketActivity.this);
						break;
					}
				} else {
					int errorCode = CheckErrorXmlParser.getErrorCode(result.getData());
					switch(errorCode){
					case 1:
						showCertificationErrorDialog();
						break;
					case 7: {
							Intent intent = new Intent(DataMarketActivity.this, GoogleAccountLoginActivity.class);
							startActivityForResult(intent, RETRY_LOGIN_MARKET_DATA_LIST);
						}
						break;
					case 3:
						ShowCommonDialog.deadConnecitonDialog(DataMarketActivity.this);
						break;
					case 2:
						ShowCommonDialog.maintenanceServerDialog(DataMarketActivity.this);
						break;
					case 0:
						setDataList(result.getData());
						// This restore runs after every successful load, whatever DB_INITIALIZED
						// holds, unlike the one-time restore in restoreDatabase.
						mTenorinPaymentService.restoreTransactions();
						break;
					default:
						ShowCommonDialog.loadingFailedDialog(DataMarketActivity.this);
						break;
					}
				}
			}
		}
	};
	
	private void downloadMarketDataList() {
		
		String sessionId = SettingsManager.getSessionId(this);
		//言語ロケール情報の取得をする
		String languageInfo;
		if(Locale.JAPAN.equals(Locale.getDefault())){
			languageInfo = "ja";
		}
		else{
			languageInfo = "en";
		}
		
		ContentDownloadStringTask task = new ContentDownloadStringTask(mDataMarketDownloadCallback);
		AbstractContentDownloadTask.Parameter param = new AbstractContentDownloadTask.Parameter();
		param.setContentsUrl("https://shop.example/app3/market_info.php");
		param.addPostValue(new BasicNameValuePair("sid", sessionId));
		param.addPostValue(new BasicNameValuePair("cid", "all"));
		param.addPostValue(new BasicNameValuePair("lang", languageInfo));
		param.addPostValue(new BasicNameValuePair("dlsrc", "3"));
		task.execute(param);
		ShowCommonDialog.loadProgressDialog(DataMarketActivity.this, task);
	}
	
	/**
	 * Receives payment service events through mHandler. It updates billing_supported and the
	 * purchase data on items, and reports each event to the server through putStateServer.
	 */
	private class TenorinPaymentPurchaseObserver extends TenorinPaymentObserver {
		public TenorinPaymentPurchaseObserver(Handler handler) {
			super(DataMarketActivity.this, handler);
		}
		@Override
		public void onBillingSupported(boolean supported) {
			Log.v("-in-");
			if (supported) {
				billing_supported = true;
				restoreDatabase();
			} else {
				billing_supported = false;
				// State送信
				putStateServer("Billing Not Supported.", STATE_NOTICE_PRI_CRITICAL);
			}
			Log.v("-out-");
		}

		@Override
		public void onPurchaseStateChange(TenorinPaymentCommon.PurchaseState purchaseState, String itemId,
				String orderId, long purchaseTime, String developerPayload, String signedData,
				String signature, String notifyId, int startId) {
			// Stored on every change, whatever the state, so the notification confirmed later by
			// mBillingResultCallback is always the last one received.
			mNotifyId = notifyId;
			mStartId = startId;
			
			// In detail state a successful payment is applied to getCurrentItem without comparing
			// itemId. The download button replaces the buy button at once, before the server
			// confirms the payment.
			if (mCurrentState.getStatus() == State.STATE_DETAIL) {
				if (purchaseState == TenorinPaymentCommon.PurchaseState.PAYMENT_SUCCESS) {
					MarketDataListItem item = getCurrentItem();
					item.setAndroidMarketPayment(true);
					item.setAuthData(signedData);
					item.setSignature(signature);
					item.setOrderId(orderId);

					mBuyButton.setVisibility(View.GONE);
					mDownloadButton.setVisibility(View.VISIBLE);
					refreshDataList();
					
		    		ShowCommonDialog.loadProgressDialog(DataMarketActivity.this, null);
					String sessionId = SettingsManager.getSessionId(DataMarketActivity.this);
					String contentId = getCurrentItem().getContentId();
					// The nonce is the lowercase hex of Util.hashCalc over "tenorin" followed by
					// the session, content, order, signature and signed data. %02x writes each
					// byte as two digits, for example 0x0A as "0a" and byte -1 as "ff", so the
					// nonce is twice as long as the hash in bytes.
					String nonce = "";
					String seed = "tenorin" + sessionId + contentId + orderId + signature + signedData;
					byte[] sha = Util.hashCalc(seed);
					for (int i = 0; i < sha.length; i++) {
						nonce += String.format("%02x", sha[i]);
					}

					AbstractContentDownloadTask.Parameter param =
						new AbstractContentDownloadTask.Parameter();
					param.setContentsUrl("https://shop.example/app3/billing.php");
					param.addPostValue(new BasicNameValuePair("sid", sessionId));
					param.addPostValue(new BasicNameValuePair("cid", contentId));
					param.addPostValue(new BasicNameValuePair("order", orderId));
					param.addPostValue(new BasicNameValuePair("sign", signature));
					param.addPostValue(new BasicNameValuePair("code", signedData));
					param.addPostValue(new BasicNameValuePair("nonce", nonce));
					
					// The reply goes to mBillingResultCallback, which marks the item paid and
					// confirms the stored notification when the code is 0.
					ContentDownloadStringTask task = new ContentDownloadStringTask(mBillingResultCallback);
					task.execute(param);

					// State送信
					String msg = "Purchase State Change " + purchaseState.toString() + "("+orderId+")";
					putStateServer(msg, STATE_NOTICE_PRI_INFO);

				} else {
					// State送信
					String msg = "Purchase State Change " + purchaseState.toString();
					putStateServer(msg, STATE_NOTICE_PRI_WORN);
				}
			} else if (mCurrentState.getStatus() == State.STATE_LIST) {
				// In list state the item is matched by its market content id, and the loop stops
				// at the first match. With no match nothing changes but the notice is still sent;
				// with no list loaded, nothing is sent.
				if (purchaseState == TenorinPaymentCommon.PurchaseState.PAYMENT_SUCCESS) {
					if (mDataList != null) {
						int limit = mDataList.size();
						for (int i = 0; i < limit; i++) {
							MarketDataListItem item = mDataList.get(i);
							// equals is called on getAMContentId, so every item checked before the
							// match needs a non-null market id.
							if (item.getAMContentId().equals(itemId)) {
								item.setAndroidMarketPayment(true);
								item.setOrderId(orderId);
								item.setSignature(signature);
								item.setAuthData(signedData);
								break;
							}
						}
						// State送信
						String msg = "Purchase State Change " + purchaseState.toString() + "("+orderId+")";
						putStateServer(msg, STATE_NOTICE_PRI_INFO);
					}
				} else {
					// State送信
					String msg = "Purchase State Change " + purchaseState.toString();
					putStateServer(msg, STATE_NOTICE_PRI_WORN);
				}
			}
		}

		@Override
		public void onRequestPurchaseResponse(TenorinPaymentService.RequestPurchase request,
				TenorinPaymentCommon.ResponseCode responseCode) {
			// Only reports the outcome to the server. Item data changes only in
			// onPurchaseStateChange.
			if (responseCode == TenorinPaymentCommon.ResponseCode.RESULT_OK) {
				// State送信
				putStateServer("Purchase SUCCESS.", STATE_NOTICE_PRI_INFO);
			} else if (responseCode == TenorinPaymentCommon.ResponseCode.RESULT_USER_CANCELED) {
				// State送信
				putStateServer("Purchase CANCELED.", STATE_NOTICE_PRI_ERR);
			} else {
				// State送信
				putStateServer("Purchase FAILED.", STATE_NOTICE_PRI_ERR);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(TenorinPaymentService.RestoreTransactions request,
				TenorinPaymentCommon.ResponseCode responseCode) {
			// Only RESULT_OK records DB_INITIALIZED, so after a failed restore the next
			// supported-billing callback tries again.
			if (responseCode == TenorinPaymentCommon.ResponseCode.RESULT_OK) {
				// DBの初期化が完了したのでフラグを保存する
				SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
				// State送信
				String msg = "Restore Transaction " + responseCode.toString();
				putStateServer(msg, STATE_NOTICE_PRI_INFO);
			} else {
				// State送信
				putStateServer("Restore Transactions Error.", STATE_NOTICE_PRI_ERR);
			}
		}
	}

	private TenorinPaymentService mTenorinPaymentService;
	private TenorinPaymentObserver mTenorinPaymentObserver;
	private Handler mHandler;
	
	/**
	 * Rebuilt from mDataList by every refreshDataList. onDestroy asks it to release its bitmaps.
	 */
	MarketDataListAdapter adapter = null;
	
	/**
	 * The list state shows the list and hides the detail view. On exit the list is only made
	 * INVISIBLE, so it keeps its layout space.
	 */
	private State mListState = new State() {

		@Override
		void onEnter() {
			mMarketDataListView.setVisibility(View.VISIBLE);
			mMarketDataDetailScrollView.setVisibility(View.GONE);
		}
		
		@Override
		void onExit() {
			mMarketDataListView.setVisibility(View.INVISIBLE);
		}
		
		
		@Override
		int getStatus() {
			return STATE_LIST;
		}

	};
	
	private State mDetailState = new State() {

		@Override
		void onEnter() {
			// Fills the page from the current item and scrolls to the top, so the previous item's
			// scroll offset is not carried over.
			mMarketDataDetailScrollView.setVisibility(View.VISIBLE);
			setDetailData();
			mMarketDataDetailScrollView.scrollTo(0, 0);
		}
		
		@Override
		void onExit() {
			// Cancels a running DRM request and recycles the three detail bitmaps, then shows the
			// list again; the list state's onEnter hides the detail view.
			if (mRoDownloadTask != null && mRoDownloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				mRoDownloadTask.cancel(true);
			}

			if( icon != null ) {
				Bitmap tmpBmp = ((BitmapDrawable)icon).getBitmap();
				if(tmpBmp != null && !tmpBmp.isRecycled()){
					tmpBmp.recycle();
				}
				icon=null;
			}
			
			if( image1 != null ) {
				Bitmap tmpBmp = ((BitmapDrawable)image1).getBitmap();
				if(tmpBmp != null && !tmpBmp.isRecycled()){
					tmpBmp.recycle();
				}
				image1=null;
			}
			
			if( image2 != null ) {
				Bitmap tmpBmp = ((BitmapDrawable)image2).getBitmap();
				if(tmpBmp != null && !tmpBmp.isRecycled()){
					tmpBmp.recycle();
				}
				image2=null;
			}
			mMarketDataListView.setVisibility(View.VISIBLE);
		}

		@Override
		boolean onKeyBack() {
			// Returns to the list and reports Back as handled.
			setCurrentState(mListState);
			return true;
		}

		// Fills the detail view from mDataList at mCurrentDetailIndex. It detaches the callbacks
		// of the old drawables, requests the icon and two images from ImageLoader, writes the text
		// fields with resource prefixes and chooses between the buy and download buttons.
		void setDetailData() {
			View detailView = mMarketDataDetailScrollView;
			Context context = DataMarketActivity.this;
			MarketDataListItem item = mDataList.get(mCurrentDetailIndex);
			
			ImageView iconImageView = (ImageView)detailView.findViewById(R.id.icon_imageview);
			if( iconImageView.getDrawable() != null ) {
				iconImageView.getDrawable().setCallback(null);
			}
			TextView contentIdTextView = (TextView)detailView.findViewById(R.id.content_id_textview);
			TextView contentNameTextView = (TextView)detailView.findViewById(R.id.content_name_textview);
			TextView musicTextView = (TextView)detailView.findViewById(R.id.music_textview);
			TextView motionTextView = (TextView)detailView.findViewById(R.id.motion_textview);
			TextView providerTextView = (TextView)detailView.findViewById(R.id.provider_textview);
			TextView siteTitleTextView = (TextView)detailView.findViewById(R.id.site_title_textview);
			TextView siteUrlTextView = (TextView)detailView.findViewById(R.id.site_url_textview);
			TextView costTextView = (TextView)detailView.findViewById(R.id.cost_textview);
			final TextView explaneTextView = (TextView)detailView.findViewById(R.id.description_textview);
			final Button showMoreButton = (Button)detailView.findViewById(R.id.show_more_button);
			final Button closeExplaneButton = (Button)detailView.findViewById(R.id.close_explane_button);
			ImageView image1ImageView = (ImageView)detailView.findViewById(R.id.image1_imageview);
			ImageView image2ImageView = (ImageView)detailView.findViewById(R.id.image2_imageview);
			
			if( image1ImageView.getDrawable() != null ) {
				image1ImageView.getDrawable().setCallback(null);
			}
			if( image2ImageView.getDrawable() != null ) {
				image2ImageView.getDrawable().setCallback(null);
			}

			Resources resources = getResources();
			
            // The tags "icon", "image1" and "image2" passed below must match the branches in
            // mHttpRequestListener, which writes into mIconView, mImage1View and mImage2View.
            ImageLoader.setListener(mHttpRequestListener);
            icon = ImageLoader.getImage(context, "https://shop.example/app3/contents/",
            		String.format("%s/icon01.png", item.getContentId()), "icon");
            iconImageView.setImageDrawable(icon);
            // When the loader later reports the icon file, mHttpRequestListener puts the icon into
            // this view.
            mIconView = iconImageView;
            		
    		if( icon != null ) {
    			icon.setCallback(null);
    		}

			String productIdTag = resources.getString(R.string.text_content_id);
			contentIdTextView.setText( productIdTag + item.getContentId() );
			contentNameTextView.setText(item.getContentName());
			String musicTag = resources.getString(R.string.text_music);
			musicTextView.setText( musicTag + item.getMusicName());
			String motionTag = resources.getString(R.string.text_motion);
			motionTextView.setText(motionTag + item.getMotionName());
			String providerTag = resources.getString(R.string.text_provider);
			providerTextView.setText(providerTag + item.getProvider());
			siteTitleTextView.setText(item.getSiteTitle());
			String siteUrlTag = resources.getString(R.string.text_url);
		    siteUrlTextView.setText(siteUrlTag + item.getSiteUrl());
			final String explane = item.getExplane();
			// For example, a 140-character description shows its first 100 characters plus "・・・"
			// and the show-more button, while one of 100 characters or fewer is shown whole with
			// both buttons hidden.
			if(explane.length() > EXPLANE_TEXT_LENGTH){
				explaneTextView.setText(explane.substring(0, EXPLANE_TEXT_LENGTH) + "・・・");
				showMoreButton.setVisibility(View.VISIBLE);
				closeExplaneButton.setVisibility(View.GONE);
			} else {
				explaneTextView.setText(explane);
				showMoreButton.setVisibility(View.GONE);
				closeExplaneButton.setVisibility(View.GONE);
			}
			
			showMoreButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					explaneTextView.setText(explane);
					showMoreButton.setVisibility(View.GONE);
					closeExplaneButton.setVisibility(View.VISIBLE);					
				}
			});
			
			// The close button becomes visible only through show-more, which appears only when the
			// description is longer than the limit, so the substring always has enough characters.
			closeExplaneButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					explaneTextView.setText(explane.substring(0, EXPLANE_TEXT_LENGTH) + "・・・");
					showMoreButton.setVisibility(View.VISIBLE);
					closeExplaneButton.setVisibility(View.GONE);
				}
			});
			
			// A positive price is shown as the number, a space and the unit text, so 300 gives
			// "300 " followed by the unit. Zero or a negative price shows the free text.
			if( item.getPrice() > 0 ) {
				String unit = resources.getString(R.string.text_cost_unit);
				costTextView.setText(item.getPrice() + " " + unit);
			} else {
				String free = resources.getString(R.string.text_cost_free);
				costTextView.setText(free);
			}
			
			// An unpaid item with a non-zero price shows Download once a market payment is
			// recorded, and the click then checks the payment with the server first; without a
			// recorded payment it shows Buy. A free or paid item shows Download.
			if( item.getPrice() != 0 && ! item.isPay() ) {
				if(item.isAndroidMarketPayment()){
					mBuyButton.setVisibility(View.GONE);
					mDownloadButton.setVisibility(View.VISIBLE);
				} else {
					mBuyButton.setVisibility(View.VISIBLE);
					mDownloadButton.setVisibility(View.GONE);
				}
			} else {
				mBuyButton.setVisibility(View.GONE);
				mDownloadButton.setVisibility(View.VISIBLE);
			}

		    image1 = ImageLoader.getImage(context, "https://shop.example/app3/contents/",
		    		String.format("%s/img01.png", item.getContentId()), "image1");
		    image1ImageView.setImageDrawable(image1);
            mImage1View = image1ImageView;
            if( image1 != null ) {
    			image1.setCallback(null);
    		}
			
            image2 = ImageLoader.getImage(context, "https://shop.example/app3/contents/",
            		String.format("%s/img02.png", item.getContentId()), "image2");
            image2ImageView.setImageDrawable(image2);
            mImage2View = image2ImageView;
            if( image2 != null ) {
    			image2.setCallback(null);
    		}
			
		}

		@Override
		int getStatus() {
			return STATE_DETAIL;
		}
	};
	/**
	 * Called when ImageLoader has a file for a tag. It builds a BitmapDrawable from the file path
	 * and swaps it into the matching view and field, so the recycling in onExit and onDestroy
	 * covers the new bitmap. A tag it does not know is ignored.
	 */
	ImageLoader.HttpRequestFileListener mHttpRequestListener = new ImageLoader.HttpRequestFileListener() {

		@Override
		public void onFinishRequest(String absoluteFilePath, String taskId) {
			Drawable localDrawable = new BitmapDrawable(getResources(),  absoluteFilePath);
			if( localDrawable != null ) {
				localDrawable.setCallback(null);
			}
			
			if(taskId.equals("icon")) {
				mIconView.setImageDrawable(localDrawable);
				icon = localDrawable;
			}
			else if(taskId.equals("image1")) {
				mImage1View.setImageDrawable(localDrawable);
				image1 = localDrawable;
			}
			else if(taskId.equals("image2")) {
				mImage2View.setImageDrawable(localDrawable);
				image2 = localDrawable;
			}
		}

	};
	
	/**
	 * Opens the detail page for EXTRA_DATA_INDEX, which defaults to 0. A missing list or an index
	 * out of range is ignored, so with 3 items the index -1 or 3 does nothing.
	 */
	private final BroadcastReceiver mShowDetailReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_SHOW_DETAIL)) {
				int index = intent.getIntExtra(EXTRA_DATA_INDEX, 0);
				if (mDataList == null || index < 0 || index >= mDataList.size()) {
					return;
				}
				mCurrentDetailIndex = index;
				setCurrentState(mDetailState);
			}
		}
	};
	
	private AdapterView.OnItemClickListener mMarketDataItemClickListener =
            new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list position is stored directly as the mDataList index that getCurrentItem
			// reads.
			mCurrentDetailIndex = position;
			Log.v("select " + position);
			setCurrentState(mDetailState);
		}

	};

	private OnClickListener mBackHomeClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private OnClickListener mLogoutClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The confirmation dialog appears only when a login id is stored; otherwise only an
			// error is logged.
			if( SettingsManager.getLoginId(DataMarketActivity.this) != null ) {
				showConfirmLogoutDialog();
			} else {
				Log.e("Logout Bug");
			}
		}
	};

	private OnClickListener mBuyClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			selectBuyData();
		}
	};

	private OnClickListener mDownLoadClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A zero-length zip counts as missing and is deleted. An unpaid item with a price goes
			// to getServerConfirm, and mBillingFinishCallback continues from there; otherwise an
			// existing zip brings up the overwrite prompt and a missing one starts
			// registerDrmData.
			String fileDir = PathDefines.getDownloadDataDir(DataMarketActivity.this);
    		String fileName = getCurrentItem().getContentId() + ".zip";
    		File file = new File(fileDir + "/" + fileName);
			boolean mBillingResultFlag = file.exists();
			// an empty file is a broken earlier download
			if(mBillingResultFlag && file.length()==0){
				file.delete();
				mBillingResultFlag = false;
			}
			if( ! getCurrentItem().isPay() && getCurrentItem().getPrice()>0){
				getServerConfirm();
			} else {
				if( mBillingResultFlag ) {
					showConfirmDownloadDialog();
				} else {
					registerDrmData();
				}
			}
		}
	};

	private void setDataList(String xmlStr) {
		// Parses the catalogue XML into mDataList and saves each content name under its id in
		// SettingsManager, then rebuilds the list view.
		mDataList = MarketDataListXmlParser.parseMarketDataListXml(xmlStr);
		
		for (MarketDataListItem item : mDataList) {
			SettingsManager.setContentName(this, item.getContentId(),
					item.getContentName());
		}
		refreshDataList();
	}

	private void refreshDataList() {
		
		// A new adapter is built on every call, so changes to items, such as a paid flag, show in
		// the list.
		adapter = new MarketDataListAdapter(this, mDataList);
		mMarketDataListView.setAdapter(adapter);

		// Market 連携
		if (mContentID != null) {
			// The item is looked up by content id; a negative position means it is not in the
			// catalogue, and then the list stays as it is.
			int targetPosition = adapter.getContentPosition(mContentID);
			if (targetPosition >= 0) {
				mMarketDataListView.setSelection(targetPosition);
				mCurrentDetailIndex = targetPosition;
				setCurrentState(mDetailState);
			}
		}
	}
	
	private MarketDataListItem getCurrentItem() {
		// List.get throws when mCurrentDetailIndex is outside mDataList, and the call fails when
		// the list has not loaded, so callers run only after a catalogue has arrived.
		return mDataList.get(mCurrentDetailIndex);
	}
	
	private void setCurrentState(State state) {
		// On the first call there is no previous state. onExit runs before the field changes, and
		// passing the current state runs its exit and then its enter.
		if (mCurrentState != null) {
			mCurrentState.onExit();
		}
		
		mCurrentState = state;
		
		mCurrentState.onEnter();
	}

	private void getServerConfirm() {

		String sessionId = SettingsManager.getSessionId(this);
		String contentId = getCurrentItem().getContentId();
		String orderId = getCurrentItem().getOrderId();
		String signature = getCurrentItem().getSignature();
		String signedData = getCurrentItem().getAuthData();

		// get nonce
		String nonce = "";
		String seed = "tenorin" + sessionId + contentId + orderId + signature + signedData;
		byte[] sha = Util.hashCalc(seed);
		for (int i = 0; i < sha.length; i++) {
			nonce += String.format("%02x", sha[i]);
		}

		// create request
		AbstractContentDownloadTask.Parameter param =
			new AbstractContentDownloadTask.Parameter();
		param.setContentsUrl("https://shop.example/app3/billing.php");
		param.addPostValue(new BasicNameValuePair("sid", sessionId));
		param.addPostValue(new BasicNameValuePair("cid", contentId));
		param.addPostValue(new BasicNameValuePair("order", orderId));
		param.addPostValue(new BasicNameValuePair("sign", signature));
		param.addPostValue(new BasicNameValuePair("code", signedData));
		param.addPostValue(new BasicNameValuePair("nonce", nonce));
		
		ContentDownloadStringTask task = new ContentDownloadStringTask(mBillingFinishCallback);
		task.execute(param);
	}

	/**
	 * Handles the billing confirmation sent from onPurchaseStateChange. Code 0 marks the item
	 * paid, refreshes the list, confirms the stored notification with the payment service and
	 * shows the purchase-complete dialog. Code 7 clears the session and opens login with
	 * RETRY_LOGIN_BILLING_RESULT, so onActivityResult resends through getServerConfirm. Codes it
	 * does not list leave the screen as it is.
	 */
	private AbstractContentDownloadTask.Callback mBillingResultCallback = 
		new AbstractContentDownloadTask.Callback() {

		@Override
		public void onFinish(AbstractContentDownloadTask.Result result) {
    		ShowCommonDialog.deleteProgressDialog();
    		if(result != null) {
    			if(result.getData()==null){
    				switch(result.getErrorCode()){
    				case 5:
    					ShowCommonDialog.noServiceDialog(DataMarketActivity.this);
    					break;
    				case 3:
    					ShowCommonDialog.deadConnecitonDialog(DataMarketActivity.this);
    					break;
    				case 4:
    					ShowCommonDialog.crowdedServerDialog(DataMarketActivity.this);
    					break;
    				default:
    					ShowCommonDialog.connectServerErrorDialog(DataMarketActivity.this);
    					break;
    				}
    			}else{
    				int errorCode = CheckErrorXmlParser.getErrorCode(result.getData());
    				switch(errorCode){
    					case 0: {
    						mBuyButton.setVisibility(View.GONE);
    						mDownloadButton.setVisibility(View.VISIBLE);
    						getCurrentItem().setPay(true);
    						refreshDataList();
    						String[] notifyIds = { mNotifyId };
    						int startId = mStartId;
    						mTenorinPaymentService.new ConfirmNotifications(startId, notifyIds).runRequest();
    						showCompleteBuyContentDialog();
    						}
    						break;
    					case 1:
    						showCertificationErrorDialog();
    						break;
    					case 2:
    						ShowCommonDialog.maintenanceServerDialog(DataMarketActivity.this);
    						break;
    					case 3:
    						ShowCommonDialog.deadConnecitonDialog(DataMarketActivity.this);
    						break;
    					case 4:
    						ShowCommonDialog.deadConnecitonDialog(DataMarketActivity.this);
    						break;
    					case 7: {
    						SettingsManager.setSessionId(DataMarketActivity.this, null);
   							Intent intent = new Intent(DataMarketActivity.this, GoogleAccountLoginActivity.class);
   							startActivityForResult(intent, RETRY_LOGIN_BILLING_RESULT);
   						}
   						break;
    					}
    				}
    			}
		}
	};

	private void showConfirmDownloadDialog() {
		// Asks whether to overwrite an existing download: Yes runs registerDrmData and No does
		// nothing. If the dialog is already showing, no second one is created.
		Resources resources = getResources();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(resources.getString(R.string.text_confirm_overwrite));
		alertDialogBuilder.setPositiveButton(resources.getString(R.string.text_yes),
				new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						registerDrmData();
					}
				});
		alertDialogBuilder.setNegativeButton(resources.getString(R.string.text_no),
				new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialogBuilder.setCancelable(true);
		if (mConfirmDownloadDialog != null && mConfirmDownloadDialog.isShowing() ) {
			
		} else {
			mConfirmDownloadDialog = alertDialogBuilder.create();
			mConfirmDownloadDialog.setInverseBackgroundForced(true);
			mConfirmDownloadDialog.show();
		}
	}

	private void registerDrmData() {

		// Checked first, so no KSL work runs while the phone reports no service.
		if ( mTelephonyState == ServiceState.STATE_OUT_OF_SERVICE
				|| mTelephonyState == ServiceState.STATE_POWER_OFF ) {
			ShowCommonDialog.noServiceDialog(DataMarketActivity.this);
			return;
		}
		// KSLCreateGeneCard fills buff, and res[0] is then read as the number of bytes of buff to
		// send, at most 1024.
		byte buff[] = new byte[1024];
		byte opt[] = null;
		String s = "option message";
		opt = s.getBytes();
		int res[] = new int[1];
		int ret;

		// A non-zero return from init or card creation stops the method with a toast, and no
		// request is sent.
		ret = KSLJava.KSLInit(this);
		if (ret != 0) {
			Log.v("KSLInit() Returns " + ret);
			Toast.makeText(getApplicationContext(), "KSL init error. Use correct library.",
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			ret = KSLJava.KSLCreateGeneCard(buff, opt, res);
			if (ret != 0) {
				Log.v("KSLCreateGeneCard() Returns " + ret);
				Toast.makeText(getApplicationContext(), "KSL create card error. Check process.",
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Base64.DEFAULT breaks lines every 76 characters and ends with a newline; removing "\n"
		// posts one continuous value.
		String roEncodedData = Base64.encodeToString(buff, 0, res[0], Base64.DEFAULT);
		roEncodedData = roEncodedData.replace("\n", ""); // line break delete

		// make API param
		String sessionId = SettingsManager.getSessionId(this);
		String contentId = getCurrentItem().getContentId();
		
		// If a request is already running it is left alone, so a second tap starts nothing.
		if (mRoDownloadTask == null || !mRoDownloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			// RO download task
			mRoDownloadTask = new ContentDownloadStringTask(mDrmDataCallback);
			AbstractContentDownloadTask.Parameter param =
				new AbstractContentDownloadTask.Parameter();
			param.setContentsUrl("https://shop.example/app3/rorequest.php");
			param.addPostValue(new BasicNameValuePair("sid", sessionId));
			param.addPostValue(new BasicNameValuePair("cid", contentId));
			param.addPostValue(new BasicNameValuePair("ro", roEncodedData));
			mRoDownloadTask.execute(param);
		}
	}
	
	/**
	 * Handles the DRM reply. Code 0 parses it, Base64-decodes the response data, writes the bytes
	 * to the content's .hsf file and then starts the zip download. Code 1 shows the certification
	 * dialog. Anything else, including no reply at all, where result_code stays -1, shows the
	 * download-failed dialog.
	 */
	private AbstractContentDownloadTask.Callback mDrmDataCallback =
		new AbstractContentDownloadTask.Callback() {

			@Override
			public void onFinish(AbstractContentDownloadTask.Result result) {
				int result_code = -1;
				String headerPath = PathDefines.getDownloadDataDir(DataMarketActivity.this)
						+ getCurrentItem().getContentId() + ".hsf";
				Log.v("header[roResp]:" + headerPath);

				if( result != null ) {
					if (result.getData() != null) {
						result_code = CheckErrorXmlParser.getErrorCode(result.getData());
					}
				}
		
				if (result_code == 0) {
					
					// Any write exception clears the flag, so the zip download never starts after
					// a header that failed to write.
					boolean finish_flag = true;
					RoRequestDataItem response = RoRequestDataXmlParser.parseRoRequestDataXml(result.getData());
					byte roData[] = Base64.decode(response.getRoResponseData(), Base64.DEFAULT);
					FileOutputStream ostream = null;
					BufferedOutputStream bufferstream = null;
					try {
						ostream = new FileOutputStream(headerPath);
						bufferstream = new BufferedOutputStream(ostream);
						bufferstream.write(roData);
						bufferstream.flush();
					} catch(FileNotFoundException e) {
						e.printStackTrace();
						showDownloadFailedDialog();
						finish_flag = false;
					} catch(IOException e) {
						e.printStackTrace();
						showDownloadFailedDialog();
						finish_flag = false;
					} finally {
						if (ostream != null) {
							try {
								ostream.close();
							} catch(IOException e) {
								e.printStackTrace();
							}
						}
						if (bufferstream != null) {
							try {
								bufferstream.close();
							} catch(IOException e) {
								e.printStackTrace();
							}
						}
					}
					if (finish_flag) {
						startDownload();
					}
				} else {
					if( result_code == 1 ) {
						showCertificationErrorDialog();
					} else {
						showDownloadFailedDialog();
					}
				}
				
			}
		
		};

	private void startDownload() {

		// sd status check
		if(sdReceiver != null) {
			if(sdReceiver.isSdCardExit()) {
				return;
			}
		}
		
		String contentId = getCurrentItem().getContentId();
		String contentFileName = getCurrentItem().getContentId() + ".zip";
		String downloadPath = PathDefines.getDownloadDataDir(DataMarketActivity.this) + contentId + ".zip";
		File deleteFile = new File(downloadPath);
		if (deleteFile.exists()) {
			deleteFile.delete();
		}
		mKslDownloadTask = new ContentDownloadKslTask(mKslContentCallback);
		AbstractContentDownloadTask.Parameter param =
			new AbstractContentDownloadTask.Parameter();
		param.setContentsUrl("https://shop.example/app3/contents/" + contentId +
				"/" + contentFileName);
		Log.v("download path:" + downloadPath);
		param.setDownloadPath(downloadPath);
		mKslDownloadTask.execute(param);

		Resources resources = getResources();
		if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()) {
		} else {
			mDownloadProgressDialog = new ProgressDialog(this);
			mDownloadProgressDialog.setMessage(resources.getString(R.string.text_download_now));
			mDownloadProgressDialog.setIndeterminate(false);
			mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The Cancel button and cancelling the dialog both cancel the task and delete the
			// partial zip through abortDownload.
			mDownloadProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					resources.getString(R.string.text_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mKslDownloadTask != null) {
								mKslDownloadTask.cancel(true);
								abortDownload();
							}
							dialog.dismiss();
						}
					});
			mDownloadProgressDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (mKslDownloadTask != null) {
						mKslDownloadTask.cancel(true);
						abortDownload();
					}
					dialog.dismiss();
				}
			});
			// MENU and SEARCH key-downs are consumed, so only Back or Cancel can close the dialog.
			mDownloadProgressDialog.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (event.getKeyCode()) {
						case KeyEvent.KEYCODE_MENU:
						case KeyEvent.KEYCODE_SEARCH:
							return true;
						}
					}
					return false;
				}
			});
			mDownloadProgressDialog.setCancelable(true);
			mDownloadProgressDialog.show();
		}
	}
	
	private void abortDownload() {
		// Deletes the partial zip, but only while the card is mounted.
		if (ExternalStorageCheck.isMountedSd()) {
			String fileDir = PathDefines.getDownloadDataDir(DataMarketActivity.this);
			String fileName = getCurrentItem().getContentId() + ".zip";
			File deleteFile = new File(fileDir + fileName);
			if (deleteFile.exists()) {
				deleteFile.delete();
			}
		}
	}
	
	private void finishDownload() {
		// Tells the server that the content was downloaded; mFinishDownloadCallback handles the
		// reply.
		String sessionId = SettingsManager.getSessionId(this);
		String contentId = getCurrentItem().getContentId();
		ContentDownloadStringTask task = new ContentDownloadStringTask(mFinishDownloadCallback);
		AbstractContentDownloadTask.Parameter param =
			new AbstractContentDownloadTask.Parameter();
		param.setContentsUrl("https://shop.example/app3/dl_complete.php");
		param.addPostValue(new BasicNameValuePair("sid", sessionId));
		param.addPostValue(new BasicNameValuePair("cid", contentId));
		task.execute(param);
	}

	private AbstractContentDownloadTask.Callback mKslContentCallback =
		new AbstractContentDownloadTask.Callback() {

			@Override
			public void onUpdateProgress(int allDataValues, int writeDataValues) {

				if(!ExternalStorageCheck.isMountedSd()) {
					if(getTask() != null) {
						getTask().cancel(true);
					}
					mDownloadProgressDialog.dismiss();
				}
				else {
					int size = allDataValues - writeDataValues;
    				if(!ExternalStorageCheck.availableDownloadSd(size)) { // micro sd full
    					if(getTask() != null) {
    						getTask().cancel(true);
    						abortDownload();
    					}
    					mDownloadProgressDialog.dismiss();
    					showErrorDialogSdFull();
    				}
    				else {
    					mDownloadProgressDialog.setMax(allDataValues);
    					mDownloadProgressDialog.setProgress(writeDataValues);
    				}
				}
			}
			
			@Override
			public void onFinish(AbstractContentDownloadTask.Result result) {
				if(mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()) {
					mDownloadProgressDialog.dismiss();
				}

				if(result != null && result.getData() != null) {
					String headerPath = PathDefines.getDownloadDataDir(DataMarketActivity.this) +
							getCurrentItem().getContentId() + ".hsf";
					String bodyPath = PathDefines.getDownloadDataDir(DataMarketActivity.this) +
							getCurrentItem().getContentId() + ".zip";
					String downloadPath = result.getData();
					Log.v("header path:" + headerPath);
					Log.v("body path:" + downloadPath);
					Log.v("complete path:" + bodyPath);
					finishDownload();
				}
				else {
					if(ExternalStorageCheck.isMountedSd()) {
						String fileName = getCurrentItem().getContentId() + ".zip";
						String downloadPath = PathDefines.getDownloadDataDir(DataMarketActivity.this) + fileName;
						File deleteFile = new File(downloadPath);
						if(deleteFile.exists()) {
							deleteFile.delete();
						}
						
						if( result != null ) {
							switch(result.getErrorCode()) {
								case 5 :
									showDeadConnectionDialog();
								break;
								default:
									showDownloadFailedDialog();
									break;
							}
						} else {
							showDownloadFailedDialog();
						}
					}
				}
			}
	
		};
		
	private AbstractContentDownloadTask.Callback mFinishDownloadCallback =
		new AbstractContentDownloadTask.Callback() {
	
			@Override
			public void onFinish(AbstractContentDownloadTask.Result result) {
				mBillingWebView.clearCache(true);
				mBillingWebView.clearFormData();
				mBillingWebView.clearHistory();
				int errorCode = -1;
				if (result != null && result.getData() != null) {
					errorCode = CheckErrorXmlParser.getErrorCode(result.getData());
				}

	
				if (errorCode == 0) {
					// add downloads number
					Util.saveDownloadedDataNum(DataMarketActivity.this);
					showDownloadFinishedDialog();
				} else {
					String fileName = getCurrentItem().getContentId() + ".zip";
					String downloadPath = PathDefines.getDownloadDataDir(DataMarketActivity.this) + fileName;
					File deleteFile = new File(downloadPath);
					if (deleteFile.exists()) {
						deleteFile.delete();
					}
					if(errorCode == 1) {
						showCertificationErrorDialog();
					}
					else {
						// error
						showDownloadFailedDialog();
					}
				}
			}
		};
	
	private void selectBuyData() {
		// Asks for confirmation before buying. On Yes it requests the purchase with the item's
		// market content id and no developer payload. A false return sends an error notice and
		// shows the not-supported dialog, and the "Request Purchase." notice is sent in both
		// outcomes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Resources resources = getResources();
		MarketDataListItem item = getCurrentItem();
		String title = "";
		String message = resources.getString(R.string.text_select_buy_data, item.getContentName());
		String buttonYes = resources.getString(R.string.text_yes);
		String buttonNo = resources.getString(R.string.text_no);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MarketDataListItem item = getCurrentItem();
				
				if (!billing_supported) {
					ShowCommonDialog.inAppBillingNotSupportErrorDialog(DataMarketActivity.this);
				} else {
					String market_contentid = item.getAMContentId();
					String devInfo = null;
					if (!mTenorinPaymentService.requestPurchase(market_contentid, devInfo)) {
						// State送信
						putStateServer("Request Purchase error.", STATE_NOTICE_PRI_ERR);
						ShowCommonDialog.inAppBillingNotSupportErrorDialog(DataMarketActivity.this);
					}
					// State送信
					putStateServer("Request Purchase.", STATE_NOTICE_PRI_INFO);
				}
			}
		});
		builder.setNegativeButton(buttonNo, null);
		AlertDialog alertDialog = builder.create();
		alertDialog.setInverseBackgroundForced(true);
		alertDialog.show();
	}
	
	private void showDownloadFinishedDialog() {
		// contentId is taken when the dialog is built, so Play opens the content that was
		// downloaded. Play saves it as the current content, finishes and starts the viewer
		// activity by class name with an asset page URI; Close or cancel return to the list.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Resources resources = getResources();
		final String contentId = getCurrentItem().getContentId();
		final String contentName = getCurrentItem().getContentName();
		String message = resources.getString(R.string.text_download_complete, contentName);
		builder.setMessage(message);
		builder.setPositiveButton(resources.getString(R.string.text_play), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				SettingsManager.setCurrentContents(DataMarketActivity.this, contentId);

				finish();
				
				Intent intent = new Intent();
				intent.setClassName(DataMarketActivity.this, "com.lanretix.ar.satch.satchviewer.SatchMainActivity");
				intent.setData(Uri.parse("file:///android_asset/html/tenorin/front.html"));
				startActivity(intent);
			}
		});
		builder.setNegativeButton(resources.getString(R.string.text_close), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setCurrentState(mListState);
			}
		});
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setCurrentState(mListState);
			}
		});
		builder.setCancelable(true);
		
		AlertDialog alertDialog = builder.create();
		alertDialog.setInverseBackgroundForced(true);
		alertDialog.show();
	}
	
	private void showErrorDialogSdFull() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		Resources resources = getResources();
		alertDialogBuilder.setMessage(resources.getString(R.string.text_error_full_microsd));
		alertDialogBuilder.setPositiveButton(resources.getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setInverseBackgroundForced(true);
		alertDialog.show();
	}
	
	private void showDownloadFailedDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		Resources resources = getResources();
		alertDialogBuilder.setMessage(resources.getString(R.string.text_download_failed));
		alertDialogBuilder.setPositiveButton(resources.getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setInverseBackgroundForced(true);
		alertDialog.show();
	}
	
	private void showDeadConnectionDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		Resources resources = getResources();
		alertDialogBuilder.setMessage(resources.getString(R.string.text_dead_connection));
		alertDialogBuilder.setPositiveButton(resources.getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
	
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setInverseBackgroundForced(true);
		alertDialog.show();
	}
	
	private void showCompleteBuyContentDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		String contentName = getCurrentItem().getContentName();
		Resources resources = getResources();
		String message = resources.getString(R.string.text_complete_buy_data, contentName);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(resources.getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setInverseBackgroundForced(true);
		alertDialog.show();
	}
	
	private void showCertificationErrorDialog() {
		// OK, cancelling and a SEARCH key-down each call logout. SEARCH is consumed on both down
		// and up, and MENU is also consumed on one device model.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		Resources resources = getResources();
		String message = resources.getString(R.string.text_certification_error);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(resources.getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
					}
				});
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				logout();				
			}
		});
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						logout();
					}
					return true;
				} else if (Build.MODEL.equals("ISW11SC") && keyCode == KeyEvent.KEYCODE_MENU) {
					return true;
				}
				return false;
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setInverseBackgroundForced(true);
		alertDialog.show();
	}
	
	private void logout() {
		// Clears the download count, session and stored id, then finishes. The confirmed logout in
		// showConfirmLogoutDialog uses removeSessionId instead and goes on to LaunchActivity.
		SettingsManager.removeDownloadedDataNumber(this);
		SettingsManager.setSessionId(this, null);
		SettingsManager.removeGoogleId(this);
		finish();
	}
	
	private void restoreDatabase() {
		// Runs a transaction restore only until one has succeeded, as recorded by
		// onRestoreTransactionsResponse.
		boolean initialized = getPreferences(MODE_PRIVATE).getBoolean(
				DB_INITIALIZED, false);
		if (!initialized) {
			mTenorinPaymentService.restoreTransactions();
		}
	}

	private void putStateServer(String msg,String pri) {
		// Encrypts the message with KslCipherSystem; when that gives null, nothing is sent.
		// Otherwise it posts the session, priority and cipher text, and mStateNoticeCallback
		// ignores the reply.
		String msgCipher = KslCipherSystem.encryptAuOneId(DataMarketActivity.this, msg);
		if (msgCipher != null) {
	    	String sessionId = SettingsManager.getSessionId(DataMarketActivity.this);
			AbstractContentDownloadTask.Parameter param =
				new AbstractContentDownloadTask.Parameter();
			param.setContentsUrl("https://shop.example/app3/billingsend.php");
			param.addPostValue(new BasicNameValuePair("sid", sessionId));
			param.addPostValue(new BasicNameValuePair("priority", pri));
			param.addPostValue(new BasicNameValuePair("s", msgCipher));
			ContentDownloadStringTask task = new ContentDownloadStringTask(mStateNoticeCallback);
			task.execute(param);
		}
	}

	/**
	 * Handles the reply to getServerConfirm. Code 0 marks the item paid and then asks to overwrite
	 * an existing zip or, if there is none, starts registerDrmData. Code 7 opens login with
	 * RETRY_LOGIN_BILLING_FINISH, and the other listed codes show their dialogs.
	 */
	private AbstractContentDownloadTask.Callback mBillingFinishCallback =
		new AbstractContentDownloadTask.Callback() {

			@Override
			public void onFinish(AbstractContentDownloadTask.Result result) {
				ShowCommonDialog.deleteProgressDialog();
				if(result != null) {
					if(result.getData()==null){
						switch(result.getErrorCode()){
						case 5:
							ShowCommonDialog.noServiceDialog(DataMarketActivity.this);
							break;
						case 3:
							ShowCommonDialog.deadConnecitonDialog(DataMarketActivity.this);
							break;
						case 4:
							ShowCommonDialog.crowdedServerDialog(DataMarketActivity.this);
							break;
						default:
							ShowCommonDialog.connectServerErrorDialog(DataMarketActivity.this);
							break;
						}
					}
					else{
						int errorCode = CheckErrorXmlParser.getErrorCode(result.getData());
						switch(errorCode){
							case 1:
								showCertificationErrorDialog();
								break;
							case 7: {
								Intent intent = new Intent(DataMarketActivity.this, GoogleAccountLoginActivity.class);
								startActivityForResult(intent, RETRY_LOGIN_BILLING_FINISH);
								}
								break;
							case 2:
								ShowCommonDialog.maintenanceServerDialog(DataMarketActivity.this);
								break;
							case 3:
								ShowCommonDialog.deadConnecitonDialog(DataMarketActivity.this);
								break;
							case 0:
								getCurrentItem().setPay(true);
								String fileDir = PathDefines.getDownloadDataDir(DataMarketActivity.this);
					    		String fileName = getCurrentItem().getContentId() + ".zip";
					    		File file = new File(fileDir + "/" + fileName);
					    		boolean downloadFlag = file.exists();
					    		if(downloadFlag){
									showConfirmDownloadDialog();
					    		} else {
									registerDrmData();
					    		}
								break;
							case 4:
								ShowCommonDialog.deadConnecitonDialog(DataMarketActivity.this);
								break;
							case 5:
								ShowCommonDialog.downloadFailedDialog(DataMarketActivity.this);
								break;
						}
					}
				}
			}
		};
	
	/**
	 * Does nothing, so status notices are sent without waiting for or checking a reply.
	 */
	private AbstractContentDownloadTask.Callback mStateNoticeCallback = 
		new AbstractContentDownloadTask.Callback() {

			@Override
			public void onFinish(AbstractContentDownloadTask.Result result) {
			}
		};

	private void showConfirmLogoutDialog() {
		// Yes removes the download count, stored id and session, then shows the completion dialog;
		// No only closes the dialog.
		AlertDialog.Builder selectDialogBuilder = new AlertDialog.Builder(this);
		Resources resources = getResources();
		String message = resources.getString(R.string.text_select_logout);
		String yesText = resources.getString(R.string.text_yes);
		String noText = resources.getString(R.string.text_no);
		selectDialogBuilder.setMessage(message);
		selectDialogBuilder.setPositiveButton(yesText,
				new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SettingsManager.removeDownloadedDataNumber(DataMarketActivity.this);
				SettingsManager.removeGoogleId(DataMarketActivity.this);
				SettingsManager.removeSessionId(DataMarketActivity.this);
				showLogoutCompletionDialog();
			}
		});
		selectDialogBuilder.setNegativeButton(noText, null);
		AlertDialog alertDialog = selectDialogBuilder.create();

		alertDialog.show();
	}
	
	private void showLogoutCompletionDialog() {

		AlertDialog.Builder compDialogBuilder = new AlertDialog.Builder(this);
		Resources resources = getResources();
		String message = resources.getString(R.string.text_logout);
		String okText = resources.getString(R.string.text_ok);
		compDialogBuilder.setMessage(message);
		compDialogBuilder.setPositiveButton(okText,
				new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setClass(DataMarketActivity.this, LaunchActivity.class);
				startActivity(intent);
				finish();
			}
		});
		AlertDialog alertDialog = compDialogBuilder.create();
		alertDialog.show();
	}
}
