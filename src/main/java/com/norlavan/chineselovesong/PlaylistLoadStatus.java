/*
 * Stages and outcomes of a manager's load, expand and save work: in-progress states, successes,
 * and an error or cancel state for each.
 */
package com.norlavan.chineselovesong;

/**
 * What a playlist manager last did with its playlist. The managers store it by name in their
 * preferences and send it with their broadcasts.
 */
public enum PlaylistLoadStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	/** Loaded from a file younger than the maximum age. */
	FRESH,
	/** The file was older than the maximum age, so it was not used. */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	ERROR_SAVING,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	EXPANDED,
	SAVED
}
