package com.lanretix.ar.satch.satchviewer;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretix.ar.satch.satchviewer.api.SatchFragmentListener;
import com.lanretix.ar.satch.satchviewer.device.DeviceMemoryInfo;
import com.lanretix.ar.satch.satchviewer.fragment.AlertDialogFragment;
import com.lanretix.ar.satch.satchviewer.fragment.ProgressDialogFragment;
import com.lanretix.ar.satch.satchviewer.fragment.SatchBaseFragment;
import com.lanretix.ar.satch.satchviewer.fragment.SatchFragmentFactory;
import com.lanretix.ar.satch.satchviewer.fragment.SmlViewFragment;
import com.lanretix.ar.satch.satchviewer.global.GAManager2;
import com.lanretix.ar.satch.satchviewer.model.SireParam;
import com.lanretix.ar.satch.satchviewer.model.SmlPackage;
import com.lanretix.ar.satch.satchviewer.model.SmlParam;
import com.lanretix.ar.satch.satchviewer.top.UserProfileDialog;
import com.lanretix.ar.satch.satchviewer.util.BookmarkUtils;
import com.lanretix.ar.satch.satchviewer.util.DebugUtils;
import com.lanretix.ar.satch.satchviewer.util.FileUtil;
import com.lanretix.ar.satch.satchviewer.util.ImageUtil;
import com.lanretix.ar.satch.satchviewer.util.Log;
import com.lanretix.ar.satch.satchviewer.util.PathDefines;
import com.lanretix.ar.satch.satchviewer.util.SireUtil;
import com.lanretix.ar.satch.satchviewer.view.SireSearchingAnimView;
import com.lanretix.ar.satch.satchviewer.view.ViewType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several overrides do their own UI work and then call the SmlBaseActivity implementation, so
 * dropping those super calls also drops the base handling.
 */
public class SatchMainActivity extends SmlBaseActivity
{
	public static final String CNAME = SatchMainActivity.class.getSimpleName();
	
	/**
	 * Compared with the "requestcode" string extra of a share result after it is parsed to an int;
	 * these are not startActivityForResult codes.
	 */
	private static final int REQUEST_FACEBOOK = 1;
	private static final int REQUEST_TWITTER = 2;
	/**
	 * Intent extra key, namespaced by class name, for a Bundle that becomes the first arguments of
	 * the SmlViewFragment.
	 */
	public static final String KEY_SML_PARAM = CNAME + ".smlparam";

	/**
	 * startActivityForResult codes; onActivityResult handles MOVIE_REQUEST, SHARE_REQUEST and
	 * BOOKMARK_REQUEST.
	 */
	final int SHARE_REQUEST = 128;
	final int HELP_REQUEST = 132;
	final int BOOKMARK_REQUEST = 133;
	final int SELECTOR_REQUEST = 134;
	final int MOVIE_REQUEST = 135;

	private static final String sSatch_scheme = "satch";
	
	/**
	 * Ids given to the two code-built containers, used both as fragment transaction targets and
	 * for findFragmentById, so they must differ.
	 */
	private static final int FRAGMENT_SML_VIEW = 1;
	private static final int FRAGMENT_SATCH_VIEW = 2;
	
	/**
	 * Fragment-manager tags; dialogs are found by tag in getProgressDialog and getAlertDialog, and
	 * onDialogClicked and onDialogCancelled branch on them.
	 */
	private static final String TAG_PROGRESS_PAGE_LOADING = "page_loading";
	private static final String TAG_PROGRESS_PICTURE_TAKING = "picture_taking";
	private static final String TAG_PROGRESS_CONTENT_DOWNLOADING = "content_downloading";
	private static final String TAG_PROGRESS_CONTENT_UNZIP = "content_unzip";
	private static final String TAG_PROGRESS_CONTENT_LOADING = "content_loading";
	private static final String TAG_PROGRESS_PRESET_EXTRACT = "preset_extract";
	private static final String TAG_ALERT_TOP_CONFIRM = "top_confirm";
	private static final String TAG_ALERT_CALLED_SML = "sml_alert";
	/**
	 * Holds the same string as TAG_ALERT_TOP_CONFIRM, so tag comparisons cannot tell these two
	 * dialogs apart.
	 */
	private static final String TAG_ALERT_ERROR_USE_DFUSION = "top_confirm";
	private static final String TAG_ALERT_BOOKMARK_CONFIRM = "bookmark_confirm";
	private static final String TAG_ALERT_SIMPLE_FINISH = "simple_finish";
	
	/**
	 * Item ids offset from Menu.FIRST; onMenuItemSelected switches on these values.
	 */
	private static final int MENU_ID_MENU1 = Menu.FIRST + 1;
	private static final int MENU_ID_MENU2 = Menu.FIRST + 2;
	private static final int MENU_ID_MENU3 = Menu.FIRST + 3;
	
	/**
	 * Set only in onChangeViewRequested; its getNeedSystemUI gates progress dialogs and its
	 * getKeepAspect turns on photo cropping.
	 */
	private SmlParam mCurrentParam;
	private SatchFragmentFactory mSatchViewFactory;
	/**
	 * Deferred preset state: onCreate sets these when the search preset file is not on disk yet,
	 * viewWillAppear starts the extraction, and the extraction's main-thread callback clears
	 * isNeedPresetLoad.
	 */
	private String mPresetType;
	private String mPresetEntryPath;
	/**
	 * Results can arrive before onResume, so a URL from onActivityResult waits here until
	 * viewWillAppear loads and clears it.
	 */
	private String mCallbackUrl;
	/**
	 * dispatchKeyEvent swallows every key for 500 ms after this time.
	 */
	private long mLastResumedTime;
	/**
	 * True from onResume until onPause or onSaveInstanceState; while false, dialogs are not shown
	 * or dismissed and most callbacks return early.
	 */
	private boolean isResumed;
	/**
	 * Screenshot of the web layer, taken just before a camera capture so the overlay can be merged
	 * onto the photo; null when the web fragment is not visible.
	 */
	private Bitmap mHtmlCacheBitmap;
	private boolean isNeedPresetLoad;
	
	/**
	 * mSearchParam is passed on to doVisionSearch; mLastSearchTimestamp limits accepted search
	 * requests to one per 10 seconds.
	 */
	private JSONObject mSearchParam;
	private long mLastSearchTimestamp;
	/**
	 * Layout currently applied; null is handled the same as WEBVIEW by changeLayout.
	 */
	private ViewType mCurrentType;
	
	private FrameLayout mMainFrameLayout;
	private FrameLayout mSatchViewContainer;
	private FrameLayout mSmlViewContainer;
	private RelativeLayout mTapImageContainer;

	private LinearLayout mLinearLayout;

	private ImageButton mShareButton;
	private ImageButton mTopButton;
	private ImageButton mBookmarkButton;
	
	private Button mUsageButton;

	private Button mImageListButton;
	
	/**
	 * Tap target and label inflated from sire_layout; touching the image starts a search.
	 */
	private View mSireTapImage = null;
	private View mSireTapText = null;
	
	/**
	 * Re-entry guards for capture and search; onResume clears all but isPreparingContents, which
	 * only the content-progress callbacks change.
	 */
	private boolean isTakingScreenshot = false;
	private boolean isTakingPicture = false;
	private boolean isVisionSearching = false;
	private boolean isPushedHardwareCameraButton = false;
	private boolean isPreparingContents = false;
	/**
	 * Only one toast is kept, so a new one cancels the one still showing.
	 */
	private Toast mToast;
	/**
	 * Set when onResume runs behind the keyguard; viewWillAppear is then deferred until the window
	 * next gains focus.
	 */
	private boolean wasLocked;
	/**
	 * Shared layout params for every full-size addView into mMainFrameLayout.
	 */
	private final ViewGroup.LayoutParams FULL_SCREEN = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

	private SireSearchingAnimView mSireSearchingAnimView;
	
	private View mFooterView;	// Footerレイアウト
	
	/**
	 * Holds the inflated sire_layout; it enters the view tree only when changeLayout shows a
	 * search type.
	 */
	private RelativeLayout mScanControllerContainer;

	/**
	 * Set when the usage or image-list button loads a page; while true every key event and dialog
	 * cancel is ignored, until onPageFinished or onResume clears it.
	 */
	private boolean isBackLock = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Maps the launch intent's data URI to the "url" argument of the web fragment, builds the
		// container views, and adds the web fragment; the camera fragment comes later through
		// onChangeViewRequested.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.viewer);
		((GAManager2)getApplication()).setContext(SatchMainActivity.this);
		
