/*
 * One-method listener that takes a TrackInfo which may be null.
 */
package com.bellaro.SneezingSounds;

/**
 * Receives the TrackInfo of a track, or null when there is none.
 */
interface TrackInfoCallback
	{
	void onTrackInfo(TrackInfo trackInfo);
	}
