package com.galvarex.facebookreader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The app's preferences (R.xml.pref_general), read back by PrivyApplication.loadPreferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((PrivyApplication) getApplication()).inSettingActivity();
	}

	@Override
	protected void onStop() {
		super.onStop();
		((PrivyApplication) getApplication()).activityStopped(getClass());
	}
}
