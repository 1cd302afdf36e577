/*
 * Keeps one MediaPlayer at a time. play releases the old player, builds a new one with this
 * service as its prepared, completion and error listener, and prepares it asynchronously, so sound
 * starts only in onPrepared. Every state change goes through setState, which mirrors the state
 * into the playlist, broadcasts it, and either enters the foreground with a fresh notification or
 * leaves it on Stopped. A static instance lets playlist managers hand a playlist to the running
 * service on the main thread. A PLAY that arrives with no playlist is parked until setPlaylist
 * receives a playlist with the awaited id.
 */
package com.norlavan.chineselovesong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: local assets, remote files and live streams. The screens bind
 * it with the START action, hand it their playlist, and start it with the actions that
 * getPlayAction() and the other getters return. It tells them what it does through local
 * broadcasts. While a track is loaded it runs in the foreground, with a notification that shows
 * the track and opens the screen that its playlist's playlistId names.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.norlavan.chineselovesong.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.norlavan.chineselovesong.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.norlavan.chineselovesong.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.norlavan.chineselovesong.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.norlavan.chineselovesong.audio.action.NEXT";

	/** The running service, for the playlist managers' hooks. */
	private static AudioService instance;

	/** Where in the next track playback starts, in milliseconds. */
	public int trackOffset;

	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * Used only while no playlist is set; getRepeatMode prefers the playlist's own mode.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private boolean autoPlay;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next release. getPosition, getDuration and seekTo check
	 * it before touching the player.
	 */
	private boolean prepared;
	private AudioItem currentItem;
	/** A PLAY that waits for its playlist to be loaded again. */
	private String pendingPlaylistId;
	/**
	 * Keeps -1 while nothing waits. play treats an invalid index as the first track.
	 */
	private int pendingIndex = -1;

	/**
	 * A playlist manager loaded a playlist: a service that has none takes it.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * A playlist manager expanded a playlist: a service that has none takes the expanded one.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist) {
		// The managers call from their worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A service that already has a playlist keeps it, and a null or empty playlist is
				// ignored.
				if (instance != null && instance.playlist == null && playlist != null && playlist.size() > 0) {
					instance.setPlaylist(playlist);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;

		// Notification channels exist only from Android O on. The id matches the one the
		// notification builder uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_playback",
					getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart with a null intent does nothing but return START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without a TRACK_INDEX extra the playlist's current index is used, or 0 when there is
			// no playlist.
			int index = intent.getIntExtra("com.norlavan.chineselovesong.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
			PendingIntent loadIntent = intent.getParcelableExtra("com.norlavan.chineselovesong.extra.PLAYLIST_LOAD_INTENT");
			// With no playlist and no load intent, the request falls through to play, which
			// returns at once.
			if ((playlist == null || playlist.size() == 0) && loadIntent != null) {
				// The app was gone: the track plays once the playlist is loaded again.
				pendingPlaylistId = intent.getStringExtra("com.norlavan.chineselovesong.extra.PLAYLIST_ID");
				pendingIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the wait, so no later playlist triggers a
					// play.
					pendingPlaylistId = null;
				}
			} else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			// When advance reports no next track, nothing changes.
			if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		// The system does not restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Starts the playlist's track at the index; an index outside the playlist plays its first
	 * track.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// Example: index 7 in a five-track playlist becomes 0.
		playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
		currentItem = playlist.getCurrentItem();
		// The old player is released before a new one is made, so only one MediaPlayer exists at a
		// time.
		releasePlayer();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isLocalAsset()) {
				// Assets are looked up under the playlist's folder when it has one: folder songs
				// and uri a.mp3 open songs/a.mp3.
				String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor asset = getAssets().openFd(path);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			// The state and track broadcasts go out before prepareAsync, so the screens show the
			// new title while it loads.
			setState(PlaybackState.Preparing);
			broadcast(new Intent("com.norlavan.chineselovesong.broadcast.TRACK_CHANGED"));
			broadcast(new Intent("com.norlavan.chineselovesong.broadcast.NOW_PLAYING_TEXT_CHANGED")
					.putExtra("com.norlavan.chineselovesong.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared even when there was no player, so getPosition and getDuration never reach a
		// released one.
		prepared = false;
	}

	/**
	 * Stops and tells the screens that the current track cannot be played.
	 */
	private void fail() {
		// stop runs first, so the Stopped broadcast goes out before the ERROR one.
		stop();
		broadcast(new Intent("com.norlavan.chineselovesong.broadcast.ERROR")
				.putExtra("com.norlavan.chineselovesong.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, currentItem.title)));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist, so code that holds only the playlist sees the state too.
			playlist.playbackState = newState;
		}
		broadcast(new Intent("com.norlavan.chineselovesong.broadcast.STATE_CHANGED")
				.putExtra("com.norlavan.chineselovesong.extra.STATE", newState.name())
				.putExtra("com.norlavan.chineselovesong.extra.PLAYER_TYPE", 0));
		if (newState == PlaybackState.Stopped) {
			// With true, stopForeground also removes the playback notification.
			stopForeground(true);
		} else {
			// Each state other than Stopped rebuilds the notification, so its title follows
			// getNowPlayingText. Request code 0 with FLAG_UPDATE_CURRENT keeps a single
			// PendingIntent that each rebuild updates.
			Intent screen = new Intent().setClassName(this, playlist.playlistId)
					.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_playback")
					.setContentTitle(getNowPlayingText())
					.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
					.build();
			startForeground(R.id.audio_playback_notification, notification);
		}
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, as the cache services' broadcasts do.
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		if (trackOffset > 0) {
			// Example: a trackOffset of 30000 starts the track at 30 s. Clearing it lets the
			// following track start at 0.
			mediaPlayer.seekTo(trackOffset);
			trackOffset = 0;
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Plays the next track as the repeat and shuffle modes say, or stops after the last one.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.TRACK_END)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the playlist to play; with autoplay on, its current track starts. A PLAY that waits for
	 * this playlist is carried out.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist == null) {
			return;
		}
		// A waiting PLAY takes priority over autoplay. It plays its saved index and is cleared, so
		// it runs only once.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(playlist.playlistId)) {
			pendingPlaylistId = null;
			play(pendingIndex);
		} else if (autoPlay) {
			play(playlist.getCurrentIndex());
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			// Stored both here and in the playlist; getRepeatMode reads the playlist's copy when
			// there is one.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * Whether a track is being prepared or played.
	 */
	public boolean hasTrack() {
		// currentItem stays set after a stop, so the state is what decides.
		return currentItem != null && state != PlaybackState.Stopped;
	}

	/**
	 * Whether the track comes over the network.
	 */
	public boolean isStreaming() {
		return hasTrack() && currentItem.hasUrl();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return hasTrack() ? currentItem.title : getString(R.string.no_track);
	}

	/**
	 * The position in the track in milliseconds, or -1 before it is prepared.
	 */
	public int getPosition() {
		// Also -1 after a stop or an error, since both release the player.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * The length of the track in milliseconds, or -1 when it is not known.
	 */
	public int getDuration() {
		int duration = prepared ? player.getDuration() : -1;
		// A zero or negative duration from the player is reported as -1.
		return duration > 0 ? duration : -1;
	}

	public void seekTo(int position) {
		// A seek before preparation is dropped, and no POSITION_CHANGED is sent.
		if (prepared) {
			player.seekTo(position);
			broadcast(new Intent("com.norlavan.chineselovesong.broadcast.POSITION_CHANGED")
					.putExtra("com.norlavan.chineselovesong.extra.SEEK_POSITION", position));
		}
	}
}
