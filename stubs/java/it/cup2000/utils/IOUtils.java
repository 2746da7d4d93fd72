package it.cup2000.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the maker's it.cup2000 utility library, which is not served: only what the updater calls.
 */
public final class IOUtils {

	/**
	 * Legge tutto lo stream.
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		return org.apache.commons.io.IOUtils.toByteArray(in);
	}

}
