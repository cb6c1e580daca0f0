package app.audio2;

/**
 * A state container for the tuner.
 */
public final class TunerState {

	/**
	 * One octave of twelve semitones starting at C, using sharps only. TunerView takes
	 * neighbouring notes from this order.
	 */
	public static final Note[] notes = {
			new Note('C', false),
			new Note('C', true),
			new Note('D', false),
			new Note('D', true),
			new Note('E', false),
			new Note('F', false),
			new Note('F', true),
			new Note('G', false),
			new Note('G', true),
			new Note('A', false),
			new Note('A', true),
			new Note('B', false)
	};

	/**
	 * The signal.
	 */
	public AudioClip clip;

	/**
	 * The matched note, if any.
	 */
	public Note note;

	/**
	 * The frequency of the note.
	 */
	public float frequency;

	/**
	 * The deviation from the note in cents.
	 */
	public float cents;

	/**
	 * The frequency of the matched note.
	 */
	public float targetFrequency;

	/**
	 * How many ms the analysis ran late.
	 */
	public int lagMs;

	/**
	 * Creates a new tuner state.
	 */
	public TunerState() {
		this.clip = null;
		this.note = null;
		this.frequency = 0f;
		this.targetFrequency = 0f;
		this.cents = 0f;
		this.lagMs = 0;
	}

	/**
	 * Copies the values from another state.
	 *
	 * @param other The other state.
	 * @return This instance.
	 */
	public TunerState copyFrom(final TunerState other) {
		// Copies references only: clip and note are shared with the other state, not duplicated.
		this.clip = other.clip;
		this.note = other.note;
		this.frequency = other.frequency;
		this.targetFrequency = other.targetFrequency;
		this.cents = other.cents;
		this.lagMs = other.lagMs;

		return this;
	}

}
