package app.audio;

/**
 * <p>
 * A musical instrument.
 * </p>
 */
public enum Instrument {

	/**
	 * Each constant needs a cutoff in SpectrumAnalyzer.stringFrequencies.
	 */
	GUITAR,
	BASS_GUITAR;
}
