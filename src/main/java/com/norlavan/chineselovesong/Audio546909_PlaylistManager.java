/*
 * Runs load, expand and save requests for a playlist on the IntentService worker thread, one at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistLoadStatus
 * both in a field and in SharedPreferences, so the static getStatus, isLoading, isSaving and
 * isExpanding helpers can read it from any context. Load reads a file through
 * Playlist.PlaylistLoader and makes the result the static currentPlaylist. Expand rebuilds
 * currentPlaylist with tracks from string-array resources named in the intent, and can then save
 * it; save writes currentPlaylist to a file. Cancel arrives through onStartCommand on the main
 * thread and sets flags that the worker checks after each step.
 */
package com.norlavan.chineselovesong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546909_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a service instance. It is set by a successful load or expand and by
	 * setCurrentPlaylist, and it is the input to both expand and save.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistLoadStatus status;
	/**
	 * Only ever set to true, by a CANCEL request; later requests on the same instance still see
	 * it.
	 */
	private volatile boolean cancelled;

	public Audio546909_PlaylistManager() {
		super("Audio546909_PlaylistManager");
		this.status = PlaylistLoadStatus.UNKNOWN;
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist; an intent built without this
	 * extra gets the one-day default in onHandleIntent instead.
	 */
	static final Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(
				Audio546909_PlaylistManager.getActionPrefix()+"action.LOAD", null, ctx, 
				Audio546909_PlaylistManager.class);
		intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, a stale file or an exception, leaving the reason in
	 * status. On success it notifies AudioService before returning. A cancelled load also returns
	 * null, so the caller checks cancellation separately.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;

		try {
			// The time is taken before loading, so age is measured from when the request started.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.hasFailed()) setStatus(PlaylistLoadStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return null;

			long timestamp = loader.timestamp;
			long age = currentTimeMillis - timestamp;

			// Only applies when maxAge is positive. A timestamp in the future (negative age) also
			// counts as stale. Example: with one day, a file saved 25 hours ago is rejected.
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistLoadStatus.STALE);
				return null;
			}
			else {
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistLoadStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistLoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistLoadStatus.ERROR_LOADING);
		} 

		return playlist;
	}

	/**
	 * Reads the persisted status rather than an instance field, so it works without a service
	 * instance. valueOf throws IllegalArgumentException if the stored name is not a
	 * PlaylistLoadStatus constant.
	 */
	static final PlaylistLoadStatus getStatus(ContextWrapper ctx) {
		PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences("com.norlavan.chineselovesong.Audio546909.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String s = prefs.getString("STATUS", PlaylistLoadStatus.UNKNOWN.name());

			status = PlaylistLoadStatus.valueOf(s);
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.norlavan.chineselovesong.Audio546909.PlaylistManager.";
	}

	final static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename sends an ERROR broadcast with ERROR_SAVING and
	 * touches no file. On success, PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistLoadStatus.SAVING);
		try {
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;

			loader.save(this, filename);
			setStatus(PlaylistLoadStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistLoadStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.norlavan.chineselovesong.Audio546909.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so setStatus must run first; every caller here
	 * does so.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()+"broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	final static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	final static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistLoadStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	final static boolean isLoading(ContextWrapper ctx) {
		PlaylistLoadStatus status = getStatus(ctx);
		return (status == PlaylistLoadStatus.LOADING) || (status == PlaylistLoadStatus.EXPANDING);
	}

	final static boolean isSaving(ContextWrapper ctx) {
		PlaylistLoadStatus status = getStatus(ctx);
		return (status == PlaylistLoadStatus.SAVING) || (status == PlaylistLoadStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader of a running save is left alone, while the expander is cancelled whatever the
		// status.
		if ((status != PlaylistLoadStatus.SAVING) && 
				(loader != null) &&	(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix()+"action.LOAD").equals(action)) {
				setStatus(PlaylistLoadStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME");
				// Without the extra, a saved playlist older than one day is treated as stale.
				long maxAge = intent.getLongExtra(
						"com.norlavan.chineselovesong.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistLoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after the load returns and overrides its result with
				// CANCELLED_LOADING. By then AudioService may already have been told about a
				// loaded playlist; only the broadcast changes.
				Playlist playlist = loadPlaylist(filename, maxAge);
				if (cancelled || ((loader != null) && (loader.isCancelled()))
						|| ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						Audio546909_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// A null result without cancellation sends PLAYLIST_NOT_LOADED with the status
					// loadPlaylist left, such as STALE or NOT_FOUND.
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					broadcast.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
				setStatus(PlaylistLoadStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion needs a currentPlaylist from an earlier load or setCurrentPlaylist;
				// without one it reports ERROR_EXPANDING with no id.
				Playlist toExpand = currentPlaylist;
				if (toExpand != null) {
					String playlistId = toExpand.playlistId;
					int PlaylistFilesResId = 0;
					int PlaylistTitlesResId = 0;
					int PlaylistDescriptionsResId = 0;
					int PlaylistTrackTypesResId = 0;
					String PlaylistFilename = "";
					boolean SavePlaylistAfterExpanding = false;

					PlaylistFilesResId = intent.getIntExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILES_RES_ID", 0);
					PlaylistTitlesResId = intent.getIntExtra("com.norlavan.chineselovesong.PlaylistManager.extra.TITLES_RES_ID", 0);
					PlaylistDescriptionsResId = intent.getIntExtra("com.norlavan.chineselovesong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					PlaylistTrackTypesResId = intent.getIntExtra("com.norlavan.chineselovesong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					PlaylistFilename = intent
							.getStringExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs the flag extra and a filename other than the empty
					// string. A missing filename (null) passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					SavePlaylistAfterExpanding = !"".equals(PlaylistFilename) && intent.getBooleanExtra(
							"com.norlavan.chineselovesong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.playlistId);
					} else if (toExpand != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistBuilder(toExpand.playlistId, toExpand.title);
							if (expander != null) {	
								// Each resource id defaults to 0 when its extra is missing, and
								// getStringArray throws Resources.NotFoundException for an id that
								// does not exist; nothing here catches it.
								String[] files = 
										r.getStringArray(PlaylistFilesResId);
								String[] titles = 
										r.getStringArray(PlaylistTitlesResId);
								String[] descriptions = 
										r.getStringArray(PlaylistDescriptionsResId);
								String[] trackTypes = 
										r.getStringArray(PlaylistTrackTypesResId);
								// Playlist-level metadata is copied from the current playlist;
								// only the tracks come from the resource arrays.
								expander.description = toExpand.description;
								expander.album = toExpand.album;
								expander.artist = toExpand.artist;
								expander.genre = toExpand.genre;

								expandedPlaylist = expander.
										addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that lands while the tracks are being built takes precedence over a
					// built result.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// AudioService is notified before the broadcast, and the expanded playlist
					// replaces currentPlaylist, so a following SAVE stores the expanded version.
					if (expandedPlaylist != null) {
						setStatus(PlaylistLoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							Audio546909_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (SavePlaylistAfterExpanding)	savePlaylist(expandedPlaylist, PlaylistFilename);
					} else {
						setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
				setStatus(PlaylistLoadStatus.SAVING);

				// Saves whatever currentPlaylist holds when this intent is handled, which may be
				// the result of an earlier load or expand.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(
						"com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME");

				savePlaylist(playlistToSave, filename);
			} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				// cancel handled in onStartCommand, not here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			// Handled here on the main thread because onHandleIntent processes intents one at a
			// time, so a CANCEL queued there would wait behind the load or expand it is meant to
			// stop. stopSelf leads to onDestroy, which cancels the loader and expander again.
			if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				// set loader state to CANCELLED
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// set expander state to CANCELLED
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);	
	}
}
