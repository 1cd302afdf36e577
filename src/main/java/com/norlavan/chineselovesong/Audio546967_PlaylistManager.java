/*
 * Background service that loads a saved playlist from a file, expands the current playlist from
 * string-array resources, and saves it. It handles one request at a time on its worker thread.
 * Each step records a PlaylistLoadStatus both in a field and in shared preferences, so other
 * components can poll progress through the static helpers. Results go out as local broadcasts,
 * while the playlist itself is kept in the static currentPlaylist for receivers to fetch. A CANCEL
 * intent is acted on in onStartCommand, where it marks the loader and builder cancelled. The
 * running request sees this only at its own checkpoints.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Audio546967_PlaylistManager extends IntentService {

    /**
     * Every broadcast carries CATEGORY_DEFAULT. A receiver's IntentFilter must list that category
     * as well as one of these actions, or the broadcast will not match.
     */
    public static final String BROADCAST_PREFIX = "com.norlavan.chineselovesong.Audio546967.PlaylistManager.broadcast.";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts. EXTRA_FILENAME appears on both
     * sides, while EXTRA_PLAYLIST_ID and EXTRA_STATUS appear only on broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.norlavan.chineselovesong.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.norlavan.chineselovesong.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.norlavan.chineselovesong.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.norlavan.chineselovesong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.norlavan.chineselovesong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.norlavan.chineselovesong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The value is a long read with getLongExtra. An int stored under this key is therefore not
     * read, and the one-day default applies instead.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.norlavan.chineselovesong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds a PlaylistLoadStatus name as a string, which receivers turn back with valueOf.
     */
    public static final String EXTRA_STATUS =
            "com.norlavan.chineselovesong.PlaylistManager.extra.STATUS";

    /**
     * onHandleIntent dispatches on these request actions. CANCEL is also caught earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.norlavan.chineselovesong.Audio546967.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.norlavan.chineselovesong.Audio546967.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.norlavan.chineselovesong.Audio546967.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.norlavan.chineselovesong.Audio546967.PlaylistManager.action.CANCEL";

    /**
     * Name of the private shared-preferences file that stores the status under the key
     * PREFS_STATUS. getStatus and setStatus both open it with MODE_PRIVATE.
     */
    public static final String PREFS_GROUP = "com.norlavan.chineselovesong.Audio546967.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The prefix is PREFS_GROUP followed by a dot.
     */
    public static String getPrefix() {
        return PREFS_GROUP + '.';
    }

    /**
     * The volatile fields are written on the main thread (onStartCommand, onDestroy) and read on
     * the worker thread, or the other way round.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

    /**
     * Only onStartCommand sets this, and nothing resets it. Once it is true it stays true for the
     * rest of this instance's life. It covers the gap before a loader or builder exists, when
     * there is nothing yet to mark cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest loader, whether it was created for a load or a save. onStartCommand and
     * onDestroy cancel through it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only EXPAND sets this, and it is kept afterwards. A builder cancelled during an earlier
     * expand therefore also makes a later LOAD report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Assigned in onCreate, which the platform runs before any intent is handled, so the broadcast
     * helpers can rely on it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * This is static, so it outlives any single service instance. EXPAND and SAVE both read
     * whatever the last successful load or expand stored here.
     */
    private static Playlist currentPlaylist;

    public Audio546967_PlaylistManager() {
        // This names the worker thread that runs onHandleIntent. Intents are handled one at a
        // time, in arrival order.
        super("Audio546967_PlaylistManager");
    }

    /**
     * Builds a LOAD request for startService. Only the filename and the max age travel with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio546967_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null. For every null result except cancellation, it has
     * already set a status that explains why: ERROR_LOADING, STALE or NOT_FOUND. On cancellation
     * the status stays LOADING until onHandleIntent replaces it. The loader field is replaced
     * first, so a cancel that arrives during the load reaches this loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before loading. A file modified in the future (negative age)
            // counts as stale. For example, with maxAge one day and a file written 25 h ago, the
            // result is STALE.
            long now = System.currentTimeMillis();
            // Blocks the worker thread until the file is read. A cancel in the meantime sets this
            // loader's state, and the check below picks it up.
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed())
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                return null;
            }
            long age = now - loader.timestamp;
            // A maxAgeMillis of 0 or less skips the whole test, so any age, including a future
            // timestamp, is accepted.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistLoadStatus.STALE);
                return null;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistLoadStatus.FRESH);
            // AudioService is told only about a fresh load. This happens before onHandleIntent's
            // cancel check, so AudioService can hear of a playlist that the service then reports
            // as cancelled.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistLoadStatus.NOT_FOUND);
        } catch (IOException ie) {
            ie.printStackTrace();
            setStatus(PlaylistLoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The status is read from preferences, not from the instance field, so other components can
     * query it without a running service. It returns UNKNOWN if nothing was ever written. valueOf
     * throws if the stored name no longer matches a PlaylistLoadStatus constant, so renaming
     * constants breaks stored values.
     */
    static PlaylistLoadStatus getStatus(ContextWrapper context) {
        PlaylistLoadStatus s = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREFS_STATUS)) {
            s = PlaylistLoadStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistLoadStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * Lets other components replace the shared playlist, which EXPAND and SAVE then act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio546967_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The status moves to SAVING, then either to SAVED with a PLAYLIST_SAVED broadcast or to
     * ERROR_SAVING with an error broadcast. A null playlist, or a null or empty filename, fails at
     * once without touching the loader. The error then carries no playlist ID.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistLoadStatus.SAVING);
        // The playlist is wrapped in a loader, which also makes the save visible to onDestroy
        // through the loader field.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // onDestroy skips the loader while the status is SAVING, so a save in progress is not
            // interrupted.
            loader.save(this, filename);
            setStatus(PlaylistLoadStatus.SAVED);
            final Intent doneIntent = new Intent();
            doneIntent.setAction(ACTION_PLAYLIST_SAVED);
            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
            doneIntent.putExtra(EXTRA_FILENAME, filename);
            // Broadcasts go through LocalBroadcastManager, so only receivers in this process get
            // them.
            localBroadcastManager.sendBroadcast(doneIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The instance field is updated as well, because broadcastError and the NOT_LOADED intent read
     * it. commit() writes synchronously, so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistLoadStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this. Filename
     * and playlist ID are added only when they are non-null.
     */
    private void broadcastError(String filename,  String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The field is static, so this returns null until a load or expand succeeds, or until
     * setCurrentPlaylist is called, in this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they can be called from any component holding a
     * context.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = getStatus(context);
        return (status == PlaylistLoadStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = getStatus(context);
        return ( (status == PlaylistLoadStatus.LOADING) ||
                (status == PlaylistLoadStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = getStatus(context);
        return ( (status == PlaylistLoadStatus.SAVING) ||
                (status == PlaylistLoadStatus.EXPANDING) );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor, because getInstance needs a context and the
        // service's context is attached only by now.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding still in progress when quitting
        if (status != PlaylistLoadStatus.SAVING && (null != loader) &&
                (loader.isRunning() || loader.isPending())) {
            // This is skipped while the status is SAVING, so a save in progress can finish writing
            // the file.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The builder is cancelled whatever the status is.
        if ( (null != builder) && ( builder.isRunning() || builder.isPending() ) ) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A null intent and unknown actions fall through with no status change and no
            // broadcast.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true from the moment the request is handled.
                setStatus(PlaylistLoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day. This default applies only when the extra is absent.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // Fails before any loader is created. broadcastError then omits the filename extra
                // for null and sends an empty one for an empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // This check runs after the load. A cancellation, or a cancelled loader or builder,
                // overrides whatever loadPlaylist returned.
                if (cancelled || ( (loader != null) && (loader.isCancelled() )) ||
                        (null != builder && builder.isCancelled())) {
                    setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On success, LOADED carries the filename and the playlistId. The playlist object
                // itself is fetched through getCurrentPlaylist.
                if (playlist != null) {
                    // Broadcast the loaded playlist
                    if (null != playlist) {
                        final Intent loadEndIntent = new Intent();
                        loadEndIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadEndIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so receivers can fetch it
                        // with getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        loadEndIntent.putExtra(EXTRA_FILENAME, filename);
                        loadEndIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        localBroadcastManager.sendBroadcast(loadEndIntent);
                    }
                } else {
                    // Stale, missing and unreadable files produce this NOT_LOADED broadcast, not
                    // ACTION_ERROR.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND starts from the static current playlist, so a LOAD or a call to
                // setCurrentPlaylist must have supplied one. Otherwise it ends at once with
                // ERROR_EXPANDING and an error that names neither a file nor a playlist.
                setStatus(PlaylistLoadStatus.EXPANDING);
                Playlist playlist = null;
                Playlist srcPlaylist = getCurrentPlaylist();
                if (null == srcPlaylist) {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The ID is captured from the source so the error broadcasts below can name it
                // even when no expanded playlist was built.
                String playlistId = srcPlaylist.playlistId;
                // All four resource IDs must be supplied. 0 is not a valid resource ID, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean saveAfterExpanding = false;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string disables saving. A null filename still lets the flag
                // through, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Cancellation is checked once, before building. A cancel that arrives during the
                // build is seen only through builder.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.playlistId);
                } else {
                    if (null != srcPlaylist) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Each expand makes a new builder with the source's playlistId and
                            // title, which replaces any builder kept from before.
                            builder = new Playlist.PlaylistBuilder(
                                    srcPlaylist.playlistId, srcPlaylist.title);
                            if (null != builder) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder copies the source's location and format fields so
                                // tracks in the expanded playlist resolve the same way.
                                builder.sourceDir = srcPlaylist.sourceDir;
                                builder.baseUrl = srcPlaylist.baseUrl;
                                builder.extension = srcPlaylist.extension;
                                builder.format = srcPlaylist.format;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                // A builder that reports cancelled at this point ends the expansion.
                if (( (null != builder) && builder.isCancelled())) {
                    setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (null != playlist) {
                    setStatus(PlaylistLoadStatus.EXPANDED);
                    // AudioService is told before the broadcast and before any save.
                    AudioService.onPlaylistExpanded(playlist);
                    if (null != playlist) {
                        final Intent expandEndIntent = new Intent();
                        expandEndIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandEndIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source as the current one before
                        // receivers are told.
                        setCurrentPlaylist(playlist);
                        expandEndIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        localBroadcastManager.sendBroadcast(expandEndIntent);
                    }
                    // Saving happens after the EXPANDED broadcast, so status then moves on to
                    // SAVING and SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // The filename comes from the EXPAND intent, so the file written is the
                        // one that request named, not necessarily the one the playlist was loaded
                        // from.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here as well as inside savePlaylist, so the status reads
                // SAVING even before savePlaylist's checks run.
                setStatus(PlaylistLoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore - the cancelled flag has already been set in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here rather than in onHandleIntent because this runs on the main
        // thread as soon as the intent arrives. onHandleIntent only sees queued intents one at a
        // time, after the current load, expand or save has returned. The intent is still passed to
        // super, so it gets queued and later ignored.
        if ( (intent != null) && (ACTION_CANCEL.equals(intent.getAction())) ) {
            // The flag stays set for this instance, so it also catches a LOAD or EXPAND that
            // starts later.
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != builder) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
