/*
 * Preference screen that reports RESULT_OK to its caller once any watched preference changes, and
 * enables the Bluetooth option only when the launching intent says Bluetooth exists.
 */
package com.lantatix.shareGPS;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class prefsActivity extends PreferenceActivity {

	private Preference.OnPreferenceChangeListener viewListener=new Preference.OnPreferenceChangeListener()
	{
		public boolean onPreferenceChange(Preference p, Object val)
		{
			Intent i=new Intent();
			setResult(RESULT_OK, i);
			// Returning true lets the new value be stored.
			return(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		addPreferencesFromResource(R.xml.prefs);
		findPreference("use_bluetooth").setOnPreferenceChangeListener(viewListener);
		// A missing extra defaults to false, which leaves the option disabled.
		findPreference("use_bluetooth").setEnabled(i.getBooleanExtra("bluetoothExists", false));
		findPreference("use_usb").setOnPreferenceChangeListener(viewListener);
		findPreference("create_nmea").setOnPreferenceChangeListener(viewListener);
		findPreference("format").setOnPreferenceChangeListener(viewListener);
		}
		
		@Override
		protected void onResume()
		{
			super.onResume();
		}
	}
