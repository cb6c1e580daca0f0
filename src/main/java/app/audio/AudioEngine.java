/*
 * Probes the device once per class load for a recording sample rate and derives the clip length
 * and a half-clip overlap from it. start() builds the recorder and the analyzer with these values
 * and runs each on its own HandlerThread. It then wires their handlers: the recorder sends full
 * clips to the analyzer, and the analyzer asks the recorder for the next clip and posts results to
 * uiHandler.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

/**
 * <p>
 * Sets up the audio recording and analysis threads.
 * </p>
 */
public final class AudioEngine {

    public static final int sampleRate;
    public static final int clipLength;
    public static final int clipOverlap;

    static {
        // Rates are tried in ascending order, so the lowest rate the device accepts is chosen.
        final int[] samplingRates = {8000, 11025, 16000, 22050, 44100, 48000};

        int rate = 0;
        int minBufferSize;

        for(final int current : samplingRates) {
            minBufferSize = AudioRecord.getMinBufferSize(current, AudioFormat.CHANNEL_IN_DEFAULT,
                    AudioFormat.ENCODING_PCM_16BIT);

            if(minBufferSize != AudioRecord.ERROR && minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                rate = current;
                break;
            }
        }

        sampleRate = rate;
        // The clip length in ms is chosen to hold about 8192 samples: 8000 Hz gives 1024 ms and
        // 44100 Hz gives 185 ms. Without a supported rate it is 0, and start() then fails with
        // IllegalStateException when the recorder cannot be set up.
        clipLength = sampleRate == 0 ? 0 : 8192000 / sampleRate;
        // Consecutive clips share half their length: at 8000 Hz, 1024 ms clips overlap by 512 ms.
        clipOverlap = clipLength / 2;
    }

    public final Handler uiHandler;
    /**
     * Only read when start() builds the analyzer, so a change after a successful start does not
     * reach the running analysis.
     */
    public float sensitivity;
    public Instrument instrument;

    public AudioRecorder recorder;
    public SpectrumAnalyzer analyzer;

    public HandlerThread recorderThread;
    public HandlerThread analyzerThread;
    public Handler recorderHandler;
    public Handler analyzerHandler;
    public boolean started;
    public boolean running;

    /**
     * Creates a new {@code AudioEngine}.
     */

    public AudioEngine(final Handler uiHandler) {
        this.instrument = Instrument.GUITAR;
        this.uiHandler = uiHandler;
        sensitivity = 1;

        recorderThread = null;
        analyzerThread = null;
        recorderHandler = null;
        analyzerHandler = null;
        started = false;
        running = false;
    }

    /**
     * Creates the recorder and the analyzer and connects them through their threads.
     */

    public void start() {
        // Later calls do nothing once a start has succeeded.
        if(!started) {
            recorder = new AudioRecorder(sampleRate, 1, clipLength, clipOverlap);
            analyzer = new SpectrumAnalyzer(sampleRate, 1, clipLength, instrument, sensitivity);

            recorderThread = new HandlerThread("AudioRecorderThread", Process.THREAD_PRIORITY_AUDIO);
            analyzerThread = new HandlerThread("AudioAnalyzerThread");
            recorderThread.start();
            analyzerThread.start();

            Looper recorderLooper = null;
            Looper analyzerLooper = null;

            // getLooper returns null for a thread that is not alive, so a thread that died on
            // start-up leads to the failure branch below.
            if(recorderThread.isAlive() && analyzerThread.isAlive()) {
                recorderLooper = recorderThread.getLooper();
                analyzerLooper = analyzerThread.getLooper();
            }

            // Both threads are quit before the exception is thrown, and started stays false.
            if(recorderLooper == null || analyzerLooper == null) {
                recorderThread.quit();
                analyzerThread.quit();

                throw new IllegalStateException("Failed to initialize threads");
            }
            else {
                // Each handler runs the matching handleMessage on its own thread.
                recorderHandler = new Handler(recorderLooper, recorder);
                analyzerHandler = new Handler(analyzerLooper, analyzer);
                // The handler links must be in place before any message is exchanged, since both
                // callbacks send on them without null checks.
                recorder.analysisHandler = analyzerHandler;
                analyzer.feedbackHandler = recorderHandler;
                analyzer.resultHandler = uiHandler;
            }

            started = true;
        }
    }
}
