/*
 * Robolectric tests of how MainActivity handles the microphone permission and audio start-up. Two
 * shadows replace AudioRecord's native calls: one fails initialization, and one reports every
 * sample rate as unsupported. The tests check that a refusal closes the activity, that a grant
 * starts the engine only on resume, that the rationale dialog leads to a new request, and that
 * each audio failure shows the error dialog.
 */
package de.lorsaza.allintune.android.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.audio.AudioEngine;

import de.lorsaza.allintune.R;
import de.lorsaza.allintune.android.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

	/**
	 * A microphone whose AudioRecord fails to initialize.
	 */
	@Implements(AudioRecord.class)
	public static class BrokenAudioRecord {
		/**
		 * A positive minimum buffer size, so that start-up goes on to native_setup.
		 */
		@Implementation
		protected static int native_get_min_buff_size(final int sampleRate, final int channelCount, final int audioFormat) {
			return 4000;
		}

		/**
		 * Robolectric matches shadow methods by name and parameter types, so this parameter list
		 * must match the framework method it replaces.
		 */
		@Implementation
		protected int native_setup(final Object record, final Object attributes, final int[] sampleRate, final int channelMask,
								   final int channelIndexMask, final int audioFormat, final int bufferSize, final int[] session,
								   final Parcel attributionSource, final long nativeRecord, final int historyMs, final int halInputFlags) {
			// Returning ERROR makes AudioRecord initialization fail.
			return AudioRecord.ERROR;
		}
	}

	/**
	 * A microphone that supports none of the sample rates.
	 */
	@Implements(AudioRecord.class)
	public static class RatelessAudioRecord {
		@Implementation
		protected static int native_get_min_buff_size(final int sampleRate, final int channelCount, final int audioFormat) {
			// Every rate is rejected, so none qualifies and AudioEngine.sampleRate stays 0.
			return AudioRecord.ERROR_BAD_VALUE;
		}
	}

	@Test
	public void requestIsMadeAndRefusalClosesWhileGrantStartsTheEngine() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();

		// With no permission granted, setup requests only RECORD_AUDIO.
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
		// A denial delivered through the result callback makes the activity finish.
		controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();

		controller = Robolectric.buildActivity(MainActivity.class).setup();
		request = shadowOf(controller.get()).getLastRequestedPermission();
		// The grant is recorded in the application shadow, so that permission checks made after
		// the callback succeed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertFalse(controller.get().isFinishing());
		// A grant alone does not start the engine; it only starts after the activity passes
		// through pause and resume.
		assertFalse(((MainFragment) TunerTest.shown(controller.get())).audioProcessor.started);

		controller.pause().resume();
		assertTrue(((MainFragment) TunerTest.shown(controller.get())).audioProcessor.started);
		controller.pause().stop().destroy();
	}

	@Test
	public void rationaleDialogAsksAgain() {
		// With the rationale flag set, setup shows a dialog instead of requesting at once.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

		// No request is made while the dialog is open, and the dialog cannot be dismissed without
		// a choice.
		assertNull(shadowOf(controller.get()).getLastRequestedPermission());
		assertEquals(controller.get().getString(R.string.record_audio_permission_rationale),
			((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(shadowOf(dialog).isCancelable());

		// The negative button leads to the permission request, which appears only after the looper
		// runs.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
		controller.pause().stop().destroy();
	}

	@Test
	@Config(shadows = BrokenAudioRecord.class)
	public void engineThatCannotStartShowsTheErrorAndCloses() {
		// Granting up front makes setup go straight to starting audio, which the broken shadow
		// makes fail.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

		assertEquals(controller.get().getString(R.string.error_audio), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(shadowOf(dialog).isCancelable());

		// Dismissing the non-cancelable error dialog finishes the activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
	}

	// The packages make a sandbox of its own, so that AudioEngine looks up its rate with this
	// microphone.
	@Test
	@Config(shadows = RatelessAudioRecord.class, instrumentedPackages = "app.audio")
	public void deviceWithoutASampleRateShowsTheError() {
		// AudioEngine is loaded inside the instrumented sandbox, so its rate lookup goes through
		// the rateless shadow.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

		// No supported rate leaves sampleRate at 0, and the same error dialog is shown.
		assertEquals(0, AudioEngine.sampleRate);
		assertEquals(controller.get().getString(R.string.error_audio),
			((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		controller.pause().stop().destroy();
	}

}