		mSatchViewFactory = new SatchFragmentFactory();
		Bundle args = null;
		
		if (getIntent() != null)
		{
			args = getIntent().getBundleExtra(KEY_SML_PARAM);
			if (args == null)
				args = new Bundle();

			// Only a non-null data string changes "url"; with no data the web fragment gets just
			// the KEY_SML_PARAM bundle or an empty one.
			String scheme = getIntent().getScheme();
			String data = getIntent().getDataString();
			if (data != null)
			{
				if (sSatch_scheme.equals(scheme))
				{
					args.putString("url",
							data.replaceFirst(sSatch_scheme, "http"));
				}
				else if ("content".equals(scheme))
				{
					args.putString("url", data.replaceFirst(
						"content://com.android.htmlfileprovider", "file://"));
				}
				
				else if ("file".equals(scheme))
				{
					// With a "preset" extra only "search" is handled; any other preset value
					// leaves "url" unset.
					String presetType = getIntent().getStringExtra("preset");
					if (presetType != null)
					{
						if ("search".equals(presetType))
						{
							mCurrentType = ViewType.SEARCH;
							File content = new File(data.replace("file://", ""));
							if (content.exists())
							{
								args.putString("url", data);
							}
							else
							{
								// The file is missing, so the entry URL is saved and extraction
								// runs from viewWillAppear.
								isNeedPresetLoad = true;
								mPresetType = presetType;
								mPresetEntryPath = data;
							}
						}
					}
					else
					{
						args.putString("url", data);
					}
				}
				else
				{
					args.putString("url", data);
				}
			}
		}
		
		mMainFrameLayout = (FrameLayout) findViewById(R.id.MainFrameLayout);
		// Containers are built in code with fixed ids so fragment transactions can target them
		// before they are attached in onStart.
		mSatchViewContainer = new FrameLayout(getApplicationContext());
		mSatchViewContainer.setContentDescription("SatchViewContainer");
		mSatchViewContainer.setId(FRAGMENT_SATCH_VIEW);

		mLinearLayout = new LinearLayout(getApplicationContext());
		mLinearLayout.setContentDescription("FrontLinearLayout");
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		// With weight sum 1.0 and the child's weight 1.0, the web container takes the whole
		// column.
		mLinearLayout.setWeightSum(1.0f);
		
		mSmlViewContainer = new FrameLayout(getApplicationContext());
		mSmlViewContainer.setContentDescription("SmlViewContainer");
		mSmlViewContainer.setId(FRAGMENT_SML_VIEW);
		mLinearLayout.addView(mSmlViewContainer, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

		
		// setupLayout must run first, since setupFooter uses the buttons it looks up.
		setupLayout();
		setupFooter();
		
		// setup sml fragment
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		SmlViewFragment smlView = new SmlViewFragment();
		smlView.setArguments(args);
		// The web fragment is added only here; later changes swap only the FRAGMENT_SATCH_VIEW
		// fragment.
		ft.replace(FRAGMENT_SML_VIEW, smlView);
		ft.commit();
		
		SharedPreferences prefs = getSharedPreferences("satchviewer", Context.MODE_PRIVATE);
		// The profile dialog opens whenever this flag is unset; the flag is not written here.
		if (!prefs.getBoolean(getString(R.string.SHARED_KEY_IS_AFTER_2ND_TIME_LAUNCH), false)) {
			UserProfileDialog dialog = new UserProfileDialog(this);
			dialog.show();
		}
	}

	@Override
	protected void onStart() {
		// The camera container is added first so it is drawn behind the web column; onStop removes
		// both so the next onStart can add them again.
		mMainFrameLayout.addView(mSatchViewContainer, FULL_SCREEN);
		mMainFrameLayout.addView(mLinearLayout, FULL_SCREEN);
		super.onStart();
		
		// Listeners are attached on every start and removed in onStop by releaseCallbacks.
		setupCallbacks();
		
	}
	
