/*
 * Deletes the paths on AsyncTask's background thread and hands one combined result to the callback
 * on the main thread.
 */
package com.norlavan.chineselovesong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether all of them are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onFileDeleteTaskComplete(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path counts as done when delete succeeds or the file is not there. One failure
			// makes the result false, but the loop still tries the rest, and no paths at all gives
			// true.
			success &= file.delete() || !file.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onFileDeleteTaskComplete(success);
	}
}
