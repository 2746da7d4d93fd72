package it.cup2000.utils;

/**
 * Stand-in for the maker's it.cup2000 utility library, which is not served: only what the updater calls.
 */
public final class StringUtils {

	/**
	 * Vero se il testo contiene almeno un carattere non blank.
	 */
	public static boolean hasText(String text) {
		return text != null && text.trim().length() > 0;
	}

}
