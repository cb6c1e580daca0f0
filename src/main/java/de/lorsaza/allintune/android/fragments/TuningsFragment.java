package de.lorsaza.allintune.android.fragments;

import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import app.audio.Instrument;

import de.lorsaza.allintune.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A fragment that acts as a list showing all tunings.
 *
 */

public class TuningsFragment extends ListFragment {

	/**
	 * Creates the tunings layout.
	 *
	 * @param layoutInflater A layout inflater.
	 * @param viewGroup A view group.
	 * @param bundle Unused.
	 * @return The fragment layout.
	 */

	@Override
	public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {

		// The list view comes from ListFragment; its content is supplied by the adapter set below.
		final View tuningsListView = super.onCreateView(layoutInflater, viewGroup, bundle);
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		final Resources resources = getResources();

		//Read the instrument setting.
		final int index = Integer.parseInt(preferences.getString(
			resources.getString(R.string.preference_key_instrument),
			Integer.toString(resources.getInteger(R.integer.preference_default_instrument))
		));

		//The bass guitar uses the bass tunings, all others the guitar tunings.
		final boolean bass = (Instrument.values()[index] == Instrument.BASS_GUITAR);
		// Names and values are chosen as a pair for the same instrument and must match index by
		// index.
		final String[] names = resources.getStringArray(bass ? R.array.tuning_names_bass : R.array.tuning_names_guitar);
		final String[] notes = resources.getStringArray(bass ? R.array.tunings_values_bass : R.array.tunings_values_guitar);
		final String[] from = new String[] { "list_column1", "list_column2" };
		final int[] to = new int[] { R.id.list_column1, R.id.list_column2 };

		final ArrayList<HashMap<String, String>> tuningsData = new ArrayList<HashMap<String, String>>(names.length);

		// The loop length comes from the names array, so a shorter values array throws
		// ArrayIndexOutOfBoundsException.
		for(int i = 0, l = names.length; i < l; ++i) {

			final HashMap<String, String> listItem = new HashMap<String, String>(2);
			listItem.put(from[0], names[i]);
			listItem.put(from[1], notes[i]);

			tuningsData.add(listItem);

		}

		//Tunings are read-only.
		setListAdapter(new SimpleAdapter(getContext(), tuningsData, R.layout.tunings_list_row, from, to) {
			// Disabled rows cannot be selected or clicked, so the list only displays tunings.
			@Override
			public boolean isEnabled(final int position) {
				return false;
			}
		});

		return tuningsListView;

	}

}
