/*
 * Shows tuner results pushed by an Observable. Each update copies the given TunerState into this
 * view's own state. It then either fills the text views for a matched note or, after a run of
 * note-less updates, clears them. Neighbouring notes come from a cyclic list of twelve notes, and
 * the status text is chosen from the cent deviation. The signal detector and the silent flag share
 * the no-note logic, so the display is cleared once and stays clear until a note arrives.
 */
package app.ui.tuner;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.audio2.Note;
import app.audio2.TunerState;
import app.gl.state.PipelineState;

import de.lorsaza.allintune.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * Updates the tuner UI components.
 */
public final class TunerView implements Observer {

	public final Context context;

	public final TextView nextNote;
	public final TextView prevNote;
	public final TextView frequency;
	public final TextView cents;
	public final TextView note;
	public final TextView noteSharp;
	public final TextView status;

	public final ArrayList<Note> notes;
	public final TunerState tunerState;

	public final PipelineState signalDetector;
	public boolean silent;

	/**
	 * Creates a new tuner view.
	 *
	 * @param root The root view.
	 */
	public TunerView(final View root) {
		this.context = root.getContext();

		this.nextNote = root.findViewById(R.id.next_note);
		this.prevNote = root.findViewById(R.id.prev_note);
		this.frequency = root.findViewById(R.id.frequency);
		this.cents = root.findViewById(R.id.cents);
		this.note = root.findViewById(R.id.note);
		this.noteSharp = root.findViewById(R.id.note_sharp);
		this.status = root.findViewById(R.id.status);

		// Copy all notes of a one-octave range so we can easily find the surrounding notes.
		this.notes = new ArrayList<>(Arrays.asList(TunerState.notes));

		this.tunerState = new TunerState();

		this.signalDetector = new PipelineState();
		this.silent = false;
	}

	@Override
	public void update(final Observable observable, final Object data) {
		// The data must be a TunerState or the cast throws; copyFrom returns this, so state and
		// tunerState are the same object.
		final TunerState state = this.tunerState.copyFrom((TunerState) data);

		// Only the scalar fields are displayed, so the copied clip reference is dropped.
		this.tunerState.clip = null;

		if(state.note != null) {
			final int index = notes.indexOf(state.note);
			// Indices wrap around the octave: C at 0 gets B at 11 as previous, and B at 11 gets C
			// at 0 as next.
			final int prev = index > 0 ? index - 1 : notes.size() - 1;
			final int next = (index + 1) % notes.size();

			final Note nextNote = notes.get(next);
			final Note prevNote = notes.get(prev);

			this.nextNote.setText(context.getString(R.string.next_note, nextNote.name));
			this.prevNote.setText(context.getString(R.string.prev_note, prevNote.name));
			this.frequency.setText(context.getString(R.string.frequency, this.tunerState.frequency));
			this.cents.setText(context.getString(R.string.cents, this.tunerState.cents));

			this.note.setText(String.valueOf(this.tunerState.note.letter));
			this.noteSharp.setText(this.tunerState.note.sharp ? context.getString(R.string.sharp) : null);

			// Deviations from -3 to 3 cents inclusive count as in tune, while 3.5 shows sharp.
			if(this.tunerState.cents > 3) {
				status.setText(R.string.tune_sharp);
			} else if(this.tunerState.cents < -3) {
				status.setText(R.string.tune_flat);
			} else {
				status.setText(R.string.tune_perfect);
			}

			// A note was found, so reset the signal detector.
			signalDetector.reset();
			silent = false;
		} else {
			if(!silent) {
				if(signalDetector.running) {
					// The post-increment compares the old count, so running stops once ticks had
					// already reached 5.
					if(signalDetector.ticks++ >= 5) {
						// Give up after several updates without a note.
						signalDetector.running = false;
					}
				}

				// This is also true if the detector was never running; setting silent skips this
				// branch until a note arrives.
				if(!signalDetector.running) {
					// Clear the display.
					nextNote.setText(null);
					prevNote.setText(null);
					frequency.setText(null);
					cents.setText(null);
					note.setText(null);
					noteSharp.setText(null);
					status.setText(R.string.no_signal);
					silent = true;
				}
			}
		}
	}

}
