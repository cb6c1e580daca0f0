package util.math;

/**
 * Linear interpolation.
 */
public final class Interpolation {

	/**
	 * Moves from a start value towards an end value.
	 *
	 * @param end    The value reached at progress 1.
	 * @param start  The value at progress 0.
	 * @param t      The progress, from 0 to 1.
	 * @param offset The value the difference is added to, usually the start value.
	 * @return offset + (end - start) * t.
	 */
	public static float interpolate(final float end, final float start, final float t, final float offset) {
		return offset + (end - start) * t;
	}

	private Interpolation() {
	}

}
