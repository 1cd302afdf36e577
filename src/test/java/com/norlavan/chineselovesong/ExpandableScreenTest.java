package com.norlavan.chineselovesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;

/**
 * The screen whose playlist its manager expands from the song server's list, saves and loads.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandableScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The file in the app's private files directory that the manager saves to and loads from.
	 */
	private final File file = app.getFileStreamPath("Audio546967_playlist.json");
	private Host host;
	private Audio546967 activity;

	@Before
	public void setUp() throws IOException {
		Host.startServer();
		host = new Host();
	}

	private RecyclerView start() {
		ActivityController<Audio546967> controller = Robolectric.buildActivity(Audio546967.class).setup();
		activity = controller.get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The list fills only after the manager has answered, so setup alone does not give rows.
		host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		return list;
	}

	/**
	 * A saved playlist of one track, written the given time ago.
	 */
	private void saved(long age) throws IOException {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.norlavan.chineselovesong.Audio546967", "Saved");
		// One remote track with its own title, so a reused list can be told apart from a rebuilt
		// one by its size and first title.
		Playlist playlist = builder.addTracks(new String[] { "http://127.0.0.1:18080/serenade.wav" },
				new String[] { "Saved serenade" }, new String[] { "" }, new String[] { "file" }).build();
		new Playlist.PlaylistLoader(playlist).save(app, file.getName());
		// Backdating the file makes it look, to the manager, as if it was saved age milliseconds
		// ago.
		file.setLastModified(System.currentTimeMillis() - age);
	}

	private String firstTitle(RecyclerView list) {
		return ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).title;
	}

	@Test
	public void itsListIsExpandedAndSaved() {
		RecyclerView list = start();
		assertEquals(3, list.getAdapter().getItemCount());
		assertTrue(file.exists());
		assertEquals(PlaylistLoadStatus.SAVED, Audio546967_PlaylistManager.getStatus(activity));
	}

	@Test
	public void itLoadsAListSavedLessThanADayAgo() throws IOException {
		// 3600000 ms is one hour, well inside a day, so the saved one-track list is used as it is.
		saved(3600000L);
		RecyclerView list = start();
		assertEquals(1, list.getAdapter().getItemCount());
		assertEquals("Saved serenade", firstTitle(list));
	}

	@Test
	public void itExpandsAgainAListSavedMoreThanADayAgo() throws IOException {
		// 2 * 86400000 ms is two days, so the saved list is rebuilt into the server's three
		// tracks.
		saved(2 * 86400000L);
		RecyclerView list = start();
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("First Date", firstTitle(list));
		// The rebuilt list was saved again, so the file is now less than a day old.
		assertTrue(System.currentTimeMillis() - file.lastModified() < 86400000L);
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerShownUntilTheManagerAnswers() throws IOException {
		saved(3600000L);
		RecyclerView list = start();
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		activity.onOptionsItemSelected(refresh);
		// The action view stays expanded as the spinner while the manager works, and collapses
		// once idling delivers the answer.
		assertTrue(refresh.isActionViewExpanded());
		host.idle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(3, list.getAdapter().getItemCount());
	}
}
