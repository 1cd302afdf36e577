/*
 * Turns milliseconds into minutes:seconds text. Negative values show 0:00, and minutes never roll
 * into hours, so 3605000 gives 60:05.
 */
package com.norlavan.chineselovesong;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 83000 as "1:23".
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
