package com.bellaro.SneezingSounds;

/**
 * Runnable that shows the track dialog without retrieved track information.
 */
final class Audioplayer_1585759584_ee380d3d10$18 implements Runnable
	{
	final Audioplayer_1585759584_ee380d3d10 outer;
	final AudioItem item;
	
	Audioplayer_1585759584_ee380d3d10$18(Audioplayer_1585759584_ee380d3d10 outer, AudioItem item)
		{
		this.outer = outer;
		this.item = item;
		}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run()
		{
		outer.removeDialog(Audioplayer_1585759584_ee380d3d10.DIALOG_TRACK_PROGRESS);
		Audioplayer_1585759584_ee380d3d10.removeTrackInfoTimeout(outer);
		Audioplayer_1585759584_ee380d3d10.stopTrackRequest(outer);
		outer.trackFileName = item.fileName;
		// This path always clears artist, title and album, so the dialog shows only the file name
		// and the item's description.
		outer.trackArtist = "";
		outer.trackTitle = "";
		outer.trackAlbum = "";
		outer.trackNotes = "";
		outer.trackDescription = item.description;

		Audioplayer_1585759584_ee380d3d10.makeTrackText(outer);
		outer.showingDialog = true;
		outer.showDialog(Audioplayer_1585759584_ee380d3d10.DIALOG_TRACK);
		}
	}
