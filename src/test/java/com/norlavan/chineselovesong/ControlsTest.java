/*
 * Runs each screen through ScreenCase and checks what its controls and options menu show. It also
 * checks what they change in the playback service and in the stored preferences. Button state is
 * read from the drawn views: the resource an indicator's icon came from, and the color filter that
 * tints it. The filter is compared with the one read before any click.
 */
package com.norlavan.chineselovesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

/**
 * The screen, its controls and its options menu.
 */
public class ControlsTest extends ScreenCase {
	public ControlsTest(String screen) throws ClassNotFoundException {
		super(screen);
	}

	private int drawableOf(int id) {
		// Gives the resource id the indicator's current drawable was created from, so a test can
		// tell the repeat-one icon from the repeat-all icon.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private ColorFilter tintOf(int id) {
		return ((ImageView) activity.findViewById(id)).getColorFilter();
	}

	private String storedMode(String key) {
		// Both screens store their modes in this one preferences file, keyed PLAYLIST_MODE and
		// REPEAT_MODE; a mode never stored reads as null.
		return activity.getSharedPreferences("com.norlavan.chineselovesong.AudioActivity", Context.MODE_PRIVATE)
				.getString(key, null);
	}

	@Test
	public void opensWithTitleTracksControlsAndNoTrackText() {
		// Started as if from the notification, the screen shows no track and offers play.
		start(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
		// Each screen has its own title string; any screen other than Audio546909 is expected to
		// show Audio546967's.
		int title = screen == Audio546909.class ? R.string.Audio546909_activity_title : R.string.Audio546967_activity_title;
		assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle().toString());
		assertTrue(list().getAdapter().getItemCount() >= 3);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_total));
	}

	@Test
	public void shuffleButtonToggles() {
		start();
		// The untinted filter is read before the first click, so toggling twice must bring back
		// exactly that filter.
		ColorFilter off = tintOf(R.id.indicator_shuffle);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", toast());
		assertEquals("SHUFFLE", storedMode("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		assertNotEquals(off, tintOf(R.id.indicator_shuffle));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", toast());
		assertEquals(off, tintOf(R.id.indicator_shuffle));
	}

	@Test
	public void repeatButtonCyclesOffOneAll() {
		start();
		ColorFilter off = tintOf(R.id.indicator_repeat);
		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so three clicks return to the
		// starting tint.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", toast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
		assertNotEquals(off, tintOf(R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", toast());
		assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
		assertEquals("ALL_TRACKS", storedMode("REPEAT_MODE"));
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", toast());
		assertEquals(off, tintOf(R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
	}

	@Test
	public void optionsSubmenusSetTheModesAndShowThem() {
		start();
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		Menu options = shadowOf(activity).getOptionsMenu();
		// Check marks are set when the menu is prepared, so preparing it again is what shows the
		// new modes.
		activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void modesAreRememberedWhenTheScreenOpensAgain() {
		start();
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		// Tearing the screen down and running pending work means the second start opens a new
		// instance, which must read the modes back.
		controller.pause().stop().destroy();
		host.idle();
		start();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		// One click on repeat from OFF gives ONE_TRACK, and that mode must survive the restart.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
	}

	@Test
	public void shareSendsWhatIsPlaying() {
		start();
		// The share text must name the first row's title, the track playing after a plain start.
		String first = ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(0)).title;
		assertTrue(menu(R.id.share));
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to " + first, shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gotoCurrentTrackShowsItsToast() {
		start();
		assertTrue(menu(R.id.goto_current_track));
		assertEquals("No track is playing", toast());
	}

	@Test
	public void stopReachesThePlaybackService() {
		start();
		// Unlike the notification start above, a plain start leaves the service playing, which
		// stop must end.
		assertTrue(service().isPlaying());
		assertTrue(menu(R.id.stop));
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}
}
