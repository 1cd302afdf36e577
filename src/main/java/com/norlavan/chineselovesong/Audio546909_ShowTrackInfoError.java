/*
 * Runnable for a failed track info lookup. The activity serves both as the owner of dialog 3 and
 * as the toast's context.
 */
package com.norlavan.chineselovesong;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a long toast.
 */
final class Audio546909_ShowTrackInfoError implements Runnable {
	final Audio546909 audio;

	Audio546909_ShowTrackInfoError(Audio546909 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
