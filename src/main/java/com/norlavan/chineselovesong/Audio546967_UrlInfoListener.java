/*
 * Callback for a URL metadata lookup. On success it passes the metadata, together with the item
 * given at construction, to the activity's showTrackInfo.
 */
package com.norlavan.chineselovesong;

/**
 * Only -1 and -3 record the URL as bad. Every other code, including 0, is ignored.
 */
final class Audio546967_UrlInfoListener implements UrlInfoTask.Listener {
	final Audio546967 audio;
	final AudioItem item;

	Audio546967_UrlInfoListener(Audio546967 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onUrlInfo(TrackMetadata trackMetadata) {
		this.audio.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onUrlError(String errUrl, int responseCode) {
		switch (responseCode) {
		case -1:
		case -3:
			// The failing URL is stored in lastBadHtml, and each later -1 or -3 failure overwrites
			// it.
			this.audio.lastBadHtml = errUrl;
			break;
		case -5:
		case -4:
		case -2:
		case 0:
		default:
			break;
		}
	}
}
