/*
 * Holds a track list with a current index and a shuffle permutation, and moves through it under
 * shuffle and repeat rules. advance and previous map between play positions and track indexes
 * through order. PlaylistBuilder turns index-aligned resource arrays into tracks, fetching remote
 * M3U lists over HTTP; its volatile state lets another thread cancel it, and build copies the
 * gathered tracks into a new Playlist. PlaylistLoader writes every field, the shuffle order and
 * the current index to a JSON file and reads them back, so a restored playlist resumes the same
 * track in the same shuffled sequence.
 */
package com.norlavan.chineselovesong;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a shuffle order and a repeat mode. The screens
 * build it from their resource arrays (PlaylistBuilder), the playlist managers save it to and load
 * it from a JSON file (PlaylistLoader), and AudioService plays it.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistCreation { AUTOMATIC }

	/**
	 * MANUAL is a press of previous or next; TRACK_END is the player reaching the end of a track.
	 */
	public enum PlaylistTrigger { MANUAL, TRACK_END }

	/**
	 * The last pair that matches compared and its answer; resetCompareState clears it, since a
	 * playlist's current index can change between two comparisons.
	 */
	private static Playlist comparedPlaylist;
	private static Object comparedWith;
	private static boolean comparedResult;

	String playlistId;
	String title;
	/** Asset folder that local tracks are opened from, when set. */
	String folder;
	String description;
	String album;
	String artist;
	String genre;
	String sourceDir;
	String baseUrl;
	String extension;
	String format;
	PlaylistCreation creation;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/** The player's state when the screen last handed this playlist to the audio service. */
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Stored as given; build and toPlaylist both pass lists that nothing else holds.
	 */
	private final List<AudioItem> items;
	/** Track indexes in the order that shuffle plays them. */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
	 */
	private int currentIndex = -1;

	/**
	 * Order starts as the identity, so three tracks give [0, 1, 2] and unshuffled play matches the
	 * track order.
	 */
	private Playlist(List<AudioItem> items) {
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	/**
	 * Whether the screen's track types hold a remote playlist: such a list is expanded by its
	 * playlist manager in the background instead of being built on the main thread.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Stops at the shorter array. An entry counts only when it is typed playlist and its file
		// entry is non-empty.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears what matches remembers of its last comparison.
	 */
	static void resetCompareState() {
		comparedPlaylist = null;
		comparedWith = null;
	}

	public int size() {
		return items.size();
	}

	/**
	 * Two playlists are the same when they have the same id, whatever tracks they hold now.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	/**
	 * True when the other object is this playlist, or the same playlist holding the same tracks in
	 * the same order with the same current track.
	 */
	public boolean matches(Object other) {
		// Recomputes only when this pair differs from the cached one, so repeated calls with the
		// same two objects return the stored answer without walking the tracks.
		if (comparedPlaylist != this || comparedWith != other) {
			comparedResult = other == this;
			if (!comparedResult && other instanceof Playlist) {
				Playlist playlist = (Playlist) other;
				// Id, current index and size are checked before the per-track loop, which stops at
				// the first differing track.
				comparedResult = isSamePlaylist(playlist) && playlist.currentIndex == currentIndex
						&& playlist.size() == size();
				for (int i = 0; comparedResult && i < size(); i++) {
					comparedResult = items.get(i).isSameTrack(playlist.items.get(i));
				}
			}
			comparedPlaylist = this;
			comparedWith = other;
		}
		return comparedResult;
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares the shuffle permutations element by element.
		return other != null && order.equals(other.order);
	}

	/**
	 * Draws a new shuffle order.
	 */
	public void reshuffle() {
		// Only the permutation changes; items and currentIndex stay, so the current track is kept
		// but its play position moves.
		Collections.shuffle(order);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Any other out-of-range value is ignored, leaving the old index.
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, so no row is marked when nothing is playing.
		return index != -1 && index == currentIndex;
	}

	/**
	 * The key the download cache keeps the track under.
	 */
	public String getTrackKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Exact string match on uri, unlike indexOf, which uses isSameTrack.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. At the end of a track, repeat one stays on it; past
	 * the last track, only repeat all goes back to the first. Returns false when there is no next
	 * track, and the current track stays.
	 */
	public boolean advance(PlaylistTrigger trigger) {
		if (items.isEmpty()) {
			return false;
		}
		// Repeat one holds only at a natural track end. A manual next still moves on, and with no
		// current track it falls through to start playing.
		if (trigger == PlaylistTrigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// With no current track, position -1 makes the next step land on play position 0. Example:
		// shuffle order [2, 0, 1] and current track 0 give position 1, so the next track is
		// order[2] = 1.
		int position = currentIndex == -1 ? -1 : playPosition();
		if (position + 1 < items.size()) {
			currentIndex = trackAt(position + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = trackAt(0);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves to the previous track in play order; before the first, only repeat all goes to the
	 * last one.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// No current track is treated as play position 0.
		int position = currentIndex == -1 ? 0 : playPosition();
		if (position > 0) {
			currentIndex = trackAt(position - 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = trackAt(items.size() - 1);
		} else {
			// Before the first position without repeat all, it snaps to the first track in play
			// order and still reports false.
			currentIndex = trackAt(0);
			return false;
		}
		return true;
	}

	private int playPosition() {
		// In shuffle mode, finds the track's place in order by linear search; in sequential mode,
		// play position and track index are the same.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	private int trackAt(int position) {
		// Inverse of playPosition: a play position becomes the track index stored there.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * Makes a playlist: the screens give it their identity and resource arrays, the playlist
	 * managers the source playlist's id and title and the arrays to expand. Each track of type
	 * playlist is a remote M3U list whose entries become the tracks.
	 */
	public static class PlaylistBuilder {
		String key;
		String playlistId;
		String title;
		String description;
		String album;
		String artist;
		String genre;
		String sourceDir;
		String baseUrl;
		String extension;
		String format;
		PlaylistCreation creation;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile so that cancel from another thread is seen by the loops in addTracks and
		 * addRemoteTracks, which check it per entry and per line.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * A builder for a screen's playlist, titled as the screen.
		 */
		public PlaylistBuilder(Context context) {
			// A context that is not an Activity gives a null title. The id is null either way, so
			// isSamePlaylist never matches such a playlist.
			this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
		}

		public PlaylistBuilder(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		public PlaylistBuilder withTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds one track for each entry of the index-aligned arrays, or the entries of a remote
		 * playlist. A list that cannot be fetched fails the build.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only the first call moves PENDING to RUNNING. A builder already FINISHED stays
			// FINISHED, and FAILED or CANCELLED are kept.
			if (state == PlaylistLoader.LoaderState.PENDING) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			// The other three arrays must be at least as long as files, since each is read at the
			// same index.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
				if (type == AudioItem.TrackType.PLAYLIST) {
					try {
						addRemoteTracks(files[i], descriptions[i]);
					} catch (IOException e) {
						e.printStackTrace();
						state = PlaylistLoader.LoaderState.FAILED;
					}
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
			// Only a run that neither failed nor was cancelled ends FINISHED.
			if (state == PlaylistLoader.LoaderState.RUNNING) {
				state = PlaylistLoader.LoaderState.FINISHED;
			}
			return this;
		}

		/**
		 * Reads an M3U list: each "#EXTINF:seconds,title" line names the entry after it, and -1
		 * seconds marks a live stream.
		 */
		private void addRemoteTracks(String url, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds for connecting and ten for each read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(url + " answered " + connection.getResponseCode());
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String entryTitle = null;
				AudioItem.TrackType entryType = AudioItem.TrackType.FILE;
				for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// The title is everything after the first comma. Without a comma the entry
						// is untitled, and its address becomes its title.
						entryTitle = comma < 0 ? null : line.substring(comma + 1);
						entryType = line.startsWith("#EXTINF:-1") ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Relative entries are resolved against the list's own address, so a bare
						// file name points to a file beside the list.
						String entry = new URL(new URL(url), line).toString();
						items.add(new AudioItem(entry, entryTitle != null ? entryTitle : entry, description, entryType));
						// Title and type reset after each entry, so an #EXTINF line applies only
						// to the next address.
						entryTitle = null;
						entryType = AudioItem.TrackType.FILE;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * The playlist, or null when a remote list could not be fetched.
		 */
		public Playlist build() {
			// Only FAILED is refused; a cancelled builder still builds from the tracks gathered so
			// far.
			if (state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			// Copies the tracks, so later addTracks calls do not change the built playlist.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.playlistId = playlistId;
			playlist.title = title;
			// The builder's key becomes the playlist's asset folder.
			playlist.folder = key;
			playlist.description = description;
			playlist.album = album;
			playlist.artist = artist;
			playlist.genre = genre;
			playlist.sourceDir = sourceDir;
			playlist.baseUrl = baseUrl;
			playlist.extension = extension;
			playlist.format = format;
			playlist.creation = creation;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// Shuffle mode starts from a random order; otherwise order stays the identity.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
			return playlist;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	/**
	 * Saves a playlist to a JSON file in the app's files, and loads one back with the file's time.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile for the same cross-thread checks as the builder's state.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was last written, in milliseconds. */
		long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException {
			// Moves from PENDING to RUNNING only; any other earlier state is kept.
			if (state == LoaderState.PENDING) {
				state = LoaderState.RUNNING;
			}
			File file = context.getFileStreamPath(filename);
			if (!file.exists()) {
				state = LoaderState.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			// Read before the contents, so it is the time of the file being parsed.
			timestamp = file.lastModified();
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
				for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
					text.append(line);
				}
				// A cancelled read leaves json unparsed and the state CANCELLED.
				if (!isCancelled()) {
					json = new JSONObject(text.toString());
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(filename + " is not a playlist", e);
			}
			if (state == LoaderState.RUNNING) {
				state = LoaderState.FINISHED;
			}
		}

		/**
		 * The loaded playlist, with the current track it was saved with.
		 */
		public Playlist toPlaylist(Context context) {
			// Must follow a completed load, since it reads json. A missing tracks array gives an
			// empty playlist.
			JSONArray tracks = json.optJSONArray("tracks");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				items.add(new AudioItem(track.optString("uri"), track.optString("title"),
						track.optString("description"), AudioItem.TrackType.of(track.optString("type"))));
			}
			Playlist loaded = new Playlist(items);
			loaded.playlistId = text("playlistId");
			loaded.title = text("title");
			loaded.folder = text("folder");
			loaded.description = text("description");
			loaded.album = text("album");
			loaded.artist = text("artist");
			loaded.genre = text("genre");
			loaded.sourceDir = text("sourceDir");
			loaded.baseUrl = text("baseUrl");
			loaded.extension = text("extension");
			loaded.format = text("format");
			// valueOf throws IllegalArgumentException for a name that no enum value has.
			loaded.creation = json.has("creation") ? PlaylistCreation.valueOf(json.optString("creation")) : null;
			loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			// A saved index outside the loaded tracks is ignored by setCurrentIndex, leaving -1.
			loaded.setCurrentIndex(json.optInt("currentIndex", -1));
			JSONArray order = json.optJSONArray("order");
			// The saved order is used only when it has one entry per track; otherwise the identity
			// order from the constructor stays.
			if (order != null && order.length() == items.size()) {
				for (int i = 0; i < order.length(); i++) {
					loaded.order.set(i, order.optInt(i));
				}
			}
			return loaded;
		}

		private String text(String name) {
			// isNull is true for a missing key and for JSON null, so fields that save left out
			// come back as null rather than an empty string.
			return json.isNull(name) ? null : json.optString(name);
		}

		public void save(Context context, String filename) throws IOException {
			// Set to RUNNING at every start, whatever the earlier state.
			state = LoaderState.RUNNING;
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
				// putOpt drops null values, so those keys are absent from the file.
				JSONObject saved = new JSONObject()
						.putOpt("playlistId", playlist.playlistId)
						.putOpt("title", playlist.title)
						.putOpt("folder", playlist.folder)
						.putOpt("description", playlist.description)
						.putOpt("album", playlist.album)
						.putOpt("artist", playlist.artist)
						.putOpt("genre", playlist.genre)
						.putOpt("sourceDir", playlist.sourceDir)
						.putOpt("baseUrl", playlist.baseUrl)
						.putOpt("extension", playlist.extension)
						.putOpt("format", playlist.format);
				saved.putOpt("creation", playlist.creation != null ? playlist.creation.name() : null);
				saved.put("shuffleMode", playlist.shuffleMode.name());
				saved.put("repeatMode", playlist.repeatMode.name());
				saved.put("currentIndex", playlist.currentIndex);
				// Saved with currentIndex, so a reload resumes the same track in the same shuffled
				// sequence.
				saved.put("order", new JSONArray(playlist.order));
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name()));
				}
				writer.write(saved.put("tracks", tracks).toString());
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unable to write " + filename, e);
			}
			state = LoaderState.FINISHED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}
}
