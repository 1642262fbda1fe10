/*
 * Drives the tenorin flows end to end under Robolectric. The flows are: the top menu to the viewer
 * and the how-to page; login to the market and logout; the my-data list setting, playing and
 * deleting content; the market list, detail panel and a deep link; buying; and a refused download.
 * Each next screen is built with Robolectric.buildActivity from the intent the previous screen
 * started, and network answers come from the local shop server that TenorinTestBase starts.
 * Background work is awaited with waitUntil; work already posted to the main looper is run with a
 * single idle.
 */
package com.lanretix.ar.tenorin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.ar.tenorin.util.PathDefines;
import com.lanretix.ar.tenorin.util.SettingsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;

/** The market's jobs, started as the app starts them, against the shop's stand-in servers. */
@RunWith(AppTestRunner.class)
public class TenorinJobsTest extends TenorinTestBase {

	/**
	 * The asset page that both the top menu and the data list's play button open in the viewer.
	 */
	private static final String FRONT = "file:///android_asset/html/tenorin/front.html";
	/**
	 * The viewer's class name, compared against the component of each started intent.
	 */
	private static final String VIEWER = "com.lanretix.ar.satch.satchviewer.SatchMainActivity";

	@Test
	public void topMenuStartsPalmArAndHowTo() throws Exception {
		// Queries the package manager first, so the test also checks that LaunchActivity is listed
		// as a launcher entry for this package.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		boolean listed = false;
		for (ResolveInfo info : launchers) {
			// |= keeps listed true once any entry matches; the loop does not stop early.
			listed |= LaunchActivity.class.getName().equals(info.activityInfo.name);
		}
		assertTrue(listed);

		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, main).setup().get();
		ListView menu = (ListView) launch.findViewById(R.id.tenorin_menuList);
		// Four menu rows. Position 0 starts the viewer, 1 starts the login screen and 3 starts the
		// how-to page.
		assertEquals(4, menu.getAdapter().getCount());
		menu.performItemClick(null, 0, 0);
		Intent viewer = shadowOf(launch).getNextStartedActivity();
		assertEquals(VIEWER, viewer.getComponent().getClassName());
		assertEquals(FRONT, viewer.getDataString());
		// Builds the viewer from the started intent. The idle lets it load its page, and
		// findWebView then walks the decor view to find the WebView.
		Activity viewerActivity = Robolectric.buildActivity(com.lanretix.ar.satch.satchviewer.SatchMainActivity.class, viewer).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FRONT, shadowOf(findWebView(viewerActivity.getWindow().getDecorView())).getLastLoadedUrl());

		menu.performItemClick(null, 3, 0);
		Intent howTo = shadowOf(launch).getNextStartedActivity();
		assertEquals(HowToActivity.class.getName(), howTo.getComponent().getClassName());
		HowToActivity howToActivity = Robolectric.buildActivity(HowToActivity.class, howTo).setup().get();
		WebView page = (WebView) howToActivity.findViewById(R.id.webview_page);
		// The how-to screen loads the url_tutorial string. The howto.html asset is only checked to
		// exist.
		assertEquals(string(R.string.url_tutorial), shadowOf(page).getLastLoadedUrl());
		assertNotNull(app.getAssets().open("html/tenorin/howto.html"));
		howToActivity.findViewById(R.id.info_top_button).performClick();
		assertTrue(howToActivity.isFinishing());
	}

	@Test
	public void loginOpensTheMarketAndLogoutEndsTheSession() throws Exception {
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		((ListView) launch.findViewById(R.id.tenorin_menuList)).performItemClick(null, 1, 0);
		// Menu position 1 starts the login screen for a result rather than opening the market
		// directly.
		ShadowActivity.IntentForResult toLogin = shadowOf(launch).getNextStartedActivityForResult();
		assertEquals(GoogleAccountLoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());

		Activity login = runLogin(toLogin.intent);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertNotNull(sessionId());
		// The market is started only after launch receives the login's OK result.
		shadowOf(launch).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
		Intent toMarket = shadowOf(launch).getNextStartedActivity();
		assertEquals(DataMarketActivity.class.getName(), toMarket.getComponent().getClassName());

		DataMarketActivity market = openMarket(toMarket, 2);
		assertEquals("ID:" + ACCOUNT, ((TextView) market.findViewById(R.id.login_id_textview)).getText().toString());
		// Logout asks for confirmation first. The second dialog says the user is logged out, and
		// its OK clears the session and login id, restarts the launch screen and finishes the
		// market.
		market.findViewById(R.id.logout_button).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.text_logout), latestDialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(sessionId());
		assertNull(SettingsManager.getLoginId(app));
		assertEquals(LaunchActivity.class.getName(), shadowOf(market).getNextStartedActivity().getComponent().getClassName());
		assertTrue(market.isFinishing());
	}

	@Test
	public void myDataSetsPlaysAndDeletes() throws Exception {
		login();
		// an earlier download of 100001: its file and the shop's record of it
		File zip = new File(PathDefines.getDownloadDataDir(app) + "100001.zip");
		FileOutputStream out = new FileOutputStream(zip);
		out.write(new byte[] { 'P', 'K' });
		out.close();
		// Records the download with the server under the current session.
		reportDownloaded("100001");
		login(); // a new login: the shop still knows the account's download

		ActivityController<DataListActivity> controller = Robolectric.buildActivity(DataListActivity.class).setup();
		DataListActivity list = controller.get();
		final ListView rows = list.getListView();
		waitUntil(new Condition() {
			public boolean met() {
				// Two rows: the preset content at position 0 and the downloaded 100001 at position
				// 1.
				return rows.getAdapter().getCount() == 2;
			}
		});
		assertEquals("preset", ((DataListItem) rows.getAdapter().getItem(0)).getContentId());
		final View row = rows.getAdapter().getView(1, null, rows);
		waitUntil(new Condition() {
			public boolean met() {
				return ((ImageView) row.findViewById(R.id.icon_imageview)).getDrawable() != null;
			}
		});
		String date = ((TextView) row.findViewById(R.id.download_date_textview)).getText().toString();
		// The download date must end in yyyy/MM/dd; the actual text is shown as the failure
		// message if it does not.
		assertTrue(date, date.matches(".*\\d{4}/\\d\\d/\\d\\d"));

		// Set on a row that is not current makes 100001 the current content and shows a confirming
		// dialog. Negative closes that dialog without playing.
		row.findViewById(R.id.set_data_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("100001", SettingsManager.getCurrentContent(app));
		assertEquals(string(R.string.text_set_contents, "ラジオ体操"), latestDialogMessage());
		press(AlertDialog.BUTTON_NEGATIVE);

		// the current row's button plays it
		View current = rows.getAdapter().getView(1, null, rows);
		// The row is rebuilt after the set; the selected button marks the current content, and
		// pressing it again plays that content.
		assertTrue(current.findViewById(R.id.set_data_button).isSelected());
		current.findViewById(R.id.set_data_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent viewer = shadowOf(list).getNextStartedActivity();
		assertEquals(VIEWER, viewer.getComponent().getClassName());
		assertEquals(FRONT, viewer.getDataString());
		// Playing finishes the list. The controller then runs the rest of the lifecycle, so the
		// next list is a new instance.
		assertTrue(list.isFinishing());
		controller.pause().stop().destroy();

		DataListActivity again = Robolectric.buildActivity(DataListActivity.class).setup().get();
		final ListView againRows = again.getListView();
		waitUntil(new Condition() {
			public boolean met() {
				return againRows.getAdapter().getCount() == 2;
			}
		});
		// Remove on row 1 is confirmed with positive. Afterwards the zip is gone and the current
		// content falls back to preset, because the removed item was current.
		againRows.getAdapter().getView(1, null, againRows).findViewById(R.id.datalist_remove).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil(new Condition() {
			public boolean met() {
				return againRows.getAdapter().getCount() == 1;
			}
		});
		assertFalse(zip.exists());
		assertEquals("preset", SettingsManager.getCurrentContent(app));
	}

	@Test
	public void marketShowsListDetailAndDeepLink() throws Exception {
		login();
		DataMarketActivity market = openMarket(new Intent(app, DataMarketActivity.class), 2);
		ListView list = (ListView) market.findViewById(R.id.data_list);
		View row = list.getAdapter().getView(0, null, list);
		// Row 0 is a free item. Its cost shows the text_cost_free string.
		assertEquals("ラジオ体操", ((TextView) row.findViewById(R.id.content_name_textview)).getText().toString());
		assertEquals(string(R.string.text_cost_free), ((TextView) row.findViewById(R.id.cost_textview)).getText().toString());

		// Clicking row 1 opens the detail panel. The description is cut and ends in ・・・ until show
		// more expands it to 120 characters and shows the close button.
		list.performItemClick(null, 1, 1);
		final View detail = market.findViewById(R.id.market_data_detail);
		assertEquals(View.VISIBLE, detail.getVisibility());
		TextView explain = (TextView) detail.findViewById(R.id.description_textview);
		assertTrue(explain.getText().toString().endsWith("・・・"));
		detail.findViewById(R.id.show_more_button).performClick();
		assertEquals(120, explain.getText().length());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.close_explane_button).getVisibility());
		// The icon and both preview images load in the background; the test waits for all three.
		waitUntil(new Condition() {
			public boolean met() {
				return ((ImageView) detail.findViewById(R.id.icon_imageview)).getDrawable() != null
						&& ((ImageView) detail.findViewById(R.id.image1_imageview)).getDrawable() != null
						&& ((ImageView) detail.findViewById(R.id.image2_imageview)).getDrawable() != null;
			}
		});
		// Back while the detail panel is open only hides the panel.
		market.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, detail.getVisibility());

		// a scanned shop link opens that item's detail; the link checks only the session
		SettingsManager.removeGoogleId(app);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/app3/index.php?contentid=100002"));
		// The manifest's intent filter sends the shop link to LaunchActivity. setComponent makes
		// the built activity receive the intent as it was resolved.
		ComponentName handler = link.resolveActivity(app.getPackageManager());
		assertEquals(LaunchActivity.class.getName(), handler.getClassName());
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, link.setComponent(handler)).setup().get();
		Intent toMarket = shadowOf(launch).getNextStartedActivity();
		// The contentid query value is passed on to the market as the contentID extra.
		assertEquals("100002", toMarket.getStringExtra("contentID"));
		DataMarketActivity linked = openMarket(toMarket, 2);
		// With no login id stored, the account area is hidden.
		assertEquals(View.GONE, linked.findViewById(R.id.show_account).getVisibility());
		View linkedDetail = linked.findViewById(R.id.market_data_detail);
		assertEquals(View.VISIBLE, linkedDetail.getVisibility());
		// The linked market opens straight on the detail panel for item 100002.
		assertEquals(string(R.string.text_content_id) + "100002",
				((TextView) linkedDetail.findViewById(R.id.content_id_textview)).getText().toString());
	}

	@Test
	public void buyingIsAnsweredUnpaid() throws Exception {
		login();
		DataMarketActivity market = openMarket(new Intent(app, DataMarketActivity.class), 2);
		((ListView) market.findViewById(R.id.data_list)).performItemClick(null, 1, 1);
		View buy = market.findViewById(R.id.buy_button);
		// Row 1 is paid, so the detail shows buy and hides download.
		assertEquals(View.VISIBLE, buy.getVisibility());
		assertEquals(View.GONE, market.findViewById(R.id.download_button).getVisibility());
		buy.performClick();
		assertEquals(string(R.string.text_select_buy_data, "ステップダンス"), latestDialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		// Confirming the purchase ends at the billing-not-supported error, and the buy button
		// stays visible.
		assertEquals(string(R.string.text_in_app_billing_not_support_error), latestDialogMessage());
		assertEquals(View.VISIBLE, buy.getVisibility());
	}

	@Test
	public void downloadStopsAtTheLicenceRefusal() throws Exception {
		login();
		DataMarketActivity market = openMarket(new Intent(app, DataMarketActivity.class), 2);
		((ListView) market.findViewById(R.id.data_list)).performItemClick(null, 0, 0);
		View download = market.findViewById(R.id.download_button);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		final String failed = string(R.string.text_download_failed);
		waitUntil(new Condition() {
			public boolean met() {
				return failed.equals(latestDialogMessage());
			}
		});
		// After the refusal, neither the zip nor the .hsf header is left in the download dir.
		File dir = new File(PathDefines.getDownloadDataDir(app));
		assertFalse(new File(dir, "100001.zip").exists());
		assertFalse(new File(dir, "100001.hsf").exists());
	}

	/**
	 * Searches depth first and returns the first WebView in child order, or null if the tree has
	 * none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Tells the shop that this session's account has downloaded the content, as the app does after a download. */
	private void reportDownloaded(String cid) throws Exception {
		// Posts sid and cid as a form body. Checking for status 200 and closing the input stream
		// completes the exchange.
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
				new java.net.URL("https://shop.example/app3/dl_complete.php").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(("sid=" + sessionId() + "&cid=" + cid).getBytes("UTF-8"));
		assertEquals(200, connection.getResponseCode());
		connection.getInputStream().close();
	}
}
