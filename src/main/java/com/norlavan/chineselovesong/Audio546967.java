package com.norlavan.chineselovesong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows. Row callbacks pass the adapter position, which
 * is used as a playlist index throughout.
 */
public class Audio546967 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Returned as the analytics activity type, and lowercased by getEventName into "audio_event".
     */
    private static final String ACTIVITY_TYPE = "Audio";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Passed to the playlist manager for every load, expand and save, so all three work on the
     * same saved file.
     */
    final static String PLAYLIST_FILENAME = "Audio546967_playlist.json";
    /**
     * Handed to the cache service as its current file once the cache connection is made.
     */
    final static String CACHE_FILENAME = "Audio546967_cache.dat";
    private static boolean ready = true;

    /**
     * Ids for the Activity-managed dialog mechanism (showDialog, onCreateDialog, onPrepareDialog,
     * removeDialog). The progress dialog is shown while metadata is fetched and is removed when
     * the track info dialog replaces it.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Context menu group ids. Each menu item's id is the playlist row, so onContextItemSelected
     * dispatches on the group and reads the row from the item id. onCreateItemContextMenu adds the
     * track info, ringtone, notification, alarm and share groups; onContextItemSelected also
     * handles the cache and playback groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NEXT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_UNCACHE = 19;

    /**
     * Set from the binder when playerConnection connects. onDestroy sets it to null, but onStop
     * and onServiceDisconnected keep it, so null checks alone do not prove the service is still
     * bound.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between connection and onStop or disconnection. serviceBinding is set
     * just before each bindService so that onStart does not bind a second time while a connection
     * is pending; only onStop clears it.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Filled in by cacheConnection. Every cache action checks it for null and, when it is absent,
     * falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The three receivers below are created and registered in onStart only while null, and are
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheCallback cacheBinding;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio546967.CacheSyncTask cacheTask;
    /**
     * Root of the inflated track info layout. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track info text. It is captured in onSaveInstanceState and re-applied
     * after layout in onPrepareDialog, so a rotated dialog opens where it was left.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the track info dialog. A null or empty value hides that section's
     * heading, line and text. All six are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched while the progress dialog shows. It is saved as
     * "GettingTrackInfo", and on restore its presence counts as info showing in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and the task callbacks clear it when they finish.
     */
    MetadataLoader metadataTask;
    /**
     * Set by the metadata callbacks to the second element of a list result, or null. For a live
     * track, onPrepareDialog compares the uri against it through isNotLastBadHtml and, on a match,
     * shows empty metadata without fetching again. It is volatile because it is written from those
     * callbacks and read elsewhere.
     */
    volatile String lastBadHtml;

    /**
     * True when the tracks are built by the playlist manager instead of straight from resource
     * arrays. It decides the loading path in onCreate, reloading in onRestart and saving in
     * onStop, and it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh creation that did not come from a notification, and cleared once
     * auto-play has been decided.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity hands over state for a configuration change and cleared in onPause.
     */
    private boolean retainingForConfigChange;

    /**
     * refreshItem is the menu's refresh action, or null until onCreateOptionsMenu runs or when the
     * action is removed. refreshSpinning records a spinner request made before the menu existed,
     * so onCreateOptionsMenu can replay it. needRefreshAction keeps the refresh item in the menu,
     * and is set only for playlists the manager expands.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should show its content. Its OK button and cancel clear it,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's track list. It may become the same instance the service holds, when
     * playerConnection adopts the service's copy of an equal playlist.
     */
    private Playlist playlist;

    /**
     * The last title shown in the controls, kept even when the view is missing. Other code
     * compares it with the no_track string to decide whether to overwrite or blank it.
     */
    private String statusText;

    /**
     * -1 until onCreate resolves the app accent. It is then used to look up the app name for share
     * text.
     */
    int defaultAccent = -1;

    /**
     * 50 is the activity-result code for the system write-settings screen. Codes 1 to 3 are both
     * runtime permission request codes and the sound-type selector passed to
     * saveTrackWithPermission.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    private static final int WRITE_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int WRITE_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int WRITE_ALARM_PERMISSION_REQUEST_CODE = 3;

    /**
     * The playlist index of the track to be set as a ringtone, notification or alarm sound. The
     * context menu passes the row position, and onRequestPermissionsResult hands it to
     * setAsRingtone as the index. Both pending fields use -1 for "nothing pending".
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType preferredStreamType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * The same default until applyTheme derives both from the toolbar theme or the toolbar swatch.
     * Active marks controls and enabled modes, inactive marks disabled modes.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * Cached views, looked up lazily by their setters. onStop nulls seekBar and titleView so the
     * next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Feature switches for the context and options menus. Each is checked both when items are
     * added and when they are selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    private int toolbarColor;
    /**
     * Flipped on every blink tick, so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread. Metadata callbacks use it
     * to touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is cleared
     * once played.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it refreshes the controls, reconciles the two
     * playlists, and then uses up any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The checks below allow for this reference being null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the controls reflect the
            // service's current state at once.
            updatePlayerUi();
            // A track paused on this playlist resumes the blinking time display that the Paused
            // broadcast would otherwise have started.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks yet, so it gets this activity's playlist with the
                // offset reset and auto-play off, so that nothing starts by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackOffset = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackOffset = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A track requested through the launching intent wins over plain auto-play of
                // track 0, which starts only when the service is stopped, or paused on a different
                // playlist. Both flags are cleared so a later reconnection does not start playback
                // again. serviceBound is already true at this point, so playTrackAt refreshes the
                // UI instead of binding a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
            // The indicators come from the saved preferences, not from the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it removes the file named "audio_cache.dat"
     * through the service, then points the service at this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.deleteAudioCacheFile("audio_cache.dat");
            cacheService.setCurrentFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the callback together with the flag means a later connection starts without
            // it.
            cacheBinding = null;
        }
    };

    /**
     * Each tick alternates the current-time view between visible and invisible, so a paused track
     * shows a blinking time. The Paused state starts it, and stopBlinking stops it and leaves the
     * view visible.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second while the service plays. Each run reschedules
     * itself through the seek bar only if playback continues, so the chain ends by itself after
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returning without a repost ends the chain when there is no service or no seek bar,
            // for example after onStop nulls seekBar.
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int progress = audioService.getPosition();
            // -1 means the position is unknown. The bar is given -1, which ProgressBar clamps to
            // its minimum of 0, and the time reads "0:00".
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
            else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar
                        .postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the "listening to" share text for a track, adding episode, season and artist in
     * brackets and then its URL. For example, title "Song", no episode, season "S1" and artist
     * "Ann" give "Song (S1, Ann)". A URL item without a title gives only its uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String episode = item.episode;
                String season = item.season;
                String artist = item.artist;
                boolean hasEpisode = (episode != null && episode.length() > 0);
                boolean hasSeason = (season != null && season.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                // Each part present joins with ", " in the fixed order episode, season, artist.
                // The nested branches only decide which part comes first without a leading comma.
                if (hasEpisode || hasSeason || hasArtist) {
                    nowPlayingText += " (";
                    if (hasEpisode) {
                        nowPlayingText += episode;
                        if (hasSeason) {
                            nowPlayingText += ", " + season;
                        }
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                    } else {
                        if (hasSeason) {
                            nowPlayingText += season;
                            if (hasArtist) {
                                nowPlayingText += ", " + artist;
                            }
                        } else {
                            if (hasArtist) {
                                nowPlayingText += artist;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                // The uri follows the title after one space when the item has a URL.
                if (item.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // Even an empty nowPlayingText is wrapped in the listening_to format, so the result is
        // that format's text with an empty argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets track trackIndex as a ringtone, notification or alarm sound once external storage
     * write permission is held. requestCode picks the sound type (1 ringtone, 2 notification, 3
     * alarm) and is reused as the permission request code, so onRequestPermissionsResult can tell
     * the three apart. If permission is missing, this only records the pending request and
     * returns; the work continues from onRequestPermissionsResult.
     */
    private void saveTrackWithPermission(int requestCode, int trackIndex) {
        // Recorded before the permission check, so the rationale dialog and
        // onRequestPermissionsResult can pick up the same request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for an explanation first. The request is sent only from the dialog's
            // OK button, with the stored code, so the result comes back under the right sound
            // type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int btn) {
                                switch (btn) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    // The positive button keeps the pending fields set, because
                                    // onRequestPermissionsResult still needs pendingTrackIndex.
                                    // Every other outcome clears them.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio546967.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Requesting with requestCode itself lets onRequestPermissionsResult tell
                // ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Nothing more happens here when permission is missing; the remaining work continues
            // from the permission callback or is dropped.
            return;
        }
        // Permission already held: the sound type follows from requestCode. Any code other than 1,
        // 2 or 3 falls through without setting anything.
        switch (requestCode) {
            case WRITE_RINGTONE_PERMISSION_REQUEST_CODE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case WRITE_NOTIFICATION_PERMISSION_REQUEST_CODE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case WRITE_ALARM_PERMISSION_REQUEST_CODE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared on this path, so a stale index cannot be replayed later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.norlavan.chineselovesong.Audio546967.PlaylistManager.action.LOAD",
                null, this, Audio546967_PlaylistManager.class);
        intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the metadata callbacks with the track and its metadata, or
     * TrackMetadata.empty(). Task state is cleared at once; all dialog and view work is posted to
     * the main thread, where the progress dialog is replaced by the filled track info dialog.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog, rather than dismissing it, makes the next
                    // fetch rebuild it through onCreateDialog.
                    removeDialog(PROGRESS_DIALOG_ID);
                    String shoutcastInfo = "";
                    // The empty result is recognised by identity with TrackMetadata.empty(), so
                    // only real fetched metadata adds the stream section.
                    if (metadata != null
                            && metadata != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");

                        // A stream song title goes under the item title after one blank line, for
                        // example "Radio One", blank line, "Some Song". Without one, the item
                        // title stands alone.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle =
                                    item.title + nl
                                            + nl
                                            + metadata
                                            .getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A nonzero online value selects the online status text. Listener counts
                        // and bitrate follow on their own lines.
                        String status = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo = status + nl +
                                        getString(
                                                R.string.metadata_current_listeners, metadata.currentListeners,
                                                metadata.totalListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Metadata never supplies artist, album or year here, so those sections are
                    // always hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new info display starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Blanks what the track info dialog shows, before it is filled for another track.
     */
    void clearTrackInfoDialog() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Puts the new title into a track info view that is already built; onPrepareDialog fills the
     * other sections when the dialog is shown.
     */
    void setTrackInfoText() {
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
        }
    }

    /**
     * Drops the track info dialog, so that the next showDialog(TRACK_INFO_DIALOG_ID) builds it
     * again with its button.
     */
    void showTrackInfoButtons() {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Shows the shuffle state on its button: SHUFFLE uses the active tint and SEQUENTIAL the
     * inactive one. Any other mode also gets the inactive tint, and returns early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorFilter = inactiveTint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    colorFilter = activeTint;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, then saves it under
     * PLAYLIST_MODE and toasts the message if one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles at once, so the new order takes effect immediately;
            // turning it off only changes the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the one just
                // produced. When both already share that order, for example after the activity
                // adopted the service's instance, they are not shuffled twice.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.reshuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state: OFF keeps the plain icon in the inactive tint. ONE_TRACK and
     * ALL_TRACKS both end with the active tint and are told apart by their icons.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorFilter = inactiveTint;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = activeTint;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, saves it under REPEAT_MODE
     * and toasts any message. The service is set directly because it may hold its own playlist
     * instance.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Uses one click listener for both OK and Cancel, so callers switch on the button id. The
     * cancel listener covers back and outside taps, which fire neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playback is running on this
     * activity's playlist, so playback of another playlist still offers play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the path is non-empty and the file the cache
     * service maps it to exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * False for a null uri or for the uri last recorded in lastBadHtml.
     */
    private boolean isNotLastBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Records the pending request, then asks the user to allow system-settings writes. OK opens
     * the system screen for this package, and its result comes back in onActivityResult under code
     * 50, which resumes with saveTrackWithPermission. Cancel, back or any other button drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.norlavan.chineselovesong"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Messages that are null or empty are ignored.
     */
    private void showToast(final String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Derives the two tints and applies them to the controls. titleColor -1, as passed from
     * onCreate, takes the active tint from the toolbar theme's primary color; any other value is
     * used as is. The inactive tint is worked out from the active one through the toolbar theme,
     * and stays equal to it when no toolbar theme resolves.
     */
    private void applyTheme(final int titleColor) {
        if (titleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getPrimaryColor(
                        ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            activeTint = titleColor;
        }
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint =
                    ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeTint);
        }

        // Play, pause, the title and both times take the active tint; the shuffle and repeat
        // indicators start inactive until their update methods run.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeTint,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeTint,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeTint);
        }
        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeTint);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTint,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTint,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView duration = findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(activeTint);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones only, that the device has a phone. Each
     * failure shows its own long toast. Success hands the item, the playlist folder and the type
     * to SetRingtoneService, which reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int atIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(atIndex)) {
                    item = playlist.getItem(atIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds pass
                        // on any device.
                        if (!hasCellularPhone()
                                && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.norlavan.chineselovesong.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.norlavan.chineselovesong.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.norlavan.chineselovesong.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and ignores the text when the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current on the activity's playlist and, when the adapter holds that item and a
     * service is known, hands the playlist to the service and sends a play intent carrying the
     * index. Without a service only the current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = null;
        if (adapter != null) {
            playItem = (AudioItem) adapter.getItem(index);
        }
        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackOffset = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.norlavan.chineselovesong.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view makes setTrackTitle look it up again for the new
            // track.
            titleView = null;
            // A service reference without a live binding, for example after a disconnect, is bound
            // again with the same play intent; a bound service only needs a UI refresh.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + type);
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, because it is saved across recreation
     * and compared against no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The manager fills an empty, preconfigured playlist from the resource arrays and saves it
     * afterwards. It receives that playlist through its static setCurrentPlaylist, which must happen
     * before the service starts. Completion arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norlavan.chineselovesong.Audio546967.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio546967_PlaylistManager.class);

        // Key, creation mode, saved shuffle and repeat modes and id are set as the builder in
        // onCreate sets them, so both paths describe the same playlist.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.key = "Audio546967/playlist_989229_677140_546967";
        expander.creation = Playlist.PlaylistCreation.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist expandablePlaylist = expander.build();
        // Handed over before startService, because the manager reads it when it handles the
        // intent.
        Audio546967_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

        intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio546967_track_files);
        intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio546967_track_titles);
        intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio546967_track_descriptions);
        intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio546967_track_types);
        intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time and swapping its
     * playlist afterwards, then scrolls to the saved row. When a service is known it also decides
     * pending auto-play; without one the flags stay set for playerConnection.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio546967));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, separate from the named file used by
        // getPrefs, so the scroll row and the shuffle and repeat modes are stored apart.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        if (playlist != null && audioService != null) {
            // Unlike the connection callback, this path plays the requested track only if the
            // service is stopped, or paused on a different playlist; either way the request is
            // used up.
            if (autoPlayTrack >= 0) {
                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!sameService))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // The return leaves autoPlayOnStart false, as it already is.
                if (!autoPlayOnStart)
                    return;

                boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts under the same condition. Playback of this playlist, playing or
                // paused, is left undisturbed.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!sameService))) {
                    playTrackAt( 0 );
                }
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.norlavan.chineselovesong.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when nothing is stored. valueOf throws
     * IllegalArgumentException on an unknown stored name. The fallbacks to the playlist, the
     * service or OFF run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row; NO_POSITION (no row fully visible) is stored as 0. The
     * player state and current track are saved only when a playlist exists. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist counts as the same playlist as the
     * activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Writing system settings needs the user's grant from API 23 on.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M or higher
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Any phone type except NONE counts as a phone; a missing telephony service is also treated as
     * a phone.
     */
    private boolean hasCellularPhone() {
        boolean hasCellular = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasCellular = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasCellular = true;
        }
        return hasCellular;
    }

    /**
     * When the menu exists the refresh action view is expanded now and nothing is left pending.
     * Otherwise refreshSpinning asks onCreateOptionsMenu to expand it later.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also cancels any pending request, so a spinner hidden before the menu exists never appears.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. It does so only when the
     * service plays this playlist; otherwise it resets everything to the idle "no track" state and
     * redraws the list. The seek bar is looked up again on every call because onStop clears it.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is shown
                    // yet or the title reads no_track, so a stream title or error message already
                    // shown is kept.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second position updates while playing.
                    if (audioService.isPlaying()) {
                        seekBar
                                .postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Drags seek the service only while it plays this playlist; the time label follows
                // the thumb either way. Programmatic progress changes are ignored.
                seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress,
                                    boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter
                                            .format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(
                                    SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(
                                    SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to write the current playlist to the playlist file. As in expandPlaylist,
     * the playlist goes through the static setter before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norlavan.chineselovesong.Audio546967.PlaylistManager.action.SAVE", null,
                this, Audio546967_PlaylistManager.class);
        intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio546967_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * service's current track when both playlists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetCompareState();
                // A service playlist that still matches the old one is replaced without touching
                // the index. One that differs is replaced only if it counts as the same playlist
                // as the new one; anything else belongs to another list and is left alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used while it still points at the playing item.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by uri; for example a playing "b.mp3" found at row 5 makes row 5
                    // current. An index not found or out of range leaves the new list's index as
                    // it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the list can mark the
                // playing row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached for a null service playlist or a matching one; the new list replaces the
            // service's with the track offset reset.
            audioService.setPlaylist(newPlaylist);
            audioService.trackOffset = 0;
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the blinker and
     * leaves the time visible.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onPlaylistItemClick(int index) {
        if (index < 0)
            return;

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Every item's id is the row index, which onContextItemSelected
     * reads back. Invalid rows get no menu items; a row without an item gets the generic header
     * and no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option appears only on devices with a phone, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND,
                        index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(MENU_GROUP_SHARE,
                        index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio546967_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names from the activity_000_classes resource array, used by the base activity for its
     * parent lookup.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen is handled. Its resultCode is ignored and the grant is
     * checked directly with canWriteSettings. A grant resumes the pending save, which may still
     * need the storage permission; a refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) &&
                            (pendingTrackIndex != -1)) {
                        saveTrackWithPermission(
                                pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play, pause and stop need a known
     * service; prev and next fall back to moving only the local list cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackOffset = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 without a playlist.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.norlavan.chineselovesong.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.norlavan.chineselovesong.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id ==R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id ==R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id ==R.id.prev) {
                // With this playlist in the service, the service changes track. Otherwise only the
                // highlighted row moves and the list is redrawn; nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles this activity's context menu choices. The item id is the playlist row, and -1 marks
     * an item that is not one of them. Every group handled here returns true even when its
     * preconditions fail; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        AudioItem audioItem = null;
        switch (group) {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // The fetch itself starts in onPrepareDialog, which reads pendingItem when
                        // the progress dialog is shown.
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Two-stage flow: from API 23 the write-settings grant comes first, then the
                    // storage permission inside saveTrackWithPermission.
                    if (canWriteSettings()) {
                        saveTrackWithPermission(
                                WRITE_RINGTONE_PERMISSION_REQUEST_CODE,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                WRITE_RINGTONE_PERMISSION_REQUEST_CODE,
                                position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(
                                WRITE_NOTIFICATION_PERMISSION_REQUEST_CODE,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                WRITE_NOTIFICATION_PERMISSION_REQUEST_CODE,
                                position);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(
                                WRITE_ALARM_PERMISSION_REQUEST_CODE,
                                position);
                    } else {
                        requestWriteSettingsPermission(
                                WRITE_ALARM_PERMISSION_REQUEST_CODE,
                                position);
                    }
                }
                break;

            // Sends the track's now-playing text to any app that accepts plain text. The app name
            // fallback applies when the built text is empty.
            case MENU_GROUP_SHARE:
                if (shareTrackEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppColors.getAppName(this, defaultAccent));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Deletes the downloaded copy directly when the cache service is connected, or by
            // intent otherwise.
            case MENU_GROUP_UNCACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownloadedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.norlavan.chineselovesong.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norlavan.chineselovesong.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Queues a download without auto-play, only for downloadable tracks that are not live.
            case MENU_GROUP_CACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.norlavan.chineselovesong.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.norlavan.chineselovesong.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.norlavan.chineselovesong.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

            // Downloads the track, then plays it. The play request is wrapped in a PendingIntent
            // that the cache service fires once the file is ready.
            case MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLive()) {
                                // PendingIntents that differ only in extras are matched and reused
                                // by the system, so both the play and the playlist-load
                                // PendingIntents get fresh request codes from IdGenerator to keep
                                // them distinct.
                                int requestCode = IdGenerator.next();
                                String title = audioItem.title;

                                Intent playbackIntent = new Intent("com.norlavan.chineselovesong.audio.action.PLAY",
                                        null, this, AudioService.class);

                                playbackIntent.putExtra("com.norlavan.chineselovesong.extra.TRACK_INDEX", position);
                                playbackIntent.putExtra("com.norlavan.chineselovesong.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playbackIntent.putExtra("com.norlavan.chineselovesong.extra.PLAYLIST_ID",
                                            playlist.playlistId);
                                }

                                playbackIntent.putExtra("com.norlavan.chineselovesong.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio546967_PlaylistManager.getPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playbackIntent.putExtra("com.norlavan.chineselovesong.extra.TITLE", title);
                                }
                                // Carries a load request for this playlist file inside the play
                                // intent, so the playback service can reload the list itself when
                                // started from the download.
                                Intent loadPlaylistIntent = Audio546967_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILENAME);
                                playbackIntent.putExtra("com.norlavan.chineselovesong.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                        this, IdGenerator.next(), loadPlaylistIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true,
                                                pendingIntent);
                                    }
                                    else {
                                        Intent intent = new Intent(
                                                "com.norlavan.chineselovesong.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.norlavan.chineselovesong.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.norlavan.chineselovesong.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra("com.norlavan.chineselovesong.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_CACHE:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelFileDownload(audioItem.uri);
                    }
                }
                break;

            // Resets a track's saved position. For the current track of the service's playlist it
            // also seeks the player to 0 and clears auto-play. Without a connected cache service
            // only that case is handled. The list redraws only when something changed.
            case MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.trackOffset = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackKey(position),
                                    0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackKey(position),
                                0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Play and play next both start the chosen row at once through playTrackAt.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NEXT:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the row is the current track of the playlist the
            // service holds; anything else is ignored.
            case MENU_GROUP_PAUSE:
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.trackOffset = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP:
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.trackOffset = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and the list, restores saved dialog and title state, reads the launch
     * extras, then obtains the playlist. It loads the saved file, builds from resources, or waits
     * for a manager already at work. Binding and broadcast registration follow in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio546967_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated root's own layout id instead of giving it the stub's
            // id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler view is required; the code dereferences it without a check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccent == -1)
            defaultAccent = AppColors.getAccentColor(this);

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A fetch that was under way counts as info showing, which sets the playlist load
            // below to a maximum age of 0.
            if (pendingItem != null) {
                showingInfo = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // refreshSpinning is restored as a pending request, so onCreateOptionsMenu expands the
            // spinner again.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation and notification launches keep whatever is playing; only a fresh launch may
        // auto-play.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, expandable playlists are loaded from the saved file and all
        // others are built straight from the four resource arrays and shown at once.
        if (!Audio546967_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio546967_track_types, R.array.Audio546967_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is passed as the maximum age of the saved playlist. 0 is
                // passed when the activity is recreated with track info showing or still being
                // fetched.
                long maxAge = (!showingTrackInfo &&
                               !showingInfo) ?
                        DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio546967/playlist_989229_677140_546967";
                builder = builder.withTracks(this,
                        R.array.Audio546967_track_files, R.array.Audio546967_track_titles,
                        R.array.Audio546967_track_descriptions, R.array.Audio546967_track_types);
                builder.creation = Playlist.PlaylistCreation.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, so its result arrives as a broadcast
            // once onStart registers the receiver. A fresh start works out expandability here,
            // since no saved state carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio546967_track_types, R.array.Audio546967_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio546967_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the theme; onToolbarSwatchReady may recolor later with the
        // toolbar swatch.
        applyTheme(-1);
    }

    /**
     * Builds the managed dialogs. The progress dialog cancels the running fetch when the user
     * backs out. The track info dialog clears showingTrackInfo on OK or cancel, so it is not
     * reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogID) {
        Dialog dialog;
        switch (dialogID) {
            case PROGRESS_DIALOG_ID:
                final ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        // Without a running task, cancelling leaves pendingItem and the dialog as
                        // they are.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = dlg;
                break;

            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // sections and the scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlgInterface, int btn) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlgInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(dialogID);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, then shows share as an always-visible icon or removes it. The
     * refresh item is kept only for expandable playlists, and a spinner requested earlier is
     * replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshSpinner();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAds(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items left unhandled here are passed to super, including both
     * shuffle choices, which are applied here and still return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll row and state are saved before the list is rebuilt by expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;

            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text plus the playing item's URL.
                // Without a service track it uses the playlist's current item. An empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getAppName(this, defaultAccent));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                itemHandled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they fall through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            default:
                itemHandled = false;
                break;
        }
        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }
        return itemHandled;
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingForConfigChange = false;
    }

    /**
     * Starts the metadata fetch each time the progress dialog is shown, and fills the track info
     * sections each time that dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case PROGRESS_DIALOG_ID:
                if (pendingItem != null) {
                    // Live streams are fetched with UrlInfoTask unless their uri is the one last
                    // recorded in lastBadHtml, in which case empty metadata is shown at once.
                    if (pendingItem.type.isLive()) {
                        if (isNotLastBadHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            AsyncTaskListener listener = new AsyncTaskListener() {
                                @Override
                                public void onFailure(AsyncTaskError error) {
                                    lastBadHtml = null;
                                    metadataTask = null;
                                    pendingItem = null;
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(PROGRESS_DIALOG_ID);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onSuccess(AsyncTaskResult result) {
                                    metadataTask = null;
                                    pendingItem = null;

                                    TrackMetadata metadata = null;
                                    String badHtml = null;
                                    if (result != null) {
                                        Object obj = result.getValue();
                                        if (obj != null) {
                                            // A list result holds the metadata first and an
                                            // optional string second, which becomes lastBadHtml. A
                                            // plain result is the metadata alone; no result at all
                                            // becomes empty metadata.
                                            if (obj instanceof ArrayList) {
                                                ArrayList<Object> results = (ArrayList<Object>) obj;
                                                int size = results.size();
                                                if (size > 0) {
                                                    metadata = (TrackMetadata) results.get(0);
                                                }
                                                if (size > 1) {
                                                    badHtml = (String) results.get(1);
                                                }
                                            } else {
                                                metadata = (TrackMetadata) obj;
                                            }
                                        }
                                    }
                                    lastBadHtml = badHtml;
                                    if (metadata == null) {
                                        metadata = TrackMetadata.empty();
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                            metadataTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    } else {
                        // Non-live tracks use a listener that accepts only the list form of
                        // result; any other value ends as empty metadata.
                        final AudioItem item = pendingItem;
                        AsyncTaskListener listener = new AsyncTaskListener() {
                            @Override
                            public void onFailure(AsyncTaskError error) {
                                lastBadHtml = null;
                                metadataTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onSuccess(AsyncTaskResult result) {
                                metadataTask = null;
                                pendingItem = null;
                                TrackMetadata metadata = null;
                                String badHtml = null;
                                if (result != null) {
                                    Object obj = result.getValue();
                                    if (obj != null) {
                                        if (obj instanceof ArrayList) {
                                            ArrayList<Object> results = (ArrayList<Object>) obj;
                                            int size = results.size();
                                            if (size > 0) {
                                                metadata = (TrackMetadata) results.get(0);
                                            }
                                            if (size > 1) {
                                                badHtml = (String) results.get(1);
                                            }
                                        }
                                    }
                                }
                                lastBadHtml = badHtml;
                                if (metadata == null) {
                                    metadata = TrackMetadata.empty();
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        if (item.isLocalAsset()) {
                            AssetInfoTask assetInfoTask =
                                    new AssetInfoTask(listener);
                            metadataTask = assetInfoTask;
                            try {
                                String assetFileName = item.uri;
                                // Assets in a playlist folder are opened under that folder, for
                                // example folder "songs" and uri "a.mp3" give "songs/a.mp3".
                                String folderName = playlist.folder;
                                if ((folderName != null) && !"".equals(folderName))
                                    assetFileName = folderName + "/" + assetFileName;

                                assetInfoTask.execute(getAssets().openFd(assetFileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler
                                            .post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(PROGRESS_DIALOG_ID);
                                                }
                                            });
                                }
                            }
                        }
                        else {
                            // Any track that is not a local asset is read remotely by uri.
                            RemoteInfoTask remoteInfoTask =
                                    new RemoteInfoTask(listener);
                            metadataTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    });
                }
                break;

            case TRACK_INFO_DIALOG_ID:
                // Each of the five sections below follows one rule: non-empty text shows its
                // heading, line and text, and empty text hides all three.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = trackInfoView
                                .findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }

                        View infoHeading = trackInfoView
                                .findViewById(R.id.artist_heading);
                        View infoLine = trackInfoView
                                .findViewById(R.id.artist_line);
                        TextView infoText = trackInfoView
                                .findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.VISIBLE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoArtist);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.GONE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        infoHeading = trackInfoView
                                .findViewById(R.id.album_heading);
                        infoLine = trackInfoView
                                .findViewById(R.id.album_line);
                        infoText = trackInfoView
                                .findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.VISIBLE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoAlbum);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.GONE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        infoHeading = trackInfoView
                                .findViewById(R.id.year_heading);
                        infoLine = trackInfoView
                                .findViewById(R.id.year_line);
                        infoText = trackInfoView
                                .findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.VISIBLE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoYear);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.GONE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        infoHeading = trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        infoLine = trackInfoView
                                .findViewById(R.id.shoutcast_line);
                        infoText = trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.VISIBLE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoShoutcast);
                                infoText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.GONE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }

                        infoHeading = trackInfoView
                                .findViewById(R.id.description_heading);
                        infoLine = trackInfoView
                                .findViewById(R.id.description_line);
                        infoText = trackInfoView
                                .findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.VISIBLE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.VISIBLE);
                            }
                            if (infoText != null) {
                                infoText.setText(trackInfoDescription);
                                infoText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll applies after the dialog's layout, when
                                    // the content height is known.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (infoHeading != null) {
                                infoHeading.setVisibility(View.GONE);
                            }
                            if (infoLine != null) {
                                infoLine.setVisibility(View.GONE);
                            }
                            if (infoText != null) {
                                infoText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingTrackIndex carries the track index recorded by saveTrackWithPermission. A denied
     * or empty result does nothing. The pending fields are always cleared afterwards, including
     * for request codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] results) {
        switch (requestCode) {
            case WRITE_RINGTONE_PERMISSION_REQUEST_CODE: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_NOTIFICATION_PERMISSION_REQUEST_CODE: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_ALARM_PERMISSION_REQUEST_CODE: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        results);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist refreshes ads and resyncs with the manager's last
     * status. EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistLoadStatus playlistStatus =
                    Audio546967_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistLoadStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks this stop as part of a configuration change.
        retainingForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch, dialog, title and refresh state that onCreate reads back. The key names
     * must stay identical on both sides, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog content is showing and its view exists;
        // otherwise the last stored value is kept in the field.
        if (showingTrackInfo == true) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once per start, registers the three local receivers, then
     * refreshes the controls. That refresh uses whatever audioService holds; playerConnection
     * refreshes again once bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        preferredStreamType = PodcastPreferences.getPlayerType(this);
        // The START action is carried by the binding intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.norlavan.chineselovesong.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.norlavan.chineselovesong.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norlavan.chineselovesong.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction(
                            "com.norlavan.chineselovesong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norlavan.chineselovesong.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norlavan.chineselovesong.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norlavan.chineselovesong.broadcast.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norlavan.chineselovesong.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norlavan.chineselovesong.SetRingtoneService.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager
                        .registerReceiver(ringtoneReceiver,
                                intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norlavan.chineselovesong.Audio546967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norlavan.chineselovesong.Audio546967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norlavan.chineselovesong.Audio546967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norlavan.chineselovesong.Audio546967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norlavan.chineselovesong.Audio546967.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart acquired. The cached title and seek bar views are dropped so
     * they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio546967_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager
                    .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager
                    .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // Hiding also clears refreshSpinning, so the spinner is not replayed after a restart.
        hideRefreshSpinner();
    }

    /**
     * -1 means no swatch color. A background color paints the music controls, and the title color,
     * or -1, becomes the active tint.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarTitle) {
        if (toolbarBackground != -1) {
            toolbarColor = toolbarBackground;
            LinearLayout musicControls =
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(toolbarTitle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records for each playlist track with the files on disk and
     * with what the player is doing. The `activity` field must be set before execute, since
     * doInBackground reads it directly. The result is a Boolean telling whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio546967 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            if ((activity.playlist != null)
                    && (activity.cacheService != null)) {
                // Cached files count only while caching is enabled, and queued downloads restart
                // here only when the policy says so.
                boolean enableCaching = CachePolicy.isCacheEnabled();
                boolean cacheOnRefresh = CachePolicy.shouldResumeQueued();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the playing item.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int totalItems = activity.playlist.size();
                    playlistChanged = false;
                    for (int i = 0; i < totalItems; ++i) {
                        // Cancellation is checked once per track, so onStop ends the loop between
                        // tracks.
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean audioItemEquals = audioItem
                                    .isSameTrack(playingItem);
                            // Assumes getItem returns an entry whenever hasItem(uri) is true.
                            if (activity.cacheService.hasItem(uri)) {
                                boolean isCached = false;
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(uri);
                                // A pinned item that has lost its file, or whose caching is off,
                                // is marked unavailable.
                                if (cacheItem.pinned) {
                                    isCached = enableCaching &&
                                            activity.cachedFileExists(cacheItem.file);
                                    if (!isCached) {
                                        activity.cacheService.setAvailableIn(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    isCached = enableCaching &&
                                            activity.cachedFileExists(cacheItem.file);
                                    if (isCached) {
                                        activity.cacheService.setAvailableIn(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.ItemState state = cacheItem.state;
                                boolean queuedForDownload = (state == CacheItem.ItemState.QUEUED);
                                boolean downloadable = queuedForDownload ?
                                        (audioItem.isDownloadable() && !audioItem.type.isLive()) : false;
                                if (cacheOnRefresh && queuedForDownload && downloadable) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                                else if ((state == CacheItem.ItemState.PLAYING) ||
                                         (state == CacheItem.ItemState.STREAMING)) {
                                    if (!playingThisPlaylist || !audioItemEquals) {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The current track of this playlist takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED when paused, unchanged
                            // when stopped.
                            if (playingThisPlaylist && audioItemEquals) {
                                if (activity.audioService.isPlaying() == true) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused() == true) {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemState.PAUSED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int totalItems = activity.playlist.size();
                    playlistChanged = false;
                    for (int i = 0; i < totalItems; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                boolean isCached = false;
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(uri);
                                if (cacheItem.pinned) {
                                    isCached = enableCaching &&
                                            activity.cachedFileExists(cacheItem.file);
                                    if (!isCached) {
                                        activity.cacheService.setAvailableIn(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    isCached = enableCaching &&
                                            activity.cachedFileExists(cacheItem.file);
                                    if (isCached) {
                                        activity.cacheService.setAvailableIn(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.ItemState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }

            }
            return playlistChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            // The list redraws only when the task was not cancelled and reported a change.
            if (!this.isCancelled() && playlistChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.norlavan.chineselovesong.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norlavan.chineselovesong.extra.STATE");
                intent.getIntExtra("com.norlavan.chineselovesong.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // Stopped resets the bar and time, shows play, and blanks a real title
                        // while keeping no_track.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Preparing already shows pause and the service's now-playing text, with the
                    // bar and time at zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }
                // Each state change redraws the list so the rows can mark the playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norlavan.chineselovesong.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.norlavan.chineselovesong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.norlavan.chineselovesong.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String streamName = intent.getStringExtra("com.norlavan.chineselovesong.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text arriving after playback stopped blanks a
                // real title instead of showing it.
                if ((streamName != null) && (streamName.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            streamName = "";
                    }
                }
                else {
                    streamName = getString(R.string.no_track);
                }
                setTrackTitle(streamName);
            } else if ("com.norlavan.chineselovesong.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.norlavan.chineselovesong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.norlavan.chineselovesong.extra.ERROR_MESSAGE");
                // Player error messages replace the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norlavan.chineselovesong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norlavan.chineselovesong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the activity's,
     * gets the saved modes, is synced to the service and shown. A missing file triggers expansion,
     * and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norlavan.chineselovesong.Audio546967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service's list
                // with the old one.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio546967_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back right away; an expanded one is already saved
                    // by the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }
                    updatePlayerUi();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }

            } else if ("com.norlavan.chineselovesong.Audio546967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the tracks are built by expansion instead.
                expandPlaylist();
            } else if ("com.norlavan.chineselovesong.Audio546967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist =
                        Audio546967_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.norlavan.chineselovesong.Audio546967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.norlavan.chineselovesong.Audio546967.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.norlavan.chineselovesong.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistLoadStatus playlistStatus =
                            PlaylistLoadStatus.valueOf(statusValue);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
}
