package com.gartefen.Sharma;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playing times ("m:ss", "h:mm:ss") and download sizes.
 */
class TimeFormat {

	private TimeFormat() {
	}

	static String formatMillis(int millis) {
		return formatSeconds(millis / 1000);
	}

	/**
	 * "m:ss", or "h:mm:ss" from an hour on; negative times show as 0:00.
	 */
	static String formatSeconds(int seconds) {
		int total = Math.max(seconds, 0);
		int hours = total / 3600;
		int minutes = total / 60 % 60;
		int secs = total % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/**
	 * format with the bytes so far and the total as sizes, e.g. "Downloading 1.2 MB of 3.4 MB".
	 */
	static String formatByteProgress(Context context, long progress, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, progress), Formatter.formatFileSize(context, total));
	}

	static String formatByteSize(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/**
	 * Bytes in the units of a progress bar (KB), so that large files fit an int.
	 */
	static int toProgressUnits(long bytes) {
		return (int) (bytes / 1024);
	}
}
