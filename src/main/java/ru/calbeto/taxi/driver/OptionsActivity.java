package ru.calbeto.taxi.driver;

import android.preference.PreferenceActivity;

/**
 * The main settings screen, opened from MainActivity's menu for result 1. Its preferences come
 * with the settings work.
 */
public class OptionsActivity extends PreferenceActivity {
}
