/*
 * An immutable value of three tag strings; any may be null, though TrackRequest never builds one
 * with all three null.
 */
package com.bellaro.SneezingSounds;

/**
 * The tags read from a track's file: artist, title and album (each null when the file lacks it).
 */
final class TrackInfo
	{
	final String artist;
	final String title;
	final String album;

	TrackInfo(String artist, String title, String album)
		{
		this.artist = artist;
		this.title = title;
		this.album = album;
		}
	}
