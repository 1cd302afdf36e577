/*
 * Tracks the download state of audio items in per-file AudioCacheMap instances and hands the
 * actual work to other services: AudioCacheLoader, AudioCacheSaver, FileDownloader and
 * AudioCacheUpdater. Requests arrive as start intents through onStartCommand or as direct calls
 * through the binder. Results come back as local broadcasts to four inner receivers registered in
 * onCreate. These update the active map, the pending-download set and the foreground counter, then
 * send AudioCache broadcasts of their own. lastChangeTime and lastSaveTime decide whether a save
 * is due, while loadingFilename and savingFilename stop a second loader or saver starting for the
 * file already in progress.
 */
package com.norlavan.chineselovesong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
	extends Service
	implements AudioCacheCallback
{
	/**
	 * Shared by every instance of the service and created lazily by putCache. A ConcurrentHashMap
	 * accepts no null values, which is why putCache turns a null map into a removal.
	 */
	private static Map<String,AudioCacheMap> caches; // filename to AudioCacheMap

	/**
	 * Registers a map under a file name, or removes the entry when cache is null. A null or empty
	 * name is ignored, so nothing is ever stored under "".
	 */
	public static void putCache(String filename, AudioCacheMap cache)
	{
		if( filename != null && filename.length() > 0 ) {
			if( caches == null ) {
				caches = new ConcurrentHashMap<>();
			}
			if( caches != null ) {
				if( cache != null ) {
					caches.put(filename, cache);
				} else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or before putCache has created the shared
	 * map.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap cache = null;
		if( filename != null && filename.length() > 0 && caches != null ) {
			cache = caches.get(filename);
		}
		return cache;
	}

	/**
	 * Set in onCreate. Every broadcast sent and every receiver registered depends on it.
	 */
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * The name passed to the most recent loader start. It is "" when idle and null until onCreate
	 * runs. startLoader refuses a second start for the same name until a loader result resets it.
	 */
	private String loadingFilename;
	/**
	 * When non-empty, the next SAVED, CANCELLED or ERROR result from the saver starts a load for
	 * this name. Starting any load for the same name clears it.
	 */
	private String pendingFilename = "";
	/**
	 * The file a saver is running for, or "" when idle. The saver receiver only acts on results
	 * for this name.
	 */
	private String savingFilename;
	/**
	 * The file whose map is held in cache. It stays "" until the first setCurrentFile, and
	 * downloads are tagged with it.
	 */
	private String currentFile = "";
	/**
	 * The uris with a queued or running download. It is set back to null whenever it empties, so
	 * any code reading it must check for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * The number of requests holding the service in the foreground. Every decrement is clamped at
	 * zero and calls stopForeground when it reaches zero.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Set to the current time on each status change, load or merge. The cache counts as unsaved
	 * while this is later than lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * The start time of the last save confirmed by the saver.
	 */
	private long lastSaveTime;
	private StatusListener listener;

	/**
	 * Given to each map this service uses. It turns a delete result into a DELETED broadcast, or
	 * into an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = (final String uri, final String path, boolean success) -> {
		if( success ) {
			broadcastDeleted(uri, path);
		} else {
			broadcastErrorWithMessage(uri, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * The map for currentFile. setCurrentFile and a merge-and-delete load replace it, and
	 * onDestroy sets it to null, which is why each accessor checks for null first.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * Each status change stamps lastChangeTime, so a later saveIfChanged or ONLY_IF_CHANGED
	 * request writes the map. It then broadcasts STATUS_CHANGE with the state's enum name and the
	 * file, and notifies listener if one is set.
	 */
	private StatusListener cacheStatusListener = (final String filename, final CacheItem.ItemState status) -> {
		lastChangeTime = System.currentTimeMillis();
		final Intent intent = new Intent();
		intent.setAction("com.norlavan.chineselovesong.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norlavan.chineselovesong.extra.STATUS", status.name());
		intent.putExtra("com.norlavan.chineselovesong.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);

		if( AudioCacheService.this.listener != null ) {
			AudioCacheService.this.listener.onAudioCacheStatusChange(filename, status);
		}
	};

	@Override public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// From API 26, notifications need a channel. The "audio_cache" id created here must match
		// the id used in getNotificationBuilder. Low importance, secret on the lock screen, and no
		// badge, lights or vibration keep the download notice quiet.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer attaches only the delete listener, so the status listener is added
		// here. Replacing a null or EMPTY map ensures status changes reach cacheStatusListener.
		if( cache == null || cache == AudioCacheMap.EMPTY ) {
			cache = new AudioCacheMap(deleteListener);
		}

		cache.statusListener = cacheStatusListener;

		// Each receiver is registered only once, guarded by its null check. onDestroy unregisters
		// it and nulls it again.
		if( downloaderReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.norlavan.chineselovesong.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.norlavan.chineselovesong.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.norlavan.chineselovesong.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.norlavan.chineselovesong.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.norlavan.chineselovesong.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if( downloaderReceiver != null ) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if( saverReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.norlavan.chineselovesong.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.norlavan.chineselovesong.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.norlavan.chineselovesong.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if( saverReceiver != null ) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save in progress, so the first startSaver for any name is not
				// refused.
				savingFilename = "";
			}
		}

		if( loaderReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.norlavan.chineselovesong.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.norlavan.chineselovesong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.norlavan.chineselovesong.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.norlavan.chineselovesong.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if( loaderReceiver != null ) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Starts with no load in progress, so the first startLoader for any name is not
				// refused.
				loadingFilename = "";
			}
		}

		if( updaterReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.norlavan.chineselovesong.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.norlavan.chineselovesong.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.norlavan.chineselovesong.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null ) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind, rather than onBind, when clients bind
		// again after all of them have unbound.
		return true;
	}

	/**
	 * Dispatches on the action. START and SET_ITEM do nothing beyond starting the service.
	 * START_NOT_STICKY means a killed service is not restarted, so no null intent is redelivered
	 * here.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if( action.equals("com.norlavan.chineselovesong.AudioCache.action.START") ) {
		} else if( action.equals("com.norlavan.chineselovesong.AudioCache.action.SAVE_CACHE") ) {
			String filename = intent.getStringExtra("com.norlavan.chineselovesong.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
			// receives "" and ignores it.
			if( filename == null || filename.length() == 0 ) {
				if( currentFile != null && currentFile.length() > 0 ) {
					filename = currentFile;
				}
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless a change was stamped after the
			// last confirmed save.
			boolean only_if_changed = intent.getBooleanExtra("com.norlavan.chineselovesong.extra.ONLY_IF_CHANGED", false);
			if( !only_if_changed || hasChangedSinceSave() ) {
				saveCache(filename);
			}
		} else if( action.equals("com.norlavan.chineselovesong.AudioCache.action.LOAD_CACHE") ) {
			String filename = intent.getStringExtra("com.norlavan.chineselovesong.extra.FILENAME");
			// The same fallback as for saving. An empty result makes startLoader do nothing.
			if( filename == null || filename.length() == 0 ) {
				if( currentFile != null && currentFile.length() > 0 ) {
					filename = currentFile;
				}
			}
			startLoader(filename);
		} else if( action.equals("com.norlavan.chineselovesong.AudioCache.action.SET_ITEM") ) {
		} else if( action.equals("com.norlavan.chineselovesong.AudioCache.action.DOWNLOAD") ) {
			final String uri = intent.getStringExtra("com.norlavan.chineselovesong.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.norlavan.chineselovesong.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.norlavan.chineselovesong.extra.AUTOPLAY", false);
			// The optional PendingIntent is passed on to the downloader and fired after a
			// successful download when AUTOPLAY is set.
			PendingIntent autoplay_intent = intent.getParcelableExtra("com.norlavan.chineselovesong.extra.AUTOPLAY_INTENT");
			download(uri, overwrite, autoplay, autoplay_intent);
		} else if( action.equals("com.norlavan.chineselovesong.AudioCache.action.DELETE") ) {
			final String uri = intent.getStringExtra("com.norlavan.chineselovesong.extra.FROM_URI");
			deleteDownloadedFile(uri);
		}
		return Service.START_NOT_STICKY;
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override public void onDestroy()
	{
		// Receivers are unregistered before the cache is dropped, so no late result reaches a null
		// map.
		if( downloaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if( saverReceiver != null ) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if( loaderReceiver != null ) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if( updaterReceiver != null ) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Unsaved changes are saved for currentFile. startSaver registers the map in the static
		// caches map, so it outlives this service's reference to it.
		if( hasChangedSinceSave() ) {
			if( lastSaveTime < lastChangeTime ) {
				saveCache(currentFile);
			}
		}

		if( cache != null ) {
			// Detaches this service from the map. The map may stay in the static caches map and be
			// reused by a later instance.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	/**
	 * Without a shared map for the name, a fresh one is registered and the loader is started to
	 * fill it. With one, that map is adopted with this service's listeners. If use_existing_cache
	 * is set, the current map is first passed to its copyFrom. currentFile changes in either case.
	 */
	private void setCurrentFile(String filename, boolean use_existing_cache)
	{
		AudioCacheMap cache = getCache(filename);
		if( cache == null ) {
			this.cache = new AudioCacheMap(deleteListener);
			this.cache.statusListener = cacheStatusListener;
			putCache(filename, this.cache);
			startLoader(filename);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = cacheStatusListener;
			if( use_existing_cache && this.cache != null && cache != this.cache ) {
				cache.copyFrom(this.cache);
			}
			this.cache = cache;
		}
		currentFile = filename;
	}

	private boolean hasChangedSinceSave()
	{
		// Both times are wall-clock milliseconds. Equal times count as unchanged.
		return (lastChangeTime > lastSaveTime);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so each progress update rewrites the same ongoing notification
		// instead of alerting again.
		if( notificationBuilder == null ) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCache(String filename)
	{
		// Always saves the active map, whatever name it is saved under.
		startSaver(filename, cache);
	}

	final void startLoader(String filename)
	{
		// Empty names are ignored. A name equal to loadingFilename is also ignored until a loader
		// result clears it, so calling startLoader("a") twice starts one loader.
		if( filename != null && filename.length() > 0 ) {
			if( !filename.equals(loadingFilename) ) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.norlavan.chineselovesong.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				// Clears the deferred load so a finished save does not start the same load again.
				if( filename.equals(pendingFilename) ) {
					pendingFilename = "";
				}
			}
		}
	}

	private void startSaver(String filename, AudioCacheMap cache)
	{
		// A name equal to savingFilename is refused until the saver reports back. Registering the
		// map under the name first makes it reachable through getCache by that name.
		if( filename != null && filename.length() > 0 && cache != null ) {
			if( !filename.equals(savingFilename) ) {
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				putCache(filename, cache);
				intent.putExtra("com.norlavan.chineselovesong.extra.FILENAME", filename);
				// The saver returns this timestamp with SAVED, and it becomes lastSaveTime.
				// Changes stamped after this moment therefore still count as unsaved.
				intent.putExtra("com.norlavan.chineselovesong.extra.TIMESTAMP", System.currentTimeMillis());
				savingFilename = filename;
				// ContextCompat uses startForegroundService from API 26 and plain startService
				// below that.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	private void addPending(String uri)
	{
		// Created lazily, because every removal path resets the set to null once it is empty.
		if( pendingDownloads == null ) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	final boolean isPending(String uri)
	{
		// False for a null uri or while no download is pending.
		return ((pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri));
	}

	/**
	 * Asks the loader to load another cache file with MERGE_AND_DELETE. AudioCacheLoaderReceiver
	 * then merges its entries into the active map and deletes the file. It skips names already
	 * recorded as not found, and the current file.
	 */
	@Override public final void deleteAudioCacheFile(String filename)
	{
		if( filename.length() > 0 ) {
			boolean not_found = false;
			if( filename.length() > 0 ) {
				// The preferences file is named after this class, and the key is "notfound_"
				// followed by the file name. markNotFound writes the same key.
				SharedPreferences shared_prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
				if( shared_prefs != null ) {
					not_found = shared_prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if( !not_found && !filename.equals(currentFile) ) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.norlavan.chineselovesong.extra.FILENAME", filename);
				intent.putExtra("com.norlavan.chineselovesong.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Records that a cache file is gone, so deleteAudioCacheFile stops asking for it. apply writes
	 * the value asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if( filename != null && filename.length() > 0 ) {
			SharedPreferences shared_prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
			if( shared_prefs != null ) {
				SharedPreferences.Editor editor = shared_prefs.edit();
				if( editor != null ) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Switching to the file already current does nothing. The first switch, while currentFile is
	 * empty, keeps the entries gathered so far. Later switches save the old file under its own
	 * name, then switch without copying. With no map at all, it just switches.
	 */
	@Override public final void setCurrentFile(String filename)
	{
		if( filename.length() > 0 ) {
			if( cache != null ) {
				if( filename.equals(currentFile) ) {
					return;
				} else if( currentFile == null || currentFile.length() <= 0 ) {
					setCurrentFile(filename, true);
					return;
				}
				putCache(currentFile, cache);
				saveCache(currentFile);
			}
			setCurrentFile(filename, false);
		}
	}

	public final void setProgress(String uri, int progress)
	{
		// These setters do nothing after onDestroy has released the map.
		if( cache != null ) {
			cache.setProgress(uri, progress);
		}
	}

	public final void setStatus(String uri, CacheItem.ItemState status)
	{
		if( cache != null ) {
			cache.setStatus(uri, status);
		}
	}

	public final void setAvailableIn(String uri, boolean available)
	{
		if( cache != null ) {
			cache.setAvailableIn(uri, available);
		}
	}

	public final boolean download(String uri)
	{
		// A plain download that does not overwrite, does not autoplay and has no autoplay intent.
		return download(uri, false, false, null);
	}

	@Override public final boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent intent)
	{
		boolean success;

		// A uri already pending reports success without a second request or a second count.
		if( isPending(uri) ) {
			success = true;
		} else {
			final Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

			// Raised before any check and paired with startForeground, so the service is in the
			// foreground while requests run. Terminal broadcasts for pending uris lower it again;
			// a request that queues nothing lowers it below.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);
			success = false;

			// A null map or an empty uri leaves success false, and the counter is lowered again
			// below.
			if( cache != null && uri != null && uri.length() > 0 ) {
				boolean do_download = true;
				// Without overwrite, an item the map marks as available is served from disk if its
				// file still exists. If the file is missing, it is downloaded again.
				if( !overwrite && cache.isAvailableIn(uri) ) {
					String filepath = cache.getFilepathForUri(uri);
					File file = new File(filepath);
					if( file.exists() ) {
						do_download = false;
						success = true;
						// Served from disk: the item is marked READY and ALREADY_IN_CACHE is
						// broadcast. Nothing is queued, so for example the counter goes from 0 to
						// 1 and straight back to 0, leaving the foreground.
						cache.setStatus(uri, CacheItem.ItemState.READY);

						final Intent local_intent = new Intent();
						local_intent.setAction("com.norlavan.chineselovesong.AudioCache.broadcast.ALREADY_IN_CACHE");
						local_intent.addCategory(Intent.CATEGORY_DEFAULT);
						local_intent.putExtra("com.norlavan.chineselovesong.extra.FROM_URI", uri);
						local_intent.putExtra("com.norlavan.chineselovesong.extra.TO_PATH", filepath);
						localBroadcastManager.sendBroadcast(local_intent);
					}
				}

				if( do_download ) {
					// When CachePolicy.canDownload refuses, nothing is queued and false is
					// returned.
					if( CachePolicy.canDownload() ) {
						cache.setStatus(uri, CacheItem.ItemState.QUEUED);
						File dir = new File(cache.getDirectory());
						// Creates the cache directory, so the downloader has a folder to write
						// into.
						dir.mkdirs();
						// The generated path is stored in the map before the request is sent, so
						// getFilepathForUri returns it while the download runs.
						String filepath = cache.generatePathForUri(uri);
						cache.putFilepathForUri(uri, filepath);
						Intent local_intent = new Intent(this, FileDownloader.class);
						local_intent.putExtra("com.norlavan.chineselovesong.extra.FROM_URI", uri);
						local_intent.putExtra("com.norlavan.chineselovesong.extra.TO_PATH", cache.getFilepathForUri(uri));
						local_intent.putExtra("com.norlavan.chineselovesong.extra.ACCEPT_HEADER", "audio/*");
						local_intent.putExtra("com.norlavan.chineselovesong.extra.AUTOPLAY", autoplay);
						// The downloader echoes this file name back in its broadcasts.
						// FileDownloaderReceiver uses it to tell downloads for the active map from
						// those for another cache file.
						local_intent.putExtra("com.norlavan.chineselovesong.extra.AUDIO_CACHE_FILENAME", currentFile);
						local_intent.putExtra("com.norlavan.chineselovesong.extra.TIMESTAMP", System.currentTimeMillis());
						if( intent != null ) {
							local_intent.putExtra("com.norlavan.chineselovesong.extra.AUTOPLAY_INTENT", intent);
						}
						local_intent.putExtra("com.norlavan.chineselovesong.extra.OVERWRITE", false);
						ArrayList<String> unacceptable_mime_types = new ArrayList<>();
						// Responses typed text/html are listed as unacceptable to the downloader.
						unacceptable_mime_types.add("text/html");
						local_intent.putStringArrayListExtra("com.norlavan.chineselovesong.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
						startService(local_intent);
						success = true;
						// The uri is marked pending only after the request is sent. That marking
						// is what keeps the counter raised by the check below.
						addPending(uri);
					}
				}
			}

			// Nothing was queued: the counter is lowered again, and at zero the service leaves
			// the foreground.
			if( !isPending(uri) ) {
				activeDownloads--;
				if( activeDownloads <= 0 ) {
					activeDownloads = 0;
					stopForeground(true);
				}
			}
		}

		return success;
	}

	@Override public final void cancelFileDownload(String uri)
	{
		if( cache != null && uri != null && uri.length() > 0 ) {
			final CacheItem.ItemState state = cache.getItemState(uri);
			// Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast
			// then updates the state and the counter.
			if( state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING ) {
				final Intent intent = new Intent("com.norlavan.chineselovesong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.norlavan.chineselovesong.extra.FROM_URI", uri);
				intent.putExtra("com.norlavan.chineselovesong.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.norlavan.chineselovesong.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	@Override public final boolean deleteDownloadedFile(final String uri)
	{
		boolean success = false;
		// This requires CachePolicy.canDownload and an item the map marks as available. The result
		// only reports that the request was accepted.
		if( cache != null && uri != null && uri.length() > 0 && CachePolicy.canDownload() ) {
			if( cache.isAvailableIn(uri) ) {
				final String path = cache.getFilepathForUri(uri);
				if( path != null && path.length() > 0 ) {
					File file = new File(path);
					if( file.exists() ) {
						// Deletion runs asynchronously. The map is updated and DELETED or ERROR is
						// broadcast only when the task reports back.
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onFileDeleteTaskComplete(boolean success)
							{
								if( success ) {
									cache.setAvailableIn(uri, false);
									cache.setStatus(uri, CacheItem.ItemState.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorWithMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					} else {
						// A file that is already gone just has its flags reset, with no broadcast.
						cache.setAvailableIn(uri, false);
						cache.setStatus(uri, CacheItem.ItemState.READY);
					}
				}
				success = true;
			}
		}
		return success;
	}

	@Override public final CacheItem getItem(String uri)
	{
		CacheItem item;
		if( cache != null ) {
			item = cache.getItem(uri);
		} else {
			// With no map, a CacheItem.empty() is returned rather than null.
			item = CacheItem.empty();
		}
		return item;
	}

	@Override public final boolean hasItem(String uri)
	{
		boolean success;
		if( cache != null ) {
			success = cache.hasItem(uri);
		} else {
			success = false;
		}
		return success;
	}

	@Override public final boolean isAvailableIn(String uri)
	{
		boolean success;
		if( cache != null ) {
			success = cache.isAvailableIn(uri);
		} else {
			success = false;
		}
		return success;
	}

	@Override public final String getFilepathForUri(String uri)
	{
		// Returns "" when no map is held.
		String path = "";
		if( cache != null ) {
			path = cache.getFilepathForUri(uri);
		}
		return path;
	}

	/**
	 * The full path of a cached file; a bare file name is taken to be in the cache folder.
	 */
	public final String getCachePath(String file)
	{
		// Absolute paths and calls made after the map is released return the argument unchanged. A
		// bare name such as "a.mp3" in directory "/d" becomes "/d/a.mp3".
		if( cache == null || new File(file).isAbsolute() ) {
			return file;
		}
		return new File(cache.getDirectory(), file).getPath();
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.norlavan.chineselovesong.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norlavan.chineselovesong.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.norlavan.chineselovesong.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norlavan.chineselovesong.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.norlavan.chineselovesong.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norlavan.chineselovesong.extra.FROM_URI", uri);
		intent.putExtra("com.norlavan.chineselovesong.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.norlavan.chineselovesong.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norlavan.chineselovesong.extra.FROM_URI", uri);
		intent.putExtra("com.norlavan.chineselovesong.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.norlavan.chineselovesong.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error carries an empty FILE and no ERROR_MESSAGE extra.
		intent.putExtra("com.norlavan.chineselovesong.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorWithMessage(String uri, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.norlavan.chineselovesong.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norlavan.chineselovesong.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.norlavan.chineselovesong.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Applies the loader's results: a loaded file becomes the active map, a merge-and-delete load
	 * is folded into it, and a cancelled or failed load clears loadingFilename.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if( "com.norlavan.chineselovesong.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
				String filename = intent.getStringExtra("com.norlavan.chineselovesong.extra.FILENAME");
				if( filename != null && filename.length() > 0 ) {
					boolean merge_and_delete = intent.getBooleanExtra("com.norlavan.chineselovesong.extra.MERGE_AND_DELETE", false);
					if( merge_and_delete ) {
						// merge the other loaded cache into the current one, then drop its file
						boolean broadcast = false;
						if( filename != null && filename.length() > 0 ) {
							// Merging is skipped for the current file, so the active map's own
							// file is never deleted.
							if( !filename.equals(currentFile) ) {
								AudioCacheMap othercache = getCache(filename);
								if( othercache != null ) {
									if( othercache != null ) {
										othercache.deleteListener = deleteListener;
										othercache.statusListener = cacheStatusListener;
										// The active map's entries are passed to the loaded map's
										// copyFrom. That map then becomes the active one and is
										// registered under currentFile, not under the merged name.
										if( othercache != cache && cache != null ) {
											othercache.copyFrom(cache);
										}
										cache = othercache;
										putCache(currentFile, cache);
									}
									// getFileStreamPath resolves the name in the app's private
									// files directory. The delete runs in the background and its
									// result is ignored.
									final File file = getFileStreamPath(filename);
									final String filepath = file.getAbsolutePath();
									if( file.exists() ) {
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
											@Override
											public void onFileDeleteTaskComplete(boolean success)
											{
											}
										});
										task.execute(filepath);
									}
									// Recorded as not found, so later deleteAudioCacheFile calls
									// do not request this file again.
									markNotFound(AudioCacheService.this, filename);
									if( filename != null && filename.length() > 0 ) {
										if( caches != null ) {
											caches.remove(filename);
										}
									}
									broadcast = true;
								}
							}
						}
						if( broadcast ) {
							// Stamped as changed, so the merged entries are written by the next
							// saveIfChanged or ONLY_IF_CHANGED request.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if( filename.equals(currentFile) ) {
						// Repeats the switch with use_existing_cache set. The map registered under
						// the name adopts this service's listeners and first receives the entries
						// the active map gathered while loading.
						setCurrentFile(filename, true);
						if( filename.equals(pendingFilename) ) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if( "com.norlavan.chineselovesong.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("com.norlavan.chineselovesong.extra.FILENAME");
				if( filename != null ) {
					// Only a cancel for the load in progress is reported and clears the
					// in-progress name.
					if( filename.equals(loadingFilename) ) {
						broadcastCancelled(filename);
						loadingFilename = "";
					}
				}
			} else if( "com.norlavan.chineselovesong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
				String filename = intent.getStringExtra("com.norlavan.chineselovesong.extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra("com.norlavan.chineselovesong.extra.MERGE_AND_DELETE", false);
				// A missing file during a merge is only recorded, while a missing file for a
				// normal load is broadcast as an error.
				if( merge_and_delete ) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if( filename != null ) {
						if( filename.equals(loadingFilename) ) {
							broadcastError();
							loadingFilename = "";
						}
					}
				}
			} else if( "com.norlavan.chineselovesong.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("com.norlavan.chineselovesong.extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra("com.norlavan.chineselovesong.extra.MERGE_AND_DELETE", false);
				// Errors during a merge are silent. Only the load in progress reports an error.
				if( !merge_and_delete ) {
					if( filename != null ) {
						if( filename.equals(loadingFilename) ) {
							broadcastError();
							loadingFilename = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Applies the saver's results. Each one for the save in progress clears savingFilename and
	 * starts any deferred load.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if( "com.norlavan.chineselovesong.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
				String filename = intent.getStringExtra("com.norlavan.chineselovesong.extra.FILENAME");
				if( filename != null ) {
					if( filename.equals(savingFilename) ) {
						// Stamped only on SAVED, with the time the save started, so a change made
						// while it ran still counts; cancelled or failed saves leave the cache
						// counted as changed.
						lastSaveTime = intent.getLongExtra("com.norlavan.chineselovesong.extra.TIMESTAMP", System.currentTimeMillis());

						Intent service_intent = new Intent();
						// Passes the saver's result on to listeners as an AudioCache SAVED
						// broadcast with the same file name.
						service_intent.setAction("com.norlavan.chineselovesong.AudioCache.broadcast.SAVED");
						service_intent.addCategory(Intent.CATEGORY_DEFAULT);
						service_intent.putExtra("com.norlavan.chineselovesong.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(service_intent);

						savingFilename = "";

						// A load deferred while the save ran is started now, after the file has
						// been written.
						if( pendingFilename != null && pendingFilename.length() > 0 ) {
							startLoader(pendingFilename);
							pendingFilename = "";
						}
					}
				}
			} else if( "com.norlavan.chineselovesong.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("com.norlavan.chineselovesong.extra.FILENAME");
				if( filename != null ) {
					if( filename.equals(savingFilename) ) {
						broadcastCancelled(filename);
						savingFilename = "";

						if( pendingFilename != null && pendingFilename.length() > 0 ) {
							startLoader(pendingFilename);
							pendingFilename = "";
						}
					}
				}
			} else if( "com.norlavan.chineselovesong.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("com.norlavan.chineselovesong.extra.FILENAME");
				if( filename != null ) {
					if( filename.equals(savingFilename) ) {
						broadcastError();
						savingFilename = "";

						if( pendingFilename != null && pendingFilename.length() > 0 ) {
							startLoader(pendingFilename);
							pendingFilename = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Applies the downloader's results to the active map, updates the notification and the
	 * counter, and passes downloads for another cache file on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String intent_filename = intent.getStringExtra("com.norlavan.chineselovesong.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was requested while the same file was current.
			final boolean current_intent = ((intent_filename != null) && intent_filename.equals(currentFile));

			if( "com.norlavan.chineselovesong.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
				String uri = intent.getStringExtra("com.norlavan.chineselovesong.extra.FROM_URI");
				if( uri != null && uri.length() > 0 ) {
					// Also accepted when the active map already knows the uri, even if the request
					// was tagged with another file.
					if( current_intent || cache.hasItem(uri) ) {
						String path = intent.getStringExtra("com.norlavan.chineselovesong.extra.TO_PATH");
						cache.setStatus(uri, CacheItem.ItemState.DOWNLOADING);
						// Marks the uri pending, so downloads started from elsewhere still lower
						// the counter when they finish.
						addPending(uri);

						Intent local_intent = new Intent();
						local_intent.setAction("com.norlavan.chineselovesong.AudioCache.broadcast.DOWNLOADING");
						local_intent.addCategory(Intent.CATEGORY_DEFAULT);
						local_intent.putExtra("com.norlavan.chineselovesong.extra.FROM_URI", uri);
						local_intent.putExtra("com.norlavan.chineselovesong.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(local_intent);
					}
				}
			}

			if( "com.norlavan.chineselovesong.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
				String uri = intent.getStringExtra("com.norlavan.chineselovesong.extra.FROM_URI");
				if( uri != null && uri.length() > 0 ) {
					if( current_intent || cache.hasItem(uri) ) {
						String path = intent.getStringExtra("com.norlavan.chineselovesong.extra.TO_PATH");
						cache.setAvailableIn(uri, true);
						cache.setStatus(uri, CacheItem.ItemState.DOWNLOADED);

						if( intent.getBooleanExtra("com.norlavan.chineselovesong.extra.AUTOPLAY", false) ) {
							// The autoplay PendingIntent is fired after the file is marked
							// available. A cancelled PendingIntent is ignored.
							PendingIntent autoplay_intent = intent.getParcelableExtra("com.norlavan.chineselovesong.extra.AUTOPLAY_INTENT");
							if( autoplay_intent != null ) {
								try {
									autoplay_intent.send();
								} catch( PendingIntent.CanceledException e ) {
								}
							}
						}

						// Read before the uri is removed from the set, since isPending would be
						// false afterwards.
						boolean was_pending = current_intent || isPending(uri);
						if( pendingDownloads != null ) {
							pendingDownloads.remove(uri);
							if( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(uri, path);

						// Two downloads raise the counter to 2. The first to finish lowers it to 1
						// and the service stays in the foreground. The second lowers it to 0,
						// which saves any changes and then removes the notification.
						if( was_pending ) {
							activeDownloads--;
							if( activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// a download for another cache file is handed to the updater
					if( !current_intent ) {
						String path = intent.getStringExtra("com.norlavan.chineselovesong.extra.TO_PATH");
						// The updater is only started when the cache file, uri and path are all
						// non-empty.
						if( intent_filename != null && !intent_filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty() ) {
							Intent local_intent = new Intent("com.norlavan.chineselovesong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if( intent != null ) {
								// Copies every extra from the downloader, including AUTOPLAY and
								// AUTOPLAY_INTENT, so the updater's SAVED result can still trigger
								// autoplay.
								local_intent.putExtras(intent.getExtras());
							}
							local_intent.putExtra("com.norlavan.chineselovesong.extra.AUDIO_CACHE_FILENAME", intent_filename);
							local_intent.putExtra("com.norlavan.chineselovesong.extra.KEY", uri);
							local_intent.putExtra("com.norlavan.chineselovesong.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, local_intent);
						}
					}
				}
			}

			if( "com.norlavan.chineselovesong.FileDownloader.broadcast.PROGRESS".equals(action) ) {
				String uri = intent.getStringExtra("com.norlavan.chineselovesong.extra.FROM_URI");
				if( uri != null && uri.length() > 0 ) {
					if( current_intent || cache.hasItem(uri) ) {
						long bytes_downloaded = intent.getLongExtra("com.norlavan.chineselovesong.extra.PROGRESS_BYTES", 0);
						long num_bytes = intent.getLongExtra("com.norlavan.chineselovesong.extra.TOTAL_BYTES", 0);

						String filename = "";
						String path = intent.getStringExtra("com.norlavan.chineselovesong.extra.TO_PATH");
						if( path != null ) {
							// Shows only the last path segment, trying '/' first and then '\\'.
							// For example, "/music/song.mp3" is shown as "song.mp3", and a path
							// with no separator is shown whole.
							int sep_index = path.lastIndexOf('/');
							if( sep_index < 0 ) {
								sep_index = path.lastIndexOf('\\');
							}
							if( sep_index >= 0 ) {
								filename = path.substring(sep_index + 1);
							} else {
								filename = path;
							}
						}

						// Byte counts are cast to int for setProgress(max, progress,
						// indeterminate=false). A missing total of 0 gives max 0.
						final Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int)num_bytes, (int)bytes_downloaded, false)
							.build();
						notificationManager
							.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if( "com.norlavan.chineselovesong.FileDownloader.broadcast.CANCELLED".equals(action) ) {
				String uri = intent.getStringExtra("com.norlavan.chineselovesong.extra.FROM_URI");
				if( uri != null && uri.length() > 0 ) {
					if( current_intent || cache.hasItem(uri) ) {
						cache.setStatus(uri, CacheItem.ItemState.CANCELLED);

						// Only pending or current downloads release their count. At zero, changes
						// are saved before the service leaves the foreground.
						if( current_intent || isPending(uri) ) {
							if( pendingDownloads != null ) {
								pendingDownloads.remove(uri);
								if( pendingDownloads.isEmpty() ) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if( activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if( "com.norlavan.chineselovesong.FileDownloader.broadcast.ERROR".equals(action) ) {
				String uri = intent.getStringExtra("com.norlavan.chineselovesong.extra.FROM_URI");
				if( uri != null && uri.length() > 0 ) {
					if( current_intent || cache.hasItem(uri) ) {
						cache.setStatus(uri, CacheItem.ItemState.ERROR);
						// The downloader's message is forwarded with the uri when present.
						// Otherwise a generic error is sent.
						String error = intent.getStringExtra("com.norlavan.chineselovesong.extra.ERROR_MESSAGE");
						if( error != null && error.length() > 0 ) {
							Intent local_intent = new Intent();
							local_intent.setAction("com.norlavan.chineselovesong.AudioCache.broadcast.ERROR");
							local_intent.addCategory(Intent.CATEGORY_DEFAULT);
							local_intent.putExtra("com.norlavan.chineselovesong.extra.ERROR_MESSAGE", error);
							local_intent.putExtra("com.norlavan.chineselovesong.extra.FILE", uri);
							localBroadcastManager.sendBroadcast(local_intent);
						} else {
							broadcastError();
						}

						if( current_intent || isPending(uri) ) {
							if( pendingDownloads != null ) {
								pendingDownloads.remove(uri);
								if( pendingDownloads.isEmpty() ) {
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if( activeDownloads <= 0 ) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in another cache file. The uri
	 * arrives in KEY and the path in PATH.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if( "com.norlavan.chineselovesong.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
				String uri = intent.getStringExtra("com.norlavan.chineselovesong.extra.KEY");
				if( uri != null && uri.length() > 0 ) {
					String path = intent.getStringExtra("com.norlavan.chineselovesong.extra.PATH");

					if( intent.getBooleanExtra("com.norlavan.chineselovesong.extra.AUTOPLAY", false) ) {
						PendingIntent autoplay_intent = intent.getParcelableExtra("com.norlavan.chineselovesong.extra.AUTOPLAY_INTENT");
						if( autoplay_intent != null ) {
							try {
								autoplay_intent.send();
							} catch( PendingIntent.CanceledException e ) {
							}
						}
					}

					// A pending uri is removed and releases its count. A uri that is not pending
					// only produces the DOWNLOADED broadcast.
					if( isPending(uri) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove(uri);
							if( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(uri, path);

						activeDownloads--;
						if( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, path);
					}
				}
			} else if( "com.norlavan.chineselovesong.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
				String uri = intent.getStringExtra("com.norlavan.chineselovesong.extra.KEY");
				if( uri != null && uri.length() > 0 ) {
					// Cancelled or failed updates send no broadcast. They only release the count
					// of a pending uri.
					if( isPending(uri) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove(uri);
							if( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if( "com.norlavan.chineselovesong.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
				String uri = intent.getStringExtra("com.norlavan.chineselovesong.extra.KEY");
				if( uri != null && uri.length() > 0 ) {
					if( isPending(uri) ) {
						if( pendingDownloads != null ) {
							pendingDownloads.remove(uri);
							if( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private void saveIfChanged()
	{
		// Saves the active map under currentFile only when a change was stamped after the last
		// confirmed save. It is called each time the counter returns to zero.
		if( hasChangedSinceSave() ) {
			saveCache(currentFile);
		}
	}
}
