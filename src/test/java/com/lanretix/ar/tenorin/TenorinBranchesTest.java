/*
 * Runs the tenorin screens under Robolectric against the local shop server and checks the branches
 * off the main path. The cases are: an expired session leads to a login and a retried list;
 * maintenance mode shows a dialog on both the market and the login screen; the login screen
 * chooses or rejects accounts; the launch screen checks the SD card and SIM; and icons already on
 * disk appear without waiting. Each test starts from the device prepared in
 * TenorinTestBase.setUpDevice.
 */
package com.lanretix.ar.tenorin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanretix.ar.tenorin.util.KslCipherSystem;
import com.lanretix.ar.tenorin.util.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;

import stubserver.ShopServer;

/** The rules and error paths the market's jobs rest on. */
@RunWith(AppTestRunner.class)
public class TenorinBranchesTest extends TenorinTestBase {

	@Test
	public void expiredSessionLogsInAgainAndRetries() throws Exception {
		login();
		// Replaces the stored session with one the server does not know, so the market's first
		// list request is refused.
		SettingsManager.setSessionId(app, "expired");
		DataMarketActivity market = Robolectric.buildActivity(DataMarketActivity.class).setup().get();
		final ShadowActivity shadow = shadowOf(market);
		// The list request runs in the background, so the main looper is polled until the market
		// starts the login screen for a result.
		waitUntil(new Condition() {
			public boolean met() {
				return shadow.peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult toLogin = shadow.getNextStartedActivityForResult();
		assertEquals(GoogleAccountLoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
		// The login screen runs against the server and finishes OK, so a fresh session is stored
		// before the result is handed back.
		assertEquals(Activity.RESULT_OK, shadowOf(runLogin(toLogin.intent)).getResultCode());
		// The market retries only once it gets this OK result. It then fills its list with the
		// server's two items.
		shadow.receiveResult(toLogin.intent, Activity.RESULT_OK, null);
		final ListView list = (ListView) market.findViewById(R.id.data_list);
		waitUntil(new Condition() {
			public boolean met() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 2;
			}
		});
	}

	@Test
	public void maintenanceIsShownOnLoginAndOnTheMarket() throws Exception {
		login();
		// The flag is static; setUpDevice sets it back to false so it does not carry into the next
		// test.
		ShopServer.maintenance = true;
		Robolectric.buildActivity(DataMarketActivity.class).setup();
		final String maintenance = string(R.string.text_maintenance_server);
		waitUntil(new Condition() {
			public boolean met() {
				return maintenance.equals(latestDialogMessage());
			}
		});

		// Dismisses the market's dialog before the login screen is built.
		press(AlertDialog.BUTTON_POSITIVE);

		final Activity login = Robolectric.buildActivity(GoogleAccountLoginActivity.class).setup().get();
		waitUntil(new Condition() {
			public boolean met() {
				// The isShowing check keeps the wait from matching the market's dismissed dialog,
				// which has the same message.
				return maintenance.equals(latestDialogMessage()) && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		press(AlertDialog.BUTTON_POSITIVE);
		// Once maintenance is acknowledged, the login screen closes and reports RESULT_CANCELED to
		// its caller.
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}

	@Test
	public void loginUsesTheRegisteredGoogleAccount() throws Exception {
		AccountManager accounts = AccountManager.get(app);
		// With no accounts on the device, the login screen reports that none is registered.
		shadowOf(accounts).removeAllAccounts();
		Robolectric.buildActivity(GoogleAccountLoginActivity.class).setup();
		assertEquals(string(R.string.text_google_id_no_regist_error), latestDialogMessage());

		// two accounts, none registered yet: the user picks one
		shadowOf(accounts).addAccount(new Account(ACCOUNT, "com.google"));
		// Two accounts and no stored login id: a notice is shown first, and its OK opens the
		// account picker.
		shadowOf(accounts).addAccount(new Account("other@example.com", "com.google"));
		final Activity login = Robolectric.buildActivity(GoogleAccountLoginActivity.class).setup().get();
		assertEquals(string(R.string.text_accounts_notice), latestDialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil(new Condition() {
			public boolean met() {
				return login.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The login id is stored encrypted; decrypting it gives back the account the user picked.
		assertEquals("other@example.com", KslCipherSystem.decryptAuOneId(SettingsManager.getLoginId(app)));

		// the registered account has left the device
		shadowOf(accounts).removeAllAccounts();
		shadowOf(accounts).addAccount(new Account(ACCOUNT, "com.google"));
		Robolectric.buildActivity(GoogleAccountLoginActivity.class).setup();
		assertEquals(string(R.string.text_account_deleted_error), latestDialogMessage());
	}

	@Test
	public void startupChecksStopTheTopMenu() throws Exception {
		// Storage state MEDIA_REMOVED: the launch screen shows the no-SD error, and OK finishes
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		LaunchActivity noSd = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(string(R.string.text_error_no_microsd), latestDialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(noSd.isFinishing());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is mounted again but the SIM is absent: the launch screen shows the SIM error,
		// and OK finishes it.
		shadowOf((TelephonyManager) app.getSystemService(Activity.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		LaunchActivity noSim = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(string(R.string.text_error_not_ready_sim), latestDialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(noSim.isFinishing());
	}

	@Test
	public void iconsOnDiskShowWithoutADownload() throws Exception {
		login();
		// On the first opening, the icon for row 1 arrives in the background, so the test polls
		// until it is set.
		DataMarketActivity first = openMarket(new Intent(app, DataMarketActivity.class), 2);
		final ListView firstList = (ListView) first.findViewById(R.id.data_list);
		final ImageView firstIcon = (ImageView) firstList.getAdapter().getView(1, null, firstList).findViewById(R.id.icon_imageview);
		waitUntil(new Condition() {
			public boolean met() {
				return firstIcon.getDrawable() != null;
			}
		});

		// On the second opening a single idle of the main looper, with no sleeping, is enough for
		// row 1's icon, because it is already on disk.
		DataMarketActivity second = openMarket(new Intent(app, DataMarketActivity.class), 2);
		ListView list = (ListView) second.findViewById(R.id.data_list);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.icon_imageview)).getDrawable());
	}
}
