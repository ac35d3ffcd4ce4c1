package com.bellaro.SneezingSounds;

/**
 * Callback class to get result information from a track request.
 */
final class Audioplayer_1585759584_ee380d3d10$16 implements TrackRequest.Callback
	{
	final Audioplayer_1585759584_ee380d3d10 outer;
	final AudioItem item;
	
	Audioplayer_1585759584_ee380d3d10$16(Audioplayer_1585759584_ee380d3d10 outer, AudioItem item)
		{
		this.outer = outer;
		this.item = item;
		}

	/**
	 * Pass the result of the request on to the activity.
	 */
	@Override
	public final void onResult(TrackResult result) 
		{
		Audioplayer_1585759584_ee380d3d10.onTrackResult(outer, item, result);
		}

	@Override
	public final void onError(String error, int responseCode) 
		{
		// Only ERROR_READING and ERROR_OPENING store the message. Any other error is dropped, and
		// errorMessage keeps its earlier value.
		if (responseCode == TrackRequest.ERROR_READING || responseCode == TrackRequest.ERROR_OPENING)
			{
			// Remember the error message in the activity
			outer.errorMessage = error;
			}
		}
	}
