/*
 * Holds one CacheItem per uri in a concurrent map and stores them as a single JSON object keyed by
 * uri, each value holding file, pinned, state and progress. Setters create a record the first time
 * they touch a uri, through itemFor. Getters fall back to defaults (an empty path, NONE, the
 * shared empty CacheItem) and never add one. A StatusListener, when set, hears every state change.
 */
package com.norlavan.chineselovesong;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's records, one CacheItem per track uri, as kept in a cache file. Each download
 * of a track gets a file of its own; the file it replaces is deleted and reported to the
 * DeleteListener.
 */
public class AudioCacheMap {
	interface DeleteListener {
		void onFileDeleted(String uri, String path, boolean success);
	}

	/**
	 * A single shared instance, so anything written into it is seen by every holder of EMPTY.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	StatusListener statusListener;
	DeleteListener deleteListener;

	/**
	 * ConcurrentHashMap lets the services' worker threads and the main thread read and update
	 * records without locking. It rejects null keys, so a null uri throws.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads a cache file that write made.
	 */
	static AudioCacheMap read(File file) throws IOException {
		// The whole file goes into one array sized from its length before any parsing.
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
			AudioCacheMap map = new AudioCacheMap(null);
			// Decoded as UTF-8, the same charset that write encodes with.
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
				String uri = uris.next();
				JSONObject record = json.getJSONObject(uri);
				CacheItem item = new CacheItem();
				item.file = record.getString("file");
				item.pinned = record.getBoolean("pinned");
				// valueOf throws IllegalArgumentException for a state name this enum lacks, and
				// the catch below turns that into an IOException, the same as malformed JSON.
				item.state = CacheItem.ItemState.valueOf(record.getString("state"));
				item.progress = record.getInt("progress");
				map.items.put(uri, item);
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(file + " is not a cache file", e);
		}
	}

	void write(File file) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// Example: a uri whose record has file /x/1_a.mp3, pinned, DOWNLOADED and 5000 ms
				// becomes
				// "uri":{"file":"/x/1_a.mp3","pinned":true,"state":"DOWNLOADED","progress":5000}.
				json.put(entry.getKey(), new JSONObject().put("file", item.file).put("pinned", item.pinned)
						.put("state", item.state.name()).put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// The target is overwritten in place. AudioCacheSaver passes a .part file here and renames
		// it afterwards.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Takes the other map's records over those of this one.
	 */
	void copyFrom(AudioCacheMap other) {
		// putAll replaces the records for uris both maps have and keeps the ones only this map
		// has. The CacheItem objects themselves go in as they are, so a later change through
		// either map shows in both.
		items.putAll(other.items);
	}

	/**
	 * On first use it stores an empty record (no file, not pinned, NONE, 0), so every setter works
	 * on a uri the map has never seen.
	 */
	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	void setProgress(String uri, int progress) {
		itemFor(uri).progress = progress;
	}

	void setStatus(String uri, CacheItem.ItemState status) {
		itemFor(uri).state = status;
		// The listener is told after the new state is stored, so reading it back from the map
		// gives the new value.
		if (statusListener != null) {
			statusListener.onAudioCacheStatusChange(uri, status);
		}
	}

	void setAvailableIn(String uri, boolean available) {
		itemFor(uri).pinned = available;
	}

	boolean isAvailableIn(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.pinned;
	}

	String getFilepathForUri(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri gives an empty path rather than null.
		return item != null ? item.file : "";
	}

	/**
	 * The app's own folder on the external storage, which it may write without a permission.
	 */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.norlavan.chineselovesong/files/audio_cache").getPath();
	}

	/**
	 * A new file for a download of the track, named after its last path segment.
	 */
	String generatePathForUri(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// The prefix is the current time in base 36, so two downloads of the same track get
		// different names unless they start in the same millisecond.
		return new File(getDirectory(), Long.toString(System.currentTimeMillis(), 36) + "_"
				+ (name.length() > 0 ? name : "track")).getPath();
	}

	/**
	 * Points the track at a new file, which is not available until it is downloaded, and deletes
	 * the file that it had.
	 */
	void putFilepathForUri(String uri, String path) {
		CacheItem item = itemFor(uri);
		String previous = item.file;
		item.file = path;
		// A new file holds nothing yet, so the record stops counting as available until the caller
		// pins it again after the download.
		item.pinned = false;
		File previousFile = new File(previous);
		// The old file is deleted only when there was one, it differs from the new path and it
		// still exists. The listener gets the result of delete whether it succeeded or not.
		if (previous.length() > 0 && !previous.equals(path) && previousFile.exists()) {
			boolean deleted = previousFile.delete();
			if (deleteListener != null) {
				deleteListener.onFileDeleted(uri, previous, deleted);
			}
		}
	}

	CacheItem.ItemState getItemState(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.ItemState.NONE;
	}

	CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri gets the shared empty CacheItem, which is not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	boolean hasItem(String uri) {
		return items.containsKey(uri);
	}
}
