package de.lorsaza.allintune.android.fragments;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import de.lorsaza.allintune.R;

/**
 * A preferences fragment that provides settings.
 *
 */

public class SettingsFragment extends PreferenceFragmentCompat {

	/**
	 * Creates the settings layout.
	 *
	 * @param bundle Unused.
	 * @param key The key to identify the displayed preferences.
	 */

	@Override
	public void onCreatePreferences(final Bundle bundle, final String key) {

		final PreferenceManager preferenceManager = getPreferenceManager();

		// The preference manager is null until super.onCreate has set it up.
		if(preferenceManager == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		final Context preferenceContext = getContext();

		//Create a new screen using the preference manager. It inflates R.xml.preferences, whose
		//root element must be a PreferenceScreen, attaches it and saves the default values written
		//while attaching in a single step.
		final PreferenceScreen newScreen = preferenceManager.inflateFromResource(preferenceContext, R.xml.preferences, null);

		//If a key was supplied, just use the referenced preference screen.
		if(key != null) {

			// A missing key yields null, which fails the instanceof check and is rejected like any
			// key that is not a screen.
			final Preference root = newScreen.findPreference(key);

			if(root instanceof PreferenceScreen) {
				setPreferenceScreen((PreferenceScreen) root);
			} else {
				throw new IllegalArgumentException("Preference object with key " + key + " is not a PreferenceScreen");
			}

		} else {
			setPreferenceScreen(newScreen);
		}

	}

}
