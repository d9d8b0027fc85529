/*
 * Builds its screen from R.xml.preferences through PreferenceActivity, which saves each changed
 * entry to the app's default shared preferences with no further code here.
 */
package ru.calbeto.taxi.driver;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

/**
 * The main settings screen, opened from MainActivity's menu for result 1; on return MainActivity
 * re-lays its grids (message 22). Its "sounds" entry opens OptionsActivity_Signals.
 */
public class OptionsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
