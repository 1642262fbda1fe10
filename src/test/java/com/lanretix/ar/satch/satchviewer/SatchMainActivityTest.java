/*
 * Drives the viewer's main activity against StubServer, which setUp starts together with a
 * preference marking a later launch, ample storage and the camera and location permissions. A page
 * talks to the activity through alert messages: call() wraps a function name, its data and a
 * rising request counter in JSON, and alert() hands it to the WebView's chrome client. The
 * activity answers by loading javascript: URLs, read back through lastUrl(). Camera results go
 * straight into the activity's callbacks, started screens are answered through returnFrom(), and
 * slow work such as searches and downloads is awaited with Waits.until.
 */
package com.lanretix.ar.satch.satchviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;

import android.app.KeyguardManager;

import com.lanretix.ar.satch.satchviewer.fragment.CameraFragment;
import com.lanretix.ar.satch.satchviewer.fragment.SmlViewFragment;
import com.lanretix.ar.satch.satchviewer.fragment.StubFragment;
import com.lanretix.ar.satch.satchviewer.fragment.VisionFragment;
import com.lanretix.ar.satch.satchviewer.model.SmlParam;
import com.lanretix.ar.satch.satchviewer.util.BookmarkUtils;
import com.lanretix.ar.satch.satchviewer.view.SvWebView;

import stubserver.StubServer;

/**
 * The viewer as the app starts it: a page's alert("satchViewer:...") reaches the bridge as the
 * WebView hands it to the chrome client; the camera fragment's frames are handed in through the
 * activity's fragment callbacks, as the fragment does.
 */
@RunWith(AppTestRunner.class)
public class SatchMainActivityTest {

	private static final String PAGE = "http://viewer-host.example/sp/index.html";

	private Application app;
	private ActivityController<SatchMainActivity> controller;
	private SatchMainActivity activity;
	/**
	 * Counts bridge calls; each call() sends the next value as cnt, so a test's first call has cnt
	 * 1, which bridge error events echo back as reqCode.
	 */
	private int requests;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// Written before any activity is built, so the very first start already reads the
		// after-second-launch flag as true.
		app.getSharedPreferences("satchviewer", 0).edit()
				.putBoolean(app.getString(R.string.SHARED_KEY_IS_AFTER_2ND_TIME_LAUNCH), true).commit();
		// 100000 blocks on both the data and external storage directories; the low-storage test
		// lowers this to 1 block before it starts the activity.
		storage(100000);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private static void storage(int blocks) {
		// registerStats takes the path, block count, free blocks and available blocks; the same
		// count is used for all three on both directories.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
	}

	private void start(Intent intent) {
		// setup creates, starts and resumes the activity; idle(600) then runs whatever it posted
		// with delays of up to 600 ms.
		controller = Robolectric.buildActivity(SatchMainActivity.class, intent).setup();
		activity = controller.get();
		idle(600);
	}

	private void open(String url) {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private SvWebView web() {
		// The WebView is the view of the fragment with id 1, and the view-mode fragment has id 2;
		// these lookups rely on the activity adding its fragments under those ids.
		return (SvWebView) activity.getSupportFragmentManager().findFragmentById(1).getView();
	}

	private Fragment satchView() {
		return activity.getSupportFragmentManager().findFragmentById(2);
	}

	private String lastUrl() {
		return shadowOf(web()).getLastLoadedUrl();
	}

	private AlertDialog dialog(String tag) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Null when no fragment holds the tag, for example when that dialog was never shown.
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	private ShadowActivity shadow() {
		return shadowOf(activity);
	}

	/** The page's alert(message) as the WebView hands it over. */
	private void alert(String message) {
		SvWebView view = web();
		// JsResult's constructor is not public, so it is called by reflection with a proxy
		// ResultReceiver that ignores confirm and cancel; the tests never check the alert's own
		// result.
		Object receiver = Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { JsResult.ResultReceiver.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				});
		JsResult result = ReflectionHelpers.callConstructor(JsResult.class,
				ClassParameter.from(JsResult.ResultReceiver.class, receiver));
		// Calls onJsAlert on the WebView's chrome client as the WebView does when a page runs
		// alert; idle(100) lets the activity's reply load.
		shadowOf(view).getWebChromeClient().onJsAlert(view, view.getUrl(), message, result);
		idle(100);
	}

