/*
 * Exercises Playlist on its own, without a screen: navigation under each repeat and shuffle mode,
 * comparison, saving and loading through PlaylistLoader, and expanding a remote playlist entry.
 * Test playlists come from playlist(n), whose tracks are assets named track0.wav upward. Each file
 * name also serves as the track's title and description.
 */
package com.norlavan.chineselovesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The rules that playback and the playlist managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static Playlist playlist(int tracks) {
		String[] files = new String[tracks];
		String[] types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "track" + i + ".wav";
			types[i] = "asset";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("songs", "Songs");
		builder.key = "songs";
		return builder.addTracks(files, files, files, types).build();
	}

	@Test
	public void advanceFollowsTheRepeatMode() {
		Playlist playlist = playlist(3);
		// A new playlist starts before its first track, so a manual advance moves it to 0 and
		// returns true.
		assertTrue(playlist.advance(Playlist.PlaylistTrigger.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// At the last track with repeat off, neither a track end nor a manual advance moves it,
		// and both return false.
		assertFalse(playlist.advance(Playlist.PlaylistTrigger.TRACK_END));
		assertFalse(playlist.advance(Playlist.PlaylistTrigger.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		// With ONE_TRACK, a track end replays the same index, while a manual advance still moves
		// on, from 1 to 2.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.PlaylistTrigger.TRACK_END));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(1);
		assertTrue(playlist.advance(Playlist.PlaylistTrigger.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		// ALL_TRACKS wraps both ways: the end of track 2 goes to 0, and previous from 0 goes to 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.PlaylistTrigger.TRACK_END));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// With repeat off, previous at index 0 stays put and returns false.
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEachTrackOnceInItsOrder() {
		Playlist playlist = playlist(8);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// After reshuffle, eight track ends visit all eight indices once each and a ninth returns
		// false. Previous then steps back through the shuffled order to order[6], not to the
		// current index minus one.
		playlist.reshuffle();
		Set<Integer> played = new HashSet<>();
		int[] order = new int[8];
		for (int i = 0; i < 8; i++) {
			assertTrue(playlist.advance(Playlist.PlaylistTrigger.TRACK_END));
			order[i] = playlist.getCurrentIndex();
			played.add(order[i]);
		}
		assertEquals(8, played.size());
		assertFalse(playlist.advance(Playlist.PlaylistTrigger.TRACK_END));
		assertTrue(playlist.previous());
		assertEquals(order[6], playlist.getCurrentIndex());
	}

	@Test
	public void matchesComparesTracksAndCurrentTrackAfresh() throws IOException {
		Playlist saved = playlist(3);
		new Playlist.PlaylistLoader(saved).save(app, "songs.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "songs.json");
		Playlist loaded = loader.toPlaylist(app);
		// The compare state is reset before each matches() call, so each result depends only on
		// the two playlists.
		Playlist.resetCompareState();
		assertTrue(saved.matches((Object) loaded));
		loaded.setCurrentIndex(1);
		Playlist.resetCompareState();
		// Changing only the current index breaks matches(), yet isSamePlaylist() still holds, so
		// it ignores the position.
		assertFalse(saved.matches((Object) loaded));
		assertTrue(saved.isSamePlaylist(loaded));
		assertEquals(1, loaded.indexOfUri("track1.wav"));
	}

	@Test
	public void aSavedPlaylistLoadsBackWithItsFileTime() throws IOException {
		Playlist saved = playlist(3);
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(2);
		new Playlist.PlaylistLoader(saved).save(app, "songs.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "songs.json");
		Playlist loaded = loader.toPlaylist(app);
		// The loader's timestamp is the saved file's modification time.
		assertEquals(app.getFileStreamPath("songs.json").lastModified(), loader.timestamp);
		assertEquals("songs", loaded.playlistId);
		assertEquals("songs", loaded.folder);
		assertEquals(3, loaded.size());
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// hasSameOrder() confirms that the shuffled order was saved and restored along with the
		// shuffle mode.
		assertTrue(loaded.hasSameOrder(saved));
		assertTrue(loaded.getItem(1).isLocalAsset());
	}

	@Test
	public void loadingFailsOnAMissingOrBrokenFile() throws IOException {
		try {
			// A missing file throws FileNotFoundException; a truncated JSON array throws
			// IOException and leaves the loader reporting hasFailed().
			new Playlist.PlaylistLoader().load(app, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try (FileWriter writer = new FileWriter(app.getFileStreamPath("broken.json"))) {
			writer.write("[1, 2");
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			loader.load(app, "broken.json");
			fail();
		} catch (IOException expected) {
			assertTrue(loader.hasFailed());
		}
	}

	@Test
	public void aRemotePlaylistExpandsIntoItsStreamAndFiles() throws IOException {
		// The started test server serves the playlist file fetched below. An entry of type
		// "playlist" is replaced by the entries it lists, here a live stream and a downloadable
		// file that takes the entry's description.
		Host.startServer();
		Playlist expanded = new Playlist.PlaylistBuilder("radio", "Radio").addTracks(
				new String[] { "http://127.0.0.1:18080/playlist.m3u" }, new String[] { "Server" },
				new String[] { "From the server" }, new String[] { "playlist" }).build();
		assertEquals(2, expanded.size());
		assertEquals("Love Song Radio", expanded.getItem(0).title);
		assertTrue(expanded.getItem(0).type.isLive());
		assertEquals("http://127.0.0.1:18080/serenade.wav", expanded.getItem(1).uri);
		assertTrue(expanded.getItem(1).isDownloadable());
		assertEquals("From the server", expanded.getItem(1).description);

		// When the remote playlist cannot be fetched, build() returns null rather than a playlist
		// without tracks.
		assertNull(new Playlist.PlaylistBuilder("radio", "Radio").addTracks(
				new String[] { "http://127.0.0.1:18080/missing.m3u" }, new String[] { "Server" },
				new String[] { "" }, new String[] { "playlist" }).build());
	}
}
