/*
 * Robolectric tests that feed made-up microphone samples through ShadowAudioRecord and check what
 * the tuner screen shows. They also check that the engine's threads stop and start again with the
 * activity, and that the recorder and analyzer behave as expected when their messages are sent
 * directly. A test must install its source with play or setSourceProvider before start builds the
 * activity, because the records read from the provider set at that time. await sleeps and idles
 * the main looper so that results posted by the engine's threads reach the views. Tests that
 * restart the activity call stop themselves, and the @After method then tears down the last
 * controller.
 */
package de.lorsaza.allintune.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.audio.AudioEngine;
import app.audio.AudioRecorder;
import app.audio.Instrument;
import app.audio.SpectrumAnalyzer;
import app.audio2.AudioClip;
import app.audio2.TunerState;

import de.lorsaza.allintune.R;
import de.lorsaza.allintune.android.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TunerTest {

	/**
	 * Holds the activity built by start so that teardown can end it. It stays null when a test
	 * never starts an activity.
	 */
	private ActivityController<MainActivity> controller;

	/**
	 * Plays sines at the microphone, given as frequency and amplitude pairs. One source, so that
	 * the phase runs on from read to read.
	 */
	public static void play(final double... tones) {
		final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			private long sample;

			@Override
			public int readInShortArray(final short[] audioData, final int offsetInShorts, final int sizeInShorts, final boolean isBlocking) {
				for(int i = 0; i < sizeInShorts; ++i, ++sample) {
					double value = 0;

					for(int t = 0; t < tones.length; t += 2) {
						// Tones come in pairs, frequency in Hz then amplitude in PCM units. For
						// example, play(110, 8000) gives sample n the value
						// 8000·sin(2π·110·n/sampleRate).
						value += tones[t + 1] * Math.sin(2 * Math.PI * tones[t] * sample / AudioEngine.sampleRate);
					}

					// The summed amplitudes used here, at most 10000, stay inside the short range,
					// so the rounded value never wraps on the cast.
					audioData[offsetInShorts + i] = (short) Math.round(value);
				}

				// Every requested short is reported as read, so the recorder never gets a short or
				// failed read from this source.
				return sizeInShorts;
			}
		};

		// Every AudioRecord created after this call gets the same source, including one created on
		// resume.
		ShadowAudioRecord.setSourceProvider(record -> source);
	}

	/**
	 * Runs the main looper until the view shows the text, for at most ten seconds.
	 */
	static void await(final MainActivity activity, final int id, final String text) throws InterruptedException {
		final TextView view = activity.findViewById(id);

		// 1000 rounds of 10 ms give the ten-second limit. The sleep lets the worker threads post,
		// and idle delivers their messages to the views.
		for(int i = 0; i < 1000 && !text.equals(view.getText().toString()); ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// After a timeout this fails with the text last shown.
		assertEquals(text, view.getText().toString());
	}

	static String text(final MainActivity activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Before
	public void grantMicrophone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	@After
	public void stop() {
		if(controller != null) {
			// Pausing first follows the lifecycle order. The pause is what ends the engine's
			// threads, as the pause test checks.
			controller.pause().stop().destroy();
		}
	}

	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/**
	 * The screen that the navigation host shows, the tuner after a start.
	 */
	public static Fragment shown(final MainActivity activity) {
		// The navigation host is itself a fragment, and its child manager keeps the current
		// destination as the primary navigation fragment.
		return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
			.getChildFragmentManager().getPrimaryNavigationFragment();
	}

	@Test
	public void toneShowsItsNoteNeighboursFrequencyAndCents() throws InterruptedException {
		play(110, 8000);
		final MainActivity activity = start();

		await(activity, R.id.note, "A");
		assertEquals("", text(activity, R.id.note_sharp));
		assertEquals("G\u266f", text(activity, R.id.prev_note));
		assertEquals("A\u266f", text(activity, R.id.next_note));

		final float frequency = Float.parseFloat(text(activity, R.id.frequency).replace(" Hz", ""));
		final float cents = Float.parseFloat(text(activity, R.id.cents).replace(" cents", ""));

		// The tolerance is sampleRate/8192; at 8000 Hz that is about 0.98 Hz.
		assertEquals(110, frequency, (float) AudioEngine.sampleRate / 8192);
		// Cents must match the shown frequency as 1200·log2(f/110). For example, 111 Hz gives
		// about 15.7 cents.
		assertEquals(1200 * Math.log(frequency / 110.0) / Math.log(2), cents, 0.1);
		// The expected status follows from the measured cents: above 3 is sharp, below -3 is flat,
		// and anything between is perfect.
		assertEquals(activity.getString(cents > 3 ? R.string.tune_sharp : cents < -3 ? R.string.tune_flat : R.string.tune_perfect),
			text(activity, R.id.status));
	}

	@Test
	public void toneBetweenNotesShowsTheSharpSign() throws InterruptedException {
		// 116.5 Hz sits next to A♯2 at about 116.54 Hz, so the note is A with a sharp sign and the
		// next note is B.
		play(116.5, 8000);
		final MainActivity activity = start();

		await(activity, R.id.note_sharp, "\u266f");
		assertEquals("A", text(activity, R.id.note));
		assertEquals("B", text(activity, R.id.next_note));
	}

	@Test
	public void silenceShowsNoSignal() throws InterruptedException {
		// With an amplitude of 0, every sample is zero.
		play(110, 0);
		final MainActivity activity = start();

		await(activity, R.id.status, activity.getString(R.string.no_signal));
		assertEquals("", text(activity, R.id.note));
		assertEquals("", text(activity, R.id.frequency));
	}

	@Test
	public void sensitivitySetsTheNoiseFloor() throws InterruptedException {
		final String key = RuntimeEnvironment.getApplication().getString(R.string.preference_key_sensitivity);
		// Amplitude 30 is quiet enough that the result depends on the sensitivity setting alone.
		play(110, 30);

		// commit writes at once, so the value is in place before the activity reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(key, 0).commit();
		MainActivity activity = start();
		await(activity, R.id.status, activity.getString(R.string.no_signal));
		assertEquals("", text(activity, R.id.note));
		// The first activity must be gone before the second start, which then reads the new
		// sensitivity.
		stop();

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(key, 100).commit();
		activity = start();
		await(activity, R.id.note, "A");
	}

	@Test
	public void bassCutoffFavoursTheLowString() throws InterruptedException {
		// A2 with a louder E4 above it: the guitar filter lets E4 through, the bass filter keeps A2.
		play(110, 2000, 330, 8000);
		MainActivity activity = start();
		await(activity, R.id.note, "E");
		stop();

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString(RuntimeEnvironment.getApplication().getString(R.string.preference_key_instrument), "1").commit();
		activity = start();
		await(activity, R.id.note, "A");
	}

	@Test
	public void pauseStopsTheEngineAndResumeStartsItAgain() throws InterruptedException {
		play(110, 8000);
		final MainActivity activity = start();
		await(activity, R.id.note, "A");

		final AudioEngine engine = ((MainFragment) shown(activity)).audioProcessor;
		// The threads are captured before the pause, because the checks after resume read the
		// engine's fields again.
		final Thread recorderThread = engine.recorderThread;
		final Thread analyzerThread = engine.analyzerThread;

		controller.pause();
		// The five-second limit lets a thread that never ends fail the isAlive check instead of
		// hanging the test.
		recorderThread.join(5000);
		analyzerThread.join(5000);
		assertFalse(recorderThread.isAlive());
		assertFalse(analyzerThread.isAlive());
		assertFalse(engine.started);
		assertFalse(engine.running);

		// The new source is installed while paused, so the restarted recorder hears 146.8 Hz,
		// which is D3.
		play(146.8, 8000);
		controller.resume();
		// This is checked without idling the looper, so resume must start the engine before it
		// returns.
		assertTrue(engine.started && engine.running && engine.recorderThread.isAlive());
		await(activity, R.id.note, "D");
	}

	@Test
	public void failedReadEndsTheFillRequest() throws InterruptedException {
		final AtomicInteger reads = new AtomicInteger();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(final short[] audioData, final int offsetInShorts, final int sizeInShorts, final boolean isBlocking) {
				reads.incrementAndGet();
				// Every read reports an error.
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		start();

		for(int i = 0; i < 500 && reads.get() == 0; ++i) {
			Thread.sleep(10);
		}

		// The extra 200 ms leaves time for any further read. A count of exactly one shows that the
		// failed read was not retried.
		Thread.sleep(200);
		assertEquals(1, reads.get());
	}

	@Test
	public void clipsHoldTheReadsWithoutGaps() {
		final List<float[]> clips = new ArrayList<>();
		// The callback runs only when the main looper is idled, which happens inside
		// recordCountingClips.
		recordCountingClips(new Handler(Looper.getMainLooper(), message -> clips.add(((AudioClip) message.obj).samples)));
		assertCountsUp(clips);
	}

	@Test
	public void overlapIsCopiedBeforeTheAnalyzerHasTheClip() {
		// Like the analyzer thread at its quickest: each clip is worked on, in place, the moment it is sent.
		final List<float[]> clips = new ArrayList<>();
		// Overriding sendMessageAtTime catches each clip before it is queued. A copy is kept, then
		// the array is zeroed, so any overlap the recorder took from it afterwards would break the
		// count.
		recordCountingClips(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(final Message message, final long uptimeMillis) {
				final float[] samples = ((AudioClip) message.obj).samples;
				clips.add(samples.clone());
				Arrays.fill(samples, 0);
				return true;
			}
		});
		assertCountsUp(clips);
	}

	/** Sends four full clips to the handler; sample n reads n % 1000. */
	private static void recordCountingClips(final Handler analysisHandler) {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			private long sample;

			@Override
			public int readInShortArray(final short[] audioData, final int offsetInShorts, final int sizeInShorts, final boolean isBlocking) {
				for(int i = 0; i < sizeInShorts; ++i) {
					// Values run from 0 to 999 and then start again at 0, always within the short
					// range.
					audioData[offsetInShorts + i] = (short) (sample++ % 1000);
				}

				return sizeInShorts;
			}
		});

		final AudioRecorder recorder = new AudioRecorder(AudioEngine.sampleRate, 1, AudioEngine.clipLength, AudioEngine.clipOverlap);
		recorder.analysisHandler = analysisHandler;
		// The messages go directly to handleMessage on the test thread, so no recorder thread is
		// running.
		recorder.handleMessage(Message.obtain(null, 0));

		for(int i = 0; i < 4; ++i) {
			recorder.handleMessage(Message.obtain(null, 1));
		}

		// This delivers the queued clips to the handler before message 3 is sent.
		shadowOf(Looper.getMainLooper()).idle();
		recorder.handleMessage(Message.obtain(null, 3));
	}

	/** Each clip, overlap and carried rest included, counts up by one. */
	private static void assertCountsUp(final List<float[]> clips) {
		assertEquals(4, clips.size());

		for(final float[] samples : clips) {
			// Each sample is the PCM value divided by 32767, so multiplying and rounding gets it
			// back. A clip can start mid-sequence, so each clip is checked against its own first
			// value.
			final long first = Math.round(samples[0] * 32767);

			for(int i = 0; i < samples.length; ++i) {
				// For example, a first value of 998 expects 998, 999, 0, 1 and so on.
				assertEquals((first + i) % 1000, Math.round(samples[i] * 32767));
			}
		}
	}

	@Test
	public void analyzerAtAHigherSampleRateFindsTheNote() {
		// 44100 Hz with the clip length and overlap that AudioEngine picks for it, and 440 Hz.
		final SpectrumAnalyzer analyzer = new SpectrumAnalyzer(44100, 1, 185, Instrument.GUITAR, 1);
		final AudioClip clip = new AudioClip(44100, 1, 185, 92);
		final short[] pcm = new short[clip.samples.length];
		final TunerState[] result = new TunerState[1];

		for(int i = 0; i < pcm.length; ++i) {
			// An 8000-amplitude sine at 440 Hz fills the whole clip, starting at phase zero.
			pcm[i] = (short) Math.round(8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
		}

		clip.appendPcm(pcm, 0, pcm.length);
		// A Handler with no callback does nothing with what it receives, so feedback messages are
		// dropped.
		analyzer.feedbackHandler = new Handler(Looper.getMainLooper());
		analyzer.resultHandler = new Handler(Looper.getMainLooper(), message -> {
			result[0] = (TunerState) message.obj;
			return true;
		});
		// The analyzer runs on the test thread and posts its result to the main looper, which is
		// why the looper is idled next.
		analyzer.handleMessage(Message.obtain(null, 0, clip));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("A", result[0].note.name);
		// The allowed error is one bin width: 44100 divided by the clip's sample count.
		assertEquals(440, result[0].frequency, 44100f / clip.samples.length);
	}

}
