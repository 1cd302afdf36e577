/*
 * Carries one lookup's result in package-visible fields that the loaders fill, plus one shared
 * instance that read returns when there is no title.
 */
package com.norlavan.chineselovesong;

/**
 * What a track info lookup found: a live stream's listener statistics and song title, or the title
 * and bitrate that the platform's metadata reader gives for a file.
 */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** Non-zero when the stream is on the air. */
	int online;
	int currentListeners;
	/** The unique listeners the stream has had. */
	int totalListeners;
	int peakListeners;
	int maxListeners;
	/** In kbit/s. */
	int bitrate;
	String songTitle;

	/**
	 * The marker for "nothing found", compared by reference.
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		// Never null, so callers can show it directly.
		return songTitle != null ? songTitle : "";
	}
}
