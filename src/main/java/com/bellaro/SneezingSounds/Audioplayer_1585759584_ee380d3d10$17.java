package com.bellaro.SneezingSounds;

/**
 * Listener that shows the track dialog with the retrieved track information.
 */
final class Audioplayer_1585759584_ee380d3d10$17 implements TrackInfoCallback
	{
	final Audioplayer_1585759584_ee380d3d10 outer;
	final AudioItem item;
	
	Audioplayer_1585759584_ee380d3d10$17(Audioplayer_1585759584_ee380d3d10 outer, AudioItem item)
		{
		this.outer = outer;
		this.item = item;
		}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
		{
		outer.removeDialog(3);	// Track info progress dialog
		Audioplayer_1585759584_ee380d3d10.access$5300(outer);

		// Use retrieved information if available, otherwise leave it empty
		outer.trackFileName = item.fileName;
		
		// A null result leaves the fields as empty strings instead of null, so the dialog always
		// has text to show.
		if (trackInfo != null)
			{
			outer.trackArtist = trackInfo.artist;
			outer.trackTitle = trackInfo.title;
			outer.trackAlbum = trackInfo.album;
			}
		else
			{
			outer.trackArtist = "";
			outer.trackTitle = "";
			outer.trackAlbum = "";
			}
		
		outer.trackNotes = "";
		outer.trackDescription = item.description;

		Audioplayer_1585759584_ee380d3d10.access$5100(outer);
		// This flag is set before showDialog(2) so the track dialog opens with it already set.
		outer.showingDialog = true;
		Audioplayer_1585759584_ee380d3d10.access$5500(outer);
		outer.showDialog(2);	// Track dialog
		}
	}
