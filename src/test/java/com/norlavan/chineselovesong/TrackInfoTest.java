/*
 * Runs against each screen class that ScreenCase is given, opening track info from a row's context
 * menu and reading the sections of the resulting dialog. askTrackInfo checks that the spinner
 * (dialog 3) appears first and waits for it to go. section then reads a view of dialog 2, treating
 * a hidden view as null. The tests cover a live stream whose statistics come from StubServer, a
 * local asset, and a remote file whose metadata comes from Robolectric's
 * ShadowMediaMetadataRetriever. They also cover the scroll position across a recreation,
 * cancelling the lookup and a failed lookup.
 */
package com.norlavan.chineselovesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Track info from a row's context menu.
 */
public class TrackInfoTest extends ScreenCase {
	/**
	 * The screen is given as a class name, which ScreenCase resolves; an unknown name fails with
	 * ClassNotFoundException.
	 */
	public TrackInfoTest(String screen) throws ClassNotFoundException {
		super(screen);
	}

	private int index(AudioItem.TrackType type) {
		// There is no end check, so the list must hold a row of the type; otherwise getItem runs
		// past the last row.
		for (int i = 0; ; i++) {
			if (((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(i)).type == type) {
				return i;
			}
		}
	}

	private AudioItem item(int index) {
		return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(index);
	}

	/**
	 * The screen's managed dialog: 2 is the track info, 3 the spinner.
	 */
	private Dialog dialog(int id) {
		return shadowOf(activity).getDialogById(id);
	}

	/**
	 * Asks for the track's info, checks the spinner, and waits for the screen to remove it.
	 */
	private void askTrackInfo(int index) {
		// The spinner must be the first dialog shown after the menu pick; the count taken before
		// locates it among all dialogs shown so far.
		int shown = ShadowDialog.getShownDialogs().size();
		contextItem(6, index);
		assertTrue(ShadowDialog.getShownDialogs().get(shown) instanceof ProgressDialog);
		host.await(() -> dialog(3) == null);
	}

	private String section(int id) {
		View view = dialog(2).findViewById(id);
		// Hidden sections read as null, so a test can assert a section is absent with
		// assertEquals(null, ...).
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void aLiveStreamShowsItsListenerStatistics() {
		start();
		int stream = index(AudioItem.TrackType.STREAM);
		askTrackInfo(stream);
		assertTrue(dialog(2).isShowing());
		// A stream's title section is its own title, a blank line, then the song title from the
		// statistics.
		assertEquals(item(stream).title + "\n\nLove Song Radio", section(R.id.title_text));
		// Listener counts depend on the connections the server has seen, so only their shape is
		// matched. Max 32 is the server's constant, and 64 kbps is byte rate times 8 over 1000,
		// e.g. 8000 bytes a second.
		assertTrue(section(R.id.shoutcast_text).matches(
				"Stream is online\nListeners: \\d+ of \\d+\nPeak listeners: \\d+\nMaximum listeners: 32\nBitrate: 64 kbps"));
		assertEquals(item(stream).description, section(R.id.description_text));
		// The artist and year sections stay hidden for a stream.
		assertEquals(View.GONE, dialog(2).findViewById(R.id.artist_heading).getVisibility());
		assertEquals(null, section(R.id.year_text));
	}

	@Test
	public void aLocalAssetShowsItsTitleAndDescription() {
		start();
		// Row 0 is taken to be a bundled asset, which has no statistics section.
		askTrackInfo(0);
		assertEquals(item(0).title, section(R.id.title_text));
		assertEquals(item(0).description, section(R.id.description_text));
		assertEquals(null, section(R.id.shoutcast_text));
	}

	@Test
	public void aRemoteFileShowsWhatTheMetadataReaderGives() {
		start();
		int file = index(AudioItem.TrackType.FILE);
		// Registers the title the shadow retriever gives for this file's address.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(file).uri),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Serenade in G");
		askTrackInfo(file);
		assertEquals(item(file).title + "\n\nSerenade in G", section(R.id.title_text));
		assertEquals(item(file).description, section(R.id.description_text));
	}

	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void theDialogKeepsItsScrollPositionWhenTheScreenTurns() {
		start();
		askTrackInfo(index(AudioItem.TrackType.STREAM));
		ScrollView scroll = dialog(2).findViewById(R.id.scrollview);
		scroll.scrollTo(0, 40);
		assertEquals(40, scroll.getScrollY());
		// The field must be switched to the rebuilt activity, or the dialog reads below would look
		// at the destroyed one.
		controller.recreate();
		activity = controller.get();
		// Robolectric leaves out the restore of managed dialogs, which the system does.
		activity.showDialog(2);
		// Runs pending work so the re-shown dialog is laid out and restored before it is read.
		host.idle();
		assertEquals(40, ((ScrollView) dialog(2).findViewById(R.id.scrollview)).getScrollY());
		// The statistics must still be shown after the recreation.
		assertEquals("Stream is online", section(R.id.shoutcast_text).split("\n")[0]);
	}

	@Test
	public void cancellingTheSpinnerCancelsTheLookup() {
		start();
		List<Runnable> lookups = new ArrayList<>();
		// AsyncTasks are queued instead of run, so the lookup cannot finish before the spinner is
		// cancelled.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		contextItem(6, index(AudioItem.TrackType.STREAM));
		dialog(3).cancel();
		host.idle();
		assertEquals(null, dialog(3));
		// Running the held lookup after cancellation must not open the info dialog.
		lookups.forEach(Runnable::run);
		host.idle();
		assertEquals(null, dialog(2));
	}

	@Test
	public void aFailedLookupClosesTheSpinner() {
		start();
		int file = index(AudioItem.TrackType.FILE);
		// The shadow retriever throws for this address, which makes the lookup fail.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(file).uri), new IllegalArgumentException());
		askTrackInfo(file);
		if (screen == Audio546909.class) {
			// This screen then shows what the track itself says.
			assertEquals(item(file).title, section(R.id.title_text));
		} else {
			// The other screens show no info dialog at all after a failure.
			assertEquals(null, dialog(2));
		}
	}
}
