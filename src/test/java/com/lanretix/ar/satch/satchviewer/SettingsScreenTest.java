/*
 * Drives the settings screen the way a user reaches it. setUp starts the stub server, presets two
 * boolean flags in the "satchviewer" preferences, clicks the top screen's settings button, and
 * builds SettingsActivity from the intent that click started. The tests then click settings
 * controls and check one of four things: what the stub server recorded, the stored browser choice,
 * the result the screen hands back, or the page each web screen loads. Server pages are read
 * through the get helper.
 */
package com.lanretix.ar.satch.satchviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import stubserver.StubServer;

/** The settings screen started from the top screen, and the web screens it opens. */
@RunWith(AppTestRunner.class)
public class SettingsScreenTest {

	private Application app;
	private SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the flags are already stored when SelectorActivity is
		// built on the next line.
		app.getSharedPreferences("satchviewer", 0).edit().putBoolean(app.getString(R.string.SHARED_KEY_IS_AFTER_2ND_TIME_LAUNCH), true)
				.putBoolean("pushConfirmationShown", true).commit();
		ActivityController<SelectorActivity> top = Robolectric.buildActivity(SelectorActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		top.get().findViewById(R.id.settingButton).performClick();
		// The top screen starts settings for a result, so the intent is taken from the for-result
		// queue. The top screen is then paused before settings is built, as it would be on a
		// device.
		Intent intent = shadowOf(top.get()).getNextStartedActivityForResult().intent;
		top.pause();
		settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/**
	 * Returns the body as UTF-8 text only on status 200. Any other status yields text such as
	 * "HTTP 404" instead of throwing, so a caller's contains() check simply fails.
	 */
	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection.getResponseCode() != 200) {
			return "HTTP " + connection.getResponseCode();
		}
		InputStream in = connection.getInputStream();
		return new String(in.readAllBytes(), "UTF-8");
	}

	@Test
	public void pushViewerChoiceAndNewsPage() throws Exception {
		// the install's id exists before the registration thread reads it
		final String uuid = Globals.getUuid(app);
		settings.findViewById(R.id.settingsPushCheckBox).performClick();
		// Registration runs on its own thread, so the test polls the stub's registration list
		// until this install's id appears.
		Waits.until("registration", new Waits.Condition() {
			public boolean met() throws Exception {
				return get("http://api-host.example/push/api/regist_android.php").contains(uuid);
			}
		});
		// (?s) lets .* span newlines, so the id may be on any line. That line must read: id,
		// space, one non-space token, space, 1, newline.
		assertTrue(get("http://api-host.example/push/api/regist_android.php").matches("(?s).*" + uuid + " \\S+ 1\n.*"));

		settings.findViewById(R.id.settingsBrowserSystem).performClick();
		// getInt defaults to 0 here, so the check passes only if the click actually stored 1.
		assertEquals(1, app.getSharedPreferences("satchviewer", 0).getInt("browser_settings", 0));

		// News starts no screen. Settings finishes with RESULT_OK and hands the news page URL back
		// in the "result" extra.
		settings.findViewById(R.id.settingsNewsButton).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals("http://viewer-host.example/sp/news/index.html", shadowOf(settings).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void termsCreditsAndHelpShowTheirPages() throws Exception {
		// The arrays are parallel: button i must open a page whose h1 is titles[i].
		int[] buttons = { R.id.settingsTermsButton, R.id.settingsCreditButton, R.id.settingsHelpButton };
		String[] titles = { "利用規約", "クレジット", "ヘルプ" };
		for (int i = 0; i < buttons.length; i++) {
			settings.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(settings).getNextStartedActivity();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
			Activity web = Robolectric.buildActivity(screen, started).setup().get();
			WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
			String url = shadowOf(view).getLastLoadedUrl();
			assertTrue(url, get(url).contains("<h1>" + titles[i] + "</h1>"));
			// Menu item 2 must close the web screen; the loop then moves on to the next button.
			shadowOf(web).clickMenuItem(2);
			assertTrue(web.isFinishing());
		}
	}
}
