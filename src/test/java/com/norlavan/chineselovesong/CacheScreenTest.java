package com.norlavan.chineselovesong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens' cache handlers, which reach the download cache through its intents.
 */
public class CacheScreenTest extends ScreenCase {
	private final List<String> broadcasts = new ArrayList<>();

	public CacheScreenTest(String screen) throws ClassNotFoundException {
		super(screen);
	}

	/**
	 * Starts the screen, registers the broadcast recorder, and returns the index of the first row
	 * whose track can be downloaded; the loop relies on such a row existing.
	 */
	private int startWithRemoteFile() {
		start();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "DOWNLOADED", "DELETED", "ERROR" }) {
			filter.addAction("com.norlavan.chineselovesong.AudioCache.broadcast." + name);
		}
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		for (int i = 0; ; i++) {
			if (item(i).isDownloadable()) {
				return i;
			}
		}
	}

	private AudioItem item(int index) {
		return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(index);
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	private static byte[] served(AudioItem item) throws IOException {
		return Files.readAllBytes(new File("stubs/media", item.uri.substring(item.uri.lastIndexOf('/') + 1)).toPath());
	}

	@Test
	public void cacheAndPlayDownloadsTheTrackThenPlaysIt() throws IOException {
		int remote = startWithRemoteFile();
		// Pausing first means any playing afterwards comes from cache-and-play itself.
		click(R.id.pause);
		// The menu item's id carries the row index, which is how the handler knows which track is
		// meant.
		RoboMenuItem cacheAndPlay = new RoboMenuItem(remote);
		cacheAndPlay.setGroupId(11);
		activity.onContextItemSelected(cacheAndPlay);
		// The handler only starts the cache service. The intent is delivered by hand so the
		// foreground notification can be checked before the download runs.
		host.deliver(shadowOf(activity.getApplication()).getNextStartedService());
		assertEquals("Downloading", shadowOf(cache()).getLastForegroundNotification().extras.getString("android.title"));
		host.idle();
		String uri = item(remote).uri;
		assertEquals("DOWNLOADED", broadcasts.get(0));
		assertTrue(cache().isAvailableIn(uri));
		assertArrayEquals(served(item(remote)), Files.readAllBytes(new File(cache().getFilepathForUri(uri)).toPath()));
		// Once the track was downloaded, playback moved to that row and started.
		assertEquals(remote, service().getPlaylist().getCurrentIndex());
		assertTrue(service().isPlaying());
		assertTrue(shadowOf(cache()).isForegroundStopped());
	}

	@Test
	public void cacheThenUncacheAddsAndRemovesTheFile() throws IOException {
		int remote = startWithRemoteFile();
		String uri = item(remote).uri;
		contextItem(12, remote);
		File file = new File(cache().getFilepathForUri(uri));
		assertArrayEquals(served(item(remote)), Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.ItemState.DOWNLOADED, cache().getItem(uri).state);

		contextItem(19, remote);
		// Deletion is awaited rather than idled for, since Host.await is what covers work on
		// threads other than the services' own.
		host.await(() -> broadcasts.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache().isAvailableIn(uri));
	}
}
