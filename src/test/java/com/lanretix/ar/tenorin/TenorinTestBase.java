/*
 * Common base for the tenorin tests. Before each test it starts the local servers, switches
 * maintenance off and sets up a ready device: SD card mounted, SIM ready and in service, and one
 * Google account. Its helpers wrap the Robolectric patterns the tests repeat: polling the main
 * looper until a condition holds, running the login screen to completion, opening the market and
 * waiting for a given row count, and reading or pressing the latest alert dialog.
 */
package com.lanretix.ar.tenorin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.lanretix.ar.tenorin.util.SettingsManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.ShopServer;
import stubserver.StubServer;

/** A device with an SD card, a SIM in service and one Google account; the shop's stand-in servers running. */
public abstract class TenorinTestBase {

	/**
	 * The account setUpDevice adds. Tests compare stored ids and the "ID:" label with it.
	 */
	static final String ACCOUNT = "user@example.com";

	/**
	 * Set in setUpDevice. The instance helpers login, string and sessionId read it, so they work
	 * only after setUp has run.
	 */
	Application app;

	/**
	 * Checked by waitUntil after each idle. An exception thrown from met fails the test.
	 */
	interface Condition {
		boolean met() throws Exception;
	}

	@Before
	public void setUpDevice() throws Exception {
		// Called before every test, before any screen makes a network request.
		StubServer.start();
		// Static flag, reset so maintenance set by one test does not carry into the next.
		ShopServer.maintenance = false;
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setServiceState(inService);
		// Added to the AccountManager shadow. Individual tests then remove accounts or add more.
		shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
	}

	/** Runs the main looper until the condition holds (background tasks get up to 10 s). */
	static void waitUntil(Condition condition) throws Exception {
		// 400 rounds of a 25 ms sleep come to 10 s of sleeping. The looper is idled before each
		// check so results posted by background threads run first, and a condition that already
		// holds returns without any sleep.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.met()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("timed out");
	}

	/** Runs the login screen as started by the intent; returns it once it has finished. */
	static Activity runLogin(Intent intent) throws Exception {
		// setup() runs create, start and resume, so the login screen begins its work at once.
		final Activity login = Robolectric.buildActivity(GoogleAccountLoginActivity.class, intent).setup().get();
		waitUntil(new Condition() {
			public boolean met() {
				return login.isFinishing();
			}
		});
		return login;
	}

	/** Logs in through the login screen; the session is stored. */
	void login() throws Exception {
		// Started with an explicit intent and no extras. Asserting RESULT_OK confirms the login
		// succeeded and the session was stored.
		assertEquals(Activity.RESULT_OK, shadowOf(runLogin(new Intent(app, GoogleAccountLoginActivity.class))).getResultCode());
	}

	/** Opens the market and waits for its list. */
	static DataMarketActivity openMarket(Intent intent, final int items) throws Exception {
		ActivityController<DataMarketActivity> controller = Robolectric.buildActivity(DataMarketActivity.class, intent).setup();
		final ListView list = (ListView) controller.get().findViewById(R.id.data_list);
		waitUntil(new Condition() {
			public boolean met() {
				// The adapter stays null until the first answer arrives, so it is checked before
				// the count.
				return list.getAdapter() != null && list.getAdapter().getCount() == items;
			}
		});
		return controller.get();
	}

	static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown. String.valueOf turns the CharSequence message into a
		// String, and gives "null" if the message is null.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	static void press(int button) {
		// Needs a latest dialog that has this button. The idle afterwards runs work the click
		// posted to the main looper.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String string(int id, Object... args) {
		// Formats the resource string with the arguments, as Context.getString(int, Object...)
		// does.
		return app.getString(id, args);
	}

	String sessionId() {
		return SettingsManager.getSessionId(app);
	}
}
