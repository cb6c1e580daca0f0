package app.audio2;

import lib.text.util.core.Strings;

/**
 * Denotes a musical note.
 */
public final class Note {

	public final char letter;
	public final boolean sharp;
	public final String name;

	/**
	 * Creates a new note.
	 *
	 * @param letter The letter.
	 * @param sharp  Whether or not this note is sharpened.
	 */
	public Note(final char letter, final boolean sharp) {
		this.letter = letter;
		this.sharp = sharp;
		// U+266F is the musical sharp sign.
		this.name = Strings.concat(String.valueOf(letter), sharp ? "\u266f" : "");
	}

	@Override
	public boolean equals(final Object other) {
		if(other != this) {
			if(other == null) {
				return false;
			}

			if(!(other instanceof Note)) {
				return false;
			}

			final Note otherNote = (Note) other;

			// Only letter and sharp decide equality; name follows from them.
			if((otherNote.letter != this.letter) || (otherNote.sharp != sharp)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Consistent with equals. Sharp notes add 0xFFFF, so C and C♯ hash differently.
		return this.letter + (0xFFFF * (sharp ? 1 : 0));
	}

	@Override
	public String toString() {
		return this.name;
	}

}
