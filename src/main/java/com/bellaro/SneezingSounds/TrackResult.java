/*
 * Wraps a nullable TrackInfo so an untagged file differs from a failed read.
 */
package com.bellaro.SneezingSounds;

/**
 * The result of a TrackRequest: the TrackInfo read, or null when the file has no tags.
 */
final class TrackResult
	{
	final TrackInfo trackInfo;

	TrackResult(TrackInfo trackInfo)
		{
		this.trackInfo = trackInfo;
		}
	}
