/*
 * Receives analysis results on the handler thread it serves and passes each TunerState to
 * observers. Afterwards it returns the state and its clip to their pools, so later analyses can
 * reuse both objects.
 */
package app.audio;

import android.os.Handler;
import android.os.Message;

import app.audio2.AudioClip;
import app.audio2.TunerState;

import java.util.Observable;

/**
 * <p>
 * Reacts to audio analysis completion.
 * </p>
 */
public final class AnalysisNotifier extends Observable implements Handler.Callback {

    /**
     * Must be set to a started engine before the first result arrives, because the handler reads
     * its analyzer and recorder.
     */
    public AudioEngine engine;

    @Override
    public boolean handleMessage(final Message message) {
        boolean handled;

        switch(message.what) {
            case 1:
                // An analysis result is available.
                handled = true;
                setChanged();
                notifyObservers(message.obj);

                TunerState result = (TunerState) message.obj;
                // The clip is read before the state is released, because ResultPool.release sets
                // clip to null.
                AudioClip clip = result.clip;
                engine.analyzer.resultPool.release(result);

                final AudioRecorder recorder = engine.recorder;
                ClipPool clipPool;

                synchronized(recorder) {
                    clipPool = recorder.clipPool;
                }

                clipPool.release(clip);

                break;
            default:
                handled = false;
        }

        return handled;
    }
}
