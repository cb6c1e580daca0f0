package de.lorsaza.allintune.android.fragments;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;

import androidx.core.content.ContextCompat;

import androidx.fragment.app.Fragment;

import androidx.preference.PreferenceManager;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.audio.AnalysisNotifier;
import app.audio.AudioEngine;
import app.audio.Instrument;
import app.audio.ThreadStopper;
import ui.listeners.PermissionResultListener;
import ui.listeners.RecordPermissionClickListener;
import app.ui.tuner.TunerView;

import de.lorsaza.allintune.R;
import de.lorsaza.allintune.android.graphics.AudioGLSurfaceView;

/**
 * The main fragment showing the tuner and the graphanylyzer.
 *
 */

public final class MainFragment extends Fragment {

	/**
	 * canvasView is null in power save mode; onPause and onResume check for that.
	 */
	public AudioGLSurfaceView canvasView;
	public AnalysisNotifier pitchSource;
	public AudioEngine audioProcessor;

	/**
	 * Used to request permissions.
	 */

	public ActivityResultLauncher<String> permissionLauncher;

	/**
	 * Constructs a main fragment.
	 */

	public MainFragment() {
		// registerForActivityResult must run before the fragment is created, which the constructor
		// guarantees.
		permissionLauncher = registerForActivityResult(new RequestPermission(), new PermissionResultListener(this));
	}

	/**
	 * Creates the audio analyzer component.
	 *
	 * @param bundle Unused.
	 */

	@Override
	public void onCreate(final Bundle bundle) {

		// pitchSource and audioProcessor are created once per fragment instance and outlive view
		// recreation; onCreateView relies on both being set.
		super.onCreate(bundle);

		//Create the pitch source observed by the canvas and the tuner.
		this.pitchSource = new AnalysisNotifier();

		//Create the audio processor and set the pitch source as callback.
		this.audioProcessor = new AudioEngine(new Handler(Looper.getMainLooper(), this.pitchSource));

		//Associate these components.
		this.pitchSource.engine = this.audioProcessor;

	}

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

		// The instrument is stored as a numeric string that indexes Instrument.values(). A
		// non-numeric value throws NumberFormatException, and an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		final Instrument[] instruments = Instrument.values();
		final Resources resources = getResources();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

		//Read the instrument setting.
		int index = Integer.parseInt(preferences.getString(
			resources.getString(R.string.preference_key_instrument),
			Integer.toString(resources.getInteger(R.integer.preference_default_instrument))
		));

		//Store the instrument.
		this.audioProcessor.instrument = instruments[index];

		//Read the sensitivity setting.
		index = preferences.getInt(
			resources.getString(R.string.preference_key_sensitivity),
			resources.getInteger(R.integer.preference_default_sensitivity)
		);

		// This scales sensitivity to a fraction of the maximum, for example 30 of a maximum of 100
		// gives 0.3. Without the float cast, integer division would give 0 for any value below the
		// maximum.
		this.audioProcessor.sensitivity = (float) index / resources.getInteger(R.integer.preference_max_sensitivity);

		//Read the power save setting.
		final boolean powerSaveMode = preferences.getBoolean(
			resources.getString(R.string.preference_key_power_save_mode),
			resources.getBoolean(R.bool.preference_default_power_save_mode)
		);

		//Remove the previously registered observers, if there are any.
		this.pitchSource.deleteObservers();

		// The power save layout has no canvas, so only the tuner view observes the pitch source.
		final View mainFragmentView;

		if(powerSaveMode) {

			mainFragmentView = layoutInflater.inflate(R.layout.fragment_main_power_save_mode, viewGroup, false);
			// This drops the canvas from any earlier view so that pause and resume skip it.
			this.canvasView = null;

		} else {

			mainFragmentView = layoutInflater.inflate(R.layout.fragment_main, viewGroup, false);

			//Get the canvas view.
			this.canvasView = mainFragmentView.findViewById(R.id.canvas);

			//Read the graphics quality setting.
			index = Integer.parseInt(preferences.getString(
				resources.getString(R.string.preference_key_graphics_quality),
				Integer.toString(resources.getInteger(R.integer.preference_default_graphics_quality))
			));

			//Set the quality for the canvas view to become ready for rendering.
			this.canvasView.setQuality(AudioGLSurfaceView.Quality.values()[index]);

			//Register the canvas view.
			this.pitchSource.addObserver(this.canvasView);

		}

		//Register the tuner view.
		this.pitchSource.addObserver(new TunerView(mainFragmentView));

		//Show or hide the recognized frequency.
		final boolean showFrequency = preferences.getBoolean(
			resources.getString(R.string.preference_key_frequency),
			resources.getBoolean(R.bool.preference_default_frequency)
		);

		// The frequency, cents and group IDs are looked up in whichever layout was inflated, so
		// both layouts must define them.
		mainFragmentView.<TextView>findViewById(R.id.frequency).setVisibility(showFrequency ? View.VISIBLE : View.GONE);

