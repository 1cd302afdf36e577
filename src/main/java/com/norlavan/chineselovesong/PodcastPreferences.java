/*
 * Reads a playback setting from the default shared preferences.
 */
package com.norlavan.chineselovesong;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's playback preferences.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The player type stored under "player_type", STREAM by default.
	 */
	static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException if the stored text names no PlayerType.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
