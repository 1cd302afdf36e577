/*
 * Points a MediaMetadataRetriever at the asset's byte range within its file and lets the inherited
 * read method extract the metadata. The listener passed to either constructor goes straight to
 * MetadataLoader.
 */
package com.norlavan.chineselovesong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a local asset track.
 */
class AssetInfoTask extends MetadataLoader<AssetFileDescriptor> {
	AssetInfoTask(MetadataListener listener) {
		super(listener);
	}

	AssetInfoTask(AsyncTaskListener listener) {
		super(listener);
	}

	@Override
	TrackMetadata load(AssetFileDescriptor asset) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return read(retriever);
		} finally {
			// The finally block releases the retriever and closes the descriptor on success and on
			// failure, so the caller must not use the descriptor afterwards.
			retriever.release();
			asset.close();
		}
	}
}
