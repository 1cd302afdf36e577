/*
 * Acts only on SET_DOWNLOADED; any other action is dropped without a broadcast. It prefers the map
 * registered in AudioCacheService, so the change reaches a loaded map as well as the disk.
 * Otherwise it reads the file, or starts an empty map when there is no file. The uri is pointed at
 * the downloaded path, pinned and marked DOWNLOADED, in that order, and then written with the
 * inherited write.
 */
package com.norlavan.chineselovesong;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in the map of another cache file than the current one (the file
 * that was current when the download started) and saves that file. It reports SAVED, with the
 * request's extras so that an autoplay can follow, or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (!"com.norlavan.chineselovesong.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
			return;
		}
		String filename = request.getStringExtra("com.norlavan.chineselovesong.extra.AUDIO_CACHE_FILENAME");
		String uri = request.getStringExtra("com.norlavan.chineselovesong.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			File file = getFileStreamPath(filename);
			if (cache == null) {
				// A map read here is not registered, so it lives only for this request.
				cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
			}
			cache.putFilepathForUri(uri, request.getStringExtra("com.norlavan.chineselovesong.extra.PATH"));
			// Pinning must come after putFilepathForUri, which clears pinned.
			cache.setAvailableIn(uri, true);
			cache.setStatus(uri, CacheItem.ItemState.DOWNLOADED);
			if (write(cache, filename)) {
				result = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		broadcast("com.norlavan.chineselovesong.AudioCacheUpdater.broadcast." + result, request);
	}
}
