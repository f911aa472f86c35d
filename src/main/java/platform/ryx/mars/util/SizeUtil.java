/*
 * Formats a byte count with binary units, each unit being 1024 times the one before.
 */
package platform.ryx.mars.util;

import java.util.Locale;

public class SizeUtil {
	private static final long KB = 1024;
	private static final long MB = KB * 1024;
	private static final long GB = MB * 1024;

	/**
	 * 把字节数转换为可读的大小，如 512B、1.50KB、2.00MB
	 */
	public static String convertSizeToString(long bytes) {
		if (bytes < KB) {
			return bytes + "B";
		} else if (bytes < MB) {
			// Example: 1536 bytes gives 1.50KB; Locale.US keeps the decimal point a dot on every
			// device.
			return String.format(Locale.US, "%.2fKB", (double) bytes / KB);
		} else if (bytes < GB) {
			return String.format(Locale.US, "%.2fMB", (double) bytes / MB);
		}
		return String.format(Locale.US, "%.2fGB", (double) bytes / GB);
	}
}