		//Show or hide the recognized cent value.
		final boolean showCents = preferences.getBoolean(
			resources.getString(R.string.preference_key_cents),
			resources.getBoolean(R.bool.preference_default_cents)
		);

		mainFragmentView.<TextView>findViewById(R.id.cents).setVisibility(showCents ? View.VISIBLE : View.GONE);

		//Show or hide adjacent notes.
		final boolean showAdjacentNotes = preferences.getBoolean(
			resources.getString(R.string.preference_key_adjacent_notes),
			resources.getBoolean(R.bool.preference_default_adjacent_notes)
		);

		mainFragmentView.<Group>findViewById(R.id.group_adjacent_notes).setVisibility(showAdjacentNotes ? View.VISIBLE : View.GONE);

		//Show or hide the target area, but not in power save mode.
		final boolean showTargetArea = preferences.getBoolean(
			resources.getString(R.string.preference_key_target_area),
			resources.getBoolean(R.bool.preference_default_target_area)
		);

		// The target area is hidden when the setting is off or power save mode is on.
		mainFragmentView.<Group>findViewById(R.id.group_target_area).setVisibility(!showTargetArea || powerSaveMode ? View.GONE : View.VISIBLE);

		return mainFragmentView;

	}

	/**
	 * Unregisters all registered observers.
	 *
	 * @see AnalysisNotifier#deleteObservers()
	 */

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Observers reference views of this layout; clearing them stops updates from reaching a
		// destroyed view.
		this.pitchSource.deleteObservers();
	}

	/**
	 * Registered as a callback. Forwards the message to the canvas view.
	 *
	 * @see GLSurfaceView#onPause()
	 */

	@Override
	public void onPause() {

		super.onPause();

		if(this.canvasView != null) {
			this.canvasView.onPause();
		}

		//Pause the processor.
		final AudioEngine engine = this.audioProcessor;

		// Teardown runs only for an initialized engine. Resetting started at the end makes the
		// next onResume go through start() again.
		if(engine.started) {

			// A running engine is stopped first, and its pending messages are dropped, before the
			// shutdown message is sent.
			if(engine.running) {
				engine.recorderThread.interrupt();
				engine.analyzerThread.interrupt();
				engine.recorderHandler.removeMessages(1);
				engine.analyzerHandler.removeMessages(0);
				engine.recorderHandler.obtainMessage(2).sendToTarget();
				engine.running = false;
			}

			//Shut down the processing threads and release the handlers.
			engine.recorderHandler.obtainMessage(3).sendToTarget();
			engine.analyzerThread.quit();
			engine.recorderHandler.post(new ThreadStopper(engine));
			// The handlers are cleared only after their last use above; posting through a cleared
			// handler would throw NullPointerException.
			engine.recorderHandler = null;
			engine.analyzerHandler = null;
			engine.started = false;

		}

	}

	/**
	 * Registered as a callback. Forwards the message to the canvas view.
	 *
	 * @see GLSurfaceView#onResume()
	 */

	@Override
	public void onResume() {

		super.onResume();

		if(this.canvasView != null) {
			this.canvasView.onResume();
		}

		//Check if the user permits the recording of audio.
		final boolean recordPermissionGranted = (ContextCompat.checkSelfPermission(getContext(),
			Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);

		//The permission has not yet been granted. Request it.
		if(!recordPermissionGranted) {

			//Check if the user previously denied the permission.
			final boolean shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);

			// The rationale dialog cannot be cancelled, so the user must press the button whose
			// listener handles the follow-up.
			if(shouldShowRationale) {
				//Inform the user about the meaning of the RECORD_AUDIO permission.
				new MaterialAlertDialogBuilder(getContext())
					.setMessage(R.string.record_audio_permission_rationale)
					.setCancelable(false)
					.setNegativeButton(R.string.dialog_dismiss, new RecordPermissionClickListener(this))
					.create().show();
			} else {
				//Just show a system permission dialog.
				this.permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
			}

		}

		// Without the permission, the engine is left stopped during this resume.
		if(recordPermissionGranted) {

			//Unpause the processor.
			try {

				// start() signals failure with IllegalStateException, which is handled below.
				this.audioProcessor.start();

				final AudioEngine engine = this.audioProcessor;

				// This guard keeps start messages from being sent twice when the engine is already
				// running.
				if(engine.started && !engine.running) {
					engine.recorderHandler.obtainMessage(0).sendToTarget();
					engine.recorderHandler.obtainMessage(1).sendToTarget();
					engine.running = true;
				}

			} catch(final IllegalStateException e) {

				//The audio processor could not be initialized.
				new MaterialAlertDialogBuilder(getContext())
					.setMessage(R.string.error_audio)
					.setCancelable(false)
					.setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
							// Without working audio the activity is closed.
							getActivity().finish();
						}
					})
					.create().show();

			}

		}

	}

}
