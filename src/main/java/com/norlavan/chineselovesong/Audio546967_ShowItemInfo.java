/*
 * Runnable that removes the progress dialog, resets the track info dialog, fills it from the
 * item's title and description, and shows the dialog named by TRACK_INFO_DIALOG_ID.
 */
package com.norlavan.chineselovesong;

/**
 * Shows track info from the item alone. Artist, album and year are blanked because nothing was
 * fetched.
 */
final class Audio546967_ShowItemInfo implements Runnable {
	final Audio546967 audio;
	final AudioItem item;

	Audio546967_ShowItemInfo(Audio546967 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio546967.PROGRESS_DIALOG_ID);
		this.audio.clearTrackInfoDialog();
		// Unlike the ID3 listener, this shows the buttons before the fields are set.
		// setTrackInfoText still runs only after all fields are filled.
		this.audio.showTrackInfoButtons();
		this.audio.trackInfoTitle = item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;

		this.audio.setTrackInfoText();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio546967.TRACK_INFO_DIALOG_ID);
	}
}
