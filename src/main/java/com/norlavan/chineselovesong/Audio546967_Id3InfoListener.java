/*
 * Callback for when the ID3 lookup for an item finishes. It writes the title and description from
 * the item, and the artist, album and year from the tags, into the activity's track info fields.
 * It then refreshes the text and buttons before showing the dialog named by TRACK_INFO_DIALOG_ID.
 */
package com.norlavan.chineselovesong;

/**
 * Fills the track info fields from ID3 tags, dismisses the progress dialog and shows the track
 * info dialog.
 */
final class Audio546967_Id3InfoListener implements Id3MetadataListener {
	final Audio546967 audio;
	final AudioItem item;

	Audio546967_Id3InfoListener(Audio546967 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onId3Metadata(Id3Metadata id3Metadata) {
		// The progress dialog is removed first, so it is gone before the track info dialog
		// appears.
		this.audio.removeDialog(Audio546967.PROGRESS_DIALOG_ID);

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
		this.audio.showDialog(Audio546967.TRACK_INFO_DIALOG_ID);
	}
}
