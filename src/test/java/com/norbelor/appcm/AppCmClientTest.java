/*
 * Drives AppCmClient through a plain Robolectric activity's resume and finish calls, and checks
 * the popups it adds to the decor view and the reports the ad server records. setUp gives each
 * test a fresh activity, its own device id through setUpAppCm, and a list that collects every
 * MediaPlayer created afterwards, so reports and players from other tests don't mix. Loading and
 * reporting finish asynchronously, so every check polls with waitFor, which idles the main looper
 * between tries and gives up after 200 tries of 50 ms.
 */
package com.norbelor.appcm;

import static com.norbelor.appcm.AppCmTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;
import com.norbelor.appcm.view.MovieSurface;
import com.norbelor.appcm.view.MovieThymeView;

/** AppCmClient in a host activity's lifecycle, against the ad server stand-in. */
@RunWith(AppTestRunner.class)
public class AppCmClientTest {

	private Activity activity;
	/**
	 * The device id setUpAppCm stores; the server's report log is read back under it.
	 */
	private String secret;
	private List<MediaPlayer> players;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		secret = setUpAppCm(activity);
		// Registered before any client is built, so players.get(0) is the first player the popup
		// creates.
		players = createdPlayers();
	}

	private View decor() {
		return activity.getWindow().getDecorView();
	}

	/**
	 * Polls until a view with this id is attached anywhere under the decor view, or fails with
	 * AssertionError when waitFor runs out of tries.
	 */
	private void waitForView(final int id) throws Exception {
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return decor().findViewById(id) != null;
			}
		});
	}

	@Test
	public void startPopupPlaysAndFinishPopupClosesTheApp() throws Exception {
		// No saved state, so onResume shows the start popup.
		AppCmClient client = new AppCmClient(activity, null);
		client.onResume();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return !find(decor(), MovieThymeView.class).isEmpty();
			}
		});
		// The exit button belongs to the finish popup, so its absence shows this is the start
		// popup.
		assertTrue(decor().findViewById(R.id.exit) == null);
		MovieSurface surface = find(decor(), MovieSurface.class).get(0);
		// Hands the surface to the view's holder callbacks as a device would; the wait below then
		// needs the first player to be playing.
		surface(surface, true);
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return !players.isEmpty() && players.get(0).isPlaying();
			}
		});
		// Advances the clock by the 2000 ms the registered movie lasts, so playback completes and
		// the end card replaces the surface.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// the end card took the surface's place: the device takes the surface away
		assertTrue(find(decor(), MovieSurface.class).isEmpty());
		// The removed surface's callbacks are still told the surface is gone, as the device would
		// do.
		surface(surface, false);

		// The first back press closes the start popup and returns false so the host stays open;
		// the report's duration=2 is the 2000 ms played.
		assertFalse(client.onFinish());
		assertEquals("view ad_id=201 action=close duration=2 timing=start kind=popup", waitForReport(secret, "view "));
		assertTrue(decor().findViewById(R.id.wrap) == null);

		// The second back press opens the finish popup and again returns false.
		assertFalse(client.onFinish());
		waitForView(R.id.exit);
		assertEquals(1, find(decor(), MovieThymeView.class).size());
		// With the finish popup showing, onFinish returns true and removes the popup's wrap view.
		assertTrue(client.onFinish());
		assertTrue(decor().findViewById(R.id.wrap) == null);
	}

	@Test
	public void finishPopupStillShowsAfterAFailedStartPopup() throws Exception {
		SharedPreferences prefs = activity.getSharedPreferences("DeviceId", Context.MODE_PRIVATE);
		// An empty device id makes the start popup's load fail, which the test sees as a
		// PopupManager log entry and no wrap view.
		prefs.edit().putString("device_id", "").commit();
		AppCmClient client = new AppCmClient(activity, null);
		client.onResume();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return !ShadowLog.getLogsForTag("PopupManager").isEmpty();
			}
		});
		assertTrue(decor().findViewById(R.id.wrap) == null);

		// A valid id is restored before onFinish, so the finish popup loads even though the start
		// popup never showed.
		prefs.edit().putString("device_id", secret).commit();
		assertFalse(client.onFinish());
		waitForView(R.id.exit);
		decor().findViewById(R.id.exit).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void finishPopupShowsAfterRecreationWithAPopupUp() throws Exception {
		Bundle state = new Bundle();
		state.putBoolean("APPCM_POPUP_alreadyInitialized", true);
		state.putBoolean("APPCM_POPUP_adLaunched", true);
		// A saved state that says a popup was already launched stands in for recreation while a
		// popup was up; the next onFinish still opens the finish popup.
		AppCmClient client = new AppCmClient(activity, state);
		assertFalse(client.onFinish());
		waitForView(R.id.exit);
	}

	@Test
	public void installedAdvertisedAppsAreReportedWithTheDeviceId() throws Exception {
		activity.getSharedPreferences("DeviceId", Context.MODE_PRIVATE).edit().clear().commit();
		PackageInfo app = new PackageInfo();
		app.packageName = "jp.example.adgame";
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		shadowOf(activity.getPackageManager()).installPackage(app);

		new AppCmClient(activity, null, false).onResume();
		// The expected id is the MD5 of that fixed string, printed as hex and padded to 32 digits
		// by %032x; the last assertion shows the client stores this same id once the preference is
		// cleared.
		String deviceId = String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest("krj90gkserpogi / ".getBytes("UTF-8"))));
		assertEquals("install jp.example.adgame", waitForReport(deviceId, "install "));
		assertFalse(serverLog(deviceId).contains("jp.example.adshop"));
		assertEquals(deviceId, activity.getSharedPreferences("DeviceId", Context.MODE_PRIVATE).getString("device_id", null));
	}
}
