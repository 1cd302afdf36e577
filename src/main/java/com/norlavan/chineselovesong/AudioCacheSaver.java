/*
 * The map registered in AudioCacheService for the named file is written next to that file under a
 * .part name and then renamed over it, so a failed write leaves the old file whole. onStartCommand
 * enters the foreground before each request is queued, and onDestroy leaves the foreground once
 * the queue has run dry. write and broadcast are final, so AudioCacheUpdater reuses them
 * unchanged.
 */
package com.norlavan.chineselovesong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file's name to that file, and
 * reports SAVED or ERROR. It is started in the foreground, so that the write outlives the app.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	/**
	 * Lets a subclass choose the name of its worker thread.
	 */
	AudioCacheSaver(String name) {
		super(name);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every start. The fixed notification id means repeated calls update a single
		// notification.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra("com.norlavan.chineselovesong.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// A name with no registered map is reported as ERROR, and the file is left untouched.
		if (cache != null && write(cache, filename)) {
			result = "SAVED";
		}
		broadcast("com.norlavan.chineselovesong.AudioCacheSaver.broadcast." + result, request);
	}

	final boolean write(AudioCacheMap cache, String filename) {
		try {
			File file = getFileStreamPath(filename);
			File part = new File(file.getPath() + ".part");
			cache.write(part);
			// renameTo reports failure by returning false rather than throwing, and that counts as
			// a failed write.
			return part.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	final void broadcast(String action, Intent request) {
		Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
