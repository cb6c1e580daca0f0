/*
 * Launches MainActivity under Robolectric and checks that its toolbar is installed as the support
 * action bar with the application label, and that navigation begins at the main fragment.
 */
package de.lorsaza.allintune.android.activities;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

import de.lorsaza.allintune.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithToolbarAndTuner() {
		// setupActivity runs the activity through create, start and resume before the checks.
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		final Toolbar toolbar = activity.findViewById(R.id.toolbar);
		final String label = activity.getString(R.string.application_label);

		assertEquals(label, activity.getSupportActionBar().getTitle().toString());
		assertEquals(label, toolbar.getTitle().toString());
		assertEquals(R.id.main_fragment, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
	}

}
