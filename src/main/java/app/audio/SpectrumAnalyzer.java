package app.audio;

import android.os.Message;

import app.audio2.AudioClip;
import app.audio2.LowPassFilter;
import app.audio2.Note;
import app.audio2.TunerState;
import app.audio.fft.Fft;
import app.timing.Stopwatch;

import java.util.EnumMap;
import java.util.Locale;

/**
 * <p>
 * Detects the dominant note of recorded audio clips.
 * </p>
 */
public final class SpectrumAnalyzer implements android.os.Handler.Callback {

    /**
     * Cutoff passed to LowPassFilter for each instrument; every Instrument constant needs an entry
     * here.
     */
    public static final EnumMap<Instrument, Integer> stringFrequencies;
    static {
        stringFrequencies = new EnumMap<>(Instrument.class);
        stringFrequencies.put(Instrument.GUITAR, 330);
        stringFrequencies.put(Instrument.BASS_GUITAR, 98);
    }

    public final int[] noteIndices;
    public final double[] hannWindow;
    public final Fft fft;
    public final float noiseFloor;
    public final float[] binFrequencies;
    public final float[] targetFrequencies;

    public final LowPassFilter preFilter;
    public final ResultPool resultPool;
    public final Stopwatch timer;

    public android.os.Handler feedbackHandler;
    public android.os.Handler resultHandler;
    public int lagMs;

	/**
	 * <p>
	 * Creates a new {@code SpectrumAnalyzer}.
	 * </p>
	 *
	 * @param sampleRate Sample rate in hertz.
	 * @param channels The number of audio channels (mono = 1).
	 * @param length The length of an audio frame in ms.
	 * @param instrument The instrument to analyze.
	 * @param sensitivity The sensitivity in the range [0, 1].
	 */

	public SpectrumAnalyzer(final int sampleRate, final int channels, final int length,
							final Instrument instrument, final float sensitivity) {

		final int size = AudioClip.capacity(sampleRate, channels, length);
		final int nyquistRate = sampleRate / 2;

		// Sensitivity is clamped to [0, 1], and a higher sensitivity lowers the floor: 1 gives
		// 0.5, 0.5 gives 15, 0 gives 30.
		float value = Math.min(Math.max(sensitivity, 0), 1);
		noiseFloor = Math.max(0.5F, (1 - value) * 30);

		preFilter = new LowPassFilter(sampleRate, stringFrequencies.get(instrument));
		fft = new Fft(size);

		double[] window = new double[size];

		for(int n = 0; n < size; ++n) {
			// Hann window: 0 at both ends and 1 at the centre, which tapers the clip edges before
			// the FFT.
			window[n] = (1 - Math.cos((2 * Math.PI * n) / (size - 1))) * 0.5;
		}

		hannWindow = window;

		timer = new Stopwatch();
		lagMs = 0;

		binFrequencies = new float[size];
		targetFrequencies = new float[size];
		noteIndices = new int[size];
		resultPool = new ResultPool();

		int i;

		for(i = 0; i < fft.size; ++i) {
			// Bin i lies at i * sampleRate / fft.size hertz; at 8000 Hz with 1024 points, bin 1 is
			// 7.8125 Hz.
			binFrequencies[i] = (float) (i * sampleRate) / fft.size;
			// -1 marks bins that no note maps to.
			targetFrequencies[i] = -1;
		}

		float noteFrequency;
		int index;
		float difference;
		float minDifference;

		for(i = 0; i < 127; ++i) {
			// Note i lies at 13.75 * 2^((i - 9) / 12) Hz, so i = 69 gives 440 Hz. The frequencies
			// rise with i, so the first one above Nyquist ends the loop.
			noteFrequency = (float) Math.pow(2, (i - 9) / 12d) * 13.75F;
			if(noteFrequency <= nyquistRate) {
				// Only a strictly smaller difference replaces the best bin, so a tie keeps the
				// lower bin.
				minDifference = Float.MAX_VALUE;
				index = -1;

				for(int j = 0; j < fft.size; ++j) {
					difference = Math.abs(binFrequencies[j] - noteFrequency);
					if(difference < minDifference) {
						minDifference = difference;
						index = j;
					}
				}

				// The note is stored plus one so that 0 means no note. When two notes share a bin,
				// the higher note wins.
				noteIndices[index] = (i % TunerState.notes.length) + 1;
				targetFrequencies[index] = noteFrequency;
			}
			else {
				break;
			}
		}
	}

