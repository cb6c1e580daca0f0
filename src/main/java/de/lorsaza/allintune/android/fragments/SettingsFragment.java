package de.lorsaza.allintune.android.fragments;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceInflater;
import androidx.preference.PreferenceManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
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

		//Create a new screen using the preference manager.
		preferenceManager.setNoCommit(true);

		final PreferenceScreen newScreen;
		final PreferenceInflater inflater = new PreferenceInflater(preferenceContext, preferenceManager);
		final XmlResourceParser parser = preferenceContext.getResources().getXml(R.xml.preferences);
		final Preference inflatedScreen;

		// The parser is closed even if inflation throws.
		try {
			inflatedScreen = inflater.inflate(parser, null);
		} finally {
			parser.close();
		}

		// The root element of R.xml.preferences must be a PreferenceScreen, or this cast throws
		// ClassCastException.
		newScreen = (PreferenceScreen) inflatedScreen;
		newScreen.onAttachedToHierarchy(preferenceManager);

		// While no-commit is on, writes made during attach are collected in one editor; applying
		// it here saves them in a single step.
		SharedPreferences.Editor editor = preferenceManager.getEditor();

		if(editor != null) {
			editor.apply();
		}

		// Later preference changes are saved individually again.
		preferenceManager.setNoCommit(false);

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