	private void setupLayout()
	{
		mFooterView = (LinearLayout)findViewById(R.id.menuLayout);

		mShareButton = ((ImageButton) findViewById(R.id.takePicture));
		mTopButton = ((ImageButton) findViewById(R.id.topButton));
		mBookmarkButton = ((ImageButton) findViewById(R.id.bookmarkButton));
		
		mTapImageContainer = new RelativeLayout(getApplicationContext());
		
		mSireSearchingAnimView = new SireSearchingAnimView(getApplicationContext());
		
		mScanControllerContainer = new RelativeLayout(getApplicationContext());
		
		// Inflated into a detached container; changeLayout adds it to the frame only for search
		// types.
		getLayoutInflater().inflate(R.layout.sire_layout, mScanControllerContainer);
		
		mSireTapText = ((TextView) mScanControllerContainer.findViewById(R.id.tap_txt));
		
		mSireTapImage = mScanControllerContainer.findViewById(R.id.sire_tap_img);
		
		TextView header = ((TextView) mScanControllerContainer.findViewById(R.id.text_header));
		// Header grows by 10 px, and the usage button takes the enlarged size, so a 30 px header
		// makes both 40 px.
		header.setTextSize(TypedValue.COMPLEX_UNIT_PX, header.getTextSize()+10);
		
		
		mUsageButton = ((Button) mScanControllerContainer.findViewById(R.id.button_usage));
		mUsageButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, header.getTextSize());
		mUsageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blocks keys and dialog cancels until the usage page finishes loading.
				isBackLock = true;
				SmlViewFragment smlView = getSmlView();
				// Switching to WEBVIEW first removes the search overlays so the loaded page is
				// visible.
				changeLayout(ViewType.WEBVIEW);
				smlView.loadUrl(getResources().getString(R.string.SIRE_USAGE_URL));
				
			}
		});
		
		mImageListButton = ((Button) mScanControllerContainer.findViewById(R.id.button_image_list));
		// The image-list button grows by 4 px from its own size, not from the header.
		mImageListButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mImageListButton.getTextSize()+4);
		mImageListButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isBackLock = true;
				SmlViewFragment smlView = getSmlView();
				changeLayout(ViewType.WEBVIEW);
				smlView.loadUrl("http://content.app-host.example/scan/imglist.html");
				
			}
			
		});		
	}
	
	private void setupFooter()
	{
		mTopButton.setImageResource(R.drawable.footer_home);
		mBookmarkButton.setImageResource(R.drawable.footer_bookmark);
	}
	
	private void setupCallbacks()
	{
		// Returning true consumes the whole gesture; the flag lets only the first touch event of
		// the gesture start a screenshot.
		mSireTapImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isVisionSearching) {
					isVisionSearching = true;
					takeScreenshot();
				}
				return true;
			}
		});
		
		mShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag stays set until onTakePictureFinished or onResume clears it, so
				// repeated taps do not start parallel captures.
				if(!isTakingPicture) {
					isTakingPicture = true;
					takePicture();
				}
			}
		});
		
		mTopButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showConfirmTopDialog();
				
			}
		});
		
		mBookmarkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The menu's item index comes back in onDialogClicked: 0 adds the current page to
				// history, 1 opens BookmarkActivity.
				AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
				builder.setTitle(R.string.BOOKMARK_MENU_TITLE).setItems(R.array.bookmarkmenulist);
					
				AlertDialogFragment alert = builder.create();
				alert.show(getSupportFragmentManager(), TAG_ALERT_BOOKMARK_CONFIRM);
				
			}
		});				
	}
	
	private void releaseCallbacks()
	{
		// Undoes setupCallbacks; called from onStop.
		mSireTapImage.setOnTouchListener(null);
		mShareButton.setOnClickListener(null);
		mTopButton.setOnClickListener(null);
		mBookmarkButton.setOnClickListener(null);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Start of the 500 ms window in which dispatchKeyEvent drops keys.
		mLastResumedTime = System.currentTimeMillis();
		isResumed = true;

		// Any capture, search or back lock left from before the pause is abandoned, so the guards
		// are reset.
		isTakingPicture = false;
		isTakingScreenshot = false;
		isVisionSearching = false;
		isBackLock = false;
		isPushedHardwareCameraButton = false;
		
		KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		// Behind the keyguard the page is not shown yet; onWindowFocusChanged calls viewWillAppear
		// once focus returns.
		if(!km.inKeyguardRestrictedInputMode()) {
			viewWillAppear();
		} else {
			wasLocked = true;
		}
		
		// Runs after isResumed is set because dismissDialog does nothing while it is false.
		dismissDialog(getProgressDialog(TAG_PROGRESS_PICTURE_TAKING));
	}
	
	private void viewWillAppear() {
		// Reapplies the layout for the saved type, which may have been changed by
		// onActivityResult.
		changeLayout(mCurrentType);
		
		if (mCallbackUrl != null) {
			getSmlView().loadUrl(mCallbackUrl);
			mCallbackUrl = null;
		}
		
		final Handler handler = new Handler();
		
		// After a 300 ms delay on the main thread, starts a preset extraction that onCreate
		// deferred.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isNeedPresetLoad)
				{
					startExtractPreset(mPresetType, mPresetEntryPath);
				}
			}
		} , 300);
		
		// The resource value is in megabytes, matching checkStorageAvailability; a shortfall shows
		// the low-memory dialog through onLowMemory.
		boolean storageCheck = checkStorageAvailability(Long.parseLong(getString(R.string.alert_memory_size)));
		if (!storageCheck)
			onLowMemory();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Completes the view setup that onResume skipped while the screen was locked.
		if (hasFocus && wasLocked) {
			wasLocked = false;
			viewWillAppear();
		}
		
		if (getSmlView() != null) {
			getSmlView().onWindowFocusChanged(hasFocus);
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The dismissal must come before isResumed is cleared, since dismissDialog needs it true;
		// clearing it then stops fragment transactions after state is saved.
		dismissDialog(getProgressDialog(TAG_PROGRESS_PICTURE_TAKING));
		isResumed = false;
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		isResumed = false;
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// Overlays and listeners are detached and the frame emptied so onStart can add the
		// containers again without a parent conflict.
		removeAllSearchView();
		releaseCallbacks();
		
		mMainFrameLayout.removeAllViews();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		mTapImageContainer.removeAllViews();
		mLinearLayout.removeAllViews();
		
		mMainFrameLayout.removeAllViews();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any activity result ends a hardware camera key press, so the key can trigger a capture
		// again.
		isPushedHardwareCameraButton = false;
		if (requestCode == MOVIE_REQUEST) {
			if (resultCode == RESULT_OK) {
				// The "after" URL opens in an external viewer when "external" is true, otherwise
				// in the web layer.
				String next = data.getStringExtra("after");
				if (next != null && next.length() >= 1) {
					boolean isExternalBrowse = data.getBooleanExtra("external", false);
					
					if (isExternalBrowse) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(next));
						startActivity(i);
					} else {
						SmlViewFragment smlView = getSmlView();
						changeLayout(ViewType.WEBVIEW);
						smlView.loadUrl(next);		
					}					
				}
			}
		} else {
			// A URL built from a share or bookmark result is stored in mCallbackUrl for
			// viewWillAppear rather than loaded here.
			String url = null;
			
			if (requestCode == SHARE_REQUEST && resultCode == RESULT_OK) {
				String requestcode = data.getStringExtra("requestcode");
			    String callbackurl = data.getStringExtra("callbackurl");

			    String facebookId = data.getStringExtra("facebookuserid");
			    String twitterId = data.getStringExtra("twitteruserid");
			    String tweetId = data.getStringExtra("tweetid");

			    boolean result = data.getBooleanExtra("result", true);
			    // A result of false sends the user to SelectorActivity with CLEAR_TOP and finishes
			    // this activity.
			    if (!result) {
			    	Intent intent = new Intent(super.getApplication(), SelectorActivity.class);
			    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	intent.putExtra("INTENT_BACK_FROM_OTHER_ACTIVITY", true);
			    	startActivity(intent);
			    	finish();
			    }

			    if (callbackurl != null) {					
					// Picks the query separator, so "cb.html" gets "?type=mail" and "cb.html?x=1"
					// gets "&type=mail".
					String addParam = "?";
					if (callbackurl.indexOf("?") != -1) { 
						addParam = "&";
					}

			        // The string extra is parsed as an int: 1 adds content and type fields for
			        // REQUEST_FACEBOOK, 2 adds user, content and type fields for REQUEST_TWITTER,
			        // any other value adds type=mail.
			        switch (Integer.valueOf(requestcode).intValue()) {
			        case REQUEST_FACEBOOK:
			        	url = callbackurl + addParam + "contentid=" + facebookId + "&type=facebook";
			        	break;
			        case REQUEST_TWITTER:
			        	url = callbackurl + addParam + "userid=" + twitterId +"&contentid=" + tweetId + "&type=twitter";
			        	break;
			        default:
			        	url = callbackurl + addParam + "type=mail";
			        	break;
			        }
				}
			}
			if (requestCode == BOOKMARK_REQUEST && resultCode == RESULT_OK) {
				String callbackurl = data.getStringExtra("callbackurl");
				if(!TextUtils.isEmpty(callbackurl))
				{
					url = callbackurl;
				}
				mSatchViewContainer.setVisibility(View.GONE);
				// Setting the type here makes the next viewWillAppear apply the web layout before
				// loading the bookmark.
				mCurrentType = ViewType.WEBVIEW;

			}
			if (!TextUtils.isEmpty(url))
			{
				mCallbackUrl = url;
			}
		}		
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Drops keys for 500 ms after resume, for example a key released as another activity
		// closes.
		if (System.currentTimeMillis() - mLastResumedTime < 500) {
			return true;
		}
		
		if (isBackLock) {
			return true;
		}
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			// Only the key release acts: it goes back in web history or finishes the activity; the
			// press returns false.
			if (event.getAction() == KeyEvent.ACTION_UP)
			{
				SmlViewFragment smlView = getSmlView();
				if (smlView.canGoBack())
				{
					smlView.goBack();
					return true;
				}
				else
				{
					finish();
				}
			}
			return false;
		}
		else if (
				(event.getKeyCode() == KeyEvent.KEYCODE_CAMERA || event.getKeyCode() == KeyEvent.KEYCODE_FOCUS) ) {
			// Camera and focus keys start a capture unless one is running, the key already fired,
			// or content is still being prepared.
			if (!isTakingPicture && !isPushedHardwareCameraButton && !isPreparingContents) {
				isTakingPicture = true;
				isPushedHardwareCameraButton = true;
				takePicture();
			}
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}

	private void addSireSearchingAnimation()
	{
		if (mSireSearchingAnimView != null && mSireTapImage != null) {
			// Each view is removed before being added, because addView fails for a view that
			// already has a parent.
			mMainFrameLayout.removeView(mTapImageContainer);
			mSireTapImage.setVisibility(View.INVISIBLE);
			mSireTapText.setVisibility(View.INVISIBLE);
			mMainFrameLayout.removeView(mSireSearchingAnimView);
			mMainFrameLayout.addView(mSireSearchingAnimView, FULL_SCREEN);
		}
	}

	private void removeSireSearchingAnimation(boolean isSuccess)
	{
		if (mSireSearchingAnimView != null && mSireTapImage != null) {
			mMainFrameLayout.removeView(mSireSearchingAnimView);
			mMainFrameLayout.removeView(mTapImageContainer);
			// On failure the tap container returns on top so the user can try again; on success it
			// stays off.
			if (isSuccess == false) {
				mMainFrameLayout.addView(mTapImageContainer);
				mTapImageContainer.setVisibility(View.VISIBLE);
				mSireTapImage.setVisibility(View.VISIBLE);
				mSireTapText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void removeAllSearchView() {
		mMainFrameLayout.removeView(mScanControllerContainer);
		mMainFrameLayout.removeView(mTapImageContainer);
		mMainFrameLayout.removeView(mSireSearchingAnimView);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_ID_MENU1, 0, R.string.option_menu_top);
		menu.add(0, MENU_ID_MENU2, 0, R.string.option_menu_reload);
		menu.add(0, MENU_ID_MENU3, 0, R.string.option_menu_help);
		
		menu.findItem(MENU_ID_MENU1).setIcon(R.drawable.settings_ic_menu_home_stt);
		menu.findItem(MENU_ID_MENU2).setIcon(R.drawable.ic_menu_rotate_cus);
		menu.findItem(MENU_ID_MENU3).setIcon(R.drawable.settings_ic_menu_help_stt);
		
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_ID_MENU1:
			showConfirmTopDialog();
			break;

		case MENU_ID_MENU2:
			SmlViewFragment smlView = getSmlView();
			smlView.reload();
			break;

		case MENU_ID_MENU3:
			Intent intent = new Intent(this, HelpActivity.class);
			intent.putExtra("contenturl", "http://viewer-help.example/help_android/index.html");
			startActivity(intent);
			break;

		default:
			return super.onMenuItemSelected(featureId, item);
		}
		
		return true;
	}

	@Override
	public void onPageStarted(String url)
	{
		// No loading dialog for the preset entry page, which has its own extraction dialog, or
		// while paused; the tag lookup stops duplicates.
		if (!url.equals(mPresetEntryPath) && isResumed)
		{
			ProgressDialogFragment dialog = getProgressDialog(TAG_PROGRESS_PAGE_LOADING);
			if (dialog == null)
			{
				Bundle args = new Bundle();
				args.putString("message", "Loading");
				showProgressDialog(args, TAG_PROGRESS_PAGE_LOADING);
				// showProgressDialog has already flushed once; a true result here is only logged.
				if (getSupportFragmentManager().executePendingTransactions()) {
					Log.w("ExecutePendingTransactions true");
				}
			}
		}
		super.onPageStarted(url);
	}

	@Override
	public void onPageFinished(String url, boolean hasCanceled)
	{
		// Also dismisses the preset-extraction dialog, so an extraction counts as done when its
		// entry page finishes loading.
		dismissDialog(getProgressDialog(TAG_PROGRESS_PRESET_EXTRACT));
		dismissDialog(getProgressDialog(TAG_PROGRESS_PAGE_LOADING));
		super.onPageFinished(url, hasCanceled);
		isBackLock = false;
	}
	
	@Override
	public boolean onWillLoadWithInBrowser(String url)
	{
		boolean result = false;
		
		String presetEntryPath = PathDefines.getPresetLoadEntryPath(getApplicationContext(), "search");
		File indexFile = new File(presetEntryPath);
		String indexPath = new StringBuilder("file://").append(presetEntryPath).toString();
		
		// For the search preset index, returns true after starting extraction when the file is
		// missing and false when it exists; super is not asked about that URL.
		if (url.equals(indexPath) )
		{
			if (!indexFile.exists()) {
				result = true;
				
				startExtractPreset("search", url);
			}
		}
		else
		{
			result =  super.onWillLoadWithInBrowser(url);
		}
		return result;
	}

	@Override
	public void onContentLoadChanged(SatchFragmentListener.TaskType type, int taskId, int status, int progress)
	{
		// システムUIが必要な場合のみダイアログの表示を行う。
		if (isResumed && mCurrentParam.getNeedSystemUI()) {
			switch (type) {
			case Download:
				// A download start blocks hardware camera capture; it is unblocked when an unzip
				// or content load reaches 100, not when the download ends.
				isPreparingContents = true;
				handleContentDownloadProgress(taskId, status, progress);
				break;
				
			case Unzip:
				handleContentUnzipProgress(taskId, status, progress);
				if (progress == 100) {
					isPreparingContents = false;
				}
				break;
				
			case ContentLoad:
				handleContentLoadProgress(taskId, status, progress);
				if (progress == 100) {
					isPreparingContents = false;
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean onChangeViewRequested(SmlParam smlParam)
	{
		// While paused the request is refused and nothing changes.
		if (!isResumed) {
			return false;
		}
		
		mCurrentParam = smlParam;
		ViewType type = smlParam.getViewType();
		boolean result = false;
		
		SatchBaseFragment currentSatchView = getSatchView();
		// For non-search types, a request equal to the current camera fragment's arguments returns
		// false without rebuilding it; search types are always rebuilt.
		if (!isSearchView(type) && currentSatchView != null) {
			Bundle currentArgs = currentSatchView.getArguments();
			if (currentArgs != null)
			{
				if (smlParam.equals(currentArgs))
				{
					return result;
				}
			}
		}
		
		String presetEntryPath = PathDefines.getPresetLoadEntryPath(getApplicationContext(), "search");
		File indexFile = new File(presetEntryPath);
		String indexPath = new StringBuilder("file://").append(presetEntryPath).toString();
		// If the request targets the search preset index and the file is missing, extraction runs
		// first and its loadUrl brings the page in later.
		if (!indexFile.exists() && smlParam.getUrl().equals(indexPath)) {
			startExtractPreset("search", indexPath);
			result = true;
		}
		else
		{
			// The layout change and clearSvArea run even when the factory returns null;
			// mCurrentType and the super call happen only when a fragment was created.
			changeLayout(type);
			
			SmlViewFragment smlView = getSmlView();
			smlView.clearSvArea();

			SatchBaseFragment satchView = mSatchViewFactory.create(type);
			if (satchView != null) {
				satchView.setArguments(smlParam.getBundle());
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(FRAGMENT_SATCH_VIEW, satchView);
				ft.commit();
				
				mCurrentType = type;
				result = super.onChangeViewRequested(smlParam);
			}
			
		}
		
		return result;
	}

	@Override
	public boolean onTakePictureRequested(JSONObject param)
	{
		boolean result = true;
		// Returns false when a capture is already in progress.
		if (!isTakingPicture) {
			isTakingPicture = true;
			takePicture();
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public void doAutoFocus(JSONObject param) {
		SatchBaseFragment satchView = getSatchView();
		if (satchView != null) {
			satchView.doAutoFocus();
		}
	}

	private void changeLayout(ViewType type)
	{
		// Orientation is released on every layout change, so only PALM keeps portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		if (type == null || type == ViewType.WEBVIEW) {
			removeAllSearchView();
			mFooterView.setVisibility(View.VISIBLE);
			mSmlViewContainer.setVisibility(View.VISIBLE);
			mSatchViewContainer.setVisibility(View.VISIBLE);
			
		}
		else if (type == ViewType.SIRE ||
				type == ViewType.SEARCH ||
				type == ViewType.SEARCH_DEBUG)
		{
			// Search types hide the web column and footer; the scan controller is added again on
			// top and removeSireSearchingAnimation(false) puts the tap target above it.
			onShowSystemUIRequested();
			mFooterView.setVisibility(View.GONE);
			mSmlViewContainer.setVisibility(View.INVISIBLE);
			mSatchViewContainer.setVisibility(View.VISIBLE);
			mMainFrameLayout.removeView(mScanControllerContainer);
			mMainFrameLayout.addView(mScanControllerContainer);
			removeSireSearchingAnimation(false);
			
		}
		else 
		{
			if (type == ViewType.PALM) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			removeAllSearchView();
			mSatchViewContainer.setVisibility(View.VISIBLE);
			mSmlViewContainer.setVisibility(View.VISIBLE);
			mFooterView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onGoingTo(Intent where)
	{
		if (!isResumed) {
			return false;
		}
		
		// WHERE_TO_GO codes: 8 opens the share screen for a result, 4 sends the same data URI to
		// SatchVideoActivity, and other intents start as they are.
		int togo = where.getIntExtra(SmlViewFragment.WHERE_TO_GO, -1);
		boolean success = false;
		
		if (togo == 8) {
			startActivityForResult(where, SHARE_REQUEST);
			return true;
		}
		
		try
		{
			if (togo == 4) {
				Intent newIntent = new Intent(getApplicationContext(), SatchVideoActivity.class);
				newIntent.setData(where.getData());

				where = newIntent;
			}
			startActivity(where);
			success = true;

		}
		catch (ActivityNotFoundException e)
		{
			// A missing target activity shows an error toast chosen by code; unlisted codes get a
			// generic message and the method returns false.
			switch (togo)
			{
			case 1:
				Toast.makeText(this, R.string.main_error_google_play,
						Toast.LENGTH_LONG).show();
				break;

			case 2:
				Toast.makeText(this, R.string.main_error_au_market,
						Toast.LENGTH_LONG).show();
				break;

			case 4:
				Toast.makeText(this, R.string.main_error_movie_player,
						Toast.LENGTH_LONG).show();
				break;

			case 8:
				// NOP
				break;

			default:
				Toast.makeText(this, R.string.main_error_app,
						Toast.LENGTH_LONG).show();
				break;
			}
		}
		return success;
	}

	@Override
	public boolean onAlertRequested(JSONObject param)
	{
		boolean result = false;
		
		try
		{
			// getString throws for a missing key, so a param without "pos-cb", "neg-cb", "neu-cb"
			// or "origine_url" shows no dialog and returns false, even when the negative or
			// neutral button is left out.
			String title = param.getString("title");
			String message = param.getString("message");
			String posMessage = param.getString("positive");
			String negMessage = param.optString("negative", null);
			String neuMessage = param.optString("neutral", null);
			
			String posCB = param.getString("pos-cb");
			String negCB = param.getString("neg-cb");
			String neuCB = param.getString("neu-cb");
			String origUrl = param.getString("origine_url");
			
			Bundle cbs = new Bundle();
			cbs.putString("pos-cb", posCB);
			cbs.putString("neg-cb", negCB);
			cbs.putString("neu-cb", neuCB);
			cbs.putString("origine_url", origUrl);
			
			// Only one alert with this tag is shown at a time; an older one is dismissed first.
			if (getAlertDialog(TAG_ALERT_CALLED_SML) != null) {
				dismissDialog(getAlertDialog(TAG_ALERT_CALLED_SML));
			}
			
			AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
			builder.setTitle(title).setMessage(message)
					.setPositiveText(posMessage);
			if (negMessage != null)
				builder.setNegativeText(negMessage);
			if (neuMessage != null)
				builder.setNeutralText(neuMessage);
			// The callbacks and origin URL travel with the dialog and come back in
			// onDialogClicked.
			builder.setParams(cbs);
			
			AlertDialogFragment alert = builder.create();
			alert.show(getSupportFragmentManager(), TAG_ALERT_CALLED_SML);
			
			result = true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	public boolean onToastRequested(JSONObject param)
	{
		boolean result = false;
		
		if (isResumed)
		{
			try
			{
				String mode = param.getString("mode");
				int length;
				// "long" gives LENGTH_LONG and any other mode LENGTH_SHORT; a missing key is
				// caught and returns false.
				if (mode.equals("long")) {
					length = Toast.LENGTH_LONG;
				}
				else
				{
					length = Toast.LENGTH_SHORT;
				}

				showToast(param.getString("message"), length);
				
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	@Override
	public boolean onHideSystemUIRequested() {
		// Hides the scan controls and brings the footer back; onShowSystemUIRequested does the
		// reverse.
		mTapImageContainer.setVisibility(View.INVISIBLE);
		mSireSearchingAnimView.setVisibility(View.INVISIBLE);
		mUsageButton.setVisibility(View.INVISIBLE);
		mImageListButton.setVisibility(View.INVISIBLE);
		mFooterView.setVisibility(View.VISIBLE);
		mScanControllerContainer.setVisibility(View.INVISIBLE);
		return super.onHideSystemUIRequested();
	}

	@Override
	public boolean onShowSystemUIRequested() {
		// Removing and adding the tap container again puts it on top of the frame.
		mMainFrameLayout.removeView(mTapImageContainer);
		mMainFrameLayout.addView(mTapImageContainer);
		
		mTapImageContainer.setVisibility(View.VISIBLE);
		mSireSearchingAnimView.setVisibility(View.VISIBLE);
		mUsageButton.setVisibility(View.VISIBLE);
		mImageListButton.setVisibility(View.VISIBLE);
		mFooterView.setVisibility(View.GONE);
		mScanControllerContainer.setVisibility(View.VISIBLE);
		return super.onShowSystemUIRequested();
	}
	
	@Override
	public boolean onEnqueueCommand(String command, String[] commandParams)
	{
		boolean result = false;
		
		SatchBaseFragment satchView = getSatchView();
		if (satchView != null)
		{
			// Commands go to the camera fragment when one exists, otherwise to the base activity.
			result = satchView.enqueueCommand(command, commandParams);
		}
		else
		{
			result =  super.onEnqueueCommand(command, commandParams);
		}
		return result;
	}

	@Override
	public boolean onSendComponentMessage(JSONObject param)
	{
		String targetComponent = param.optString("component", "");
		boolean result = false;
		
		// Only "ARComponent" messages are forwarded, and only when a camera fragment exists;
		// anything else returns false.
		if("ARComponent".equals(targetComponent))
		{
			JSONObject componentParam = param.optJSONObject("param");
			SatchBaseFragment satchView = getSatchView();
			if(satchView != null)
			{
				result = satchView.sendComponentMessage(componentParam);
			}
		}
		return result;
	}

	@Override
	public boolean onBookmarkRequested(SmlPackage bookmark)
	{
		if (!isResumed) {
			return false;
		} else {
			return super.onBookmarkRequested(bookmark);
		}
	}
	
	@Override
	public void onTakePictureStarted()
	{
		if (isResumed)
		{
			// This dialog is dismissed in onTakePictureFinished, onResume or onSaveInstanceState.
			Bundle args = new Bundle();
			args.putString("message", getResources().getString(R.string.take_picture_loading));
			ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(args);
			dialog.show(getSupportFragmentManager(), TAG_PROGRESS_PICTURE_TAKING);
			
			super.onTakePictureStarted();
		}
	}
	
	@Override
	public void onTakePictureFinished(final byte[] jpeg)
	{
		// While paused the capture is discarded and only the guard is cleared.
		if (!isResumed) {
			isTakingPicture = false;
		} else {
			dismissDialog(getProgressDialog(TAG_PROGRESS_PICTURE_TAKING));

			Calendar myCal = Calendar.getInstance();
			DateFormat myFormat = new SimpleDateFormat("yyyy_MMdd_HHmm");
			// File-name stamp in yyyy_MMdd_HHmm form, used only for the debug copy.
			String myName = myFormat.format(myCal.getTime());
			
			final File outFile = PathDefines.getPictureImageCacheFile(getApplicationContext());

			Bitmap decoded = null;
			
			if (jpeg != null) {
				decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, null);
				// Crops the photo to match the web overlay only when the param asks for kept
				// aspect, the type is not PALM and an overlay was captured.
				if (mCurrentParam != null && mCurrentParam.getKeepAspect() && 
						mCurrentType != ViewType.PALM && mHtmlCacheBitmap != null) {
					
					if (mHtmlCacheBitmap != null) {
						Log.d(String.format(
							"html w:%d,h:%d", mHtmlCacheBitmap.getWidth(),
							mHtmlCacheBitmap.getHeight()));
					}					
					
					// Scales the overlay to the photo's width; a 1080x1920 photo with a 540x800
					// overlay gives aspect 2.0 and scaled height 1600, so 320 rows are cut and the
					// photo becomes 1080x1600.
					float aspect = (float) decoded.getWidth() / mHtmlCacheBitmap.getWidth();
					int footerHideHeight = decoded.getHeight()
							- (int) (mHtmlCacheBitmap.getHeight() * aspect);
					
					if (footerHideHeight > 0) {
						decoded = Bitmap.createBitmap(decoded, 0, 0,
								decoded.getWidth(), decoded.getHeight()
										- footerHideHeight);
					} else {
						// When nothing needs cutting, height is scaled by the container's shape; a
						// 720x1280 photo, a 540x960 overlay and a 720x1400 frame give target 1280,
						// divisor 1400, and height 1280*1280/1400 = 1170 in integer math.
						int frameWidth = mSatchViewContainer.getWidth();
						int frameHeight = mSatchViewContainer.getHeight();
						int target = (decoded.getWidth() * mHtmlCacheBitmap
								.getHeight()) / mHtmlCacheBitmap.getWidth();
						int clippedHeight = (decoded.getHeight() * target)
								/ ((decoded.getWidth() * frameHeight) / frameWidth);

						decoded = Bitmap.createBitmap(decoded, 0, 0,
								decoded.getWidth(), clippedHeight);
					}
				}
			}// if jpeg

			// The overlay and the photo, either of which may be null, are combined into one
			// bitmap; a null result ends the capture.
			Bitmap captured = ImageUtil.createMixedBitmap(mHtmlCacheBitmap, decoded,
					true, false, true);
			if (captured != null) {
				if (mHtmlCacheBitmap != null) {

				} else {

				}
				DebugUtils.fileOutput("satch_" + myName + ".jpg", captured);

				boolean saved = false;
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(outFile);
					saved = captured.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
				} catch (Exception e) {
					saved = false;
					e.printStackTrace();
				}finally{
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							saved = false;
							e.printStackTrace();
						}
					}
					// The merged bitmap is recycled in finally whether or not saving worked.
					captured.recycle();
				}

				// If the JPEG was not written, the share screen is not opened and capture is
				// allowed again.
				if (!saved) {
					isTakingPicture = false;
					return;
				}

				
				Handler handler = new Handler();
				// Posting with zero delay starts the share screen after this callback returns; the
				// guard is cleared at that point.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isTakingPicture = false;
						Intent intent = new Intent();
						intent.putExtra("type", "vision");
						intent.putExtra("image", outFile.getPath());

						SmlViewFragment smlView = getSmlView();
						// Share parameters from the web page are added to the intent when the
						// fragment provides them.
						if (smlView != null && smlView.getShareParam() != null) {
							intent.putExtras(smlView.getShareParam());
						}

						intent.setClass(getApplicationContext(),
								SnsShareActivity.class);

						startActivityForResult(intent, SHARE_REQUEST);
					}
				}, 0);
			} else {
				isTakingPicture = false;
			}
		}
	}
	
	@Override
	public void onScreenshotStarted() {
		if (!isResumed) {
			return;
		}
		
		super.onScreenshotStarted();
	}
	
	@Override
	public void onScreenshotFinished(byte[] jpeg) {
		// While paused the frame is dropped and both search guards are cleared, so a new search
		// can start after resume.
		if (!isResumed) {
			this.isTakingScreenshot = false;
			this.isVisionSearching = false;
			return;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Bitmap captured = ImageUtil.createMixedBitmap(mHtmlCacheBitmap, jpeg, true, false, true);
		if (captured == null) {
			isTakingScreenshot = false;
			isVisionSearching = false;
			return;
		}
		// Scaled to a fixed 240x320 without filtering or keeping aspect, so a 1080x1920 frame
		// becomes 240x320, then stored as a JPEG at quality 100 in memory.
		Bitmap resized = Bitmap.createScaledBitmap(captured, 240, 320, false);
		resized.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		
		// The searching animation replaces the tap target until onVisionSearchFinished removes it.
		addSireSearchingAnimation();
		
		captured.recycle();
		resized.recycle();
		
		// Vision 検索処理実行
		SmlViewFragment smlView = getSmlView();
		smlView.doVisionSearch(baos.toByteArray(), mSearchParam);
		
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Only the screenshot guard is cleared; isVisionSearching stays set until the search
		// finishes.
		isTakingScreenshot = false;
	}

	@Override
	public void onVisionSearchStarted() {
		if (!isResumed) {
			isVisionSearching = false;
			return;
		}

		((GAManager2)getApplication()).sendEvent(GAManager2.Action.SIRE_REQUEST);

		super.onVisionSearchStarted();
	}
	
	@Override
	public void onVisionSearchFinished(final int status, final String response, boolean isOverThresholdMode)
	{
		// Cleared before the isResumed check so a search that ends while paused still allows the
		// next one.
		isVisionSearching = false;
		
		if (!isResumed) {
			return;
		}
		else
		{
			try
			{
				// A null response restores the tap UI; otherwise it is tried as a JSON object,
				// then as a JSON array, then with SireUtil.parseResult.
				if (response == null) {
					removeSireSearchingAnimation(false);
				}
				else
				{
					try {
						JSONObject respJson = new JSONObject(response);
						getSmlView().callJavascript("onSvSearchFinish", respJson);
						removeSireSearchingAnimation(false);
					} catch (JSONException e) {
						e.printStackTrace();

						try {
							JSONObject respJson = new JSONObject();
							// An array is wrapped before it goes to JavaScript, so "[1,2]" is
							// passed as {"result":[1,2]}.
							JSONArray respArray = new JSONArray(response);
							respJson.put("result", respArray);
							
							getSmlView().callJavascript("onSvSearchFinish", respJson);
							removeSireSearchingAnimation(false);
						} catch (JSONException exp) {
							exp.printStackTrace();
							SireParam sireParam = SireUtil.parseResult(response);
							
							if (sireParam != null) {
								// A parsed result with no object shows not-found and brings the
								// tap target back.
								if (!sireParam.isResultObjExist()) {
									removeSireSearchingAnimation(false);
									Toast.makeText(getApplicationContext(), R.string.sire_not_found, Toast.LENGTH_SHORT).show();
								}
								else
								{
									// A hit vibrates for 300 ms and removes the animation without
									// restoring the tap UI.
									Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
									vibrator.vibrate(300);
									
									removeSireSearchingAnimation(true);
									((GAManager2)getApplication()).sendEvent(GAManager2.Action.SIRE_SUCCESS);
									if (!sireParam.isArContent && !TextUtils.isEmpty(sireParam.webUrl)) {
										if (!TextUtils.isEmpty(sireParam.webUrl)) {
											SmlViewFragment smlView = getSmlView();
											// Debug mode or the SEARCH_DEBUG type also shows the
											// match score.
											if (smlView.isDebugMode() ||
													mCurrentType == ViewType.SEARCH_DEBUG) {
												Toast.makeText(this, "score=" + sireParam.score, Toast.LENGTH_LONG).show();
											}
											String url = sireParam.webUrl;

											// A movie URL plays in SatchVideoActivity for a
											// result; its "after" extra is handled in
											// onActivityResult's MOVIE_REQUEST branch.
											if (sireParam.isMovieUrl) {
												Intent i = new Intent(getApplicationContext(), SatchVideoActivity.class);
												i.setData(Uri.parse(url));

												i.putExtra("loop", sireParam.isMovieLoop);
												i.putExtra("external", sireParam.isExternalBrowse);
												i.putExtra("after", sireParam.afterWebUrl);
												startActivityForResult(i, MOVIE_REQUEST);
											} else {
												((GAManager2) getApplication())
														.sendEvent(GAManager2.Action.SIRE_MOVE, url);
												// An http or https URL not marked external loads in
												// the web layer; anything else goes through
												// onGoingTo, which shows a toast when no activity
												// can open it.
												if (sireParam.isHttpOrHttpsUrl && !sireParam.isExternalBrowse) {
													changeLayout(ViewType.WEBVIEW);
													smlView.loadUrl(url);
												} else {
													Intent i = new Intent(
															Intent.ACTION_VIEW,
															Uri.parse(sireParam.webUrl));
													onGoingTo(i);
												}
											}

										}
									} else {
										// AR content, or a result without a web URL, goes to
										// JavaScript as the parsed result object.
										getSmlView().callJavascript("onSvSearchFinish", sireParam.resultObj);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any other failure in this chain brings back the tap target and shows not-found.
				e.printStackTrace();
				
				removeSireSearchingAnimation(false);
				showToast(R.string.sire_not_found, Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	public boolean onVisionSearchRequested(JSONObject param)
	{
		long current = System.currentTimeMillis();
		boolean takeScreenshot = false;
		
		// Accepts at most one request per 10 seconds: requests at 0 and 10001 ms are accepted, one
		// at 4000 ms returns false; the timestamp changes only on acceptance.
		if (current - mLastSearchTimestamp > 10000)
		{
			mLastSearchTimestamp = current;
			mSearchParam = param;
			// The page is told the search began before the screenshot is taken.
			getSmlView().callJavascript("onSvSearchStart", param);
			takeScreenshot = takeScreenshot();
		}
		
		return takeScreenshot;
	}

	@Override
	public void onLowMemory()
	{
		CommonDialog.showLowMemoryDialog(this);
		super.onLowMemory();
	}

	@Override
	public void onConnectivityDisable()
	{
		CommonDialog.showNoNetworkDialog(this);
	}

	@Override
	public void onSatchEvent(String eventName, JSONObject param) {
		SmlViewFragment smlView = getSmlView();
		if (smlView != null) {
			smlView.callJavascript(eventName, param);
		}
	}

	@Override
	public void onError(int errorCode) {
		// Both shorter forms pass a null message and false for shutdown.
		onError(errorCode, null, false);
	}
	
	@Override
	public void onError(int errorCode, String message) {
		onError(errorCode, message, false);
	}
	
	@Override
	public void onError(int errorCode, String message, boolean shutdown)
	{
		switch (errorCode) {
		case SatchFragmentListener.ERROR_CAMERA_LONG_OPENED:
			Intent i = new Intent();
			i.setClass(getApplicationContext(), CameraAlertActivity.class);
			startActivity(i);
			break;
		case SatchFragmentListener.ERROR_ILLIGAL_CONTENT:
			// A null message becomes empty; this dialog's positive button finishes the activity
			// through TAG_ALERT_SIMPLE_FINISH.
			String showMessage = message==null ? "" : message;
			showSimpleConfirmAndFinishDialog(showMessage, "OK", false);
			break;			
		case SatchFragmentListener.ERROR_DFUSION_CONTENT:
			showUseDfusionErrorDialog();
			break;
		case SatchFragmentListener.ERROR_CANT_USE_TERMINAL:
			// With no message, the generic content-error string is used.
			String errorMessage = message == null ? getResources().getString(R.string.main_error_content) : message;
			showUseOutTerminalErrorDialog(errorMessage);
			break;
		default:
			break;
		}
	}
	@Override
	public void onUseDfusion()
	{
		showUseDfusionErrorDialog();
	}
	
	@Override
	public void onDialogCancelled(String tag, Bundle args)
	{
		// While a back-locked page is loading, cancelling a dialog has no effect.
		if (isBackLock) {
			return;
		}
		
		// Cancelling the page-loading dialog stops the web load; cancelling a download or unzip
		// dialog only shows an interruption toast.
		if (tag.equals(TAG_PROGRESS_PAGE_LOADING)) {
			getSmlView().stopLoading();
		} else
		if (tag.equals(TAG_PROGRESS_CONTENT_DOWNLOADING)) {
			// ここで「中止」を選択した際の処理
			showToast(R.string.main_error_interruption, Toast.LENGTH_SHORT);
		} else
		if (tag.equals(TAG_PROGRESS_CONTENT_UNZIP)) {
			// ここで「中止」を選択した際の処理
			showToast(R.string.main_error_interruption, Toast.LENGTH_SHORT);
		}
	}
	
	@Override
	public void onDialogClicked(String tag, Bundle args, int which,
			boolean isChecked)
	{
		// The positive button on any dialog using this tag, including the dfusion and terminal
		// error dialogs, leaves for SelectorActivity and finishes.
		if (tag.equals(TAG_ALERT_TOP_CONFIRM)) {
			switch (which)
			{
			case AlertDialog.BUTTON_POSITIVE:
				final Intent intent = new Intent(
						super.getApplication(), SelectorActivity.class);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	intent.putExtra("INTENT_BACK_FROM_OTHER_ACTIVITY", true);
		    	startActivity(intent);
		    	finish();
			}
		} else
		if (!tag.equals(TAG_ALERT_TOP_CONFIRM))
		{
			if (tag.equals(TAG_ALERT_CALLED_SML)) {
				// Callbacks run only if the page that asked for the alert is still loaded;
				// otherwise the click does nothing.
				String origUrl = args.getString("origine_url");
				String currentUrl = getSmlView().getUrl();
				if (origUrl != null && origUrl.equals(currentUrl))
				{
					switch (which)
					{
					case AlertDialog.BUTTON_POSITIVE:
						getSmlView().callJavascript(args.getString("pos-cb"));
						break;
						
					case AlertDialog.BUTTON_NEGATIVE:
						getSmlView().callJavascript(args.getString("neg-cb"));
						break;
					
					case AlertDialog.BUTTON_NEUTRAL:
						getSmlView().callJavascript(args.getString("neu-cb"));
						break;
					}
				}
			}
			else if (tag.equals(TAG_ALERT_BOOKMARK_CONFIRM)) {
				switch (which)
				{
				// Index 0 saves the current page to history under the cache dir; index 1 opens the
				// bookmark list for a result.
				case 0:
					SmlPackage bookmark = getSmlView().createBookmarkPack();
					BookmarkUtils.addHistroy(bookmark, getCacheDir().getPath());
					showToast(R.string.bookmark_add, Toast.LENGTH_SHORT);
					break;
					
				case 1:
					Intent intent = new Intent(super.getApplication(), BookmarkActivity.class);
			    	startActivityForResult(intent, BOOKMARK_REQUEST);
					break;
				}
			}
			else if (tag.equals(TAG_ALERT_SIMPLE_FINISH)) {
				finish();
			}
			
		}

	}
	
	/**
	 * Shows the capture dialog, caches the web layer, then asks the camera fragment to shoot; with
	 * no fragment, or when it refuses, onTakePictureFinished(null) runs at once so the dialog and
	 * guard still go through their normal path.
	 */
	private boolean takePicture()
	{
		boolean result = false;
		
		if (isResumed || isTakingPicture) {
			onTakePictureStarted();
			
			SatchBaseFragment satchView = getSatchView();
			SmlViewFragment smlView = getSmlView();
			if (smlView != null && smlView.getVisibility() == View.VISIBLE) {
				mHtmlCacheBitmap = smlView.getScreenshot(false);
			} else {
				mHtmlCacheBitmap = null;
			}

			
			if (satchView != null) {
				if (!satchView.takePicture(false)) {
					onTakePictureFinished(null);
				}
			}
			else
			{
				onTakePictureFinished(null);
			}
			
			result = true;
		}
		
		return result;
	}

	/**
	 * Same flow as takePicture, ending in onScreenshotFinished; search types ask the camera
	 * fragment for a camera-only frame.
	 */
	private boolean takeScreenshot()
	{
		boolean result = false;
		if (isResumed || isTakingScreenshot) {
			isTakingScreenshot = true;
			onScreenshotStarted();

			SatchBaseFragment satchView = getSatchView();
			SmlViewFragment smlView = getSmlView();
			if (smlView != null && smlView.getVisibility() == View.VISIBLE) {
				mHtmlCacheBitmap = smlView.getScreenshot(false);
			} else {
				mHtmlCacheBitmap = null;
			}
			
			if (satchView != null) {
				boolean cameraOnly = false;
				if (mCurrentType == ViewType.SEARCH || mCurrentType == ViewType.SEARCH_DEBUG) {
					cameraOnly = true;
				}
				
				if (!satchView.takeScreenShot(cameraOnly)) {
					onScreenshotFinished(null);
				}
			}
			else
			{
				onScreenshotFinished(null);
			}
			result = true;
			
		}
		return result;
	}
	
	private boolean isSearchView(ViewType type)
	{
		return type != null && (type == ViewType.SEARCH || type == ViewType.SEARCH_DEBUG);
	}
	
	/**
	 * Returns null until the onCreate transaction has been committed.
	 */
	private SmlViewFragment getSmlView()
	{
		SmlViewFragment f = (SmlViewFragment) getSupportFragmentManager().findFragmentById(FRAGMENT_SML_VIEW);
		return f;
	}
	
	/**
	 * Returns null until onChangeViewRequested has placed a camera fragment.
	 */
	private SatchBaseFragment getSatchView()
	{
		SatchBaseFragment f = (SatchBaseFragment) getSupportFragmentManager().findFragmentById(FRAGMENT_SATCH_VIEW);
		return f;
	}

	private ProgressDialogFragment getProgressDialog(String tag)
	{
		return (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
	}

	private AlertDialogFragment getAlertDialog(String tag)
	{
		return (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
	}
	
	/**
	 * The fragment is removed explicitly so a later lookup by tag returns null; while paused the
	 * dialog is left in place and only a warning is logged.
	 */
	private void dismissDialog(DialogFragment dialog)
	{
		if (isResumed && dialog != null)
		{
			if (dialog.getDialog() != null)
			{
				dialog.dismiss();
			}

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(dialog);
			ft.commit();
		}
		else
		{
			Log.w("Dialog is null. Can't dismiss.");
		}
	}
	
	private void showToast(String message, int length)
	{
		if (mToast != null)
		{
			mToast.cancel();
			mToast = null;
		}
		
		mToast = Toast.makeText(this, message, length);
		mToast.show();
	}
	
	private void showToast(int resId, int length)
	{
		if (mToast != null)
		{
			mToast.cancel();
			mToast = null;
		}
		
		mToast = Toast.makeText(this, resId, length);
		mToast.show();
	}
	
	/**
	 * Flushing at once makes the new dialog visible to tag lookups, which
	 * showSimpleHorizontalProgress and onPageStarted use to avoid duplicates.
	 */
	private void showProgressDialog(Bundle args, String tag)
	{
		if (isResumed)
		{
			ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(args);
			dialog.show(getSupportFragmentManager(), tag);
			getSupportFragmentManager().executePendingTransactions();
		}
		else
		{
			Log.w("Request to show dialog in outstate of Resume.");
		}
	}
	
	private void showConfirmTopDialog()
	{
		if (isResumed)
		{
			AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
			builder.setMessage(R.string.main_confirm_top).setPositiveText(R.string.yes).setNegativeText(R.string.no);
			AlertDialogFragment alert = builder.create();
			alert.show(getSupportFragmentManager(), TAG_ALERT_TOP_CONFIRM);
		}
		else
		{
			Log.w("Request to show dialog in outstate of Resume.");
		}
	}

	private void showSimpleConfirmAndFinishDialog(String message, String buttonMessage, boolean isCancelable)
	{
		if (isResumed)
		{
			AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
			// An empty or null button text falls back to the yes string; blank lines pad the
			// message.
			String btnText = TextUtils.isEmpty(buttonMessage) ?
					getResources().getString(R.string.yes) : buttonMessage;
			builder.setMessage("\n" + message + "\n").setPositiveText(btnText);
			builder.setCancelable(isCancelable);
			
			AlertDialogFragment alert = builder.create();
			alert.show(getSupportFragmentManager(), TAG_ALERT_SIMPLE_FINISH);
		}
		else
		{
			Log.w("Request to show dialog in outstate of Resume.");
		}
	}
	
	private void showUseDfusionErrorDialog()
	{
		if (isResumed)
		{
			AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
			builder.setMessage(R.string.main_error_content_older).
				setPositiveText(R.string.yes);
			AlertDialogFragment alert = builder.create();
			alert.show(getSupportFragmentManager(), TAG_ALERT_TOP_CONFIRM);
			
		}
		else
		{
			Log.w("Request to show dialog in outstate of Resume.");
		}
	}

	private void showUseOutTerminalErrorDialog(String message)
	{
		if (isResumed)
		{
			AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
			builder.setMessage(message).
				setPositiveText(R.string.yes);
			AlertDialogFragment alert = builder.create();
			alert.show(getSupportFragmentManager(), TAG_ALERT_TOP_CONFIRM);
			
		}
		else
		{
			Log.w("Request to show dialog in outstate of Resume.");
		}
	}
	
	
	private void showSimpleHorizontalProgress(String tag, String message)
	{
		// Does nothing while paused or when a dialog with this tag already exists; style 1 is
		// passed through to ProgressDialogFragment.
		if (isResumed && getProgressDialog(tag) == null)
		{
			Bundle args = new Bundle();
			args.putString("message", message);
			args.putInt("style", 1);
			showProgressDialog(args, tag);

		}
	}
	
	/**
	 * A progress event with no dialog creates one, so a missed start event still shows progress;
	 * finish and cancel dismiss it, and an error also shows a toast.
	 */
	private void handleContentDownloadProgress(int taskId, int status, int progress) {
		String message = getResources().getString(R.string.main_status_content_downloading);

		switch (status) {
		case SatchFragmentListener.LOAD_STARTED:
			showSimpleHorizontalProgress(TAG_PROGRESS_CONTENT_DOWNLOADING, message);
			break;

		case SatchFragmentListener.LOAD_PROGRESS:
			ProgressDialogFragment dialog = getProgressDialog(TAG_PROGRESS_CONTENT_DOWNLOADING);
			if (dialog != null) {
				Log.w("progress update " + progress);
				getProgressDialog(TAG_PROGRESS_CONTENT_DOWNLOADING).updateProgress(progress);
			} else {
				showSimpleHorizontalProgress(TAG_PROGRESS_CONTENT_DOWNLOADING, message);
			}
			Log.w("");
			break;

		case SatchFragmentListener.LOAD_FINISHED:
		case SatchFragmentListener.LOAD_CANCELED:
			dismissDialog(getProgressDialog(TAG_PROGRESS_CONTENT_DOWNLOADING));
			Log.w("");
			break;

		case SatchFragmentListener.LOAD_ERROR:
			dismissDialog(getProgressDialog(TAG_PROGRESS_CONTENT_DOWNLOADING));
			showToast(R.string.main_error_content_dl, Toast.LENGTH_SHORT);
			break;

		default:
			break;
		}
	}

	/**
	 * Works like the download handler for the unzip tag, without an error branch.
	 */
	private void handleContentUnzipProgress(int taskId, int status, int progress) {
		String message = getResources().getString(R.string.main_status_content_expanding);
		
		switch (status) {
		case SatchFragmentListener.LOAD_STARTED:
			showSimpleHorizontalProgress(TAG_PROGRESS_CONTENT_UNZIP, message);
			break;

		case SatchFragmentListener.LOAD_PROGRESS:
			ProgressDialogFragment dialog = getProgressDialog(TAG_PROGRESS_CONTENT_UNZIP);
			if (dialog != null) {
				Log.w("progress update " + progress);
				getProgressDialog(TAG_PROGRESS_CONTENT_UNZIP).updateProgress(progress);
			} else {
				showSimpleHorizontalProgress(TAG_PROGRESS_CONTENT_UNZIP, message);
			}
			Log.w("");
			break;

		case SatchFragmentListener.LOAD_FINISHED:
		case SatchFragmentListener.LOAD_CANCELED:
			dismissDialog(getProgressDialog(TAG_PROGRESS_CONTENT_UNZIP));
			Log.w("");
			break;

		default:
			break;
		}
	}

	/**
	 * Works like the unzip handler for the content-load tag.
	 */
	private void handleContentLoadProgress(int taskId, int status, int progress) {
		String message = getResources().getString(R.string.main_status_content_loading);
		
		switch (status) {
		case SatchFragmentListener.LOAD_STARTED:
			showSimpleHorizontalProgress(TAG_PROGRESS_CONTENT_LOADING, message);
			break;

		case SatchFragmentListener.LOAD_PROGRESS:
			ProgressDialogFragment dialog = getProgressDialog(TAG_PROGRESS_CONTENT_LOADING);
			if (dialog != null) {
				Log.w("progress update " + progress);
				getProgressDialog(TAG_PROGRESS_CONTENT_LOADING).updateProgress(progress);
			} else {
				showSimpleHorizontalProgress(TAG_PROGRESS_CONTENT_LOADING, message);
			}
			Log.w("");
			break;

		case SatchFragmentListener.LOAD_FINISHED:
		case SatchFragmentListener.LOAD_CANCELED:
			dismissDialog(getProgressDialog(TAG_PROGRESS_CONTENT_LOADING));
			Log.w("");
			break;

		default:
			break;
		}
	}
	
	/**
	 * Shows a non-cancelable dialog (only while resumed), unzips the preset on a worker thread,
	 * then loads the entry URL on the main thread; onPageFinished dismisses the dialog when that
	 * page loads.
	 */
	private void startExtractPreset(final String type, final String entryPointPath)
	{
		long start = System.currentTimeMillis();
		Bundle args = new Bundle();
		args.putString("message",
				getResources().getString(R.string.setting_initialize));
		args.putBoolean("cancelable", false);

		final ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(args);
		if (isResumed)
			dialog.show(getSupportFragmentManager(), TAG_PROGRESS_PRESET_EXTRACT);

		// Created on the calling main thread, so the posted completion runs there and may touch
		// fragments.
		final Handler handler = new Handler();

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final String presetPath = PathDefines.getPresetZipPath(getApplicationContext(), type);
				
				final File unzipTarget = PathDefines.getPresetCopyingDir(getApplicationContext());
				
				// The whole unzip runs off the main thread; the copying dir is its target.
				FileUtil.Unzip(PathDefines.getPresetInputStream(getApplicationContext(), presetPath), unzipTarget);
				
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Cleared only after the unzip returns, so a resume during extraction does
						// not start a second one.
						isNeedPresetLoad = false;
						Log.w("dissmiss init dialog");
						if (getSmlView() != null) {
							getSmlView().loadUrl(entryPointPath);
						}
					}
				});
			}
		});

		thread.start();
	}
	
	private boolean checkStorageAvailability(long limitSize) {
		// Free space in megabytes by two divisions by 1024, so 3,221,225,472 bytes gives 3072; an
		// ArithmeticException leaves 0, which fails any positive limit.
		long storageAvailableSize = 0; 
		try{
			if(DeviceMemoryInfo.canUseExternalMemory()){
				storageAvailableSize = 
						(DeviceMemoryInfo.getExteranlMemoryAvailableSize() / 1024 / 1024);
			}else{
				storageAvailableSize =
						(DeviceMemoryInfo.getInternalMemoryAvailableSize() / 1024 / 1024);
			}
		}catch(ArithmeticException e){
			
		}
		return (limitSize <= storageAvailableSize);
	}
	
	/**
	 * Registered only through registBatteryInfo.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// バッテリー情報は取得のみで表示は行わない
				intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
				intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
				intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
				intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0);
				intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
				intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
				intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			}
		}

	};

	public void registBatteryInfo() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);

		registerReceiver(mBroadcastReceiver, filter);

	}

	/**
	 * Must follow registBatteryInfo; unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	public void unregistBatteryInfo() {
		this.unregisterReceiver(this.mBroadcastReceiver);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every touch or key is reported to the camera fragment, if one exists.
		SatchBaseFragment satchView = getSatchView();
		if (satchView != null) {
			satchView.userInputNotify();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SatchBaseFragment satchView = getSatchView();
		
		if (satchView != null) {
			// The activity handles this configuration change itself, so the camera fragment is
			// told the new configuration directly.
			satchView.changeRotation(newConfig);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Permission results go to both fragments, camera first, whichever one made the request.
		SatchBaseFragment currentSatchView = getSatchView();
		if (currentSatchView != null) {
			currentSatchView.onLocalRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		SmlViewFragment smlView = getSmlView();
		if(smlView != null) {
			smlView.onLocalRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
