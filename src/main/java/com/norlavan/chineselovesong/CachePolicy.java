/*
 * All three checks come down to whether external storage is mounted for writing, so they change
 * together. A read-only mount is a different state and makes them all false.
 */
package com.norlavan.chineselovesong;

import android.os.Environment;

/**
 * What the download cache may do. Its files are on the external storage, so it works only while
 * that is mounted.
 */
final class CachePolicy {
	private CachePolicy() {
	}

	static boolean canDownload() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static boolean isCacheEnabled() {
		return canDownload();
	}

	/**
	 * Downloads left queued are started again whenever the cache can download.
	 */
	static boolean shouldResumeQueued() {
		return canDownload();
	}
}
