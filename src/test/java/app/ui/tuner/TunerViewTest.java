/*
 * Robolectric tests of TunerView's text after update, which is fed a TunerState built from an
 * index into TunerState.notes, a fixed 440 Hz frequency and a cents value. They cover the in-tune
 * band, the wrap-around of neighbouring note names, and the clearing of the display after repeated
 * updates with no note.
 */
package app.ui.tuner;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.audio2.TunerState;

import de.lorsaza.allintune.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TunerViewTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final View root = LayoutInflater.from(context).inflate(R.layout.fragment_main_power_save_mode, null);
	/**
	 * JUnit builds a new test instance per method, so every test gets a freshly inflated layout
	 * and view.
	 */
	private final TunerView tunerView = new TunerView(root);

	private void show(final int note, final float cents) {
		final TunerState state = new TunerState();
		// A negative index stands for no detected note and leaves note null.
		state.note = note < 0 ? null : TunerState.notes[note];
		state.frequency = 440;
		state.cents = cents;
		tunerView.update(null, state);
	}

	private String text(final int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void statusIsInTuneWithinThreeCents() {
		// Exactly ±3 still counts as perfect, and 3.1 gives sharp or flat depending on the sign;
		// index 9 is shown as A below.
		final float[] cents = {3, 3.1F, -3, -3.1F};
		final int[] status = {R.string.tune_perfect, R.string.tune_sharp, R.string.tune_perfect, R.string.tune_flat};

		for(int i = 0; i < cents.length; ++i) {
			show(9, cents[i]);
			assertEquals(context.getString(status[i]), text(R.id.status));
		}
	}

	@Test
	public void neighboursWrapAroundTheOctave() {
		// Index 0 is C: its previous note wraps to B and its next is C♯, and index 11 wraps
		// forward to C.
		show(0, 0);
		assertEquals("B", text(R.id.prev_note));
		assertEquals("C\u266f", text(R.id.next_note));

		show(11, 0);
		assertEquals("A\u266f", text(R.id.prev_note));
		assertEquals("C", text(R.id.next_note));
	}

	@Test
	public void sixUpdatesWithoutNoteClearTheDisplay() {
		show(9, 0);

		// The first five updates without a note keep the last note on screen.
		for(int i = 0; i < 5; ++i) {
			show(-1, 0);
			assertEquals("A", text(R.id.note));
		}

		// The sixth clears note and cents and shows the no-signal status.
		show(-1, 0);
		assertEquals("", text(R.id.note));
		assertEquals("", text(R.id.cents));
		assertEquals(context.getString(R.string.no_signal), text(R.id.status));

		// A note starts the count again.
		show(9, 0);
		// After a new note, five note-less updates again leave it shown, so the count was reset.
		for(int i = 0; i < 5; ++i) {
			show(-1, 0);
		}
		assertEquals("A", text(R.id.note));
	}

}
