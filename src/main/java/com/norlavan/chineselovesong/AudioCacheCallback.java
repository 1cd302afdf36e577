/*
 * Operations that a download cache exposes, most of them keyed by URI. deleteAudioCacheFile and
 * setCurrentFile take a filename instead. download takes overwrite and autoplay flags plus a
 * PendingIntent, and returns a boolean.
 */
package com.norlavan.chineselovesong;

import android.app.PendingIntent;

/**
 * What the download cache offers to the components that bind it.
 */
public interface AudioCacheCallback {
	void deleteAudioCacheFile(String filename);

	void setCurrentFile(String filename);

	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent intent);

	void cancelFileDownload(String uri);

	boolean deleteDownloadedFile(String uri);

	CacheItem getItem(String uri);

	boolean hasItem(String uri);

	boolean isAvailableIn(String uri);

	String getFilepathForUri(String uri);
}
