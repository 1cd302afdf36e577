/*
 * Runs each screen's playlist manager, an IntentService picked by class name, through its LOAD,
 * EXPAND, SAVE and CANCEL actions and records every local broadcast it sends. Intents go in
 * through host.deliver, and host.idle lets the worker handle them. The receiver registered in
 * setUp appends each broadcast in arrival order, so checks read the last one or count back from
 * the end. Action and broadcast names carry the screen name, while extras share one prefix for
 * both screens.
 */
package com.norlavan.chineselovesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each screen's playlist manager: load with a maximum age, expand, save, their errors and cancel.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.norlavan.chineselovesong.PlaylistManager.extra.";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row makes one run of every test, named by the screen; the constructor turns it into
		// the manager class and name prefix.
		return Arrays.asList(new Object[][] { { "Audio546909" }, { "Audio546967" } });
	}

	private final Class<? extends IntentService> manager;
	private final String prefix;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private Host host;

	public PlaylistManagerTest(String screen) throws ClassNotFoundException {
		// The manager class is the screen name plus "_PlaylistManager"; if it is missing,
		// Class.forName throws and the run fails while it is being built.
		manager = Class.forName("com.norlavan.chineselovesong." + screen + "_PlaylistManager").asSubclass(IntentService.class);
		prefix = "com.norlavan.chineselovesong." + screen + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		host = new Host();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Listens for all five broadcast names, so success and failure reports land in the same
		// ordered list.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * A playlist with only an id, built from the application context; EXPAND turns it into three
	 * tracks.
	 */
	private Playlist source() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.playlistId = "songs";
		return builder.build();
	}

	/**
	 * setCurrentPlaylist is a static method on the manager, reached by reflection because the
	 * concrete class is known only at run time.
	 */
	private void setCurrentPlaylist(Playlist playlist) {
		ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist",
				ReflectionHelpers.ClassParameter.from(Playlist.class, playlist));
	}

	private Intent intent(String action) {
		// Every action names the same file, so LOAD, SAVE and the save after EXPAND all use
		// songs.json in the app's private files.
		return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", "songs.json");
	}

	private Intent expand() {
		// Expansion reads its tracks from the Audio546967 resource arrays whichever screen is
		// under test; the expected size of 3 follows from those arrays.
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio546967_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio546967_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio546967_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio546967_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void run(Intent... intents) {
		for (Intent intent : intents) {
			host.deliver(intent);
		}
		// Idles once after all deliveries, so several intents can queue on the worker before any
		// is handled.
		host.idle();
	}

	private String last() {
		return said(broadcasts.size() - 1);
	}

	private String said(int index) {
		Intent intent = broadcasts.get(index);
		// Strips the broadcast prefix and appends the STATUS extra when there is one, for example
		// "PLAYLIST_NOT_LOADED STALE".
		String action = intent.getAction().substring((prefix + "broadcast.").length());
		String status = intent.getStringExtra(EXTRA + "STATUS");
		return status != null ? action + " " + status : action;
	}

	private File savedFile() throws Exception {
		// Writes a one-track playlist to songs.json through PlaylistLoader and returns the file,
		// so a test can change its modification time.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("songs", "Songs");
		new Playlist.PlaylistLoader(builder.addTracks(new String[] { "a.wav" }, new String[] { "A" },
				new String[] { "" }, new String[] { "asset" }).build()).save(app, "songs.json");
		return app.getFileStreamPath("songs.json");
	}

	@Test
	public void expandsTheSourceAndSavesIt() {
		setCurrentPlaylist(source());
		run(expand());
		// The first broadcast reports the expansion, and the last reports the save that
		// SAVE_AFTER_EXPANDING asks for.
		assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
		assertEquals("PLAYLIST_SAVED", last());
		assertEquals(3, ((Playlist) ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist")).size());
		assertTrue(app.getFileStreamPath("songs.json").exists());
		// A playback service that has no playlist takes the expanded one.
		assertEquals(3, host.service(AudioService.class).getPlaylist().size());
	}

	@Test
	public void loadsAFileYoungerThanTheMaximumAgeOnly() throws Exception {
		File file = savedFile();
		run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
		assertEquals("PLAYLIST_LOADED", last());
		assertEquals("songs", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

		// Backdated by a day and an hour, the file is older than the one-day maximum, so LOAD
		// refuses it as STALE; a maximum age of 0 then loads it anyway, so 0 turns the age check
		// off.
		file.setLastModified(System.currentTimeMillis() - DAY - 3600000L);
		run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
		assertEquals("PLAYLIST_NOT_LOADED STALE", last());
		run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals("PLAYLIST_LOADED", last());
	}

	@Test
	public void reportsLoadExpandAndSaveErrors() throws Exception {
		// Before any file exists, LOAD reports NOT_FOUND; text that is not a playlist then gives
		// ERROR_LOADING.
		run(intent("LOAD"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
		try (FileWriter writer = new FileWriter(app.getFileStreamPath("songs.json"))) {
			writer.write("not a playlist");
		}
		run(intent("LOAD"));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());

		// With no current playlist, both EXPAND and SAVE fail and report through the ERROR
		// broadcast, each with its own status.
		setCurrentPlaylist(null);
		run(expand());
		assertEquals("ERROR ERROR_EXPANDING", last());
		run(intent("SAVE"));
		assertEquals("ERROR ERROR_SAVING", last());
	}

	@Test
	public void cancelStopsALoadOrAnExpandInProgress() throws Exception {
		savedFile();
		IntentService service = host.service(manager);
		// mServiceLooper is IntentService's private worker looper; pausing it holds LOAD unhandled
		// while CANCEL is delivered.
		Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
		shadowOf(worker).pause();
		host.deliver(intent("LOAD"));
		host.deliver(intent("CANCEL"));
		shadowOf(worker).unPause();
		host.idle();
		assertEquals("ERROR CANCELLED_LOADING", last());

		setCurrentPlaylist(source());
		worker = ReflectionHelpers.getField(host.service(manager), "mServiceLooper");
		shadowOf(worker).pause();
		host.deliver(expand());
		host.deliver(intent("CANCEL"));
		shadowOf(worker).unPause();
		host.idle();
		// The cancelled expansion, then the manager's report that it built no playlist.
		assertEquals("ERROR CANCELLED_EXPANDING", said(broadcasts.size() - 2));
	}
}
