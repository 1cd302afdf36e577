/*
 * Checks that a PLAY intent reaching a fresh playback service with no playlist first gets the
 * playlist from the screen's saved file, then plays. A first Host runs the Audio546967 screen
 * until its manager has written the playlist, and then the screen is torn down. A second Host
 * stands for a new run of the app, with new service instances.
 */
package com.norlavan.chineselovesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * The PLAY that cache-and-play leaves behind reaches a playback service that started anew,
	 * without a playlist: it has the screen's playlist manager load the saved list, then plays.
	 */
	@Test
	public void aPlayWithoutAPlaylistLoadsItFirst() throws IOException {
		Host.startServer();
		Application app = RuntimeEnvironment.getApplication();
		Host first = new Host();
		ActivityController<Audio546967> screen = Robolectric.buildActivity(Audio546967.class).setup();
		// Waits, idling, until the saved list exists, because the second run reads it.
		first.await(() -> app.getFileStreamPath("Audio546967_playlist.json").exists());
		screen.pause().stop().destroy();
		first.idle();

		Host host = new Host();
		AudioService service = host.service(AudioService.class);
		Intent load = Audio546967_PlaylistManager.createLoadIntent(app, "Audio546967_playlist.json");
		// The load intent travels as a PendingIntent for a service, which the playback service
		// uses when it finds itself without a playlist.
		host.deliver(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.norlavan.chineselovesong.extra.TRACK_INDEX", 2)
				.putExtra("com.norlavan.chineselovesong.extra.PLAYLIST_ID", Audio546967.class.getName())
				.putExtra("com.norlavan.chineselovesong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
		host.idle();
		// The saved list holds the three tracks the screen expanded, and index 2 is the last of
		// them.
		assertEquals(3, service.getPlaylist().size());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}
}
