/*
 * Renders a millisecond position as a clock string, with negatives shown as 0:00 and US locale
 * keeping the digits ASCII.
 */
package com.fenmeTia.qrbdgfhxhzfdg;

import java.util.Locale;

/**
 * Formats a playback time for the time labels: m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(int millis) {
		// Example: 3725000 ms is 1 h 2 min 5 s, giving "1:02:05". 1999 ms truncates to "0:01".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
