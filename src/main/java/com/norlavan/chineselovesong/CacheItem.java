/*
 * A mutable record whose fields the package's cache classes read and write directly. A new item
 * has no file, is not pinned, is NONE and has 0 progress.
 */
package com.norlavan.chineselovesong;

/**
 * The download cache's record of one track.
 */
public class CacheItem {
	public enum ItemState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	private static final CacheItem EMPTY = new CacheItem();

	/** Where the downloaded file is. */
	String file = "";
	/** The file is downloaded and can be played from the cache. */
	boolean pinned;
	ItemState state = ItemState.NONE;
	/** How far the track was played, in milliseconds. */
	int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
