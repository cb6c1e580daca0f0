package de.lorsaza.allintune.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

import app.audio.Instrument;

import de.lorsaza.allintune.R;
import de.lorsaza.allintune.android.fragments.MainFragment;
import de.lorsaza.allintune.android.fragments.TunerTest;
import de.lorsaza.allintune.android.graphics.AudioGLSurfaceView;

import java.text.DateFormat;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The default shared preferences that the app reads, written directly so that tests can set
	 * state before or during a run.
	 */
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ActivityController<MainActivity> controller;

	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	private static String key(final int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Selects the menu item whose id is the destination, runs the pending main-looper work, and
	 * returns the fragment that TunerTest.shown finds.
	 */
	private Fragment open(final int destination) {
		shadowOf(controller.get()).clickMenuItem(destination);
		shadowOf(Looper.getMainLooper()).idle();
		return TunerTest.shown(controller.get());
	}

	private int current() {
		return Navigation.findNavController(controller.get(), R.id.nav_host_fragment).getCurrentDestination().getId();
	}

	@Test
	public void optionsMenuOpensEachScreenAndUpReturns() {
		final MainActivity activity = start();
		final Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// Each destination is opened from the options menu and left through the toolbar's Up
		// button.
		final int[] destinations = {R.id.tunings_fragment, R.id.settings_fragment, R.id.about_fragment};

		for(final int destination : destinations) {
			open(destination);
			assertEquals(destination, current());

			// Every ImageButton child of the toolbar is clicked, which the test relies on to
			// trigger Up.
			for(int i = 0; i < toolbar.getChildCount(); ++i) {
				if(toolbar.getChildAt(i) instanceof ImageButton) {
					toolbar.getChildAt(i).performClick();
				}
			}
			// The navigation back is posted, so the looper must run before the destination is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(R.id.main_fragment, current());
		}
	}

	@Test
	public void tuningsListTheChosenInstrument() {
		start();
		ListAdapter adapter = ((ListView) open(R.id.tunings_fragment).getView().findViewById(android.R.id.list)).getAdapter();

		// With the default instrument, four tunings are listed, and the first row shows six string
		// names and cannot be selected.
		assertEquals(4, adapter.getCount());
		assertEquals("Standard", ((Map<?, ?>) adapter.getItem(0)).get("list_column1"));
		assertEquals("E A D G B E", ((Map<?, ?>) adapter.getItem(0)).get("list_column2"));
		assertFalse(adapter.isEnabled(0));

		// commit writes synchronously, so the tunings screen opened next reads instrument "1",
		// which lists three tunings of four strings.
		preferences.edit().putString(key(R.string.preference_key_instrument), "1").commit();
		// Back returns to the main screen, so the menu item can open tunings again.
		controller.get().onBackPressed();
		adapter = ((ListView) open(R.id.tunings_fragment).getView().findViewById(android.R.id.list)).getAdapter();

		assertEquals(3, adapter.getCount());
		assertEquals("E A D G", ((Map<?, ?>) adapter.getItem(0)).get("list_column2"));
	}

	@Test
	public void settingsStoreWhatTheTunerReads() {
		start();
		final PreferenceFragmentCompat settings = (PreferenceFragmentCompat) open(R.id.settings_fragment);
		// Each of these keys must be a switch-like preference in the settings screen.
		final int[] switches = {R.string.preference_key_wakelock, R.string.preference_key_power_save_mode, R.string.preference_key_frequency,
			R.string.preference_key_cents, R.string.preference_key_adjacent_notes, R.string.preference_key_target_area};

		for(final int id : switches) {
			assertNotNull(settings.<TwoStatePreference>findPreference(key(id)));
		}

		// The third language entry value must be "de", the code the language test stores.
		assertEquals("de", settings.<ListPreference>findPreference(key(R.string.preference_key_language)).getEntryValues()[2]);
		settings.<ListPreference>findPreference(key(R.string.preference_key_instrument)).setValue("1");
		settings.<ListPreference>findPreference(key(R.string.preference_key_graphics_quality)).setValue("2");
		final SeekBarPreference sensitivity = settings.findPreference(key(R.string.preference_key_sensitivity));
		// Thirty percent of the seek bar's range, expected to reach the tuner as 0.3.
		sensitivity.setValue(sensitivity.getMax() * 3 / 10);
		// Destroying the activity makes the next start() build a new one that reads the stored
		// values; the @After call then stops that second controller.
		stop();

		final MainFragment tuner = (MainFragment) TunerTest.shown(start());
		// Instrument "1" maps to BASS_GUITAR and quality "2" to HIGH.
		assertEquals(Instrument.BASS_GUITAR, tuner.audioProcessor.instrument);
		assertEquals(0.3F, tuner.audioProcessor.sensitivity, 0);
		assertEquals(AudioGLSurfaceView.Quality.HIGH, tuner.canvasView.quality);
	}

	@Test
	public void keepScreenOnAppliesAtOnce() {
		final MainActivity activity = start();
		// Keep-screen-on is set by default.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// The window flag is cleared as soon as the preference changes, without restarting the
		// activity.
		preferences.edit().putBoolean(key(R.string.preference_key_wakelock), false).commit();
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void languageChangeRecreatesInThatLanguage() {
		// The starting activity follows the JVM default locale.
		Locale.setDefault(Locale.FRENCH);
		final MainActivity activity = start();
		assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());

		preferences.edit().putString(key(R.string.preference_key_language), "de").commit();
		// Running the looper lets the posted recreation happen, which replaces the activity
		// instance and switches both the default and the resource locale.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get() != activity);
		assertEquals("de", Locale.getDefault().getLanguage());
		assertEquals("de", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertEquals("Einstellungen", controller.get().getString(R.string.settings));

		// An empty value takes the first system locale.
		preferences.edit().putString(key(R.string.preference_key_language), "").commit();
		// After the empty value the activity again follows the system's first locale.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage(),
			controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void displaySettingsShowOrHideTheReadings() {
		// Set before start so that the first layout already reflects them.
		preferences.edit().putBoolean(key(R.string.preference_key_frequency), false).putBoolean(key(R.string.preference_key_cents), false)
			.putBoolean(key(R.string.preference_key_adjacent_notes), false).commit();
		MainActivity activity = start();

		assertEquals(View.GONE, activity.findViewById(R.id.frequency).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.cents).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.group_adjacent_notes).getVisibility());
		// The target area stays visible because only the other three readings were switched off.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.group_target_area).getVisibility());
		assertNotNull(activity.findViewById(R.id.canvas));
		stop();

		// Power save mode hides the target area and uses a layout with no GL canvas, while
		// frequency is shown again.
		preferences.edit().putBoolean(key(R.string.preference_key_frequency), true).putBoolean(key(R.string.preference_key_power_save_mode), true).commit();
		activity = start();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.frequency).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.group_target_area).getVisibility());
		assertNull(activity.findViewById(R.id.canvas));
	}

	@Test
	public void aboutShowsLinksAndChangelog() throws Exception {
		start();
		final View about = open(R.id.about_fragment).getView();
		final TextView title = about.findViewById(R.id.about_title);
		final TextView website = about.findViewById(R.id.about_website);
		final ListAdapter changelog = ((ListView) about.findViewById(R.id.about_changelog)).getAdapter();

		// The title carries the version and links to the store page through a URLSpan.
		assertEquals(key(R.string.application_label) + " v1.2.7", title.getText().toString());
		assertEquals(key(R.string.play_store_href), ((Spanned) title.getText()).getSpans(0, title.length(), URLSpan.class)[0].getURL());
		assertEquals(key(R.string.about_website), website.getText().toString());
		assertEquals(key(R.string.website_href), ((Spanned) website.getText()).getSpans(0, website.length(), URLSpan.class)[0].getURL());

		assertEquals(3, changelog.getCount());
		// The expected label formats the parsed day with the default locale's date style, as the
		// changelog is expected to.
		final String date = DateFormat.getDateInstance().format(new java.text.SimpleDateFormat("ddMMyyyy", Locale.US).parse("20042020"));
		assertEquals("v1.2.7 (" + date + ")", ((Map<?, ?>) changelog.getItem(2)).get("list_row1"));
		assertEquals("Power save mode", ((Map<?, ?>) changelog.getItem(2)).get("list_row2"));
	}

}
