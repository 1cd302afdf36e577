/*
 * Opens a remote address with the platform metadata reader and lets the base class turn its tags
 * into TrackMetadata.
 */
package com.norlavan.chineselovesong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a remote file track.
 */
class RemoteInfoTask extends MetadataLoader<String> {
	RemoteInfoTask(MetadataListener listener) {
		super(listener);
	}

	RemoteInfoTask(AsyncTaskListener listener) {
		super(listener);
	}

	@Override
	TrackMetadata load(String url) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return read(retriever);
		} finally {
			// Released in every case, including when setDataSource throws.
			retriever.release();
		}
	}
}
