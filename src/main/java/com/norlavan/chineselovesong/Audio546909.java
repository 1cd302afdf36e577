/*
 * Shows a playlist of audio tracks in a RecyclerView and controls their playback through a bound
 * AudioService. It also offers per-track actions such as track info, sharing, caching, and setting
 * a track as ringtone, notification or alarm sound. onStart binds the service and registers three
 * local broadcast receivers, and onStop unbinds and unregisters them. Once connected, the service
 * connection reconciles the activity's playlist with the service's and may autoplay a track. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * the playlist manager service, whose broadcasts replace the playlist field and resync the
 * service. Shuffle and repeat modes persist in shared preferences, while track info dialog and
 * refresh state are carried across recreation through the saved instance bundle.
 */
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.norlavan.chineselovesong.AudioService.PlaybackState;
import com.norlavan.chineselovesong.CacheItem.ItemState;
import com.norlavan.chineselovesong.Playlist.PlaylistCreation;
import com.norlavan.chineselovesong.Playlist.PlaylistTrigger;
import com.norlavan.chineselovesong.Playlist.RepeatMode;
import com.norlavan.chineselovesong.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio File List Activity.
 */
public class Audio546909 extends AndromoActivity 
                                   implements View.OnClickListener,
                                              PlaylistAdapter.ItemClickListener,
                                              PlaylistAdapter.ContextMenuListener {
	private static boolean ready = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" string to decide whether the parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
    /**
     * Set by onToolbarSwatchReady whenever a swatch color other than -1 arrives, and painted as
     * the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance bundle and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;
    
    /**
     * Filled from the binder in serviceConnection and set to null in onDestroy; nearly every
     * playback path checks it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
     * marks a bindService call already made, so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows; onPrepareDialog
     * reads it to start the fetch, and it is saved as a parcelable so a recreated activity resumes
     * the request.
     */
    AudioItem pendingItem;
    
    /**
     * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it when results arrive.
     */
    MetadataLoader pendingTask;
    
    /**
     * Local broadcast manager from onCreate, used by onStart and onStop to register and unregister
     * the three receivers below.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only between onStart and onStop, which is how onStart knows
     * whether it still has to register it.
     */
    private AudioServiceReceiver audioServiceReceiver; 
    private SetRingtoneReceiver setRingtoneReceiver; 
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * The trackInfo fields hold exactly what the track info dialog (id 2) shows; onPrepareDialog
     * reads them each time the dialog appears, and they round-trip through the instance bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
    String trackInfoDescription;
    
	/**
	 * Content view inflated by onCreateDialog(2); null until that dialog is first created, so
	 * readers check it.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog should be on screen; the dialog's OK button and cancel
	 * listener clear it, and it is saved so the dialog reappears after recreation.
	 */
	boolean showingTrackInfo;
    /**
     * Compared by isNotLastBadUrl to skip a live stream fetch; being volatile, a write made on
     * another thread is visible to the UI thread without locking.
     */
    volatile String lastBadUrl;
    /**
     * True when tracks come from the playlist manager service rather than being built in onCreate;
     * it drives saving in onStop, reloading in onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start that did not come from a notification, and cleared by whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * refreshItem is the refresh menu item or null; progressShowing records a refresh indicator
     * requested before the menu existed; needRefresh decides whether the refresh item stays in the
     * menu.
     */
    private MenuItem refreshItem;
    private boolean progressShowing;
    private boolean needRefresh;
    
	/**
	 * The activity's playlist; it can be swapped for the service's own instance in
	 * onServiceConnected or for the manager's playlist in PlaylistManagerReceiver, so other code
	 * re-reads this field instead of caching it.
	 */
	private Playlist playlist;
	private AudioCacheCallback currentCacheHandle;
    /**
     * These views are looked up lazily by their setters; seekBar and trackTitleView are nulled in
     * onStop and playTrack so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from the app colors, and the share fallback
     * passes it when asking for the app name.
     */
    int accentColor = -1;
    /**
     * -1 in both means no sound request is pending; otherwise they hold the context menu group (1
     * ringtone, 2 notification, 3 alarm) and the track index across permission prompts.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * A single reused Toast, so showToast replaces the text of the one already shown instead of
     * stacking a new toast for each toggle.
     */
    private Toast toast = null;
    
    /**
     * Set by cacheServiceConnection; when null, several context menu actions fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService audioCacheService;

	private boolean cacheBound;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Both tints start as the same translucent white and are replaced by applyToolbarColor; active
	 * colors the transport buttons and time labels, inactive colors the shuffle and repeat toggles
	 * when off.
	 */
	private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * Feature switches: they gate which context menu entries onCreateItemContextMenu adds and
     * whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the next blink step applies to the current time view.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted here run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 when no display was found.
     */
    private int initialRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when none; reset to -1 once that track
     * has been started.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection(){
  	  
        // Runs on each bind: takes the service from the binder, redraws the controls, then
        // reconciles playlists. An empty service receives the activity's playlist, while a service
        // already holding the same playlist gives its instance to the activity and adapter so both
        // share one current index; finally a pending autoplay is honored.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

        	// Initialize the audio service
    		audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        	serviceBound = true;
        	
        	// Initialize the UI
        	refreshPlaybackUi();
        	
        	// Show a solid time display if this playlist is paused
        	if (audioService != null
        		&& isPlayingPlaylist()
        		&& audioService.getPlaybackState() == PlaybackState.Paused) {
        		// A paused track shows its time steadily rather than blinking.
        		if (timeBlink != null) {
        			timeBlink.stop();
        		}
        	}
        	
        	// Needs both the activity's playlist and a bound service.
        	if (playlist != null
        		&& audioService != null) {
        		Playlist servicePlaylist = audioService.getPlaylist();
        		if (servicePlaylist == null
        			|| servicePlaylist.size() == 0) {
		        	// The idle service gets this playlist at offset 0 with autoplay off, so
		        	// binding alone does not start playback.
		        	audioService.setPlaylist(playlist);
		        	audioService.trackOffset = 0;
		        	audioService.setAutoPlay(false);
		       	} else if (playlist.isSamePlaylist(servicePlaylist)) {
		        	// Keep the current track in sync with what the service is playing
		       		playlist = servicePlaylist; 

                    // After adopting the service's instance, its offset is reset and autoplay
                    // turned off, and the adapter is pointed at the shared instance so its rows
                    // follow the service.
                    audioService.trackOffset = 0;
                	audioService.setAutoPlay(false);
                	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                	if (adapter != null) {
                 	   adapter.setPlaylist(playlist);
                	}
		       	}
		
			    // A track named by the AutoPlayTrack intent extra wins over the plain autoplay of
			    // track 0, which starts only when the service is stopped, or paused on another
			    // playlist. Both flags are cleared so a later reconnect does not start playback
			    // again.
			    if(autoPlayTrack >= 0) {
			    	// Example: launched with AutoPlayTrack 2, the service is asked to play track 2
			    	// here whatever its state, and the extra is consumed.
			    	playTrack(autoPlayTrack);
			    	
			    	autoPlayTrack = -1;
	    			autoPlayPending = false;
			    } else if (autoPlayPending) {
			    	// Plain autoplay of track 0 happens only if nothing is playing, or playback is
			    	// paused on a different playlist; a paused track of this same playlist is left
			    	// alone.
			    	if (audioService.isStopped()
			    		|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
			    		playTrack(0);
			    	}
			    	
	    			autoPlayPending = false;
			    }
        	}
        	
        	// Fix up toggle indicators
        	refreshIndicators();
        }
      
        // Only the bound flag is cleared here.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    	  
        // Takes the cache service from the binder, deletes the cache file named audio_cache.dat,
        // then selects this activity's own cache file as the current one.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        	audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        	cacheBound = true;
    		
        	// Load the persistent cache
        	audioCacheService.deleteAudioCacheFile("audio_cache.dat");
        
        	audioCacheService.setCurrentFile("Audio546909_cache.dat");
        }
      
        // Clears the bound flag and the cache callback reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
        	currentCacheHandle = null;
        }
    };

    /**
     * Toggles the visibility of the current time display.
     */
    private Blinker timeBlink = new Blinker(new Runnable() {

        // Each run flips the time display between visible and invisible, so running it
        // periodically makes it blink; blinkOn holds the visibility the next run applies.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
	
    private Runnable progressRunnable = new Runnable() {
    	   
        // Polls the playhead once a second: it updates the seek bar and time label and reposts
        // itself only while the service is playing, so the loop ends by itself on pause or stop.
        @Override
        public void run() {
     	   if(audioService == null) {
     	      return;
     	   }
     	   
     	   if(seekBar != null) {
	     	   int playheadPos = audioService.getPosition();
	     	   
	     	   // A position of -1 means the service has none, so the label falls back to 0:00.
	     	   if(playheadPos != -1) {	           				
		   		  seekBar.setProgress(playheadPos);
		   		  setCurrentTime(TimeFormatter.format(playheadPos));
		       } else {
   				  seekBar.setProgress(playheadPos);
		   		  setCurrentTime("0:00");
		       }
	     	   
 		       if(audioService.isPlaying()) {
        		  // Keep updating the progress bar while playing
 		    	  seekBar.postDelayed(progressRunnable, 1000);
 		       }
     	   }
 	    }
    };
    
    /**
     * Builds the text shared for a track.
     */
    private String describeTrack(AudioItem item) {
    	// Builds "Title (Artist, Album, Year)" from whichever parts are present, appends the URL
    	// when the item has one, and wraps the result in the listening_to string. Example: title
    	// "Song", artist "A", no album, year "2001", no URL gives "Song (A, 2001)".
    	String trackTitle = "";
    	
    	if (item != null) {
    		String itemTitle = item.title;
    		if (itemTitle != null 
    		    && itemTitle.length() > 0) {
    			String artist = item.artist;
    			String album = item.album;
    			String year = item.year;
    			
        		boolean hasArtist = artist != null && artist.length() > 0;
        		boolean hasAlbum = album != null && album.length() > 0;
        		boolean hasYear = year != null && year.length() > 0;

        		String extendedTitle = itemTitle;
        		// Brackets are added only when at least one of artist, album or year is present,
        		// so a bare title stays as it is.
        		if (hasArtist 
        			|| hasAlbum 
        			|| hasYear) {
            		extendedTitle += " (";
            		
        			// The first present part carries no leading comma; each later part is prefixed
        			// by ", ". Album "B" with year "1999" and no artist gives "(B, 1999)".
        			if (hasArtist) {
        				extendedTitle += artist;
        				
        				if (hasAlbum) {
        					extendedTitle += ", " + album;
        				}
        				
        				if (hasYear) {
        					extendedTitle += ", " + year;
        				}
        			} else { 
        				if (hasAlbum) {
        					extendedTitle += album;
        					
            				if (hasYear) {
            					extendedTitle += ", " + year;
            				}
        				} else if (hasYear) {
        					extendedTitle += year;
        				}
        			}
        			
        			extendedTitle += ")";
        		}
        		
        		trackTitle = extendedTitle;
        		
        		// Example: "Song (A)" with a URL becomes "Song (A) " followed by the item's uri.
        		if (item.hasUrl()) {
        			if (trackTitle.length() > 0) {
        				trackTitle += " ";
        			}

        			trackTitle += item.uri;
        		}
    		} else {
    			// Without a title the uri alone is used; with neither, trackTitle stays empty and
    			// the listening_to string is formatted with an empty argument.
    			String url = item.uri;
    			if (url != null 
    				&& url.length() > 0) {
    			    trackTitle = item.uri;
    			}
    		}
    	}
    	
    	return getString(R.string.listening_to, trackTitle);
    }
    

    /**
     * Requests storage permission if needed, then sets the sound.
     * @param whichSound context menu group of the sound type
     * @param trackIndex index of the track
     */
    private void requestStorageForSound(final int whichSound, final int trackIndex) {
    	// pendingRequestCode holds the sound group (1 ringtone, 2 notification, 3 alarm) and
    	// pendingTrackIndex the track. They survive the asynchronous permission prompt.
    	pendingRequestCode = whichSound;
		// The group and index are stored before any prompt, because the permission result arrives
		// later in a separate callback.
		pendingTrackIndex = trackIndex;
		    	
  	    // Without storage permission, either a rationale dialog is shown first or the system
  	    // prompt appears at once; the request code is the sound group, so
  	    // onRequestPermissionsResult can map it back to a sound type.
  	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
  	            != PackageManager.PERMISSION_GRANTED) {
  	    	
  	        // Should we show an explanation?
  	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
  	        	// OK triggers the system request; Cancel, any other button or a back-press cancel
  	        	// clears the pending group and track so a stale request cannot fire later.
  	        	showPermissionDialog(getString(R.string.file_save_permission_request),
  	        		           new DialogInterface.OnClickListener() {

  					@Override
  					public void onClick(DialogInterface dialog, int which) {
  						switch (which) 
  						{
  						case Dialog.BUTTON_NEGATIVE:
  							pendingRequestCode = -1;
  							pendingTrackIndex = -1;
  							
  							break;
  							
  						case Dialog.BUTTON_POSITIVE:
  				  	        // The pending group doubles as the request code, matching the cases in
  				  	        // onRequestPermissionsResult.
  				  	        ActivityCompat.requestPermissions(Audio546909.this,
  				  	        		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
  	        	
  	        });
  	        } else {
  	            // No explanation needed, we can request the permission.  	    	
  		        ActivityCompat.requestPermissions(this,
  		        		new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
  		        		whichSound);
  	        }
  	    } else {
  	    	
  	    	// Permission to save to external storage is already granted
  	    	switch (whichSound) {
  	    	// With permission already held the sound is set at once: group 1 maps to the ringtone
  	    	// type, 2 to notification, 3 to alarm; any other value sets nothing.
  	    	case 1:
  	    		setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
  	    		break;
  	    	case 2:
  	    		setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
  	    		break;
  	    	case 3:
  	    		setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
  	    		break;
  	    	}
  			
  			// Reset class members for the next go-around
  			pendingRequestCode = -1;
  			pendingTrackIndex = -1;
  	    }

    }
	
	
	/**
	 * Loads the saved playlist
	 */
	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load the saved JSON playlist with the given maximum
		// age; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
		// handled by PlaylistManagerReceiver.
		Intent expandIntent = new Intent("com.norlavan.chineselovesong.Audio546909.PlaylistManager.action.LOAD", 
										null, 
										Audio546909.this, 
										Audio546909_PlaylistManager.class);
		expandIntent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME", "Audio546909_playlist.json");
		expandIntent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(expandIntent);
	}

	
	/**
	 * Displays track metadata
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The pending fetch is cleared at once, but the dialog work is posted to the handler so
		// the views are touched on the UI thread whichever thread delivered the metadata.
		pendingTask = null;
		pendingItem = null;	

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// Dismiss spinner
					removeDialog(3);
					
					// Left empty when there is no metadata, which makes onPrepareDialog hide the
					// stream status section.
					String shoutcast = "";
					
					// TrackMetadata.empty() is compared by identity, so only that shared empty
					// instance counts as no metadata.
					if (metadata != null
						&& metadata != TrackMetadata.empty()) {
				    	String ls = System.getProperty("line.separator");

				    	String description = metadata.getSongTitle();
				    	
				    	// With a song title, the title is the track title, a blank line and the
				    	// song title; otherwise just the track title.
				    	trackInfoTitle = description.length() > 0 ? item.title + ls + ls + description : item.title;
						
						// Five lines joined by the platform line separator: online or offline
						// status, current and total listeners, peak listeners, maximum listeners
						// and bitrate.
						shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								    + ls
					                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners)
					                + ls
					                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					                + ls
					                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					                + ls
					                + getString(R.string.metadata_bitrate, metadata.bitrate)
					                ;
					} else {
				    	trackInfoTitle = item.title;
					}
					
	                // Artist, album and year are blanked so their dialog sections stay hidden;
	                // scroll is reset to the top for the new track.
	                trackInfoShoutcast = shoutcast; 
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
	                trackInfoDescription = item.description;
					trackInfoScrollY = 0;
							
					showingTrackInfo = true;
					// showDialog(2) reuses the dialog once created, and onPrepareDialog refreshes
					// its contents from the fields set above.
					showDialog(2);
					isNotLastBadUrl(item.uri);
				}
			});	
		}
	}
	
	/**
	 * Blanks what the track info dialog shows, before it is filled for another track.
	 */
	void clearTrackInfoDialog() {
		// Empty strings make onPrepareDialog hide every optional section and show the no-title
		// text in place of a title.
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
		// Only the title view is updated here.
		if (trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
		}
	}

	/**
	 * Drops the track info dialog, so that the next showDialog(2) builds it again with its button.
	 */
	void showTrackInfoButtons() {
		removeDialog(2);
	}

	/**
	 * Sets shuffle mode for playlist and audio service, and persists it to app preferences
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		// Applies the mode to the activity's playlist, reshuffling it when shuffle is turned on,
		// then to the service's playlist, updates the icon, persists the mode and optionally shows
		// a toast.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
		}
		
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			
			// Regenerate the service playlist's shuffle order unless it shares the activity's one
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !p.hasSameOrder(playlist)) {
					p.reshuffle();
				}
			}
		}
		
		// Change the icon
		updateShuffleIcon(mode);
		
		// Store the new value
		SharedPreferences prefs = getPrefs();
		// Stored under PLAYLIST_MODE, the key getShuffleMode reads back; commit writes
		// synchronously before returning.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Let the user know
		if (toastMessage != null && toastMessage.length() > 0) {
			// Menu callers pass null, so only the toggle button shows a toast.
			showToast(toastMessage);
		}
	}

	/**
	 * Updates shuffle icon to match the currently selected shuffle mode.
	 * @param playlistMode The selected ShuffleMode type (e.g. Sequential, Shuffle).
	 */
	private void updateShuffleIcon(ShuffleMode playlistMode) {
		// Only SHUFFLE uses the active tint and keeps whatever drawable is set; the other modes
		// reset the shuffle drawable with the inactive tint.
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch(playlistMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Updates repeat icon to match the currently selected repeat mode.
	 * @param repeatMode The selected RepeatMode type (e.g. Off, Once, All).
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		// OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
		// active tint, ALL_TRACKS the repeat icon with the active tint.
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch(repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the activity's playlist, updates the icon, stores
	 * it under REPEAT_MODE for getRepeatMode, and toasts when a message is given.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		// Store the new value
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Let the user know
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Displays permission explanation dialog
	 * @param explanationMessage Message explaining rationale behind the requested permission 
	 * @param clickListener Listener for the dialog buttons
	 * @param onCancel Listener for cancelling the dialog
	 */
	private void showPermissionDialog(String explanationMessage, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // back or an outside tap reaches the cancel listener instead.
        new AlertDialog.Builder(this)
               .setMessage(explanationMessage)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(onCancel)
               .create()
               .show();
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playback is running and the service holds this activity's
		// playlist; in every other case the play button shows, so exactly one of the two is
		// visible.
		boolean updateButtons = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (updateButtons) {
    		   	playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (updateButtons) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
		}
		
	}

	/**
	 * Turns on refresh indicator, or defers it until the menu item exists
	 */
	private void showRefreshing() {
		// Before the options menu exists there is no item to expand, so the request is recorded in
		// progressShowing and onCreateOptionsMenu replays it.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressShowing = false;
		} else {
			progressShowing = true;
		}
	}

	/**
	 * Turns off refresh indicator
	 */
	private void hideRefreshing() {
		// Clears the deferred request too, so a later menu creation does not show the indicator.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		progressShowing = false;
	}
	
	
	/**
	 * A negative index arrives when the row has no adapter position yet, so it is ignored.
	 */
	@Override
	public void onPlaylistItemClick(int index) {
		// Guard against clicks before layout is complete
		if(index < 0) {
			return;
		}
		playTrack(index);

		getEventName();
        getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
		// each item id is the track index, which onContextItemSelected reads back. The ringtone
		// entry also needs a phone radio.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
			   menu.setHeaderTitle(item.title);
			   menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
			   menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);	
			}
			
			if (alarmEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);	
			}
			
			if (shareEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio546909_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array resource.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request code 50 is the system WRITE_SETTINGS screen opened by requestWriteSettings. If
	    // the permission is now granted, the saved sound request resumes and continues with the
	    // storage permission step; otherwise it is dropped.
	    switch(requestCode) {
	    case 50:
	    	// If the user granted permission, try to set the ringtone again.
	    	if(canWriteSettings()) {
	    		if (pendingRequestCode != -1
	    			&& pendingTrackIndex != -1) {
	    			requestStorageForSound(pendingRequestCode, pendingTrackIndex);
	    		}
	    	} else {
	    		// Reset class members in preparation for the next go-around.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
	    	}
	    	break;
	    }
	    
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
    	// Each control id maps to one service action sent as an intent; prev and next act on the
    	// service only while it plays this playlist, and otherwise just move the activity's
    	// selection.
    	if (view != null) {
    		int resId = view.getId();
    		if (resId == R.id.play) {
    			// Play hands over the activity's playlist and starts the current index, or 0
    			// without a playlist, with player type 0.
    			if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.trackOffset = 0;
    				
    				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				playIntent.putExtra("com.norlavan.chineselovesong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.norlavan.chineselovesong.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
    			}
    		} else if (resId == R.id.pause) {
    			if (audioService != null) {
    				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    				startService(pauseIntent);
    			}
    		} else if (resId == R.id.stop) {
       			if (audioService != null) {
    				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(stopIntent);
    			}
    		} else if (resId == R.id.prev) {
    			// When the service plays another playlist or none, prev only moves the activity's
    			// current index and redraws the list without starting playback.
    			if (isPlayingPlaylist()) {
    				Intent prevServiceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
    				startService(prevServiceIntent);
    			} else if (playlist != null) {
    				playlist.previous();
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    				   adapter.notifyDataSetChanged();
    				}
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		} else if (resId == R.id.next) {
    			if (isPlayingPlaylist()) {
    				Intent nextServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    				startService(nextServiceIntent);
    			} else if (playlist != null) {
    				// Same as prev, but advancing with a manual trigger.
    				playlist.advance(PlaylistTrigger.MANUAL);
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    				   adapter.notifyDataSetChanged();
    				}
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		} else if (resId == R.id.indicator_shuffle) {
    			// Toggle shuffle state
    			ShuffleMode mode = getShuffleMode();
    			// The toggle reads the stored mode, not the playlist's, so both stay in step with
    			// preferences.
    			if (mode == ShuffleMode.SEQUENTIAL) {
    				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			} else {
    				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
    		} else if (resId == R.id.indicator_repeat) {
    			// Toggle repeat state
    			RepeatMode repeatMode = getRepeatMode();
    	    	// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
    	    	// each step.
    	    	switch (repeatMode) {
    	    	case OFF:
    	    		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    	    		break;
    	    		
    	    	case ONE_TRACK:
    	    		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    	    		break;
    	    		
    	    	case ALL_TRACKS:
    	    		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
    	    		break;
    	    	}
    		}
    	}
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids are track indexes set by onCreateItemContextMenu; -1 marks an item not made
		// there and goes to the superclass.
		final int position = item.getItemId();      
		
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		switch (item.getGroupId()) {
		case 6:
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLive();
					// Setting pendingItem before showDialog(3) matters: onPrepareDialog for the
					// spinner reads it to choose and start the fetch.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
			
		case 1:
			if (ringtoneEnabled) {
		 	    // Without WRITE_SETTINGS the user is first sent to the system screen; the group
		 	    // and index are stored so onActivityResult can resume the storage step.
		 	    if(canWriteSettings()) {
		 	    	requestStorageForSound(1, position);
		        } else {
	    	    	requestWriteSettings(1, position);
		        }
		    }
			return true;
			
		case 2:
			if (notificationEnabled) {
		 	    if(canWriteSettings()) {
		 	    	requestStorageForSound(2, position);
		        } else {
	    	    	requestWriteSettings(2, position);
		        }
		    }
			return true;
			
		case 3:
			if (alarmEnabled) {
		 	    if(canWriteSettings()) {
		 	    	requestStorageForSound(3, position);
		        } else {
	    	    	requestWriteSettings(3, position);
		        }
		    }			
			return true;
		
		case 4:
			// Share
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String listeningToText = describeTrack(audioItem);
						// Fallback share text names the app.
						if (listeningToText.length() == 0) {
							listeningToText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
						}
						
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
			
		// Group 11 downloads the track and plays it when ready: a PLAY PendingIntent for
		// AudioService, carrying index, playlist id and a reload intent, is handed to the
		// download.
		case 11:
			// Play from cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
					// Distinct request codes keep PendingIntents with different extras from
					// matching one another, since intent extras do not count when PendingIntents
					// are compared.
					int requestCode = IdGenerator.next();
					String trackTitle = audioItem.title;
					
					intent = new Intent("com.norlavan.chineselovesong.audio.action.PLAY", 
							null, 
							Audio546909.this, 
							AudioService.class);
					intent.putExtra("com.norlavan.chineselovesong.extra.TRACK_INDEX", position);
					intent.putExtra("com.norlavan.chineselovesong.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						intent.putExtra("com.norlavan.chineselovesong.extra.PLAYLIST_ID", playlist.playlistId);
					}
					intent.putExtra("com.norlavan.chineselovesong.extra.PLAYLIST_MANAGER_PREFIX", Audio546909_PlaylistManager.getActionPrefix());

					if (trackTitle != null && !trackTitle.isEmpty()) {
						intent.putExtra("com.norlavan.chineselovesong.extra.TITLE", trackTitle);
					}
					
					// Lets the service reload the playlist if the app has been killed
					Intent loadPlaylistIntent = Audio546909_PlaylistManager.createLoadIntent(this, "Audio546909_playlist.json");
					intent.putExtra("com.norlavan.chineselovesong.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
					
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					
					// getService with flags 0 can still return null, in which case nothing is
					// downloaded.
					if (pendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					
					// A bound cache service is called directly; otherwise a DOWNLOAD intent with
					// AUTOPLAY and the play PendingIntent starts the cache service.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, pendingIntent);
					} else {
						Intent downloadIntent = new Intent("com.norlavan.chineselovesong.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
						downloadIntent.putExtra("com.norlavan.chineselovesong.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.norlavan.chineselovesong.extra.AUTOPLAY", true);
						
						// Start playing once the download is ready
						downloadIntent.putExtra("com.norlavan.chineselovesong.extra.AUTOPLAY_INTENT", pendingIntent);
						
						startService(downloadIntent);
					}
					// Breaks out of the switch instead of returning, so the analytics calls at the
					// end still run.
					break;
				}
			}
			return true;
			
		case 12:
			// Download without autoplay
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				// Live streams and items that are not downloadable are skipped without any
				// message.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
					// When the cache service is bound, download replaces the DOWNLOAD
					// intent.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
						return true;
					}
					
					intent = new Intent("com.norlavan.chineselovesong.AudioCache.action.DOWNLOAD", 
									    null, 
									    getApplicationContext(), 
									    AudioCacheService.class);
					intent.putExtra("com.norlavan.chineselovesong.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.norlavan.chineselovesong.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			return true;
			
		// Cancelling needs the cache service bound; without it nothing happens.
		case 13:
			// Pauses the downloading of the selected audio file 
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
		    	if (audioItem != null) {
					audioCacheService.cancelFileDownload(audioItem.uri);
					return true;
				} 
			} 
			return true;
			
		// Both groups simply play the selected track, then fall through to the analytics calls.
		case 14:
		case 15:
			playTrack(position);
			break;
			
		case 16:
			// Pause and stop act only when the selected row is the service's current track in this
			// same playlist.
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.trackOffset = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			return true;
			
		case 17:
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.trackOffset = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return true;
			}
			return true;
			
		case 18:
			// Rewinds the selected track
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.trackOffset = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackKey(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getTrackKey(position), 0);
					changed = true;
				}
				
		    	if (changed) {
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
		    			adapter.notifyDataSetChanged();
		    			return true;
		    		}
				}
			}
			return true;
			
		case 19:
			// Deletes any cached file for the selected audio file
			if (playlist != null) {
				// With the cache service bound the file is deleted directly; otherwise a DELETE
				// intent starts the cache service.
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) { 
			    	if (audioCacheService != null) {
			    		audioCacheService.deleteDownloadedFile(audioItem.uri);
			    		return true;
			    	}
			    	
					intent = new Intent("com.norlavan.chineselovesong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.norlavan.chineselovesong.extra.FROM_URI", audioItem.uri);
					startService(intent);
					return true;
				}
			}
			return true;
		
		default:
			return super.onContextItemSelected(item);
		}
		
		// Reached only from the cases that break out of the switch (11 and 14 to 16's play paths).
		getEventName();
        getActivityTitleForAnalytics();
		
		return true;
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart, which registers receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio546909_activity_title);

		// Inflate the music controls containing play, pause, previous and next buttons
		ViewStub controlsStub = findViewById(R.id.music_controls);
		// The stub takes the music_controls layout; if inflation yields nothing, the stub is
		// hidden.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
		    // An inflated id of View.NO_ID keeps the id of the inflated layout's root instead of
		    // replacing it.
		    controlsStub.setInflatedId(View.NO_ID);
		    if (controlsStub.inflate() == null) {
		    	controlsStub.setVisibility(View.GONE);
		    } 
		}
		
		// Hook up listeners for the music controls
		if (playButton == null) {
			// Listeners are attached once here; each button is optional and skipped when absent
			// from the layout.
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
		   prevButton.setOnClickListener(this);
		}
		 
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
		   nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

        // Several methods later call recyclerView.getAdapter() without a null check, so the layout
        // must contain this id.
        recyclerView = findViewById(R.id.recycler);
        
    	// use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (accentColor == -1) {
        	accentColor = AppColors.getAccentColor(this);
        }
       
        boolean showDialog;
        
        // Restores the dialog, bad URL and status state that onSaveInstanceState stored, under the
        // same keys.
        if (savedInstanceState != null) {  
            showDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showDialog;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            
            // Pick up anything that was in flight
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight forces the dialog path, which also makes the playlist
            // load below use a maximum age of 0.
            if (pendingItem != null) {
            	showDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            
            // Puts the last now-playing text back before the service reconnects.
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
           
       	    // Refresh flags come back so onCreateOptionsMenu can restore the refresh item and
       	    // indicator.
       	    progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	showDialog = false;
        }
        
        boolean fromNotification = false;
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
        	// AutoPlayTrack names a track to start once the service is connected; fromNotification
        	// suppresses the plain autoplay below.
        	autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
        	
        	fromNotification = callingIntent.getBooleanExtra("fromNotification", false);
        }

        // Prepare to autoplay the first track if this is a fresh start of the activity
        autoPlayPending = (savedInstanceState == null && !fromNotification);
       
        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file and a fixed one is built here from resource arrays. If it is loading, only the
        // flags are restored and the result arrives by broadcast.
        if (!Audio546909_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio546909_track_types, R.array.Audio546909_track_files);

	    	if (playlistExpandable) {
	    		needRefresh = true;

	    		// One day is passed to the manager as the maximum age of the saved playlist file.
	    		loadPlaylist(!showingTrackInfo && !showDialog ? DateUtils.DAY_IN_MILLIS : 0L);
	    	} else {
	        	// The fixed playlist takes the stored shuffle and repeat modes and the class name
	        	// as playlist id.
	        	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	        	builder.key = "Audio546909/playlist_989229_677140_546909";
	        	Playlist.PlaylistBuilder trackBuilder = builder.withTracks(Audio546909.this,
	        			R.array.Audio546909_track_files, 
	        			R.array.Audio546909_track_titles,
	        			R.array.Audio546909_track_descriptions,
	        			R.array.Audio546909_track_types);
	        	trackBuilder.creation = PlaylistCreation.AUTOMATIC;
	        	trackBuilder.shuffleMode = getShuffleMode();
	        	trackBuilder.repeatMode = getRepeatMode();
	        	trackBuilder.playlistId = getClass().getName();
	    		playlist = trackBuilder.build();
				
		    	refreshPlaylistView();
	    	}
        } else {
        	// On a fresh start during a load the expandable flag is recomputed; a restored
        	// instance already has it from the bundle.
        	if (savedInstanceState == null) {
    		    needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio546909_track_types, R.array.Audio546909_track_files);
        	}

        	// Shows the refresh indicator, or defers it until the menu exists.
        	if (Audio546909_PlaylistManager.isExpanding(this)) {
        		showRefreshing();
        	}
	    }
        
	    // Volume keys then adjust the music stream while this activity is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    // Display ads
	    AdManager.loadAds(this, findViewById(R.id.contentAdLayout));
	    
	    // getDefaultDisplay may return null, so the rotation stays -1 in that case.
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	       initialRotation = display.getRotation();
	    }
	    
	    // -1 makes applyToolbarColor resolve the tints from the toolbar theme.
	    applyToolbarColor(-1);
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info view filled by onPrepareDialog; dialog 3 is a spinner that
		// the fetch in onPrepareDialog replaces with dialog 2.
		switch (id) {
 	    case 2:
 	    	// Track info
 	    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
 	    	return new AlertDialog.Builder(this)
 	        	     .setTitle(R.string.audio_context_menu_track_info)
 	                 .setView(trackInfoView)
 	                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

 						@Override
 						public void onClick(DialogInterface dialog,
 								int which) {
 							// OK and cancel both clear showingTrackInfo, so a rotation after
 							// closing does not reopen the dialog.
 							showingTrackInfo = false;
 						}
 						
 					 })
 	                 .setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
 					 	
 					 })
 					 .create();	
 				
 	    case 3: {
 	    	// Getting track info
 	    	ProgressDialog dialog = new ProgressDialog(this);
 	    	dialog.setMessage(getString(R.string.getting_track_info));
 	    	dialog.setIndeterminate(true);

 	    	// Cancelling the spinner cancels the fetch and removes the dialog so the next
 	    	// showDialog(3) builds a new one.
 	    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Abort
 	    			if (pendingTask != null) {
 	    				pendingTask.cancel(true);
 	    				pendingTask = null;
 	    				pendingItem = null;
 	    				removeDialog(3);
 	    			}
				}
 	    		
 	    	});
 	    	
 	    	return dialog;
 	    }
 	    	
 	    default:
 	    	return super.onCreateDialog(id);
        }
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // When sharing is enabled, the share action always shows as an icon in the toolbar.
        if (shareMenuEnabled) {
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null) {
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	    item.setIcon(R.drawable.ic_share_black_24dp);
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only for expandable playlists; a refresh requested before the
        // menu existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
            	showRefreshing();
            }
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
       	}
        
        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
 	@Override
	public void onDelayedAdLoad() {
 		super.onDelayedAdLoad();
 		
 		// Display ads
 	    AdManager.loadAds(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
    protected void onDestroy() {
    	// Cancels any running metadata fetch and drops the pending item and service references
    	// before the activity goes away.
    	if (pendingTask != null) {
    		pendingTask.cancel(true);
    		
    		pendingTask = null;
    	}
    	
    	pendingItem = null;
    	audioService = null;
    	
        super.onDestroy();
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch(item.getItemId()) {
		
		// Always answered with a no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		
		// Repeat menu entries act only when a playlist exists; without one they pass to the
		// superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			
			break;
		
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			
			break;
			
		// The shuffle entries leave handled false, so the superclass also receives these ids.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
			
		// Share text prefers the service's now-playing text plus the current item's URL; without a
		// service track it describes the playlist's current track, and as a last resort names the
		// app.
		case R.id.share:
			String listeningToText = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				
				if (nowPlayingText != null
    				&& nowPlayingText.length() > 0 
    				&& !nowPlayingText.equals(getString(R.string.no_track))) {
					listeningToText = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl()) {
					if (listeningToText.length() > 0) {
						listeningToText += " ";
					}
					
					listeningToText += audioItem.uri;
				}
			} else if ( playlist != null
						&& playlist.getCurrentIndex() != -1) {
				listeningToText = describeTrack(playlist.getCurrentItem());
			}
			
			if (listeningToText.length() == 0) {
				listeningToText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
			}
					
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
			startActivity(intent);

			handled = true;
			
			break;
			
		// Saves scroll position and track state before rebuilding the playlist through the
		// manager.
		case R.id.refresh:
			savePlaybackState();

			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			
			break;
		
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}
		
		return handled ? true : super.onOptionsItemSelected(item);
	}

    
    @Override
	protected void onPause() {
        // Scroll position and current track are stored whenever the activity leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        
        configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a dialog is shown: dialog 2 is filled from the trackInfo fields, and
		// dialog 3 starts the metadata fetch for pendingItem.
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each section below, made of heading, divider line and text, is shown only when its
			// string is non-empty and hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
			
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the track_has_no_title text in its place.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
    			textView = trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				
    				if (textView != null) {
    					textView.setText(trackInfoArtist);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}
    				
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    			
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);    			
    			textView = trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				
    				if (textView != null) {
    					textView.setText(trackInfoAlbum);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}
    				
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    			
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);    			
    			textView = trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				
    				if (textView != null) {
    					textView.setText(trackInfoYear);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}
    				
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    			
    			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);    			
    			textView = trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				
    				if (textView != null) {
    					textView.setText(trackInfoShoutcast);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}
    				
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    			
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);    			
    			textView = trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (heading != null) {
    					heading.setVisibility(View.VISIBLE);
    				}
    				
    				if (line != null) {
    					line.setVisibility(View.VISIBLE);
    				}
    				
    				if (textView != null) {
    					textView.setText(trackInfoDescription);
    					textView.setVisibility(View.VISIBLE);
    					
    					// Restore the saved scroll position
	    				final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
	    				// Posted so the scroll runs after the new text is laid out; scrolling
	    				// earlier would be clamped to the old content height.
	    				if (scrollView != null) {
	    					scrollView.post(new Runnable() {

	    						@Override
	    						public void run() {
	    							scrollView.scrollTo(0, trackInfoScrollY);
	    						}
	    						
	    					});
	    				}
    				}
    			} else {
    				if (heading != null) {
    					heading.setVisibility(View.GONE);
    				}
    				
    				if (line != null) {
    					line.setVisibility(View.GONE);
    				}
    				
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
			}
		} else if (id == 3) {
			// The fetch depends on the item: a live stream queries its URL unless that URL is the
			// last bad one, a packaged asset is read from its file descriptor, and anything else
			// is fetched remotely.
			if (pendingItem != null) {
				boolean isLiveStream = pendingItem.type.isLive();
				if (isLiveStream) {
					// For the last bad URL the network is skipped and empty metadata is shown at
					// once.
					if (isNotLastBadUrl(pendingItem.uri)) {
						final AudioItem audioItem = pendingItem;
						
						// Fetch the live stream's metadata
						UrlInfoTask urlInfoTask = new UrlInfoTask(new Audio546909_UrlInfoListener(this, audioItem));
						
						pendingTask = urlInfoTask;
						urlInfoTask.execute(audioItem.uri);
						
					} else {
						showTrackInfo(pendingItem, TrackMetadata.empty());
					}
				} else {
					final AudioItem audioItem = pendingItem;
					
					MetadataListener listener = new MetadataListener() {
			    		
			    		@Override
			    		public void onMetadataReceived(final TrackMetadata metadata) {
							showTrackInfo(audioItem, metadata);
			    		}
			    		
			    	};
			    	
					boolean isLocalAsset = audioItem.isLocalAsset();
					if (isLocalAsset) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						pendingTask = assetInfoTask;
						
						try {
							String filePath = audioItem.uri;
							// The playlist folder is prefixed when set: folder "audio" and uri
							// "a.mp3" open "audio/a.mp3" from the assets.
							String audioFolder = playlist.folder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								filePath = audioFolder + "/" + filePath;
							}
							
							assetInfoTask.execute(getAssets().openFd(filePath));
						} catch (IOException e) {
							e.printStackTrace();
							
							pendingTask = null;
							pendingItem = null;		
							
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										
								    	// Give up on track info
										if (audioItem.hasUrl()) {
											showTrackInfo(audioItem, TrackMetadata.empty());
								    	}
									}
									
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						
						pendingTask = remoteInfoTask;
						remoteInfoTask.execute(audioItem.uri);
					}
				}
			} else {
				// No pending item, such as after a restore without one, so the spinner is just
				// removed.
				if (handler != null) {
					handler.post(new Runnable() {
	
						@Override
						public void run() {
	                        removeDialog(3);
	                 	}
						
					});
				}
			}

		} 
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Checks the submenu entry that matches the stored shuffle mode and then the stored repeat
		// mode, with repeat OFF as the default entry.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null) {
				MenuItem submodeItem = modeMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submodeItem != null) {
					submodeItem.setChecked(true);
				}
			}
		}
		
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				
				MenuItem submodeItem = modeMenu.findItem(resId);
				if (submodeItem != null) {
					submodeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1 to 3 are the sound groups from requestStorageForSound, and
	 * pendingTrackIndex holds the track. A cancelled request arrives with empty grantResults and
	 * sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(
	        int requestCode, String permissions[], int[] grantResults) {
	    // pendingTrackIndex set by requestStorageForSound names the track; a cancelled prompt
	    // arrives with an empty grantResults array.
	    switch (requestCode) {
	    case 1:
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	        	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	        } 
	        
	        break;
	        
	    case 2:
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	        	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	        } 
	        
	        break;

	    case 3:
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	        	setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	        } 
	        
	        break;
	        
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	    
		// Reset class members in preparation for the next go-around.
		pendingRequestCode = -1;
		// Cleared for every request code, including ones passed to the superclass.
		pendingTrackIndex = -1;
	}
		
	@Override
	protected void onRestart() {
		super.onRestart();
    	
		// Only expandable playlists reload on return: EXPANDED status expands again, SAVED reloads
		// the file with a one-day maximum age.
		if (playlistExpandable) {
    	    AdManager.refresh();
        	
        	PlaylistLoadStatus loadStatus = Audio546909_PlaylistManager.getStatus(this);
			if(loadStatus == PlaylistLoadStatus.EXPANDED) {
				expandPlaylist();
			} else if(loadStatus == PlaylistLoadStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Marks a configuration change in progress; onPause clears it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys written here must match those read in onCreate.
		super.onSaveInstanceState(outState);

    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	
    	outState.putString("LastBad7Html", lastBadUrl);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	// The scroll offset is captured only while the info dialog is visible; otherwise the last
    	// stored value is saved.
    	if (showingTrackInfo && trackInfoView != null) {
	    	// Retain our scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    	
		// Ask for a progress meter
		outState.putBoolean("StartProgressWhenActionReady", progressShowing);
		
		// Ask for a refresh button
		outState.putBoolean("NeedRefreshAction", needRefresh);
		
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the service once, registers three receivers once each, then redraws the controls;
		// onStop undoes each step.
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceBinding = true;
			
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
			// travel with the bind intent.
			Intent playIntent = new Intent("com.norlavan.chineselovesong.audio.action.START", 
										null, 
										Audio546909.this, 
										AudioService.class);
			playIntent.putExtra("com.norlavan.chineselovesong.extra.PLAYER_TYPE", 0);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null, and onStop nulls it after
		// unregistering, so one start and stop pair registers and unregisters it exactly once.
		if (audioServiceReceiver == null) { 
        	IntentFilter filter = new IntentFilter("com.norlavan.chineselovesong.broadcast.STATE_CHANGED");
        	filter.addAction("com.norlavan.chineselovesong.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.norlavan.chineselovesong.broadcast.POSITION_CHANGED");
        	filter.addAction("com.norlavan.chineselovesong.broadcast.TRACK_CHANGED");
        	filter.addAction("com.norlavan.chineselovesong.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
        	}
    	}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norlavan.chineselovesong.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.norlavan.chineselovesong.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	setRingtoneReceiver = new SetRingtoneReceiver();
        	if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        	}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norlavan.chineselovesong.Audio546909.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.norlavan.chineselovesong.Audio546909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.norlavan.chineselovesong.Audio546909.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.norlavan.chineselovesong.Audio546909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.norlavan.chineselovesong.Audio546909.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	playlistManagerReceiver = new PlaylistManagerReceiver();
        	if (playlistManagerReceiver != null) {
        		broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        	}
		}
		
		// Draws the controls from whatever service state is already known, before the connection
		// callback runs.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saving is skipped while the manager is already saving.
		if (playlistExpandable && !Audio546909_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Close the service connection
		if (serviceBound) {
			// Unbinding happens only when bound, and both flags reset so the next onStart binds
			// again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Unregister the receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// These views are nulled so later code looks them up again.
		trackTitleView = null;
		
		seekBar = null;
		
		// Also clears any deferred refresh request.
		hideRefreshing();
	}
	
	@Override
	protected void onToolbarSwatchReady(int rgb, int headerColor) {
		// -1 means no swatch color; the header color is applied either way.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(headerColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}	
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
    		
			if (!"com.norlavan.chineselovesong.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.norlavan.chineselovesong.SetRingtoneService.ERROR".equals(action);
			}
		}
    	
    }
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
    		
			// A loaded playlist replaces the activity's one but keeps the stored shuffle and
			// repeat modes, is handed to the service, redrawn and saved again.
			if ("com.norlavan.chineselovesong.Audio546909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so the check compares the
				// service's playlist with the old one.
				boolean updateService = audioService != null 
					                    && (audioService.getPlaylist() == null
					                       || audioService.getPlaylist().isSamePlaylist(playlist));
			    // Preserve shuffle and repeat mode, while replenishing track list
			    RepeatMode repeatMode = getRepeatMode();
			    ShuffleMode shuffleMode = getShuffleMode();
			    
			    // The manager passes the playlist through a static field rather than through the
			    // intent.
			    Playlist currentPlaylist = Audio546909_PlaylistManager.getCurrentPlaylist();
			    if (currentPlaylist != null) {
			    	playlist = currentPlaylist;
			    	playlist.repeatMode = repeatMode;
			    	playlist.shuffleMode = shuffleMode;

			    	// Done before the list redraws, so the new playlist already points at the
			    	// service's current track.
			    	syncServicePlaylist(playlist);

			    	refreshPlaylistView();

			    	refreshIndicators();
		    	
					savePlaylist();
					
					if (updateService) {
				    	audioService.setPlaylist(playlist);
				    	audioService.trackOffset = 0;
					}
					
					refreshPlaybackUi();
					
					// A paused track of this playlist shows its time steadily.
					if(audioService != null 
						&&  isPlayingPlaylist()
						&& audioService.getPlaybackState() == PlaybackState.Paused) {
					   if(timeBlink != null) {
					      timeBlink.stop();
					   }
					}	
			    }
			} else if ("com.norlavan.chineselovesong.Audio546909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// If the file doesn't exist, expand the base playlist
				expandPlaylist();
			} else if ("com.norlavan.chineselovesong.Audio546909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without saving again, and the refresh indicator is then
				// hidden.
				boolean updateService = audioService != null 
	                   				    && (audioService.getPlaylist() == null
	                   				       || audioService.getPlaylist().isSamePlaylist(playlist));
			   	// Preserve shuffle and repeat mode, while replenishing track list
			    RepeatMode repeatMode = getRepeatMode();
			    ShuffleMode shuffleMode = getShuffleMode();
			    
			    Playlist currentPlaylist = Audio546909_PlaylistManager.getCurrentPlaylist();
			    if (currentPlaylist != null) {
			    	playlist = currentPlaylist;
			    	playlist.repeatMode = repeatMode;
			    	playlist.shuffleMode = shuffleMode;

			    	syncServicePlaylist(playlist);

			    	refreshPlaylistView();

			    	refreshIndicators();
		    	
					if (updateService) {
				    	audioService.setPlaylist(playlist);
				    	audioService.trackOffset = 0;
					}
			    }
					
			    hideRefreshing();
			} else if ("com.norlavan.chineselovesong.Audio546909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.norlavan.chineselovesong.Audio546909.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds an enum constant name; valueOf throws
				// IllegalArgumentException for any other name.
				String errorName = intent.getStringExtra("com.norlavan.chineselovesong.PlaylistManager.extra.STATUS");
				if (errorName != null) {
					PlaylistLoadStatus error = PlaylistLoadStatus.valueOf(errorName);
					switch (error) {
					// Only an expansion error changes the UI, by hiding the refresh indicator.
					case ERROR_EXPANDING:
						hideRefreshing();
						break;
						
					case ERROR_LOADING:
					case ERROR_SAVING:
						// Nothing to do
						break;

					default:
						break;
					}
				}
	        }
		}
    	
    }
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
    	
    }

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			String action = intent.getAction();
    		
			// Ignore broadcasts unless this playlist is the one being played
			if(!isPlayingPlaylist()) { return; }
	    	
			if("com.norlavan.chineselovesong.broadcast.STATE_CHANGED".equals(action)) {
    			String audioStateString = intent.getStringExtra("com.norlavan.chineselovesong.extra.STATE");
    			intent.getIntExtra("com.norlavan.chineselovesong.extra.PLAYER_TYPE", 0);

    			// The STATE extra must name a PlaybackState constant, or valueOf throws.
    			PlaybackState state = PlaybackState.valueOf(audioStateString);
    			switch(state) {
    			// Preparing shows the new title, the pause button and a blinking 0:00.
    			case Preparing:
    				if(audioService != null) {
        		       setTrackTitle(audioService.getNowPlayingText());
    				}
    				
		    	    updatePlayPauseButtons(true);
		    	    
		    	    // Blink the time display
         	        startTimeBlink();
         	 	    
         	 	    if(seekBar != null) {
         	 	       seekBar.setProgress(0);
         	 	    }
         	 	    setCurrentTime("0:00");

					break;
					
    			// Stopped resets the seek bar and time, shows play and blinks, and blanks the
    			// title unless it already reads no_track.
    			case Stopped:
    		        if(seekBar == null) {
     		           seekBar = findViewById(R.id.seekbar);
     		        }
     		        if(seekBar != null) {
     		           seekBar.setProgress(0);
    		        }
     		        setCurrentTime("0:00");
     		     
     		        updatePlayPauseButtons(false);

    		        startTimeBlink();
    		        
    		        if (statusText != null
    	    			&& !statusText.equals(getString(R.string.no_track))) {
        		       setTrackTitle("");
    		        }
    		        
    		        break;
    		        
    			// Playing redraws the whole control row, which also restarts the progress polling.
    			case Playing:
                    refreshPlaybackUi();

    		        updatePlayPauseButtons(true);

    		        startTimeBlink();
    		        
    				break;
    				
    			// Paused shows the play button and a steady time display.
    			case Paused:
     		       updatePlayPauseButtons(false);
     		       
     		       // Show a solid time display
     		       if(timeBlink != null) {
                      timeBlink.stop();
     		       }
    			    
    			   break;

    			default:
    				break;
    			}
    			
	    		// Rows are redrawn after every state change.
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.norlavan.chineselovesong.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null)
				{
					// Defaults to 0 when the extra is missing.
					int seekPos = intent.getIntExtra("com.norlavan.chineselovesong.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if("com.norlavan.chineselovesong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			// Empty text becomes no_track; while stopped with a title other than no_track, the
    			// text is blanked instead.
    			String text = intent.getStringExtra("com.norlavan.chineselovesong.extra.NOW_PLAYING_TEXT");
    			if(text == null 
    			   || text.length() == 0) {
    			   text = getString(R.string.no_track);
    			} else {
    				if (audioService != null 
    					&&  audioService.getPlaybackState() == PlaybackState.Stopped
    					&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
    					text = "";
    				}
    			}
    			
    			setTrackTitle(text);
			} else if (!"com.norlavan.chineselovesong.broadcast.TRACK_CHANGED".equals(action)
					&& "com.norlavan.chineselovesong.broadcast.ERROR".equals(action)) {
	    		// Errors replace the title; TRACK_CHANGED takes no action here.
	    		String error = intent.getStringExtra("com.norlavan.chineselovesong.extra.ERROR_MESSAGE");
	    		if(error != null) {
	    		   setTrackTitle(error);
	    		}
			}
		}
    	
    }
	
	/**
	 * Hands the reloaded playlist to the audio service, keeping its current track.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers set the playlist field to newPlaylist first. If the service holds a different
		// playlist id, nothing changes; otherwise the service's current item is found in the new
		// list, by item then by uri, and becomes its current index before the new list replaces
		// the service's.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetCompareState();
				// A matching service playlist needs no index search; only its playback state is
				// copied below.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when that slot still holds the item
					// being played; otherwise the item is searched for.
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					
					// Example: the service plays the item now at position 4 of the new list, so
					// index 4 becomes current; when it is not found, -1 is not a valid index and
					// the index is left unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's playback state over to the new list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackOffset = 0;
		}
	}
	
	/**
	 * Begins saving the current playlist to a JSON file in the background
	 */
	private void savePlaylist() {
		// The manager reads the playlist from its static field, so it is set before the service
		// starts; a PLAYLIST_SAVED broadcast follows.
		Intent intent = new Intent("com.norlavan.chineselovesong.Audio546909.PlaylistManager.action.SAVE", null,  
				Audio546909.this, Audio546909_PlaylistManager.class);
		intent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME", "Audio546909_playlist.json");
		Audio546909_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
    private static String getEventName() {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
	/**
	 * Only the three RingtoneManager types are valid; any other throws IllegalArgumentException.
	 */
	private String getTypeLabel(int soundType) {
		int resId;
		
		switch (soundType) {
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
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return getString(resId);
	}
	
	/**
	 * Sets the now playing text.
	 * 
	 * @param text The text to display.
	 */
	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so the text still survives in the
		// instance bundle.
		statusText = text;
		
		if(trackTitleView == null) {
		   trackTitleView = findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
		   trackTitleView.setText(text);
		}
	}
	
	private void setTotalTime(String val) {
	    if(totalTimeView == null) {
		   totalTimeView = findViewById(R.id.time_total);
	    }
	    
	    if(totalTimeView != null) {
	       totalTimeView.setText(val);
	    }
	}
	
	private void applyToolbarColor(int headerColor) {
		// -1 resolves the active tint from the toolbar theme's primary color and keeps the
		// previous tint when no toolbar theme is found; any other value is used directly. The
		// inactive tint is derived from the active one through the theme when possible.
		if (headerColor == -1) {
			// Resolve tint from theme 
			int toolbarThemeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				headerColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
				
				activeTint = headerColor;
			}
		} else {
			activeTint = headerColor;
		}
		
		inactiveTint = activeTint;
			
		// Resolve inactive tint from theme 
		int toolbarThemeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveTint = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), activeTint);
		}
		
		// Transport buttons and time labels take the active tint, while the shuffle and repeat
		// toggles start with the inactive tint.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}
	
	/**
	 * Saves the list scroll position and the current track.
	 */
	private void savePlaybackState() {
		// Stores list scroll, playback state and current index in this activity's private
		// preferences, a different file from getPrefs; refreshPlaylistView reads listIndex back.
		if (layoutManager != null) {
		
		    int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		    // NO_POSITION when no row is fully visible, stored as 0.
		    if(scrollIndex == RecyclerView.NO_POSITION) {
			   scrollIndex = 0;
		    }
		    
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if(prefs != null) {
    			SharedPreferences.Editor editor = prefs.edit();
    			if(editor != null) {
    				editor.putInt("listIndex", scrollIndex);
        			if (playlist != null) {
        				editor.putString("playerState", playlist.playbackState.name());
        				editor.putInt("currentTrack", playlist.getCurrentIndex());
        			}
    	        	editor.commit();
    			}
    		}
		}
	}
	

	private void setCurrentTime(String val) {
	    if(currentTimeView == null) {
		   currentTimeView = findViewById(R.id.time_current);
	    }
	    
	    if(currentTimeView != null) {
	       currentTimeView.setText(val);
	    }
	}
	
	private void playTrack(int index) {
    	// The index is moved even when nothing can play; playback starts only when the adapter has
    	// an item at that index and the service is set.
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
    	
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    	
    	if (audioItem != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.trackOffset = 0;
    		audioService.setAutoPlay(false);
		
    		Intent playIntent = new Intent(audioService.getPlayAction(), 
									        null, 
									        this, 
									        audioService.getClass());
    		// The play intent carries only the track index; the playlist is handed over directly.
    		playIntent.putExtra("com.norlavan.chineselovesong.extra.TRACK_INDEX", index);
    		startService(playIntent);
		
    		// Nulled so the next title update looks the view up again.
    		trackTitleView = null;
		
    		// When not bound, the same intent is used to bind, and onServiceConnected redraws the
    		// UI.
    		if (!serviceBound) {
    			serviceBinding = true;
				
    			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    		} else {
    			refreshPlaybackUi();
    		}
    	}
    }

    /**
     * Returns whether the audio service is playing this activity's playlist.
     */
	private boolean isPlayingPlaylist() {
		return audioService != null 
			   && playlist != null 
		       && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
    private boolean canWriteSettings() {    	
    	// Before Android 6.0 WRITE_SETTINGS is granted at install time, so it counts as held.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	return Settings.System.canWrite(this);
    	} else {
    		return true;
    	}
	}
	
	/**
	 * Expands the base playlist in the background and then saves it
	 */
	private void expandPlaylist() {
		// Builds a playlist from key, modes and id without calling withTracks, then asks the
		// manager to fill it from the four resource arrays and save it; a PLAYLIST_EXPANDED
		// broadcast reports the result.
		Intent expandIntent = new Intent("com.norlavan.chineselovesong.Audio546909.PlaylistManager.action.EXPAND", 
				                    null, 
				                    getApplicationContext(), 
				                    Audio546909_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio546909/playlist_989229_677140_546909";
		builder.creation = PlaylistCreation.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		
		Audio546909_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio546909_track_files);
		expandIntent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio546909_track_titles); 
		expandIntent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio546909_track_descriptions); 
		expandIntent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio546909_track_types); 
		expandIntent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.FILENAME", "Audio546909_playlist.json");
		expandIntent.putExtra("com.norlavan.chineselovesong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Show the refresh indicator
		showRefreshing();
	}
	
	private void refreshPlaylistView() {		           
        // Creates the adapter on first use and otherwise passes it the current playlist, then
        // restores the saved scroll position.
        if (recyclerView == null) { return; }

        // Create the adapter if needed, otherwise hand it the current playlist
        if (recyclerView.getAdapter() == null) {
           recyclerView.setAdapter(new PlaylistAdapter(this, 
        		                                       this,
        		                                       this,
        		                                       playlist, 
        		                                       R.layout.audio_list_row_audio546909));
        } else {
        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         	if (adapter != null) {
        	   adapter.setPlaylist(playlist);
        	}
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int scrollIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
			   layoutManager.scrollToPosition(scrollIndex);
			}
		}
        	
    	// Autoplay is handled here when the playlist arrives after the service connected. Example:
    	// AutoPlayTrack 3 plays track 3 only if the service is preparing or paused on another
    	// playlist, and is cleared either way.
    	if (playlist != null && audioService != null) {
    		if (autoPlayTrack < 0) {
    			if (autoPlayPending) {
    				boolean otherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
    				if((audioService.isPreparing())
    				   || (audioService.isPaused() && otherPlaylist)) {
    				   playTrack(0);
    				}
    			
    				autoPlayPending = false;
    			}
    		} else {
    			boolean otherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isPreparing() 
					|| (audioService.isPaused() && otherPlaylist)) {
				   playTrack(autoPlayTrack);
				}
    			
				autoPlayTrack = -1;
    			autoPlayPending = false;
    		}
    	} 
	}
	
	/**
	 * Returns the shared preference instance containing the persistent
	 * shuffle and repeat mode values
	 */
	private SharedPreferences getPrefs() {
		// A named preferences file rather than the activity's own, so modes stored here are shared
		// by any code that opens the same name.
		return getSharedPreferences("com.norlavan.chineselovesong.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private RepeatMode getRepeatMode() {
		// The stored name defaults to OFF, and valueOf throws on an unknown name; the playlist and
		// service fallbacks are used only when the preferences are unavailable.
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	private ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
		ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			playlistMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
			    playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private boolean hasTelephony() {
		// Counts as having telephony when there is no TelephonyManager; only PHONE_TYPE_NONE gives
		// false.
		boolean hasTelephony = true;
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			switch(phoneType) {
			case TelephonyManager.PHONE_TYPE_NONE:
				hasTelephony = false;
				break;
				
			default:
				hasTelephony = true;
				break;
			}
		}
		
		return hasTelephony;
	}
	
	/**
	 * Starts the service that sets the selected track as ringtone, notification or alarm sound.
	 */
	private void setRingtone(int trackIndex, int soundType) {
		// Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and a
		// phone for the ringtone type; only then is the ringtone service started with the item,
		// folder and type.
		String externalStorageState = Environment.getExternalStorageState();
	
		if(Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item != null) {
				    boolean isLiveStream = item.type.isLive();
					if (isLiveStream) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
								                       getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							   && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else { 
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.norlavan.chineselovesong.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.norlavan.chineselovesong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.norlavan.chineselovesong.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio546909.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio546909.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage not available
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					                       getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
		}
	}
    
	/**
	 * Asks the user to grant the WRITE_SETTINGS permission needed to set a ringtone.
	 */
	private void requestWriteSettings(int contextGroup, final int trackIndex) {
		// Stores the request, then asks the user; OK opens the system WRITE_SETTINGS screen for
		// this package with request code 50, and any other exit clears the request.
		pendingRequestCode = contextGroup;
		pendingTrackIndex = trackIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
           new DialogInterface.OnClickListener() {
		
	           @Override
	           public void onClick(DialogInterface dialog, int which) {
	        	   switch(which) {
	        	   case Dialog.BUTTON_NEGATIVE:
	        		   // Reset class members in preparation for the next go-around.
	  		           pendingRequestCode = -1;
	  		           pendingTrackIndex = -1;
	  		    	    
	        		   break;
	        		   
	        	   case Dialog.BUTTON_POSITIVE:
	        		   Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		               intent.setData(Uri.parse("package:com.norlavan.chineselovesong"));
	        		   startActivityForResult(intent, 50);
	        		   
	        		   break;
	        	   
	        	   default:
	        		   // Reset class members in preparation for the next go-around.
	  		           pendingRequestCode = -1;
	  		           pendingTrackIndex = -1;
	  		           
	  		           break;
	        	   }
	           }
	           
           }, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Reset class members in preparation for the next go-around.
		  		pendingRequestCode = -1;
		  		pendingTrackIndex = -1;
			}
			
           });
	}
	
	private void showToast(String text) {
		// Empty or null text shows nothing.
		if(text != null && text.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Starts blinking the current time display
	 */
	private void startTimeBlink() {
		// Needs the time view already looked up; the display starts visible.
		if(timeBlink != null
		   && currentTimeView != null) {
           timeBlink.start();
           currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void refreshIndicators() {
		// Both icons follow the stored modes rather than the playlist's fields.
		updateShuffleIcon(getShuffleMode());
		
		updateRepeatIcon(getRepeatMode());
	}
	
	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call; the controls are live only while the service
		// plays this playlist, and otherwise everything resets to zero with a no_track title.
		seekBar = findViewById(R.id.seekbar);
		if(seekBar != null) {
        	if(audioService != null && isPlayingPlaylist()) {
        		seekBar.setEnabled(true);
        		
        	    if(audioService.hasTrack()) {
        	    	seekBar.setMax(audioService.getDuration());
        	    
        	       // The service's text replaces the title only when there is none yet or it reads
        	       // no_track.
        	       if(trackTitleView == null
        	    	  || statusText == null 
        	          || statusText.equals(getString(R.string.no_track))) {
        	           setTrackTitle(audioService.getNowPlayingText());
        	       }
        	    
                   // Show the current playhead position and set the progress bar
                   int position = audioService.getPosition();
                   String posStr;
                    
                   if(position != -1) {
         	          seekBar.setProgress(position);
         	          posStr = TimeFormatter.format(position);
         	       } else {
         	          seekBar.setProgress(0);
         	          posStr = "0:00";
        	       }
                   setCurrentTime(posStr);
        		    
                   // Show the total duration of the current track
                   int duration = audioService.getDuration();
                   setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
        		    
                   // Starts the one-second polling loop in progressRunnable.
                   if(audioService.isPlaying()) {
            		   // Keep the progress bar updating while we play
                	   seekBar.postDelayed(progressRunnable, 1000);
                   }
        	    } else {
       			   seekBar.setProgress(0);
        	    }
		        
        	    // Respond to user modifications to the playhead
        	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              
			  	   // Only user drags count: they seek only if this playlist is the one playing,
			  	   // but the time label follows the thumb in either case.
			  	   @Override
			  	   public void onProgressChanged(SeekBar bar, int seekPos, boolean fromUser) {
			  		  // Only react to changes made by the user
			  		  if(fromUser && audioService != null) {
				         if(isPlayingPlaylist()) {
				        	audioService.seekTo(seekPos);
				         } 
				         
			          	 setCurrentTime(TimeFormatter.format(seekPos));
			  		  }
			  	   }
			  		
			  	   @Override
			  	   public void onStartTrackingTouch(SeekBar bar) {
			  	   }
			  		
			  	   @Override
			  	   public void onStopTrackingTouch(SeekBar bar) {
			  	   }
			    });
        	    updatePlayPauseButtons(audioService.isPlaying());
        	    
        	} else {
				// Without this playlist playing, the seek bar is disabled and the rows redrawn.
				seekBar.setEnabled(false);
			    seekBar.setProgress(0);
			    
        		updatePlayPauseButtons(false);
			    
			    setCurrentTime("0:00");
			    setTotalTime("0:00");
			    setTrackTitle(getString(R.string.no_track));
			    startTimeBlink();
			    
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
        	}
		}
	}
	
	/**
	 * False for a null url, and for the last url found bad.
	 */
	private boolean isNotLastBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}
    
    /**
     * Brings the cache state of the playlist's tracks in line with the cached files and the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
	
    	/**
    	 * Must be assigned before execute, since doInBackground reads the playlist and both
    	 * services through it.
    	 */
    	Audio546909 activity;
    	
		@Override
	    protected Boolean doInBackground(Void... params) {
			// True when any cache entry changed, which tells onPostExecute to redraw the list.
			boolean adapterDirty = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
	            // Read once up front and applied to every track in the loop.
	            boolean cacheEnabled = CachePolicy.isCacheEnabled();
	            boolean resumeQueued = CachePolicy.shouldResumeQueued();
				
				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist an empty item is used, and each
					// track is compared with it.
					AudioItem current = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
			            AudioItem item = activity.playlist.getItem(i);
			            if (item != null) {
				            String cacheKey = item.uri;
				            
				            boolean currentTrack = item.isSameTrack(current);
				            if (activity.audioCacheService.hasItem(cacheKey)) {
				            	CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
				            	// Pinned entries whose cached file is missing or empty are marked
				            	// unavailable.
				            	if (cacheItem.pinned) {
				            		// Unpin tracks whose cached file is gone
			            	        boolean isTrackReady = cacheEnabled && activity.audioCacheService != null
	    				                		           && cacheItem.file != null 
	    				                		           && cacheItem.file.length() > 0 
			                     		                   && new File(activity.audioCacheService.getCachePath(cacheItem.file)).exists();
	    				            if (!isTrackReady) {
	    				            	activity.audioCacheService.setAvailableIn(cacheKey, false);
  				            		    adapterDirty = true;
	    				            }
				            	} else if (cacheItem.state == ItemState.DOWNLOADED) {
			            	        boolean isDownloadReady = cacheEnabled && activity.audioCacheService != null
	    				                		           && cacheItem.file != null 
	    				                		           && cacheItem.file.length() > 0 
			                     		                   && new File(activity.audioCacheService.getCachePath(cacheItem.file)).exists();
	    				            if (isDownloadReady) {
		    				            activity.audioCacheService.setAvailableIn(cacheKey, true);
	    				            } else {
		    				            activity.audioCacheService.setStatus(cacheKey, ItemState.NONE);
		                            }
				            		
				            		adapterDirty = true;
				            	}
				            	
				            	ItemState state = cacheItem.state;
				            	// Queued downloads restart when the policy allows and the track is
				            	// downloadable and not live.
				            	if (resumeQueued && state == ItemState.QUEUED) {
	    						    if (item.isDownloadable() && !item.type.isLive()) {
				                        activity.audioCacheService.download(item.uri);
	    						    }
				            	} else if ((state == ItemState.PLAYING || state == ItemState.STREAMING)
				            			&& (!currentPlaylist || !currentTrack)) {
				            		// Another track is now being played
				            		activity.audioCacheService.setStatus(cacheKey, ItemState.STOPPED);
			        				adapterDirty = true;
				            	}
				            }
	
				            // The playing track's entry shows STREAMING or PLAYING; when paused it
				            // shows PAUSED; in any other state the loop continues without marking
				            // a change.
				            if (currentPlaylist && currentTrack) {
			            		if(activity.audioService.isPlaying()) {
			            			if (activity.audioService.isStreaming()) {
			            				activity.audioCacheService.setStatus(cacheKey, ItemState.STREAMING);
			            			} else {
				            		    activity.audioCacheService.setStatus(cacheKey, ItemState.PLAYING);
			            			}
			            		} else {
			            			if (!activity.audioService.isPaused()) {
			            				continue;
			            			}
		        				    activity.audioCacheService.setStatus(cacheKey, ItemState.PAUSED);
	            			    } 
		            			adapterDirty = true;
				            }
	        			} 
					}
				} else {
					// Without a service only file availability is checked, with no playback
					// states.
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
			            AudioItem item = activity.playlist.getItem(i);
			            if (item != null) {
				            String cacheKey = item.uri;
				            
				            if (activity.audioCacheService.hasItem(cacheKey)) {
				            	CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
				            	if (cacheItem.pinned) {
				            		// Unpin tracks whose cached file is gone
			            	        boolean isTrackReady = cacheEnabled && activity.audioCacheService != null
	    				                		           && cacheItem.file != null 
	    				                		           && cacheItem.file.length() > 0 
			                     		                   && new File(activity.audioCacheService.getCachePath(cacheItem.file)).exists();
	    				            // A pinned entry whose file exists needs no change and is
	    				            // skipped.
	    				            if (isTrackReady) {
	    				            	continue;
	    				            }
    				            	activity.audioCacheService.setAvailableIn(cacheKey, false);
				            	} else {
				            		// Only DOWNLOADED entries are checked; others are skipped
				            		// without marking a change.
				            		if (cacheItem.state != ItemState.DOWNLOADED) {
				            			continue;
				            		}
			            	        boolean isDownloadReady = cacheEnabled && activity.audioCacheService != null
	    				                		           && cacheItem.file != null 
	    				                		           && cacheItem.file.length() > 0 
			                     		                   && new File(activity.audioCacheService.getCachePath(cacheItem.file)).exists();
	    				            if (isDownloadReady) {
		    				            activity.audioCacheService.setAvailableIn(cacheKey, true);
	    				            } else {
		    				            activity.audioCacheService.setStatus(cacheKey, ItemState.NONE);
		                            }
					            }
			            		adapterDirty = true;
				            }
	        			} 
				   	}
				}
			}
			
		    return adapterDirty;
	    }
		
	    @Override
	    protected void onPostExecute(Boolean adapterDirty) {
	    	// Runs on the UI thread; redraws only when not cancelled and something changed.
	    	if (!isCancelled() && adapterDirty && activity.recyclerView != null) {
			    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	    	}
	   }
	   
	   @Override
	   protected void onCancelled() {
	   }
   }
}