	/** satchViewer.f(data) with optional success and failed callbacks. */
	private void call(String function, String data, String success, String failed) throws Exception {
		// For example call("toast", "{}") sends satchViewer: followed by JSON with f toast, d
		// holding the string {} and cnt 1; d stays a string of JSON rather than a nested object.
		JSONObject json = new JSONObject().put("f", function).put("d", data).put("cnt", ++requests);
		if (success != null) {
			// Callbacks are added only when success is given; a null failed name is dropped, since
			// org.json's put removes the key for a null value.
			json.put("success", success).put("failed", failed);
		}
		alert("satchViewer:" + json);
	}

	private void call(String function, String data) throws Exception {
		call(function, data, null, null);
	}

	/** A camera frame showing one of the search server's images. */
	private static byte[] frame(String image) {
		// Loads one of the stub server's search images and re-encodes it as JPEG at quality 90,
		// the byte array the screenshot and picture callbacks receive here.
		Bitmap bitmap = BitmapFactory.decodeFile(StubServer.data("viewer/search/" + image).getPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private void tapToSearch() {
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN at (10, 10) is dispatched, and that is enough for the tap image to
		// start a search.
		activity.findViewById(R.id.sire_tap_img)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	private void returnFrom(Intent started, int result, Intent data) {
		// Pauses, delivers the result and resumes, as when a started screen closes; idle(100) then
		// runs what the activity loads in reply.
		controller.pause();
		shadow().receiveResult(started, result, data);
		controller.resume();
		idle(100);
	}

	private static File find(File dir, String name) {
		// Depth-first search through dir and its subfolders; a null dir, or one that cannot be
		// listed, yields null.
		File[] files = dir == null ? null : dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File found = files[i].getName().equals(name) ? files[i] : find(files[i], name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void presetSearchPageIsUnpackedAndOpened() throws Exception {
		// The preset extra names the bundle to unpack, and the entry page lies under
		// filesDir/preset/search, so it exists only after unpacking; the wait ends once that file
		// URL is loaded.
		final String entry = new File(app.getFilesDir(), "preset/search/html/index.html").getPath();
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + entry)).putExtra("preset", "search"));
		Waits.until("preset page", new Waits.Condition() {
			@Override
			public boolean met() {
				return ("file://" + entry).equals(lastUrl());
			}
		});
		assertTrue(new File(entry).isFile());
	}

	@Test
	public void pageInitSwitchesTheViewMode() throws Exception {
		open(PAGE);
		call("init", "{\"viewtype\":\"search\"}");
		// Search mode shows VisionFragment, hides the menu and shows the tap image.
		assertTrue(satchView() instanceof VisionFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.menuLayout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sire_tap_img).getVisibility());

		call("init", "{\"viewtype\":\"camera\"}");
		assertTrue(satchView() instanceof CameraFragment);
		activity.onUserInteraction(); // a touch before the camera runs
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menuLayout).getVisibility());
		// Camera mode removes the tap image from the view tree altogether.
		assertNull(activity.findViewById(R.id.sire_tap_img));
	}

	@Test
	public void pageCallsToastAndAlertWithCallbacks() throws Exception {
		open(PAGE);
		// A toast with mode long is shown, and the success callback then loads as
		// javascript:shown().
		call("toast", "{\"message\":\"hello\",\"mode\":\"long\"}", "shown()", "notShown()");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:shown()", lastUrl());

		call("alert", "{\"title\":\"t\",\"message\":\"m\",\"negative\":\"No\",\"pos-cb\":\"yes()\",\"neg-cb\":\"no()\"}");
		// The alert is a DialogFragment tagged sml_alert; its negative button loads the neg-cb
		// function.
		dialog("sml_alert").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertEquals("javascript:no()", lastUrl());

		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// watchPositionCmpt starts listening to GPS, and each fix reaches the page as
		// onSvGeoSuccess with its latitude and longitude.
		call("watchPositionCmpt", "{}");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.5);
		here.setLongitude(139.5);
		shadowOf(locations).simulateLocation(here);
		idle(100);
		assertTrue(lastUrl(), lastUrl().startsWith("javascript:onSvGeoSuccess({\"latitude\":35.5,\"longitude\":139.5"));
		// After clearWatchCmpt a new fix at 36.5 is no longer sent, so the last loaded URL still
		// holds 35.5.
		call("clearWatchCmpt", "{\"mode\":\"x\"}");
		here.setLatitude(36.5);
		shadowOf(locations).simulateLocation(here);
		idle(100);
		assertTrue(lastUrl(), lastUrl().contains("35.5"));
	}

	@Test
	public void imageSearchOpensTheMatchedPage() throws Exception {
		open(PAGE);
		call("init", "{\"viewtype\":\"search\"}");
		// A tap starts a search, and the screenshot callback then hands the frame to the stub
		// search server.
		tapToSearch();
		activity.onScreenshotFinished(frame("poster.png"));
		Waits.until("matched page", new Waits.Condition() {
			@Override
			public boolean met() {
				return "http://viewer-host.example/sp/poster/index.html".equals(lastUrl());
			}
		});
		// When the matched page opens, the menu is visible again.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menuLayout).getVisibility());
	}

	@Test
	public void arContentAndListAnswersReachThePage() throws Exception {
		open(PAGE);
		call("init", "{\"viewtype\":\"search\"}");
		tapToSearch();
		activity.onScreenshotFinished(frame("band.png"));
		Waits.until("AR content result", new Waits.Condition() {
			@Override
			public boolean met() {
				// Search answers reach the page through onSvSearchFinish; the band image's answer
				// carries arcontent true, while the frame image's is a list of named results.
				return lastUrl().startsWith("javascript:onSvSearchFinish(") && lastUrl().contains("\"arcontent\":\"true\"");
			}
		});

		tapToSearch();
		activity.onScreenshotFinished(frame("frame.png"));
		Waits.until("list result", new Waits.Condition() {
			@Override
			public boolean met() {
				return lastUrl().startsWith("javascript:onSvSearchFinish({\"result\":[{\"name\":\"frame\"");
			}
		});
	}

	@Test
	public void pictureGoesToTheShareScreenAndItsCallbackIsLoaded() throws Exception {
		open(PAGE);
		call("init", "{\"viewtype\":\"vision\"}");
		// After requestPicture, the picture callback writes the image to a file and starts the
		// share screen with that path, the view type and the current page URL.
		call("requestPicture", "{}");
		activity.onTakePictureFinished(frame("poster.png"));
		idle(100);
		Intent share = shadow().getNextStartedActivity();
		assertEquals(SnsShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("vision", share.getStringExtra("type"));
		assertTrue(new File(share.getStringExtra("image")).length() > 0);
		assertEquals(PAGE, share.getStringExtra("url"));

		// With requestcode 3 and a callbackurl in the returned intent, the viewer loads that URL
		// with type=mail appended.
		returnFrom(share, Activity.RESULT_OK, new Intent().putExtra("requestcode", "3")
				.putExtra("callbackurl", "http://viewer-host.example/sp/done.html"));
		assertEquals("http://viewer-host.example/sp/done.html?type=mail", lastUrl());
	}

	@Test
	public void bookmarkIsAddedAndPickedFromTheList() throws Exception {
		open(PAGE);
		activity.findViewById(R.id.bookmarkButton).performClick();
		idle(100);
		// Item 0 of the bookmark_confirm dialog adds the current page, which then comes first in
		// the stored bookmark list.
		shadowOf(dialog("bookmark_confirm")).clickOnItem(0);
		idle(100);
		assertEquals(PAGE, BookmarkUtils.historyListLoad(activity, activity.getCacheDir().getPath()).get(0).getUrl());

		activity.findViewById(R.id.bookmarkButton).performClick();
		idle(100);
		// Item 1 opens the bookmark list for a result; the callbackurl it returns is then loaded.
		shadowOf(dialog("bookmark_confirm")).clickOnItem(1);
		idle(100);
		Intent list = shadow().getNextStartedActivity();
		assertEquals(BookmarkActivity.class.getName(), list.getComponent().getClassName());
		returnFrom(list, Activity.RESULT_OK, new Intent().putExtra("callbackurl", "http://viewer-host.example/sp/marked.html"));
		assertEquals("http://viewer-host.example/sp/marked.html", lastUrl());
	}

	@Test
	public void pageContentIsDownloadedAndUnzipped() throws Exception {
		open(PAGE);
		// In webview mode with a zip as data, StubFragment takes the view-mode slot while the zip
		// downloads and unzips.
		call("init", "{\"viewtype\":\"webview\",\"data\":\"http://scenario-host.example/contents/sample.zip\"}");
		assertTrue(satchView() instanceof StubFragment);
		Waits.until("content", new Waits.Condition() {
			@Override
			public boolean met() {
				// Done when content.config exists somewhere under external files and neither the
				// download nor the unzip progress fragment remains.
				return find(activity.getExternalFilesDir(null), "content.config") != null
						&& activity.getSupportFragmentManager().findFragmentByTag("content_downloading") == null
						&& activity.getSupportFragmentManager().findFragmentByTag("content_unzip") == null;
			}
		});
	}

	@Test
	public void searchedVideoPlaysThenItsAfterUrlOpens() throws Exception {
		open(PAGE);
		call("init", "{\"viewtype\":\"search\"}");
		tapToSearch();
		activity.onScreenshotFinished(frame("checker.png"));
		Waits.until("video", new Waits.Condition() {
			@Override
			public boolean met() {
				// The searched video is started for a result, and the wait ends once such a start
				// is queued.
				return shadow().peekNextStartedActivityForResult() != null;
			}
		});
		Intent video = shadow().getNextStartedActivityForResult().intent;
		assertEquals("http://viewer-host.example/sp/movie/checker.mp4", video.getDataString());
		// The player gets the video URL as data and a loop flag set to true.
		assertTrue(video.getBooleanExtra("loop", false));

		ActivityController<SatchVideoActivity> player = Robolectric.buildActivity(SatchVideoActivity.class, video).setup();
		// Back ends the player; its result intent is handed back to the viewer, which then loads
		// the after page.
		player.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(player.get().isFinishing());
		returnFrom(video, Activity.RESULT_OK, shadowOf(player.get()).getResultIntent());
		assertEquals("http://viewer-host.example/sp/after.html", lastUrl());
	}

	@Test
	public void engineEventsAndErrorsReachThePageAndTheUser() throws Exception {
		open(PAGE);
		// Engine events reach the page as a javascript: call named after the event with its JSON
		// argument.
		activity.onSatchEvent("onSvFocus", new JSONObject("{\"id\":1}"));
		assertEquals("javascript:onSvFocus({\"id\":1})", lastUrl());

		// Engine error 2 opens the camera error screen.
		activity.onError(2);
		assertEquals(CameraAlertActivity.class.getName(), shadow().getNextStartedActivity().getComponent().getClassName());

		// a page fails to load while offline: the user is told that the network cannot be reached
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((SmlViewFragment) activity.getSupportFragmentManager().findFragmentById(1)).onReceivedError(-2, "offline", PAGE);
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("ネットワーク"));

		// Error 16 asks through the top_confirm dialog; confirming starts the selector screen and
		// finishes the viewer.
		activity.onError(16);
		idle(100);
		dialog("top_confirm").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(SelectorActivity.class.getName(), shadow().getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deepLinksAndHtmlProviderUrlsAreRewritten() throws Exception {
		// satch: links are loaded as http: with the same host and path.
		open("satch://viewer-host.example/sp/a.html");
		assertEquals("http://viewer-host.example/sp/a.html", lastUrl());
		// HTML file provider content URIs are loaded as file: URLs for the path after the
		// provider's authority.
		open("content://com.android.htmlfileprovider/sdcard/a.html");
		assertEquals("file:///sdcard/a.html", lastUrl());
	}

	@Test
	public void bridgeErrorsAndRefusalsAreReportedToThePage() throws Exception {
		open(PAGE);
		call("noSuchFunction", "{}");
		// An unknown function gives result 1005, with reqCode 1 from this first call's cnt and the
		// wrong-api message.
		JSONObject error = event();
		assertEquals(1005, error.getInt("result"));
		assertEquals(1, error.getInt("reqCode"));
		assertEquals(app.getString(R.string.error_code_wrong_api), error.getString("message"));

		// Broken JSON gives 1002, a non-numeric cnt gives 1003, and data that is not JSON gives
		// 1006.
		alert("satchViewer:{f:");
		assertEquals(1002, event().getInt("result"));

		alert("satchViewer:{\"f\":\"toast\",\"d\":\"{}\",\"cnt\":\"x\"}");
		assertEquals(1003, event().getInt("result"));

		call("toast", "not json");
		assertEquals(1006, event().getInt("result"));

		// startExternalFunc with the launch action is refused here, so the failed callback is
		// loaded.
		call("startExternalFunc", "{\"action\":\"launch\",\"uri\":\"x\"}", "done()", "refused()");
		assertEquals("javascript:refused()", lastUrl());
	}

	/** The last onSvEvent({...}) the page was sent. */
	private JSONObject event() throws Exception {
		String url = lastUrl();
		assertTrue(url, url.startsWith("javascript:onSvEvent("));
		// Strips the javascript:onSvEvent( prefix and the closing parenthesis to parse the JSON
		// argument; every bridge error checked here is tagged ERROR.
		JSONObject event = new JSONObject(url.substring("javascript:onSvEvent(".length(), url.length() - 1));
		assertEquals("ERROR", event.getString("tag"));
		return event;
	}

	@Test
	public void searchErrorsLeaveTheScanReady() throws Exception {
		open(PAGE);
		call("init", "{\"viewtype\":\"search\"}");
		tapToSearch();
		activity.onScreenshotFinished(null); // the camera gave no frame
		tapToSearch();
		// A blank 240x320 image matches nothing: the not-found toast shows and the tap image stays
		// visible for another try.
		Bitmap blank = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		blank.compress(Bitmap.CompressFormat.JPEG, 90, out);
		activity.onScreenshotFinished(out.toByteArray());
		Waits.until("not found", new Waits.Condition() {
			@Override
			public boolean met() {
				return app.getString(R.string.sire_not_found).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sire_tap_img).getVisibility());
	}

	@Test
	public void contentThatCannotBeDownloadedIsReported() throws Exception {
		open(PAGE);
		call("init", "{\"viewtype\":\"webview\",\"data\":\"http://scenario-host.example/contents/missing.zip\"}");
		Waits.until("download error", new Waits.Condition() {
			@Override
			public boolean met() {
				return app.getString(R.string.main_error_content_dl).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void aCaptureWithoutImageLeavesThePictureButtonLive() throws Exception {
		open(PAGE);
		call("init", "{\"viewtype\":\"webview\"}");
		// Each tap on takePicture adds a picture_taking fragment; a second, different fragment
		// shows the first capture, which ended without an image, left the button usable.
		activity.findViewById(R.id.takePicture).performClick();
		idle(100);
		Fragment first = activity.getSupportFragmentManager().findFragmentByTag("picture_taking");
		activity.findViewById(R.id.takePicture).performClick();
		idle(100);
		Fragment second = activity.getSupportFragmentManager().findFragmentByTag("picture_taking");
		assertTrue(first != null && second != null && first != second);
	}

	@Test
	public void lowStorageIsToldOnceAfterTheKeyguardGoes() throws Exception {
		// Storage is cut to 1 block, and the keyguard is in restricted input mode at start, so no
		// dialog is shown yet.
		storage(1);
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(keyguard).setInRestrictedInputMode(true);
		open(PAGE);
		assertEquals(0, ShadowDialog.getShownDialogs().size());
		shadowOf(keyguard).setInRestrictedInputMode(false);
		// Focus is gained twice after the keyguard goes, yet the low-storage alert is shown once.
		activity.onWindowFocusChanged(true);
		activity.onWindowFocusChanged(false);
		activity.onWindowFocusChanged(true);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(app.getString(R.string.alert_memory),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void debugSearchAsksTheSearchHostForItsAccount() throws Exception {
		// SmlParam used without an activity: search_debug makes it ask the search host for an
		// account id, and until that arrives its search URL ends with =null.
		final SmlParam param = new SmlParam(PAGE);
		param.setParameters("{\"viewtype\":\"search_debug\"}");
		Waits.until("account id", new Waits.Condition() {
			@Override
			public boolean met() {
				return !param.getSireUrl().endsWith("=null");
			}
		});
		assertTrue(param.getSireUrl().startsWith("http://api-host.example/api/search?account_id="));
	}
}
