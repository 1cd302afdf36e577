package com.norlavan.chineselovesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache's own rules, through its intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String SERVER = "http://127.0.0.1:18080/";
	private static final String SERENADE = SERVER + "serenade.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private Host host;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		Host.startServer();
		host = new Host();
		cache = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The cache's own broadcasts share one action prefix; CANCELLED comes from the downloader,
		// so it is added separately.
		for (String name : new String[] { "ALREADY_IN_CACHE", "DOWNLOADED", "ERROR", "SAVED", "LOADED" }) {
			filter.addAction("com.norlavan.chineselovesong.AudioCache.broadcast." + name);
		}
		filter.addAction("com.norlavan.chineselovesong.FileDownloader.broadcast.CANCELLED");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	private Intent intent(String action) {
		return new Intent("com.norlavan.chineselovesong.AudioCache.action." + action, null, app, AudioCacheService.class);
	}

	private void download(String uri) {
		// Idling after delivery lets the started download service run and its result reach the
		// cache before the caller asserts.
		host.deliver(intent("DOWNLOAD").putExtra("com.norlavan.chineselovesong.extra.FROM_URI", uri));
		host.idle();
	}

	private String last() {
		// Throws when nothing has been broadcast yet, so a missing broadcast fails the test.
		return broadcasts.get(broadcasts.size() - 1);
	}

	/**
	 * Lets the clock move on, so that what follows happens later than what went before.
	 */
	private static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	@Test
	public void aFileAlreadyCachedIsNotDownloadedAgain() {
		download(SERENADE);
		assertEquals("DOWNLOADED", last());
		download(SERENADE);
		assertEquals("ALREADY_IN_CACHE", last());
		// The second request is answered from the cache alone: no download service was started.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertEquals(CacheItem.ItemState.READY, cache.getItem(SERENADE).state);
	}

	@Test
	public void aMissingFileOrAnHtmlAnswerEndsInAnError() {
		download(SERVER + "missing.wav");
		assertEquals("ERROR", last());
		assertEquals(CacheItem.ItemState.ERROR, cache.getItem(SERVER + "missing.wav").state);
		download(SERVER);
		assertEquals("ERROR", last());
		assertFalse(cache.isAvailableIn(SERVER));
		// No ".part" file remains after the failure, so the partial download was removed.
		assertFalse(new File(cache.getFilepathForUri(SERVER) + ".part").exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsADownloadInProgress() {
		String stream = SERVER + "stream";
		host.deliver(intent("DOWNLOAD").putExtra("com.norlavan.chineselovesong.extra.FROM_URI", stream));
		// The first deliver only left the downloader's start intent; delivering it here begins the
		// download, and later() moves the clock before the cancel.
		host.deliver(shadowOf(app).getNextStartedService());
		later();
		cache.cancelFileDownload(stream);
		// The cancel also reaches the downloader as a started-service intent, which is delivered
		// before idling to the end.
		host.deliver(shadowOf(app).getNextStartedService());
		host.idle();
		assertEquals("CANCELLED", last());
		assertEquals(CacheItem.ItemState.CANCELLED, cache.getItem(stream).state);
		assertFalse(new File(cache.getFilepathForUri(stream) + ".part").exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void saveCacheWritesTheRecordsAndLoadCacheReadsThemBack() throws IOException {
		cache.setCurrentFile("songs_cache.dat");
		// Idling first means the change of cache file is done before the download is recorded in
		// it.
		host.idle();
		download(SERENADE);
		later();
		host.deliver(intent("SAVE_CACHE"));
		host.idle();
		assertEquals("SAVED", last());
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("songs_cache.dat")).isAvailableIn(SERENADE));

		host.deliver(intent("SAVE_CACHE").putExtra("com.norlavan.chineselovesong.extra.ONLY_IF_CHANGED", true));
		// Nothing has changed since the save, so the request starts no further service intent.
		assertNull(shadowOf(app).getNextStartedService());
		later();
		// This change of state is what the next ONLY_IF_CHANGED save must pick up; later() on each
		// side keeps its time apart from both saves.
		cache.setStatus(SERENADE, CacheItem.ItemState.PLAYING);
		later();
		host.deliver(intent("SAVE_CACHE").putExtra("com.norlavan.chineselovesong.extra.ONLY_IF_CHANGED", true));
		host.idle();
		assertEquals(CacheItem.ItemState.PLAYING,
				AudioCacheMap.read(app.getFileStreamPath("songs_cache.dat")).getItemState(SERENADE));

		// Writing a different map over the file directly shows that LOAD_CACHE reads from disk:
		// earlier.wav was never downloaded here.
		AudioCacheMap earlier = new AudioCacheMap(null);
		earlier.setAvailableIn(SERVER + "earlier.wav", true);
		earlier.write(app.getFileStreamPath("songs_cache.dat"));
		host.deliver(intent("LOAD_CACHE"));
		host.idle();
		assertEquals("LOADED", last());
		assertTrue(cache.isAvailableIn(SERVER + "earlier.wav"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsMarkedInThatFile() throws IOException {
		cache.setCurrentFile("first_cache.dat");
		host.idle();
		host.deliver(intent("DOWNLOAD").putExtra("com.norlavan.chineselovesong.extra.FROM_URI", SERENADE));
		// The downloader's intent is taken before the switch, so the download runs after the cache
		// has moved to second_cache.dat.
		Intent downloader = shadowOf(app).getNextStartedService();
		cache.setCurrentFile("second_cache.dat");
		host.deliver(downloader);
		host.idle();
		assertTrue(broadcasts.contains("DOWNLOADED"));
		// The finished download is recorded in the file it was requested for, not in the cache's
		// current map.
		assertFalse(cache.hasItem(SERENADE));
		AudioCacheMap first = AudioCacheMap.read(app.getFileStreamPath("first_cache.dat"));
		assertTrue(first.isAvailableIn(SERENADE));
		assertTrue(new File(first.getFilepathForUri(SERENADE)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}
}
