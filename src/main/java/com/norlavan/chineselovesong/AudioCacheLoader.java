/*
 * Runs on the IntentService worker thread, one request at a time. It looks the name up among the
 * app's private files with getFileStreamPath and parses that file with AudioCacheMap.read. The
 * broadcast's action ends in the result and carries every extra of the request, so a receiver can
 * tell which request it answers.
 */
package com.norlavan.chineselovesong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file into a map that it registers with AudioCacheService under the file's name,
 * then reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra("com.norlavan.chineselovesong.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result;
		// A missing file is not an error. It gets its own result so that callers can start from an
		// empty cache.
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				// The map is registered before the LOADED broadcast goes out, so a receiver of
				// LOADED can already fetch it from AudioCacheService.
				AudioCacheService.putCache(filename, AudioCacheMap.read(file));
				result = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent intent = new Intent("com.norlavan.chineselovesong.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
