/*
 * Single choice of delivery mode, stored by name in preferences.
 */
package com.norlavan.chineselovesong;

/**
 * How the player gets remote tracks: streamed as they play.
 */
enum PlayerType {
	STREAM
}
