/*
 * Closes a resource when it is non-null and swallows any exception that close throws.
 */
package lib.image.loader.util;

import java.io.Closeable;

public class IoUtils {

	public static void closeSilently(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ignored) {
			}
		}
	}
}
