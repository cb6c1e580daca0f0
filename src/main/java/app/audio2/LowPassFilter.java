package app.audio2;

/**
 * A 2-pole, 2-zero Butterworth low-pass filter.
 */
public final class LowPassFilter {

	public final float[] feedback;
	public final float[] feedforward;

	public final float[] firstStage;
	public final float[] secondStage;

	/**
	 * Creates a new low-pass filter.
	 *
	 * @param sampleRate The sample rate of the input data in Hz.
	 * @param cutoff     The cutoff frequency in Hz.
	 */
	public LowPassFilter(final int sampleRate, final int cutoff) {
		// Example: 44100 Hz with a cutoff of 11025 Hz gives an angle of π/2, cos 0, alpha ≈ 0.707
		// and b0 ≈ 0.293.
		final float cutoffPercent = (float) (cutoff * (2.0 * Math.PI) / sampleRate);
		final float cosCutoff = (float) Math.cos(cutoffPercent);
		// This alpha corresponds to Q = 1/√2.
		final float alpha = (float) (Math.sqrt(2.0) * ((float) Math.sin(cutoffPercent) / 2f));
		final float denum = 1 + alpha;

		this.feedback = new float[2];
		this.feedforward = new float[3];

		// Normalize and set the feedback coefficients, a1 and a2
		this.feedback[0] = -2 * cosCutoff / denum;
		this.feedback[1] = (1 - alpha) / denum;

		// Normalize and set the feedforward coefficients, b0, b1 and b2
		this.feedforward[0] = (1 - cosCutoff) / 2 / denum;
		this.feedforward[1] = (1 - cosCutoff) / denum;
		this.feedforward[2] = feedforward[0];

		// The histories of two cascaded stages, each with its previous inputs and outputs.
		this.firstStage = new float[4];
		this.secondStage = new float[4];
	}

	/**
	 * buffer needs four values, x[n-1], x[n-2], y[n-1] and y[n-2], and it is updated in place.
	 * Feedback terms are subtracted because a1 and a2 come from the denominator.
	 */
	public final float filter(final float in, final float[] buffer) {
		// Compute the new output using the filter recurrence relation
		final float result = (feedforward[0] * in)
				+ (feedforward[1] * buffer[0])
				+ (feedforward[2] * buffer[1])
				- (feedback[0] * buffer[2])
				- (feedback[1] * buffer[3]);

		// Shift the input and output history
		buffer[1] = buffer[0];
		buffer[0] = in;
		buffer[3] = buffer[2];
		buffer[2] = result;

		return result;
	}

}
