/*
 * An immutable identity (uri, title, description, type) plus mutable tag fields, passed between
 * components as a Parcelable. Two items count as the same track when uri and title match;
 * description, type and tags are ignored.
 */
package com.norlavan.chineselovesong;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a local asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kinds of track in the screens' track type arrays: asset, file, stream and playlist (a
	 * remote M3U list that the playlist builder expands into its tracks).
	 */
	public enum TrackType {
		ASSET, FILE, STREAM, PLAYLIST;

		static TrackType of(String name) {
			// Example: " stream " becomes STREAM. An unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}

		public boolean isLive() {
			return this == STREAM;
		}
	}

	/**
	 * The blank item that empty() returns. Its public tag fields are mutable and shared by every
	 * caller.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads the fields in exactly the order writeToParcel writes them, so the two must
			// change together.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.episode = in.readString();
			item.season = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public final String uri;
	public final String title;
	public final String description;
	public final TrackType type;
	public String artist;
	public String album;
	public String year;
	public String episode;
	public String season;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		// True for two nulls or for one object passed twice, and false when only one of them is
		// null.
		return a == b || (a != null && a.isSameTrack(b));
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && uri.equals(other.uri) && title.equals(other.title);
	}

	public boolean hasUrl() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	public boolean isLocalAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * Only a remote file can go into the download cache.
	 */
	public boolean isDownloadable() {
		return type == TrackType.FILE && hasUrl();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// type.name() means an item with a null type cannot be parcelled.
		out.writeString(type.name());
		// The tag fields may be null; writeString carries null through and readString gives it
		// back.
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(episode);
		out.writeString(season);
	}
}
