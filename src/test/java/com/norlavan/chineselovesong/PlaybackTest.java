/*
 * Drives each screen's playback controls and checks the results on the AudioService and on screen:
 * the current index, whether it is playing, the title, the time labels and the buttons. Each test
 * starts the screen, acts through clicks, row taps, context items or the service, then runs queued
 * work and the player clock with host.idle() or play() before it asserts. The restart tests
 * destroy the activity with controller.pause().stop().destroy() and start a new one. The service
 * reached through host.service must then still hold the track, position and play state that the
 * next screen shows.
 */
package com.norlavan.chineselovesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Playing the screen's tracks through the playback service.
 */
public class PlaybackTest extends ScreenCase {
	public PlaybackTest(String screen) throws ClassNotFoundException {
		super(screen);
	}

	/**
	 * Reads the title from the adapter's item, so expected text follows whatever playlist the
	 * screen loaded rather than fixed strings.
	 */
	private String title(int index) {
		return ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(index)).title;
	}

	private int current() {
		return service().getPlaylist().getCurrentIndex();
	}

	@Test
	public void aFreshStartPlaysTheFirstTrack() {
		start();
		assertTrue(service().isPlaying());
		assertEquals(0, current());
		assertEquals(title(0), text(R.id.track_title));
	}

	@Test
	public void aFreshStartLeavesATrackOfThisPlaylistPlayingOrPaused() {
		start();
		// Moving to index 1 and running 500 ms of clock lets the restart prove it resumes that
		// same track mid-way, at a position of 500 or more.
		click(R.id.next);
		play(500);
		controller.pause().stop().destroy();
		start();
		assertTrue(service().isPlaying());
		assertEquals(1, current());
		assertTrue(service().getPosition() >= 500);
		// Pausing before the second restart checks that a fresh start leaves a paused track paused
		// instead of playing it again.
		click(R.id.pause);
		controller.pause().stop().destroy();
		start();
		assertTrue(service().isPaused());
		assertEquals(1, current());
	}

	@Test
	public void aStartWithAutoPlayTrackPlaysThatTrack() {
		start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
		assertTrue(service().isPlaying());
		assertEquals(2, current());
		assertEquals(title(2), text(R.id.track_title));
	}

	@Test
	public void tappingARowPlaysIt() {
		start(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
		row(1).performClick();
		host.idle();
		assertTrue(service().isPlaying());
		assertEquals(title(1), text(R.id.track_title));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertTrue(row(1).isSelected());
		// One second of clock shows as 0:01, and the total 0:02 is the test track's length in m:ss
		// form.
		play(1000);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("0:02", text(R.id.time_total));
		assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
	}

	@Test
	public void playPausePreviousAndNextButtons() {
		start();
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(0, current());
		click(R.id.next);
		assertEquals(1, current());
		assertEquals(title(1), text(R.id.track_title));
		click(R.id.prev);
		assertEquals(0, current());
		assertTrue(service().isPlaying());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		start();
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag does; 1500 ms shows as 0:01
		// because the label drops part seconds.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.idle();
		assertEquals(1500, service().getPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void aTrackEndPlaysTheNextOrRepeatsAsAsked() {
		start();
		// A whole track length of clock lets the first track end, and with repeat off the next
		// one, index 1, starts.
		play(Host.TRACK_LENGTH);
		assertEquals(1, current());
		// The repeat indicator cycles through the modes, as the three clicks below show: after one
		// click a track end replays index 1, after two the last track wraps to 0, and after three
		// the last track ends and playback stops.
		click(R.id.indicator_repeat);
		play(Host.TRACK_LENGTH);
		assertEquals(1, current());
		assertTrue(service().isPlaying());

		int last = list().getAdapter().getItemCount() - 1;
		click(R.id.indicator_repeat);
		tap(last);
		play(Host.TRACK_LENGTH);
		assertEquals(0, current());
		click(R.id.indicator_repeat);
		tap(last);
		play(Host.TRACK_LENGTH);
		assertEquals(last, current());
		assertTrue(service().isStopped());
	}

	@Test
	public void aTrackThatFailsShowsTheErrorInTheTitle() {
		start();
		int remote = 0;
		// Finds the first downloadable track, so the screen's playlist must hold one.
		while (!((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(remote)).isDownloadable()) {
			remote++;
		}
		String uri = ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(remote)).uri;
		// The shadow player throws this IOException when handed that data source, so the failure
		// shows without a network.
		ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("unreachable"));
		tap(remote);
		assertEquals("Unable to play " + title(remote), text(R.id.track_title));
		assertTrue(service().isStopped());
	}

	@Test
	public void contextMenuPlayPauseResetAndStop() {
		start(new Intent(Intent.ACTION_MAIN).putExtra("fromNotification", true));
		// The index of a context item is the track position; the asserts show the effect of each
		// group on track 1 and on the player.
		contextItem(14, 1);
		assertTrue(service().isPlaying());
		assertEquals(1, current());
		contextItem(16, 0);
		assertTrue(service().isPlaying());
		contextItem(16, 1);
		assertTrue(service().isPaused());
		// Seeking to 1200 ms while paused gives the next entry a non-zero position to reset to 0.
		service().seekTo(1200);
		contextItem(18, 1);
		assertEquals(0, service().getPosition());
		contextItem(17, 1);
		assertTrue(service().isStopped());
	}

	@Test
	public void theNotificationShowsTheTrackAndOpensItsScreenWithoutARestart() throws PendingIntent.CanceledException {
		start();
		play(500);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(R.id.audio_playback_notification);
		assertEquals(title(0), notification.extras.getString(Notification.EXTRA_TITLE));
		// Destroying the screen before sending the content intent shows that the notification
		// opens a new instance of the same screen class, and that the playing track and its
		// position survive.
		controller.pause().stop().destroy();
		notification.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		start(opened);
		assertTrue(service().isPlaying());
		assertEquals(0, current());
		assertTrue(service().getPosition() >= 500);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		menu(R.id.stop);
		// After stop the playback notification is gone, so the manager holds nothing for its id.
		assertEquals(null, shadowOf(notifications).getNotification(R.id.audio_playback_notification));
	}
}
