/*
 * Runs one lookup on AsyncTask's background thread and delivers its outcome on the main thread.
 * doInBackground hands the first argument to the subclass's load and records any IOException or
 * RuntimeException. onPostExecute then reports to whichever listener the constructor set; exactly
 * one of the two is non-null.
 */
package com.norlavan.chineselovesong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base of the tasks that look up a track's info in the background. A MetadataListener gets the
 * metadata, or null when the lookup failed. An AsyncTaskListener gets a list of the metadata and
 * the stream address that answered with an HTML page (null for none), or the error. A cancelled
 * task reports nothing.
 */
abstract class MetadataLoader<Source> extends AsyncTask<Source, Void, TrackMetadata> {
	private final MetadataListener metadataListener;
	private final AsyncTaskListener taskListener;
	private Exception error;
	/** The stream address whose statistics page was an ordinary HTML page. */
	String badUrl;

	MetadataLoader(MetadataListener listener) {
		metadataListener = listener;
		taskListener = null;
	}

	MetadataLoader(AsyncTaskListener listener) {
		metadataListener = null;
		taskListener = listener;
	}

	abstract TrackMetadata load(Source source) throws IOException;

	/**
	 * What the platform's metadata reader gives: the title and bitrate tags, or empty without a
	 * title.
	 */
	static TrackMetadata read(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		if (title == null || title.length() == 0) {
			return TrackMetadata.empty();
		}
		TrackMetadata metadata = new TrackMetadata();
		metadata.songTitle = title;
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		// The bitrate tag is in bit/s, so dividing by 1000 gives kbit/s: "128000" becomes 128. A
		// non-numeric tag throws NumberFormatException, which doInBackground records as the error.
		metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
		return metadata;
	}

	@SafeVarargs
	@Override
	protected final TrackMetadata doInBackground(Source... sources) {
		try {
			// Only the first source is used; a call with none fails with an index exception that
			// is caught below.
			return load(sources[0]);
		} catch (IOException | RuntimeException e) {
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// The metadata listener gets null on failure and never sees the error.
		if (metadataListener != null) {
			metadataListener.onMetadataReceived(metadata);
		} else if (error != null) {
			taskListener.onFailure(new AsyncTaskError(error));
		} else {
			// The list holds the metadata at index 0 and badUrl at index 1; badUrl stays null
			// unless a subclass assigns it.
			taskListener.onSuccess(new AsyncTaskResult(new ArrayList<Object>(Arrays.asList(metadata, badUrl))));
		}
	}
}
