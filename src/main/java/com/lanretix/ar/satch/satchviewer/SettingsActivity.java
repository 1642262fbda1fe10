/*
 * Wires up the settings layout. Four buttons: three open other screens, and the news button
 * returns INFO_LIST_URL to the caller and closes. The push checkbox starts from the shared
 * GcmManager's state and sends every change to the server. The browser radio group starts from an
 * int preference in Globals.PREFS_NAME and writes it back on every change. The options menu offers
 * only a back item.
 */
package com.lanretix.ar.satch.satchviewer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.lanretix.ar.satch.satchviewer.gcm.GcmManager;

/**
 * Settings and other information: terms, credits, help, the news list, push notices on or off and
 * the viewer that opens URLs read by the barcode reader ("browser_settings": 0 in the app, 1 the
 * system browser). A page to open in the viewer is returned with RESULT_OK and extra "result".
 */
public class SettingsActivity extends Activity {

	private static final int MENU_ID_MENU1 = 2;

	private static final String PREFS_KEY_BROWSER = "browser_settings";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		findViewById(R.id.settingsTermsButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, TermsActivity.class));
			}
		});
		findViewById(R.id.settingsCreditButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, CreditActivity.class));
			}
		});
		findViewById(R.id.settingsHelpButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, HelpActivity.class));
			}
		});
		findViewById(R.id.settingsNewsButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller reads the URL from "result" in its activity result; the other buttons
				// leave the result unset.
				Intent data = new Intent();
				data.putExtra("result", getString(R.string.INFO_LIST_URL));
				setResult(RESULT_OK, data);
				finish();
			}
		});

		final GcmManager gcmManager = GcmManager.getInstance();
		// The context is handed to the singleton before isEnabled and syncWithServer are called on
		// it.
		gcmManager.setContext(this);
		CheckBox push = (CheckBox) findViewById(R.id.settingsPushCheckBox);
		push.setChecked(gcmManager.isEnabled());
		push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle goes straight to the server sync with the new state; nothing is
				// stored locally here.
				gcmManager.syncWithServer(isChecked);
			}
		});

		final SharedPreferences prefs = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);
		RadioGroup browser = (RadioGroup) findViewById(R.id.settingsBrowserGroup);
		// An absent value reads as 0, so a fresh install shows the in-app viewer selected, and any
		// nonzero value selects the system browser.
		browser.check(prefs.getInt(PREFS_KEY_BROWSER, 0) == 0 ? R.id.settingsBrowserApp : R.id.settingsBrowserSystem);
		browser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// commit writes the preference synchronously before returning; any checked id
				// other than settingsBrowserApp is stored as 1.
				prefs.edit().putInt(PREFS_KEY_BROWSER, checkedId == R.id.settingsBrowserApp ? 0 : 1).commit();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ID_MENU1, 0, R.string.back);
		menu.findItem(MENU_ID_MENU1).setIcon(R.drawable.settings_ic_menu_revert_stt);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == MENU_ID_MENU1) {
			finish();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
