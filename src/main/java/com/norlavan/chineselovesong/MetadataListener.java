/*
 * Callback interface for a finished metadata lookup's single result.
 */
package com.norlavan.chineselovesong;

/**
 * Receives what a track info task found; null when the lookup failed.
 */
public interface MetadataListener {
	void onMetadataReceived(TrackMetadata metadata);
}
