/*
 * Recycles TunerState objects through a static synchronized pool of at most ten. acquire creates a
 * new state when the pool is empty. release clears every result field first and returns false when
 * the pool is full or already holds the instance.
 */
package app.audio;

import androidx.core.util.Pools;

import app.audio2.TunerState;

/**
 * <p>
 * A limited pool of {@code TunerState} instances.
 * </p>
 */
public final class ResultPool implements Pools.Pool<TunerState> {

	@Override
	public TunerState acquire() {
        final TunerState instance = pool.acquire();
        return instance == null ? new TunerState() : instance;
	}

	@Override
    public boolean release(final TunerState instance) {
        boolean released;

        try {
        	instance.clip = null;
        	instance.note = null;
        	instance.frequency = 0;
        	instance.targetFrequency = 0;
        	instance.cents = 0;
        	instance.lagMs = 0;

        	released = ResultPool.pool.release(instance);
        }
        catch(final IllegalStateException ex) {
        	released = false;
        }

        return released;
    }


    /**
     * MAX_SIZE is a compile-time constant, so this qualified forward reference sees 10.
     */
    public static final Pools.SynchronizedPool<TunerState> pool = new Pools.SynchronizedPool<>(ResultPool.MAX_SIZE);
    private static final int MAX_SIZE = 10;
}
