/*
 * Runnable for a failed track info lookup. The activity serves both as the owner of the progress
 * dialog and as the toast's context.
 */
package com.norlavan.chineselovesong;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports the failure in a long toast.
 */
final class Audio546967_ShowTrackInfoError implements Runnable {
	final Audio546967 audio;

	Audio546967_ShowTrackInfoError(Audio546967 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio546967.PROGRESS_DIALOG_ID);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
