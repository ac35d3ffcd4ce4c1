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
		outer.removeDialog(Audioplayer_1585759584_ee380d3d10.DIALOG_TRACK_PROGRESS);
		Audioplayer_1585759584_ee380d3d10.removeTrackInfoTimeout(outer);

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

		Audioplayer_1585759584_ee380d3d10.makeTrackText(outer);
		// This flag is set before showDialog(DIALOG_TRACK) so the track dialog opens with it already set.
		outer.showingDialog = true;
		Audioplayer_1585759584_ee380d3d10.stopTrackRequest(outer);
		outer.showDialog(Audioplayer_1585759584_ee380d3d10.DIALOG_TRACK);
		}
	}
