/*
 * Callback taking a cached track's uri and its new item state.
 */
package com.norlavan.chineselovesong;

/**
 * Told when the state of a cached track changes.
 */
public interface StatusListener {
	void onAudioCacheStatusChange(String uri, CacheItem.ItemState status);
}
