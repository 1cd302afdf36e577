/*
 * Checks each screen's track list: which row is marked current, what survives pause, resume and
 * recreation, and the context menu a long press builds. Rows come from ScreenCase's list() and
 * row() helpers. Menus are built straight onto a ContextMenuBuilder so their items can be searched
 * by group and item id.
 */
package com.norlavan.chineselovesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.telephony.TelephonyManager;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The screens' track lists.
 */
public class PlaylistScreenTest extends ScreenCase {
	public PlaylistScreenTest(String screen) throws ClassNotFoundException {
		super(screen);
	}

	private AudioItem item(int index) {
		return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(index);
	}

	@Test
	public void previousAndNextMoveTheCurrentRowWhileAnotherListPlays() {
		start(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
		// Once the service holds another playlist, prev and next only move this screen's current
		// row and start nothing, so the service stays stopped.
		service().setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
		click(R.id.next);
		click(R.id.next);
		assertTrue(row(1).isSelected());
		click(R.id.prev);
		assertTrue(row(0).isSelected());
		assertTrue(service().isStopped());
	}

	@Test
	@Config(qualifiers = "w360dp-h300dp")
	public void scrollPositionAndCurrentTrackAreKeptOverPauseAndResume() {
		start();
		tap(2);
		LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
		list().scrollToPosition(2);
		host.idle();
		int first = layout.findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 0);
		// On pause the screen stores the first visible row as listIndex and the current track as
		// currentTrack; the -1 defaults make a missing key fail the check.
		controller.pause();
		assertEquals(first, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
		assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("currentTrack", -1));
		controller.resume();
		host.idle();
		assertTrue(row(2).isSelected());
		// recreate() swaps in a new activity instance, so the field is refreshed before list()
		// reads it.
		controller.recreate();
		activity = controller.get();
		host.idle();
		assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		assertTrue(row(2).isSelected());
	}

	@Test
	public void aLongPressOffersTheTracksEntries() {
		start();
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(1).createContextMenu(menu);
		assertEquals(item(1).title, menu.getHeaderTitle().toString());
		// Groups 6, 1, 2, 3 and 4 each hold an item whose id is the row position, 1.
		for (int group : new int[] { 6, 1, 2, 3, 4 }) {
			assertNotNull(findInGroup(menu, group, 1));
		}
		// With no phone, group 1, the ringtone entry in RingtoneTest, is left out while group 2
		// stays.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		menu = new ContextMenuBuilder(activity);
		row(1).createContextMenu(menu);
		assertNull(findInGroup(menu, 1, 1));
		assertNotNull(findInGroup(menu, 2, 1));
	}

	/**
	 * Scans the menu in order and returns null when no item matches both the group and the id.
	 */
	private static Object findInGroup(Menu menu, int group, int index) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group && menu.getItem(i).getItemId() == index) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	@Test
	public void shareSendsTheTracksListeningToText() {
		start();
		int remote = 0;
		// Picks the first downloadable track, so the shared text carries its address.
		while (!item(remote).isDownloadable()) {
			remote++;
		}
		contextItem(4, remote);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to " + item(remote).title + " " + item(remote).uri, shared.getStringExtra(Intent.EXTRA_TEXT));
	}
}
