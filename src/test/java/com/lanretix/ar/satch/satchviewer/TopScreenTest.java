/*
 * Drives SelectorActivity under Robolectric, with StubServer answering its network calls. setUp
 * starts the server and opens the preference file that tests fill before a launch and read back
 * afterwards. launch resolves the package's launch intent, builds the activity and records its
 * controller for tearDown. It then idles until every banner page shows an image. Flags written
 * beforehand decide which first-launch dialogs appear. ShadowDialog.reset between two launches in
 * one test limits the dialog checks to the second launch.
 */
package com.lanretix.ar.satch.satchviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import stubserver.StubServer;

/** The top screen as the launcher starts it, against the stand-in server. */
@RunWith(AppTestRunner.class)
public class TopScreenTest {

	private Application app;
	private SharedPreferences prefs;
	/**
	 * Every controller built here is kept, so tearDown destroys both screens in a test that
	 * launches twice.
	 */
	private final List<ActivityController<SelectorActivity>> launched = new ArrayList<ActivityController<SelectorActivity>>();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("satchviewer", 0);
	}

	/** Launches the app through its MAIN/LAUNCHER entry and waits for the banners. */
	private SelectorActivity launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent must resolve to SelectorActivity; a different launcher entry in the
		// manifest fails here first.
		assertEquals(SelectorActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<SelectorActivity> controller = Robolectric.buildActivity(SelectorActivity.class, intent);
		launched.add(controller);
		final SelectorActivity top = controller.setup().windowFocusChanged(true).get();
		// The condition is false on an empty pager and while any page's drawable is still null.
		// Each child is cast to ImageView, so a page of another type throws.
		Waits.until("banners", new Waits.Condition() {
			public boolean met() {
				ViewPager pager = (ViewPager) top.findViewById(R.id.viewPager);
				for (int i = 0; i < pager.getChildCount(); i++) {
					if (((ImageView) pager.getChildAt(i)).getDrawable() == null) {
						return false;
					}
				}
				return pager.getChildCount() > 0;
			}
		});
		return top;
	}

	/** Leaves the screens, which stops their network watch. */
	@After
	public void tearDown() {
		for (ActivityController<SelectorActivity> controller : launched) {
			controller.pause().stop().destroy();
		}
	}

	private void afterFirstLaunch() {
		// commit writes synchronously, so both flags are stored before the activity starts.
		prefs.edit().putBoolean(app.getString(R.string.SHARED_KEY_IS_AFTER_2ND_TIME_LAUNCH), true)
				.putBoolean("pushConfirmationShown", true).commit();
	}

	private static List<AlertDialog> shownAlerts() {
		List<AlertDialog> alerts = new ArrayList<AlertDialog>();
		// getShownDialogs also lists dialogs already dismissed, hence the isShowing filter.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				alerts.add((AlertDialog) dialog);
			}
		}
		return alerts;
	}

	private static String title(AlertDialog dialog) {
		// String.valueOf turns a missing title into the text null, so the equals checks never
		// throw.
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs whatever the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String registrations() throws Exception {
		// Fetches the server's push registration list as UTF-8 text. The tests look in it for a
		// line of uuid, a token, and 1 or 0.
		InputStream in = new URL("http://api-host.example/push/api/regist_android.php").openStream();
		return new String(in.readAllBytes(), "UTF-8");
	}

	@Test
	public void launcherShowsTheTopScreenWithTheServersBanner() throws Exception {
		afterFirstLaunch();
		SelectorActivity top = launch();
		for (int id : new int[] { R.id.satchSireButton, R.id.barcodeButton, R.id.imageListButton, R.id.newsButton,
				R.id.otherButton, R.id.campaignBanner }) {
			View button = top.findViewById(id);
			assertEquals(View.VISIBLE, button.getVisibility());
			// A button reports a positive width exactly when its layout params carry a positive
			// fixed height.
			assertEquals(button.getWidth() > 0, button.getLayoutParams().height > 0);
		}
		ViewPager pager = (ViewPager) top.findViewById(R.id.viewPager);
		// With no prefecture saved, the pager holds a single banner.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(0xFFEF6C00, ((android.graphics.drawable.BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable())
				.getBitmap().getPixel(1, 1));
	}

	@Test
	public void profileIsAskedOnceAndItsPrefecturePicksTheBanners() throws Exception {
		prefs.edit().putBoolean("pushConfirmationShown", true).commit();
		SelectorActivity top = launch();
		AlertDialog profile = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("プロフィール", title(profile));
		// Confirming the empty profile keeps it open and raises another alert, which is dismissed
		// as the latest one.
		click(profile, AlertDialog.BUTTON_POSITIVE);
		assertTrue(profile.isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		profile.findViewById(R.id.radiobutton_female).performClick();
		profile.findViewById(R.id.text_age).performClick();
		// Picks the third age item and then the thirteenth prefecture item; the asserts below pin
		// the texts they store.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		profile.findViewById(R.id.text_prefecture).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(12);
		assertEquals("東京都", ((TextView) profile.findViewById(R.id.text_prefecture)).getText().toString());
		click(profile, AlertDialog.BUTTON_POSITIVE);
		assertFalse(profile.isShowing());
		assertEquals("female", prefs.getString("gender", ""));
		assertEquals("20〜29歳", prefs.getString("age", ""));
		assertEquals("東京都", prefs.getString("prefecture", ""));
		assertTrue(Globals.getLastUpdateTimestamp(app) > 0);
		// The open screen keeps its one banner; only the next launch uses the saved prefecture.
		assertEquals(1, ((ViewPager) top.findViewById(R.id.viewPager)).getAdapter().getCount());

		ShadowDialog.reset();
		SelectorActivity again = launch();
		ViewPager pager = (ViewPager) again.findViewById(R.id.viewPager);
		// The relaunch shows two banners for the saved prefecture and must not ask for the profile
		// again.
		assertEquals(2, pager.getAdapter().getCount());
		for (AlertDialog dialog : shownAlerts()) {
			assertFalse(title(dialog), title(dialog).equals("プロフィール"));
		}
	}

	@Test
	public void profileWithoutGenderIsNotSaved() throws Exception {
		prefs.edit().putBoolean("pushConfirmationShown", true).commit();
		launch();
		AlertDialog profile = ShadowAlertDialog.getLatestAlertDialog();
		profile.findViewById(R.id.text_age).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		profile.findViewById(R.id.text_prefecture).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(12);
		click(profile, AlertDialog.BUTTON_POSITIVE);
		assertTrue(profile.isShowing());
		assertFalse(prefs.contains("gender"));
	}

	@Test
	public void pushConsentIsAskedOnceThenEachLaunchRegisters() throws Exception {
		// pushConfirmationShown is left unset, so the consent dialog appears on this launch.
		prefs.edit().putBoolean(app.getString(R.string.SHARED_KEY_IS_AFTER_2ND_TIME_LAUNCH), true).commit();
		// the install's id exists before the registration thread reads it
		final String uuid = Globals.getUuid(app);
		launch();
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("お知らせ通知", title(consent));
		click(consent, AlertDialog.BUTTON_POSITIVE);
		Waits.until("registration", new Waits.Condition() {
			public boolean met() throws Exception {
				return registrations().contains(uuid + " ");
			}
		});
		// (?s) lets .* cross newlines, so the registration line may be anywhere in the body but
		// must end in 1.
		assertTrue(registrations().matches("(?s).*" + uuid + " \\S+ 1\n.*"));

		// the choice changes while the server is out of reach; the next launch registers it
		prefs.edit().putBoolean("pushEnabled", false).commit();
		ShadowDialog.reset();
		launch();
		Waits.until("registration again", new Waits.Condition() {
			public boolean met() throws Exception {
				return registrations().matches("(?s).*" + uuid + " \\S+ 0\n.*");
			}
		});
		for (AlertDialog dialog : shownAlerts()) {
			assertFalse(title(dialog).equals("お知らせ通知"));
		}
	}

	@Test
	public void noticeAndNewVersionAreShownOnceAndUpdateInfoIsSaved() throws Exception {
		afterFirstLaunch();
		final SelectorActivity top = launch();
		Waits.until("notices", new Waits.Condition() {
			public boolean met() {
				// Both alerts and a stored package timestamp are awaited, because the two arrive
				// from separate answers.
				return shownAlerts().size() == 2 && Globals.getPackageTimestamp(app) > 0;
			}
		});
		AlertDialog info = null;
		AlertDialog version = null;
		for (AlertDialog dialog : shownAlerts()) {
			if (title(dialog).equals("お知らせ")) {
				info = dialog;
			} else if (title(dialog).equals("バージョンアップ")) {
				version = dialog;
			}
		}
		assertEquals("2016.03.04\nバナーを更新しました", shadowOf(info).getMessage().toString());
		assertNotNull(version);
		assertEquals(1457049600000L, Globals.getPackageTimestamp(app));
		assertEquals("http://content.app-host.example/package/preset_search.zip", Globals.getUpdatePackageUrl(app));

		click(info, AlertDialog.BUTTON_POSITIVE);
		Intent viewer = shadowOf(top).getNextStartedActivity();
		assertEquals(SatchMainActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("http://viewer-host.example/sp/news/index.html", viewer.getDataString());
		click(version, AlertDialog.BUTTON_POSITIVE);
		// The version dialog's positive button opens the store listing for this package.
		assertEquals("market://details?id=com.lanretix.ar.satch.satchviewer", shadowOf(top).getNextStartedActivity().getDataString());

		ShadowDialog.reset();
		launch();
		// The pause gives background answers time to post. An empty list then shows that the
		// notice and the version alert each appear only once.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shownAlerts().isEmpty());
	}

	@Test
	public void bannersTurnByArrowsAndTimeOpenTheirPageAndFollowTheNetwork() throws Exception {
		afterFirstLaunch();
		// A saved prefecture yields two banners, which the arrow checks below need.
		prefs.edit().putString("prefecture", "大阪府").putBoolean("pushConfirmationShown", true).commit();
		// the user's finger is on the screen: touch mode, as on a device
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		final SelectorActivity top = launch();
		final ViewPager pager = (ViewPager) top.findViewById(R.id.viewPager);
		LinearLayout dots = (LinearLayout) top.findViewById(R.id.carouselLayout);
		// One indicator dot exists per page. The left arrow is hidden on the first page and the
		// right arrow on the last.
		assertEquals(2, dots.getChildCount());
		assertEquals(View.INVISIBLE, top.findViewById(R.id.buttonLeft).getVisibility());
		top.findViewById(R.id.buttonRight).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, top.findViewById(R.id.buttonLeft).getVisibility());
		assertEquals(View.INVISIBLE, top.findViewById(R.id.buttonRight).getVisibility());

		// the pages turn by themselves every "duration" ms of the banner answer
		ShadowLooper.idleMainLooper(4000, java.util.concurrent.TimeUnit.MILLISECONDS);
		// Four seconds of looper time advance from the last page and wrap around to page 0.
		assertEquals(0, pager.getCurrentItem());

		View page = pager.getChildAt(0);
		page.performClick();
		Intent viewer = shadowOf(top).getNextStartedActivity();
		assertEquals(SatchMainActivity.class.getName(), viewer.getComponent().getClassName());
		assertTrue(viewer.getDataString().startsWith("http://viewer-host.example/sp/campaign/"));

		// losing the network fetches the banners again; offline a tap only warns
		final Object adapter = pager.getAdapter();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Waits.until("fetch again", new Waits.Condition() {
			public boolean met() {
				return pager.getAdapter() != adapter && pager.getChildCount() > 0;
			}
		});
		pager.getChildAt(0).performClick();
		// Offline, a tap on a page starts nothing and only shows the network alert.
		assertNull(shadowOf(top).getNextStartedActivity());
		assertEquals(app.getString(R.string.alert_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		afterFirstLaunch();
		SelectorActivity top = launch();
		// the camera permission is asked first; granting it goes on to the scan
		top.findViewById(R.id.satchSireButton).performClick();
		// Robolectric records a permission request as a started activity with this action.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(top).getNextStartedActivity().getAction());
		shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
		// The grant is delivered directly with request code 1, and the scan activity must then
		// start.
		top.onRequestPermissionsResult(1, new String[] { android.Manifest.permission.CAMERA },
				new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		Intent scan = shadowOf(top).getNextStartedActivity();
		assertEquals(SatchMainActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("file://" + app.getFilesDir() + "/preset/search/html/index.html", scan.getDataString());
		assertEquals("search", scan.getStringExtra("preset"));

		top.findViewById(R.id.barcodeButton).performClick();
		assertEquals(com.lanretix.ar.barcodereader.activity.BarcodeScanActivity.class.getName(),
				shadowOf(top).getNextStartedActivity().getComponent().getClassName());
		top.findViewById(R.id.imageListButton).performClick();
		assertEquals("http://content.app-host.example/scan/imglist.html", shadowOf(top).getNextStartedActivity().getDataString());
		top.findViewById(R.id.newsButton).performClick();
		assertEquals("http://viewer-host.example/sp/news/index.html", shadowOf(top).getNextStartedActivity().getDataString());

		// The settings and other buttons both start SettingsActivity for a result. A RESULT_OK
		// whose result extra holds a URL makes the screen open that URL in the viewer.
		for (int id : new int[] { R.id.settingButton, R.id.otherButton }) {
			top.findViewById(id).performClick();
			org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(top).getNextStartedActivityForResult();
			assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
			shadowOf(top).receiveResult(settings.intent, android.app.Activity.RESULT_OK,
					new Intent().putExtra("result", "http://viewer-host.example/sp/terms/index.html"));
			Intent viewer = shadowOf(top).getNextStartedActivity();
			assertEquals(SatchMainActivity.class.getName(), viewer.getComponent().getClassName());
			assertEquals("http://viewer-host.example/sp/terms/index.html", viewer.getDataString());
		}

		// The menu item with id 2 opens HelpActivity.
		shadowOf(top).clickMenuItem(2);
		Intent help = shadowOf(top).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
	}

	@Test
	public void urlsFromOtherAppsAndTheBarcodeReaderOpenInTheViewer() throws Exception {
		afterFirstLaunch();
		Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://viewer-host.example/sp/campaign/tokyo.html"));
		view.setPackage(app.getPackageName());
		// A VIEW intent restricted to this package must resolve to SelectorActivity. Built with
		// that intent, the screen hands the URL to the viewer at once.
		android.content.pm.ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
		assertEquals(SelectorActivity.class.getName(), handler.activityInfo.name);
		view.setClassName(app, handler.activityInfo.name);
		ActivityController<SelectorActivity> controller = Robolectric.buildActivity(SelectorActivity.class, view);
		launched.add(controller);
		SelectorActivity top = controller.setup().get();
		Intent viewer = shadowOf(top).getNextStartedActivity();
		assertEquals(SatchMainActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("http://viewer-host.example/sp/campaign/tokyo.html", viewer.getDataString());

		Intent url = new Intent("com.lanretix.ar.satch.satchviewer.action.VIEW").putExtra("url", "http://viewer-host.example/sp/");
		// A local broadcast with the VIEW action and a url extra reaches the running screen once
		// the looper has idled.
		android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(url);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://viewer-host.example/sp/", shadowOf(top).getNextStartedActivity().getDataString());
	}
}
