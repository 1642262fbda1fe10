/*
 * Serves as the app's top screen, a hub that hands URLs to SatchMainActivity, whether they come
 * from an incoming intent, a local broadcast, a button, a dialog or an activity result. onResume
 * wires the buttons, loads banner data and starts a 5-second network poll that refetches banners
 * whenever connectivity flips; onPause stops the pager and the poll. The banner carousel is driven
 * by mHandler: one self-reposting runnable advances the ViewPager, and page changes update
 * mPagerIndex, which redraws the dots and arrows. The first window-focus callback runs a one-time
 * startup: preset cleanup, a first-launch profile dialog, then GCM sync followed by the info and
 * update downloads.
 */
package com.lanretix.ar.satch.satchviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanretix.ar.barcodereader.activity.BarcodeScanActivity;
import com.lanretix.ar.satch.satchviewer.device.DeviceMemoryInfo;
import com.lanretix.ar.satch.satchviewer.gcm.GcmConfirmationDialog;
import com.lanretix.ar.satch.satchviewer.gcm.GcmManager;
import com.lanretix.ar.satch.satchviewer.global.GAManager2;
import com.lanretix.ar.satch.satchviewer.task.SimpleDownloadTask;
import com.lanretix.ar.satch.satchviewer.top.BannerPagerAdapter;
import com.lanretix.ar.satch.satchviewer.top.BannerPagerAdapter.BannerInfo;
import com.lanretix.ar.satch.satchviewer.top.InfoUtils;
import com.lanretix.ar.satch.satchviewer.top.UserProfileDialog;
import com.lanretix.ar.satch.satchviewer.util.Log;
import com.lanretix.ar.satch.satchviewer.util.NetworkUtils;
import com.lanretix.ar.satch.satchviewer.util.PathDefines;
import com.lanretix.ar.satch.satchviewer.util.PermissionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectorActivity extends Activity
{
	public static final String INTENT_EXTRA_BACK_FROM_OTHER_ACTIVITY = "INTENT_BACK_FROM_OTHER_ACTIVITY";

	/**
	 * Request codes compared against requestCode in onActivityResult; of these, only
	 * SETTING_REQUEST and HELP_REQUEST are passed to startActivityForResult in this class.
	 */
	final int SHARE_REQUEST = 128;

	final int DECOAR_REQUEST = 129;

	final int GALLERY_REQUEST = 130;

	final int QRCODE_REQUEST = 132;

	final int HELP_REQUEST = 133;
	final int SETTING_REQUEST = 134;

	/**
	 * Only MENU_ID_MENU1 is added in onCreateOptionsMenu; MENU_ID_MENU2 is matched in
	 * onMenuItemSelected and does nothing there.
	 */
	private static final int MENU_ID_MENU1 = 2;
	private static final int MENU_ID_MENU2 = 3;

	/**
	 * Gate for the scan, image-list, news and settings buttons; it is cleared when
	 * SettingsActivity starts, so further taps do nothing until onActivityResult sets it back to
	 * true.
	 */
	private boolean touchFlag = true;

	private ImageButton mButtonLeft;
	private ImageButton mButtonRight;
	private ImageButton mButtonNews;
	private ImageButton mButtonOther;

	private LinearLayout mCarouselLayout;
	private ViewPager mPagerBanner;
	/**
	 * Milliseconds between automatic page switches, taken from the banner JSON "duration" or set
	 * to 5000 when that is missing.
	 */
	private int mBannerDuration;
	/**
	 * Page shown by the banner pager, mirrored from ViewPager in onPageSelected; the dot highlight
	 * and the arrow visibility are both computed from it.
	 */
	private int mPagerIndex = 0;
	/**
	 * Null means the banners still have to be downloaded; getBanners reuses a non-null list, and
	 * NetworkMonitorTask sets it back to null to force a refetch.
	 */
	private ArrayList<BannerInfo> mBannerList = null;
	private NetworkMonitorTask mNetworkMonitorTask;

	private boolean isPaused;  // ロード中に onPause() された場合 true

	/**
	 * Created with the no-arg constructor during activity construction, so it is bound to the main
	 * looper and every runnable posted to it runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set once the profile dialog has been shown; mStartupRunnable checks it before showing the
	 * dialog.
	 */
	private boolean isDialogShow = false;

	/**
	 * Held so the anonymous click listeners can pass the activity to PermissionManager.
	 */
	private Activity mActivity;
	/**
	 * Passed to requestCameraPermission; it opens the system details page for this app, addressed
	 * by a "package:<name>" URI, in a new task.
	 */
	private DialogInterface.OnClickListener mSettingButtonListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + getPackageName()));
			myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
			myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(myAppSettings);
		}
	};

	/**
	 * mCameraRequestCode records which button asked for the camera. onRequestPermissionsResult
	 * reads this field, not its own requestCode argument, to decide what to start once permission
	 * is granted.
	 */
	private final int REQUEST_IMASUGU_SCAN = 0;
	private final int REQUEST_BARCODE_READER = 1;
	private int mCameraRequestCode = REQUEST_IMASUGU_SCAN;


	/**
	 * Forwards any data URI to SatchMainActivity right away. The broadcast receiver is registered
	 * here and released in onDestroy, so URL broadcasts are handled for the activity's whole
	 * lifetime, not just while it is resumed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectorlayout);

		// debug用
		long sizeInternal = DeviceMemoryInfo.getInternalMemorySize() / 1024L / 1024L;
		long sizeInternalAva = DeviceMemoryInfo.getInternalMemoryAvailableSize() / 1024L / 1024L;
		long sizeExteranl = DeviceMemoryInfo.getExteranlMemorySize() / 1024L / 1024L;
		long sizeExteranlAva = DeviceMemoryInfo.getExteranlMemoryAvailableSize() / 1024L / 1024L;

		// 外部アプリケーションからのIntent受け取り対応
		// intentのurlがあれば、intentのurl付きでMAIN起動
		final Intent intent = getIntent();
		final Uri uri = intent.getData();
		if (uri != null)
		{
			Intent intentActivity = new Intent(getApplicationContext(), SatchMainActivity.class);
			intentActivity.setData(uri);
			startActivity(intentActivity);
		}

		// ネットワーク状態を監視するTask
		mNetworkMonitorTask = new NetworkMonitorTask(this);

		// Only broadcasts sent through LocalBroadcastManager with exactly this action string reach
		// mMessageReceiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.lanretix.ar.satch.satchviewer.action.VIEW"));

		mActivity = this;
	}

	/**
	 * Shows the GCM confirmation dialog only if it has not been shown before; the user's choice is
	 * then passed to syncWithServer. Otherwise the no-argument sync is used. In both paths
	 * updateAppInfo runs after the sync call, so the info and update downloads wait for the dialog
	 * to close.
	 */
	private void updateGcm() {
		// GCMの端末登録を行う
		final GcmManager gcmManager = GcmManager.getInstance();
		gcmManager.setContext(SelectorActivity.this);

		GcmConfirmationDialog dialog = new GcmConfirmationDialog(SelectorActivity.this);
		if (false == dialog.isShown()) {
			dialog.setOnDismissListener(new GcmConfirmationDialog.OnDismissListener() {

				@Override
				public void onDismiss(boolean isEnabled) {
					gcmManager.syncWithServer(isEnabled);
					updateAppInfo();
				}
			});
			dialog.show();
		} else {
			gcmManager.syncWithServer();
			updateAppInfo();
		}
	}

	/**
	 * Starts two independent downloads; nothing fixes which of their callbacks finishes first.
	 */
	private void updateAppInfo() {
		fetchSatchInfo();
		fetchUpdateInfo();
	}

	/**
	 * Counts as granted only when exactly one result came back and it is PERMISSION_GRANTED; any
	 * other shape, including an empty array from a cancelled request, is only logged.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// 許可された
			// リクエストコードはmCameraRequestCodeに入っている
			if (mCameraRequestCode == REQUEST_IMASUGU_SCAN) {
				startImasuguScan();
			} else if (mCameraRequestCode == REQUEST_BARCODE_READER) {
				startActivity(new Intent(getApplicationContext(), BarcodeScanActivity.class));
			}
		} else {
			// 許可されなかった
			com.lanretix.ar.satch.satchviewer.util.Log.e("permission denied");
		}
	}

	private void startImasuguScan() {
		// ビルトインの"いますぐscan"ドキュメントをメインアクティビティに投げる
		File presetDir = PathDefines.getPresetCopyingDir(getApplicationContext());
		File fileIndex = new File(presetDir, "search/html/index.html");
		if (!fileIndex.exists()) {
			Log.e("Test", "File Not Found! " + fileIndex.getPath());
		}

		final String url = "file://" + fileIndex.getPath();

		Intent intent = new Intent(getApplicationContext(), SatchMainActivity.class);
		intent.setData(Uri.parse(url));
		intent.putExtra("preset", "search");
		startActivity(intent);
	}

	/**
	 * All listeners are set again on every resume, and the banners are reloaded from mBannerList
	 * when it is cached; onPause undoes the pager timer and the network poll started here.
	 */
	@Override
	protected void onResume()
	{
		Log.mem("select activity ---");
		super.onResume();

		isPaused = false;

		ImageButton scanButtonSatch = (ImageButton) findViewById(R.id.satchSireButton);
		scanButtonSatch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// This button needs both a connection and touchFlag; the barcode button below
				// checks neither.
				if (NetworkUtils.isConnectedNetwork(v.getContext()) && touchFlag) {

					final PermissionManager permissionManager = new PermissionManager(mActivity);
					// Must be set before the permission request, because the grant callback reads
					// it to choose the scan.
					mCameraRequestCode = REQUEST_IMASUGU_SCAN;

					// A true return starts the scan at once; otherwise onRequestPermissionsResult
					// can start it later. The analytics view and event are sent in both cases.
					if (permissionManager.requestCameraPermission(mSettingButtonListener)) {
						startImasuguScan();
					}
					final GAManager2 gaMgr = (GAManager2) getApplication();
					gaMgr.sendView("/SireSearch");
					gaMgr.sendEvent(GAManager2.Action.INFO);
				}
			}
		});
		
		ImageButton barcodeButton = (ImageButton) findViewById(R.id.barcodeButton);
		barcodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				final PermissionManager permissionManager = new PermissionManager(mActivity);
				// Marks the barcode reader as the action to resume after a permission grant.
				mCameraRequestCode = REQUEST_BARCODE_READER;

				// カメラ起動
				if (permissionManager.requestCameraPermission(mSettingButtonListener)) {
					startActivity(new Intent(getApplicationContext(), BarcodeScanActivity.class));
				}
				// GA
				final GAManager2 gaMgr = (GAManager2) getApplication();
				gaMgr.sendView("/QRReader");
				gaMgr.sendEvent(GAManager2.Action.INFO);
			}
		});
		
		ImageButton imageListButton = (ImageButton) findViewById(R.id.imageListButton);
		imageListButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (NetworkUtils.isConnectedNetwork(v.getContext())) {
					Intent intent = new Intent(getApplicationContext(), SatchMainActivity.class);
					Uri uri = Uri.parse("http://content.app-host.example/scan/imglist.html");
					intent.setData(uri);
					if (touchFlag) {
						startActivity(intent);
					}
				}
			}
		});
		
		ImageButton setButton = (ImageButton) findViewById(R.id.settingButton);
		setButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				if (touchFlag) {
					startActivityForResult(intent, SETTING_REQUEST);
					touchFlag = false;
					final GAManager2 gaMgr = (GAManager2) getApplication();
					gaMgr.sendView("/Settings");
					gaMgr.sendEvent(GAManager2.Action.INFO);
				}
			}
		});

		// After a manual arrow scroll, the auto-advance timer is removed and reposted, so the next
		// automatic switch comes a full mBannerDuration after the tap.
		mButtonLeft = (ImageButton)findViewById(R.id.buttonLeft);
		mButtonLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				mPagerBanner.arrowScroll(View.FOCUS_LEFT);
				stopPager();
				startPager();
			}
		});
		mButtonRight = (ImageButton)findViewById(R.id.buttonRight);
		mButtonRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				mPagerBanner.arrowScroll(View.FOCUS_RIGHT);
				stopPager();
				startPager();
			}
		});

		mButtonNews = (ImageButton)findViewById(R.id.newsButton);
		mButtonNews.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (NetworkUtils.isConnectedNetwork(v.getContext())) {
					Intent intent = new Intent(getApplication(), SatchMainActivity.class);
					Uri uri = Uri.parse(getResources().getString(R.string.INFO_LIST_URL));
					intent.setData(uri);
					if (touchFlag) {
						startActivity(intent);
					}
				}
			}
		});
		
		mButtonOther = (ImageButton)findViewById(R.id.otherButton);
		mButtonOther.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplication(), SettingsActivity.class);
				if (touchFlag) {
					startActivityForResult(intent, SETTING_REQUEST);
					touchFlag = false;
					final GAManager2 gaMgr = (GAManager2) getApplication();
					gaMgr.sendView("/Settings");
					gaMgr.sendEvent(GAManager2.Action.INFO);
				}
			}
		});
		
		mCarouselLayout = (LinearLayout)findViewById(R.id.carouselLayout);
		mPagerBanner = (ViewPager)findViewById(R.id.viewPager);
		// Keeps up to three pages on each side of the current one alive, so the pages already
		// loaded for nearby banners are not recreated while swiping.
		mPagerBanner.setOffscreenPageLimit(3);
		getBanners();

		final GAManager2 gaMgr = (GAManager2) getApplication();
		gaMgr.setContext(this);
		gaMgr.sendView("/Top");
		gaMgr.sendEvent(GAManager2.Action.INFO);

		// start() does nothing if a timer is already running, so repeated resumes do not stack
		// polls.
		mNetworkMonitorTask.start();
	}
	
	/**
	 * Stops both timer sources so no page switch or network poll runs while the activity is not in
	 * the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		isPaused = true;
		stopPager();
		mNetworkMonitorTask.stop();
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Resizes each image button so its height keeps the drawable's aspect ratio at the view's
	 * current width. For example, a width of 600 with a 300x100 drawable gives 600*100/300 = 200
	 * (integer division). For the barcode button, only the height is derived, and it uses
	 * resolution.x, which still holds the satch button's width.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// ロゴサイズを端末サイズに合わせる
		Point resolution = new Point();
		ImageButton imageViewSatch = (ImageButton) findViewById(R.id.satchSireButton);
		Drawable drawableSatch = imageViewSatch.getDrawable();
		resolution.x = imageViewSatch.getWidth();
		resolution.y = resolution.x * drawableSatch.getIntrinsicHeight() / drawableSatch.getIntrinsicWidth();
		LinearLayout.LayoutParams layoutParamsSatch = new LinearLayout.LayoutParams(resolution.x, resolution.y);
		imageViewSatch.setLayoutParams(layoutParamsSatch);
		imageViewSatch.setVisibility(View.VISIBLE);


		ImageButton imageViewBarcodeButton = (ImageButton) findViewById(R.id.barcodeButton);
		Drawable barcodeDrawable = imageViewBarcodeButton.getDrawable();
		LinearLayout.LayoutParams barcodeLayoutParams = (LinearLayout.LayoutParams)imageViewBarcodeButton.getLayoutParams();
		barcodeLayoutParams.width = imageViewBarcodeButton.getWidth();
		barcodeLayoutParams.height = resolution.x * barcodeDrawable.getIntrinsicHeight() / barcodeDrawable.getIntrinsicWidth();
		imageViewBarcodeButton.setLayoutParams(barcodeLayoutParams);
		imageViewBarcodeButton.setVisibility(View.VISIBLE);
		
		ImageView imageViewCampaign = (ImageView) findViewById(R.id.campaignBanner);
		Drawable drawableCampaign = imageViewCampaign.getDrawable();
		resolution.x = imageViewCampaign.getWidth();
		resolution.y = resolution.x * drawableCampaign.getIntrinsicHeight() / drawableCampaign.getIntrinsicWidth();
		LinearLayout.LayoutParams layoutParamsCampaign = new LinearLayout.LayoutParams(resolution.x, resolution.y);
		imageViewCampaign.setLayoutParams(layoutParamsCampaign);
		imageViewCampaign.setVisibility(View.VISIBLE);

		ImageButton imageViewRequest = (ImageButton) findViewById(R.id.imageListButton);
		Drawable drawableRequest = imageViewRequest.getDrawable();
		resolution.x = imageViewRequest.getWidth();
		resolution.y = resolution.x * drawableRequest.getIntrinsicHeight() / drawableRequest.getIntrinsicWidth();
		LinearLayout.LayoutParams layoutParamsRequest = new LinearLayout.LayoutParams(resolution.x, resolution.y);
		imageViewRequest.setLayoutParams(layoutParamsRequest);
		imageViewRequest.setVisibility(View.VISIBLE);

		ImageButton imageViewNews = (ImageButton) findViewById(R.id.newsButton);
		Drawable drawableNews = imageViewNews.getDrawable();
		resolution.x = imageViewNews.getWidth();
		resolution.y = resolution.x * drawableNews.getIntrinsicHeight() / drawableNews.getIntrinsicWidth();
		LinearLayout.LayoutParams layoutParamsNews = new LinearLayout.LayoutParams(resolution.x, resolution.y);
		imageViewNews.setLayoutParams(layoutParamsNews);
		imageViewNews.setVisibility(View.VISIBLE);

		ImageButton imageViewOther = (ImageButton) findViewById(R.id.otherButton);
		Drawable drawableOther = imageViewOther.getDrawable();
		resolution.x = imageViewOther.getWidth();
		resolution.y = resolution.x * drawableOther.getIntrinsicHeight() / drawableOther.getIntrinsicWidth();
		LinearLayout.LayoutParams layoutParamsOther = new LinearLayout.LayoutParams(resolution.x, resolution.y);
		imageViewOther.setLayoutParams(layoutParamsOther);
		imageViewOther.setVisibility(View.VISIBLE);

		// Posted on every focus change, but mStartupRunnable's own flag lets its body run only the
		// first time.
		mHandler.post(mStartupRunnable);
	}

	/**
	 * Runs once per activity instance: mIsExecuted is set before any work, so later posts from
	 * onWindowFocusChanged return immediately.
	 */
	private Runnable mStartupRunnable = new Runnable() {
		private boolean mIsExecuted = false;

		@Override
		public void run() {
			if (!mIsExecuted) {
				mIsExecuted = true;

				final SharedPreferences preferences = getSharedPreferences("satchviewer", MODE_PRIVATE);
				// A false flag means the preset directory was written by an older install; it is
				// deleted once, then the flag is stored as true so this never repeats.
				final boolean isKurukuruNewVer = preferences.getBoolean("isUpdateKurukuruVer2", false);
				if (!isKurukuruNewVer) {
					// 旧バージョンからアップデートした場合プリセットファイルを消す
					final File copyingDir = PathDefines.getPresetCopyingDir(getApplicationContext());
					if (copyingDir.exists()) {
						com.lanretix.ar.satch.satchviewer.util.FileUtil.deleteDirectory(copyingDir);
						com.lanretix.ar.satch.satchviewer.util.Log.e("delete exists scenario");
					}
					// ファイルを消した後SharedPreferencesの値を変更
					{
						final SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("isUpdateKurukuruVer2", true);
						// commit() writes synchronously, so the flag is on disk before the startup
						// work continues.
						editor.commit();
					}
				}

				final Intent intent = getIntent();
				boolean isBackFromOtherActivity = false;
				if (intent != null) {
					isBackFromOtherActivity = intent.getBooleanExtra(INTENT_EXTRA_BACK_FROM_OTHER_ACTIVITY, false);
				}

				// Skipped when the intent says it came back from another activity or the profile
				// dialog has already been shown, so the first-launch flow and GCM sync only start
				// on a normal launch.
				if ((intent != null) && (false == isBackFromOtherActivity) && (false == isDialogShow)) {
					// userProfile 初回起動時のみダイアログを表示
					boolean isAfter2ndTimeLaunch = preferences.getBoolean(getString(R.string.SHARED_KEY_IS_AFTER_2ND_TIME_LAUNCH), false);
					if (!isAfter2ndTimeLaunch) {
						final UserProfileDialog dialog = new UserProfileDialog(SelectorActivity.this);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								// GCM sync and the info downloads wait until the profile dialog is
								// dismissed, and the update-check timestamp is recorded at that
								// moment.
								updateGcm();
								// 更新チェックは初回起動時にやるのでそこでタイムスタンプ記録
								Globals.saveLastUpdateTimestamp(getApplicationContext(), System.currentTimeMillis());
							}
						});
						dialog.show();
						isDialogShow = true;
					} else {
						updateGcm();
					}
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SHARE_REQUEST) 
		{
			if (resultCode == RESULT_OK) 
			{
				Boolean shareResult;
				try {
					shareResult = data.getExtras().getBoolean("result");
				} catch (NullPointerException ex) {
				}
			}
		}
		
		if (requestCode == DECOAR_REQUEST)
		{
			if (resultCode == RESULT_OK) 
			{
				Boolean decoarResult;
				try {
					decoarResult = data.getExtras().getBoolean("result");
				} catch (NullPointerException ex) {
				}
			}
		}

		// A null data or extras throws NullPointerException, which is caught, so nothing is
		// launched. touchFlag is restored for any result code.
		if (requestCode == QRCODE_REQUEST)
		{
			if (resultCode == RESULT_OK) 
			{
				String qrCodeResult;
				try {
					qrCodeResult = data.getExtras().getString("result");
					Intent intent = new Intent(getApplication(), SatchMainActivity.class);
			    	Uri uri = Uri.parse(qrCodeResult);
			    	intent.setData(uri);
			    	startActivity(intent);
			    	try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			    	touchFlag = true;
				} catch (NullPointerException ex) {
				}
			}
			touchFlag = true;
		}
		
		// Returns from either settings button land here. The "result" string is opened in
		// SatchMainActivity, and touchFlag is set back to true whatever the result code,
		// re-enabling the gated buttons.
		if (requestCode == SETTING_REQUEST)
		{
			if (resultCode == RESULT_OK) 
			{
				String settingResult;
				try {
					settingResult = data.getExtras().getString("result");
					Intent intent = new Intent(getApplication(), SatchMainActivity.class);
			    	Uri uri = Uri.parse(settingResult);
			    	intent.setData(uri);
			    	startActivity(intent);
			    	try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (NullPointerException ex) {
				}
			}
			touchFlag = true;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// オプションメニュー
	//////////////////////////////////////////////////////////////////////////////////////////

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds the single help entry with its custom icon; the super call's return decides whether
		// the menu is shown.
		menu.add(Menu.NONE, MENU_ID_MENU1, Menu.NONE, "ヘルプ");
		menu.findItem(MENU_ID_MENU1).setIcon(R.drawable.ic_menu_help_cus);
		return super.onCreateOptionsMenu(menu);
	}

    /**
     * オプションメニュー押下時ハンドラ
     * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
     */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // The help activity opens only when a network is connected; the item is still reported as
        // handled (true) when offline.
        boolean result = true;
        switch(item.getItemId())
        {
        case MENU_ID_MENU1:
        	if (NetworkUtils.isConnectedNetwork(this)) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), HelpActivity.class);
				startActivityForResult(intent, HELP_REQUEST);
        	}
			break;
        case MENU_ID_MENU2:
			break;
        default:
            result = super.onMenuItemSelected(featureId, item);
            break;
        }
        return result;
    }

    /**
     * Privateメソッド群
     */

	private void fetchUpdateInfo()
	{
		// Reads update.json with optX defaults: timestamp -1, forceUpdate false and packageUrl
		// empty when a key is absent. Any parse error is caught and nothing is saved.
		final SimpleDownloadTask task = new SimpleDownloadTask("https://content.app-host.example/update.json");
		task.setOnCompletedListener(new SimpleDownloadTask.OnCompletedListener()
		{
			@Override
			public void onCompleted(boolean isSuccess, String data)
			{
				if (isSuccess)
				{
					try {
						JSONObject jsonObject = new JSONObject(data);

						long timeStamp = jsonObject.optLong("timestamp", -1);
						boolean isForceUpdate = jsonObject.optBoolean("forceUpdate", false);
						String packageUrl = jsonObject.optString("packageUrl", "");

						// forceUpdateは一度trueになったら解除させないようにする。
						isForceUpdate = isForceUpdate || Globals.getForceUpdate(getApplicationContext());

						// Example: a stored forceUpdate of true combined with a server value of
						// false still saves true, so the flag only ever moves from false to true.
						Globals.savePackageTimestamp(getApplicationContext(), timeStamp);
						Globals.saveUpdatePackageUrl(getApplicationContext(), packageUrl);
						Globals.saveForceUpdate(getApplicationContext(), isForceUpdate);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		task.execute();
	}
	
	private void fetchSatchInfo()
	{
		// A parse failure returns before any dialog is built. Up to two dialogs are then created:
		// a version prompt linking to the store page, and an info message whose button opens the
		// info list.
		final SimpleDownloadTask task = new SimpleDownloadTask(getResources().getString(R.string.INFO_RSS_URL));
		task.setOnCompletedListener(new SimpleDownloadTask.OnCompletedListener()
		{
			@Override
			public void onCompleted(boolean isSuccess, String data)
			{
				if (isSuccess)
				{
					InfoUtils.InfoResult result;
					try {
						result = InfoUtils.parse(getApplicationContext(), data);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					AlertDialog dialogVersion = null;
					AlertDialog dialogInfo = null;

					// バージョン情報
					if (!result.isEmptyVersionInfo())
					{
						dialogVersion = new AlertDialog.Builder(SelectorActivity.this)
							.setTitle(R.string.version_check_title)
							.setMessage(R.string.version_check_message)
							.setPositiveButton(R.string.version_check_update, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
									Uri uri = Uri.parse("market://details?id=com.lanretix.ar.satch.satchviewer");
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							})
							.setNegativeButton(R.string.cancel, null)
							.create();
					}
					// お知らせ
					if (!result.isEmptyMessage())
					{
						AlertDialog.Builder adb = new AlertDialog.Builder(SelectorActivity.this)
								.setTitle(R.string.info_title)
								.setMessage(result.getMessage());
						DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								Intent intent = new Intent(getApplication(), SatchMainActivity.class);
								intent.setData(Uri.parse(getResources().getString(R.string.INFO_LIST_URL)));
								startActivity(intent);
							}
						};
						// Server-supplied button labels are used when present; otherwise the
						// string resources info_detail and ok are used.
						if (result.isEmptyPositive())
							adb.setPositiveButton(R.string.info_detail, l);
						else
							adb.setPositiveButton(result.getPositive(), l);

						if (result.isEmptyNegative())
							adb.setNegativeButton(R.string.ok, null);
						else
							adb.setNegativeButton(result.getNegative(), null);
						dialogInfo = adb.create();
					}
					// Dialogs built while the activity is paused are dropped, not shown later.
					if (!isPaused)
					{
						// dialogInfo is always shown before dialogVersion, so when both exist the
						// version dialog is shown last.
						if ( (null != dialogInfo) && (null != dialogVersion) )
						{
							dialogInfo.show();
							dialogVersion.show();
						}
						else
						{
							if (null != dialogInfo)
								dialogInfo.show();
							if (null != dialogVersion)
								dialogVersion.show();
						}
					}
				}
			}
		});
		task.execute();
	}

	/**
	 * With no cached list, the banner JSON is downloaded and parsed. Otherwise the cached list is
	 * rebound to a new adapter. Both paths reset mPagerIndex to 0, redraw the dots and start the
	 * auto-advance timer.
	 */
	private void getBanners()
	{
		if (mBannerList == null) {
			String urlBanner = makeBannerUrl();
			SimpleDownloadTask downloadTask = new SimpleDownloadTask(urlBanner);
			downloadTask.setOnCompletedListener(new SimpleDownloadTask.OnCompletedListener()
			{
				@Override
				public void onCompleted(boolean isSuccess, String data)
				{
					ArrayList<BannerInfo> list = new ArrayList<BannerInfo>();
					// Fallback interval when the download fails or "duration" is missing or
					// invalid.
					int duration = 5000;

					if (isSuccess) {
						try {
							String str = adjustString(data);
							JSONObject jsonObj = new JSONObject(str);
							// "duration" is read before the array; if it throws, the list stays
							// empty and the bundled default banner is used instead.
							duration = jsonObj.getInt("duration");
							JSONArray jsonArray = jsonObj.getJSONArray("banner");
							for (int i=0; i<jsonArray.length(); i++) {
								BannerInfo bannerInfo = new BannerInfo();
								JSONObject object = jsonArray.getJSONObject(i);
								bannerInfo.imageUrl = object.getString("image");
								bannerInfo.url = object.getString("url");
								list.add(bannerInfo);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Entries parsed before a JSONException stay in the list. Only a completely
					// empty result falls back to the single bundled banner, so the pager always
					// has at least one page.
					if (list.isEmpty()) {
						BannerInfo bannerInfo = new BannerInfo();
						bannerInfo.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.top_default_banner);
						list.add(bannerInfo);
					}

					mPagerBanner.setAdapter(new BannerPagerAdapter(SelectorActivity.this, list));
					mPagerBanner.addOnPageChangeListener(mBannerChangeListener);
					mPagerBanner.setOnTouchListener(mBannerTouchListener);

					mBannerList = list;
					mBannerDuration = duration;
					// A freshly set adapter shows page 0, so the index is reset to match before
					// the dots are drawn.
					mPagerIndex = 0;
					setCarouselLayout();
					startPager();
				}
			});
			downloadTask.execute();
		}
		else
		{
			mPagerBanner.setAdapter(new BannerPagerAdapter(SelectorActivity.this, mBannerList));
			mPagerBanner.addOnPageChangeListener(mBannerChangeListener);
			mPagerBanner.setOnTouchListener(mBannerTouchListener);

			mPagerIndex = 0;
			setCarouselLayout();
			startPager();
		}
	}

	/**
	 * Appends the stored prefecture's 1-based position in profile_prefectures, so the third array
	 * entry gives "?pref=3". A name not in the array yields indexOf -1, and the base URL is
	 * returned without a query.
	 */
	private String makeBannerUrl()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("http://banner.app-host.example/pref_banner/api/get_banner_info.php");

		String prefectureName = getApplicationContext().getSharedPreferences("satchviewer", Context.MODE_PRIVATE).getString("prefecture", "");
		String[] prefectures = getResources().getStringArray(R.array.profile_prefectures);
		List<String> list = new ArrayList<String>(Arrays.asList(prefectures));
		int index = list.indexOf(prefectureName);
		if (index >= 0) {
			sb.append("?pref=").append(index + 1);
		}

		return sb.toString();
	}

	/**
	 * Rebuilds one dot per banner, with the on image at mPagerIndex, then updates the arrows.
	 * Nothing is done when the carousel view is absent.
	 */
	private void setCarouselLayout()
	{
		if (mCarouselLayout != null) {
			mCarouselLayout.removeAllViews();
			if (mBannerList != null && !mBannerList.isEmpty()) {
				for (int i=0; i<mBannerList.size(); i++) {
					ImageView imageView = new ImageView(getApplicationContext());
					imageView.setPadding(10, 0, 10, 0);
					if (mPagerIndex == i) {
						imageView.setImageResource(R.drawable.page_control_dot_on);
					} else {
						imageView.setImageResource(R.drawable.page_control_dot_off);
					}
					mCarouselLayout.addView(imageView, i);
				}
			}
			mCarouselLayout.setVisibility(View.VISIBLE);

			setSwitherVisible();
		}
	}

	private void setSwitherVisible()
	{
		// The 1-based position hides the left arrow on the first page and the right arrow on the
		// last. With 3 banners, page 0 shows only the right arrow and page 2 only the left; a
		// single banner hides both.
		int index = mPagerIndex + 1;
		if (index <= 1) {
			mButtonLeft.setVisibility(View.INVISIBLE);
		} else {
			mButtonLeft.setVisibility(View.VISIBLE);
		}
		if (index >= mBannerList.size()) {
			mButtonRight.setVisibility(View.INVISIBLE);
		} else {
			mButtonRight.setVisibility(View.VISIBLE);
		}
	}

	private ViewPager.OnPageChangeListener mBannerChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int i, float v, int i2) {
		}

		@Override
		public void onPageSelected(int i) {
			// Reads the pager's current item and redraws the dots only when it differs from the
			// stored index.
			int index = mPagerBanner.getCurrentItem();
			if (index != mPagerIndex) {
				mPagerIndex = index;
				setCarouselLayout();
			}
		}

		@Override
		public void onPageScrollStateChanged(int i) {
		}
	};

	private View.OnTouchListener mBannerTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Any touch restarts the countdown. Returning false leaves the event to the ViewPager
			// so swiping still works.
			stopPager();
			startPager();

			return false;
		}
	};

	/**
	 * startPager and stopPager use the same runnable instance, so removeCallbacks clears every
	 * pending post of it, and stop followed by start leaves at most one pending switch.
	 */
	private void startPager()
	{
		mHandler.postDelayed(mPagerSwitcherRunnable, mBannerDuration);
	}

	private void stopPager()
	{
		mHandler.removeCallbacks(mPagerSwitcherRunnable);
	}

	private Runnable mPagerSwitcherRunnable = new Runnable() {
		@Override
		public void run() {

			switchPager();
			// Reposts itself after each switch, so auto-advance continues until stopPager removes
			// it.
			mHandler.postDelayed(this, mBannerDuration);
		}
	};

	/**
	 * Advances one page and wraps from the last page to the first, e.g. with 3 banners index 2
	 * goes to 0 and index 0 to 1. mPagerIndex itself is updated later by onPageSelected, not here.
	 */
	private void switchPager()
	{
		if (mBannerList != null) {
			int max = mBannerList.size();
			int index = mPagerIndex;
			if (mPagerIndex >= mBannerList.size() - 1) {
				mPagerBanner.setCurrentItem(0, true);
			} else {
				mPagerBanner.setCurrentItem(mPagerIndex + 1, true);
			}
		}
	}

	/**
	 * Keeps only the chars whose value is below 0xfde8 and drops every other char before the JSON
	 * is parsed; for example, 0x0041 is kept and 0xFFFF is removed.
	 */
	private String adjustString(String data)
    {
		// 不正な文字列が含まれる対処
		StringBuilder sb = new StringBuilder("");
		char[] chars = data.toCharArray();
		for (int i=0; i<chars.length; i++) {
			if (chars[i] < 0xfde8) {
				sb.append(chars[i]);
			}
		}
		return sb.toString();
    }

	/**
	 * Polls connectivity on the Timer's background thread, first after 5000 ms and then every 5000
	 * ms. Because mIsConnected starts as true, the first check that finds no connection already
	 * counts as a change.
	 */
	private class NetworkMonitorTask
	{
		private static final int TIMER_PERIOD = 5000;

		private Context mContext;
		private Timer mTimer;

		private boolean mIsConnected = true;

		public NetworkMonitorTask(Context context) {
			mContext = context;
		}

		public void start() {
			// Guarded so repeated calls from onResume reuse the running timer.
			if (mTimer == null) {
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						boolean isConnected = NetworkUtils.isConnected(mContext);
						if (isConnected != mIsConnected) {
							// The Timer thread must not touch views, so the banner reset and
							// reload are posted to the main-thread handler.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mBannerList = null;
									getBanners();
								}
							});
						}
						mIsConnected = isConnected;
					}
				}, TIMER_PERIOD, TIMER_PERIOD);
			}
		}

		/**
		 * A cancelled Timer cannot be scheduled again, so the field is cleared and the next
		 * start() creates a new one.
		 */
		public void stop() {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
	}

	// メッセージ受信イベントリスナ
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		// Opens the broadcast's "url" extra in SatchMainActivity; a missing or empty extra is
		// ignored.
		@Override
		public void onReceive(Context context, Intent intent) {

			final String urlString = intent.getStringExtra("url");
			if (!TextUtils.isEmpty(urlString)) {
				// URLが送信されている場合は、それらを開く
				final Intent viewIntent = new Intent(getApplicationContext(), SatchMainActivity.class);
				viewIntent.setData(Uri.parse(urlString));
				startActivity(viewIntent);
			}
		}
	};
}