	/**
	 * <p>
	 * Analyzes an audio chunk.
     * </p>
     *
     * <p>
     * The most prominent frequency bin is located by analyzing the frequency data. The pitch deviation from the closest
     * note in cents is then clamped to the range [-100, 100].
     * </p>
     *
	 * @param message A message that contains an {@link AudioClip}.
	 */

	@Override
	public boolean handleMessage(final Message message) {
		switch(message.what) {
			case 0:
                // Let the recorder fill the next clip.
                feedbackHandler.obtainMessage(1, lagMs, 0).sendToTarget();
				final AudioClip clip = (AudioClip) message.obj;
				final float[] frames = clip.samples;
				final double[] fftInput = clip.magnitudes;
				final int size = frames.length;

				timer.reset();

				for(int i = 0; i < size; ++i) {
					frames[i] = preFilter.filter(frames[i], preFilter.firstStage);
					frames[i] = preFilter.filter(frames[i], preFilter.secondStage);
					frames[i] *= hannWindow[i];
					fftInput[i] = frames[i];
				}

				try {
					fft.transform(fftInput);
				}
				catch(final IllegalArgumentException ex) {
				}

				// Element 0 and the last element are real-only values; the pairs between them are
				// (real, imaginary). candidate is an index into fftInput.
				float peak = (float) fftInput[0];
				float max = peak * peak;
				int candidate;
				int winner = -1;

				// While max stays Float.MIN_VALUE, it is below noiseFloor (at least 0.5), so a
				// candidate of -1 never becomes the winner.
				if(max > Float.MIN_VALUE) {
					candidate = 0;
				}
				else {
					max = Float.MIN_VALUE;
					candidate = -1;
				}

				// The spectrum interleaves the real and imaginary parts of each bin.
				for(int i = 1; i < fftInput.length - 1; i += 2) {
					final float real = (float) fftInput[i];
					final float imaginary = (float) fftInput[i + 1];
					final float magnitude = imaginary * imaginary + real * real;

					if(magnitude > max) {
						max = magnitude;
						candidate = i;
					}
				}

				peak = (float) fftInput[fftInput.length - 1];

				// The comparison is strict, so on equal power the lower index keeps the peak.
				if(peak * peak > max) {
					candidate = fftInput.length - 1;
					max = peak * peak;
				}

				// Peaks whose power is below noiseFloor report no note. Index i of fftInput belongs to
				// bin (i + 1) / 2, so winner is a bin number.
				if(!(max < noiseFloor)) {
					winner = (candidate + 1) / 2;
				}

				float difference = 0;
				Note note = null;
				float frequency = 0;
				float targetFrequency = 0;

				if(winner >= 0) {
					int offset = 0;

					// Find the closest bin that belongs to a note, preferring the lower one.
					while(true) {
						if(offset < winner && noteIndices[winner - offset] != 0) {
							// The offset is negated so that winner + offset addresses the lower
							// bin that was found.
							offset = -offset;
							break;
						}

						if(winner + offset < fft.size && noteIndices[winner + offset] != 0) {
							break;
						}

						++offset;
					}

					note = TunerState.notes[noteIndices[winner + offset] - 1];
					frequency = binFrequencies[winner];
					targetFrequency = targetFrequencies[winner + offset];
					// Deviation in cents is 1200 * log2(f / target); 445 Hz against 440 Hz gives
					// about 19.6. If either value is zero, the deviation is 0.
					difference = (frequency != 0 && targetFrequency != 0)
						? 1200 * (float) (Math.log(frequency / targetFrequency) / Math.log(2))
						: 0;

					difference = Math.max(Math.min(difference, 100F), -100F);
				}

				final long now = System.nanoTime();
				final long elapsed = now - timer.startNanos;
				timer.startNanos = now;
				final int elapsedMs = (int) Math.round(elapsed * 1e-6);
				// Lag is how far the processing time exceeded the hop (clip.length - overlap), and
				// otherwise 0. Example: 100 and 50 with 70 elapsed gives a lag of 20.
				lagMs = Math.abs(Math.min(clip.length - clip.overlap - elapsedMs, 0));

				if(lagMs > 0) {
					String.format(Locale.getDefault(), "The audio analysis was %dms too slow", lagMs);
				}

				TunerState result = resultPool.acquire();

				if(result == null) {
					result = new TunerState();
				}

				result.clip = clip;
				result.note = note;
				result.frequency = frequency;
				result.targetFrequency = targetFrequency;
				result.cents = difference;
				result.lagMs = lagMs;

                // The receiver takes ownership of the result and its clip, and returns both to
                // their pools.
                resultHandler.obtainMessage(1, result).sendToTarget();
		}

		return true;
	}
}
