/*
 * Builds the about screen by inflating its layout, filling a list with one row per changelog entry
 * from three parallel string arrays, and turning the title and website texts into tappable links.
 * Each row shows "v" plus the version and its date (converted from ddMMyyyy to the device's
 * default date style), with the matching note below.
 */
package de.lorsaza.allintune.android.fragments;

import androidx.fragment.app.Fragment;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.lorsaza.allintune.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * An about fragment.
 *
 */

public class AboutFragment extends Fragment {

	/**
	 * Creates the fragment layout.
	 *
	 * @param layoutInflater A layout inflater.
	 * @param viewGroup A view group.
	 * @param bundle Unused.
	 * @return The fragment layout.
	 */

	@Override
	public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {

		final Resources resources = getResources();
		final View aboutFragmentView = layoutInflater.inflate(R.layout.fragment_about, viewGroup, false);
		final TextView aboutTitleView = aboutFragmentView.findViewById(R.id.about_title);
		final TextView aboutWebsiteView = aboutFragmentView.findViewById(R.id.about_website);
		final ListView aboutChangelogView = aboutFragmentView.findViewById(R.id.about_changelog);

		final String[] versions = resources.getStringArray(R.array.changelog_versions);
		final String[] dates = resources.getStringArray(R.array.changelog_dates);
		final String[] notes = resources.getStringArray(R.array.changelog_notes);
		final String[] from = new String[] { "list_row1", "list_row2" };
		final int[] to = new int[] { R.id.list_row1, R.id.list_row2 };
		// Changelog dates are stored as two-digit day, two-digit month and four-digit year with no
		// separators, such as "05032021". Locale.US makes parsing independent of the device
		// locale.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.US);
		final ArrayList<HashMap<String, String>> changeLogData = new ArrayList<>(versions.length);

		// The loop is bounded by versions.length, so dates and notes need at least as many entries
		// or indexing throws.
		for(int i = 0, l = versions.length; i < l; ++i) {

			final HashMap<String, String> listItem = new HashMap<>(2);
			final Date date;

			try {
				// If a date fails to parse, the loop ends. That entry and all later ones are left
				// out, while earlier rows stay.
				date = dateFormat.parse(dates[i]);
			} catch(final ParseException e) {
				e.getMessage();
				break;
			}

			// For example, version "1.2.7" with date "05032021" becomes "v1.2.7 (" plus the
			// default-locale date plus ")".
			listItem.put(from[0], new StringBuilder("v")
					.append(versions[i]).append(" (")
					.append(DateFormat.getDateInstance().format(date)).append(")")
					.toString());
			listItem.put(from[1], notes[i]);

			changeLogData.add(listItem);

		}

		// from and to are paired by position, so the value under key "list_row1" fills the view
		// R.id.list_row1.
		aboutChangelogView.setAdapter(new SimpleAdapter(getContext(), changeLogData, R.layout.about_list_row_changelog, from, to));
		aboutChangelogView.setDivider(null);

		String html = String.format("<a href=\"%1$s\">%2$s</a>", resources.getString(R.string.play_store_href), resources.getString(R.string.application_label) + " v1.2.7");

		// The two-argument Html.fromHtml needs API 24 (N), so older devices use the one-argument
		// form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			aboutTitleView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST));
		} else {
			aboutTitleView.setText(Html.fromHtml(html));
		}

		html = String.format("<a href=\"%1$s\">%2$s</a>", resources.getString(R.string.website_href), resources.getString(R.string.about_website));

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			aboutWebsiteView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST));
		} else {
			aboutWebsiteView.setText(Html.fromHtml(html));
		}

		// Without LinkMovementMethod the anchors still look like links, but tapping them does
		// nothing.
		aboutTitleView.setMovementMethod(LinkMovementMethod.getInstance());
		aboutWebsiteView.setMovementMethod(LinkMovementMethod.getInstance());

		return aboutFragmentView;

	}

}
