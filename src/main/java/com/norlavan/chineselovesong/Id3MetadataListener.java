/*
 * A single-method callback, so a lambda or anonymous class can implement it.
 */
package com.norlavan.chineselovesong;

/**
 * Receives the ID3 tags read from a track.
 */
public interface Id3MetadataListener {
	void onId3Metadata(Id3Metadata id3Metadata);
}
