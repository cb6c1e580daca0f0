package app.timing;

/**
 * A very simple stopwatch.
 */
public final class Stopwatch {

	/**
	 * Comes from System.nanoTime, so only differences between readings mean anything.
	 */
	public long startNanos;

	/**
	 * Creates a new stop watch and starts it immediately.
	 */
	public Stopwatch() {
		reset();
	}

	/**
	 * Resets the start timestamp.
	 *
	 * @return This instance.
	 */
	public Stopwatch reset() {
		startNanos = System.nanoTime();
		return this;
	}

}
