package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import app.audio2.AudioClip;

import java.util.Locale;

/**
 * <p>
 * Controls the audio {@link AudioRecord} device.
 * </p>
 */
public final class AudioRecorder implements Handler.Callback {

    public final int channelCount;
    public final int sampleRate;
    public AudioClip currentClip;

    public final short[] buffer;
    public final AudioRecord audioRecord;

    public ClipPool clipPool;
    public int overlapSamples;

    public Handler analysisHandler;

    /**
     * <p>
     * Creates a new audio recorder.
     * </p>
     *
     * @param sampleRate Sample rate in hertz.
     * @param channels The number of audio channels (mono = 1).
     * @param length The length of an audio frame in ms.
     * @param overlap The overlap of two subsequent audio frames in ms.
     */

    public AudioRecorder(final int sampleRate, final int channels, final int length, int overlap) {
        AudioRecord record = null;

        String.format(Locale.getDefault(), "Using an audio sample rate of %dHz", sampleRate);
        this.sampleRate = sampleRate;
        channelCount = channels;

        // The size is in bytes; with 16-bit PCM, halving it gives the count of shorts.
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        if(minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            // The fallback is one second of mono 16-bit audio in bytes.
            minBufferSize = sampleRate * 2;
        }

        final int size = minBufferSize / 2;
        buffer = new short[size];

        String.format(Locale.getDefault(), "Setting the short buffer size to %d", size);

        try {
            // The device buffer is four times the minimum, which gives slack when reads are late.
            record = new AudioRecord(
                    MediaRecorder.AudioSource.DEFAULT,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize * 4
            );

            // A record that fails to initialize is released before throwing.
            // IllegalArgumentException is rethrown as IllegalStateException.
            if(record.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord = record;
            }
            else {
                record.release();
                throw new IllegalStateException("Invalid audio record state");
            }
        }
        catch(final IllegalArgumentException ex) {
            throw new IllegalStateException("Failed to initialize audio record", ex);
        }

        // Compute the duration of the read buffer in ms
        int readLength = 1000 * (size / channels) / sampleRate;

        // Check the validity of the overlap
        if(overlap + readLength > length) {
            // The overlap plus one read must fit in a clip. Example: length 185 with readLength 40
            // caps the overlap at 145.
            String.format(Locale.getDefault(), "The requested clip overlap of %dms is too large", overlap);

            // Fall back to a maximum possible overlap.
            overlap = length - readLength;
            String.format(Locale.getDefault(), "Falling back to the contextual maximum overlap of %dms", overlap);
        }

        overlapSamples = AudioClip.capacity(sampleRate, channels, overlap);

        clipPool = new ClipPool(sampleRate, channels, length, overlap);
        // The first clip is taken eagerly because the fill loop reads currentClip.size straight
        // away.
        currentClip = clipPool.acquire();
    }

    @Override
    public boolean handleMessage(final Message message) {
        switch(message.what) {
            case 0:
                // Start recording.
                if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.startRecording();
                }

                break;
            case 1:
                // Fill the current clip and pass it on to the analyzer.
                if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    int read;
                    int consumed;
                    // Reads repeat until the clip is exactly full. appendPcm returns how many
                    // samples fitted, and the rest is appended to the next clip.
                    final Thread recorderThread = Thread.currentThread();

                    do {
                        // Exit when the thread is interrupted.
                        if(recorderThread.isInterrupted()) {
                            return true;
                        }

                        read = audioRecord.read(buffer, 0, buffer.length);

                        // A stopped or failed device reads nothing or an error code; the request
                        // ends here and the clip keeps what it holds.
                        if(read <= 0) {
                            return true;
                        }

                        consumed = currentClip.appendPcm(buffer, 0, read);
                    }
                    while(currentClip.size != currentClip.samples.length);

                    // The current clip is full.
                    AudioClip finishedClip = currentClip;
                    currentClip = clipPool.acquire();

                    // Copy the overlapping tail of the finished clip before appending the remaining data.
                    float[] src = finishedClip.samples;
                    int offset = src.length - overlapSamples;

                    float[] samples = currentClip.samples;
                    // The overlap is bounded by the free space left in the new clip.
                    int overlap = Math.min(overlapSamples, samples.length - currentClip.size);
                    System.arraycopy(src, offset, samples, currentClip.size, overlap);
                    currentClip.size += overlap;

                    // From here the finished clip belongs to the analyzer.
                    analysisHandler.obtainMessage(0, finishedClip).sendToTarget();

                    // Append the remaining data from the aborted reading process
                    currentClip.appendPcm(buffer, consumed, read - consumed);
                }

                break;
            case 2:
                // Stop recording.
                if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                }

                break;
            default:
                // After release(), getState() is no longer STATE_INITIALIZED, so the other cases
                // become no-ops.
                audioRecord.release();
        }

        return true;
    }
}
