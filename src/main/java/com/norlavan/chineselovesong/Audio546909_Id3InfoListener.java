/*
 * Callback for when the ID3 lookup for an item finishes. It writes the title and description from
 * the item, and the artist, album and year from the tags, into the activity's track info fields.
 * It then refreshes the text and buttons and shows dialog 2.
 */
package com.norlavan.chineselovesong;

/**
 * Fills the track info fields from ID3 tags, dismisses dialog 3 and shows dialog 2.
 */
final class Audio546909_Id3InfoListener implements Id3MetadataListener {
	final Audio546909 audio;
	final AudioItem item;

	Audio546909_Id3InfoListener(Audio546909 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onId3Metadata(Id3Metadata id3Metadata) {
		// Dialog 3 is removed first, so it is gone before dialog 2 appears.
		this.audio.removeDialog(3);

		this.audio.clearTrackInfoDialog();
		this.audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty strings for artist, album and year
		// instead of null.
		if (id3Metadata != null) {
			this.audio.trackInfoArtist = id3Metadata.artist;
			this.audio.trackInfoAlbum = id3Metadata.album;
			this.audio.trackInfoYear = id3Metadata.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;

		this.audio.setTrackInfoText();
		this.audio.showingTrackInfo = true;
		this.audio.showTrackInfoButtons();
		this.audio.showDialog(2);
	}
}
