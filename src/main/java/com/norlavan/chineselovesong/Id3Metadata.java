/*
 * Three tag strings with package access and no checks; any of them may stay null.
 */
package com.norlavan.chineselovesong;

/**
 * The ID3 tags of a track.
 */
public class Id3Metadata {
	String artist;
	String album;
	String year;
}
