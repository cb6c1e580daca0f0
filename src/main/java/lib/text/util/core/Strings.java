package lib.text.util.core;

/**
 * String helpers.
 */
public final class Strings {

	/**
	 * Joins the given strings in order.
	 *
	 * @param parts The strings to join.
	 * @return The joined string.
	 */
	public static String concat(final String... parts) {
		final StringBuilder builder = new StringBuilder();

		for(final String part : parts) {
			builder.append(part);
		}

		return builder.toString();
	}

	private Strings() {
	}

}
