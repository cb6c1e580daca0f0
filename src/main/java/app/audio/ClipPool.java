/*
 * Hands out AudioClips sized by the given sample rate, channel count, length and overlap. Released
 * clips go into a static synchronized pool of at most ten, which every ClipPool instance shares.
 */
package app.audio;

import androidx.core.util.Pools;

import app.audio2.AudioClip;

/**
 * <p>
 * A limited pool of audio clips.
 * </p>
 */
public final class ClipPool implements Pools.Pool<AudioClip> {

    /**
     * Creates a new {@code ClipPool}.
     */

    public ClipPool(final int sampleRate, final int channels, final int length, final int overlap) {
    	this.sampleRate = sampleRate;
    	channelCount = channels;
        frameSize = length;
        this.overlap = overlap;
    }

	public final int sampleRate;
	public final int channelCount;
	public final int frameSize;
	public final int overlap;

    private static final int MAX_SIZE = 10;

	@Override
	public AudioClip acquire() {
        // When the shared pool is empty, a new clip is built, so acquire never returns null.
        final AudioClip instance = pool.acquire();
        return instance == null ? new AudioClip(sampleRate, channelCount, frameSize, overlap) : instance;
	}

	@Override
	public boolean release(final AudioClip instance) {
        boolean released;

        try {
        	// size is reset so that a reused clip starts empty.
        	instance.size = 0;
        	released = ClipPool.pool.release(instance);
        }
        catch(final IllegalStateException ex) {
        	released = false;
        }

        return released;
    }


    public static final Pools.SynchronizedPool<AudioClip> pool = new Pools.SynchronizedPool<>(MAX_SIZE);
}
