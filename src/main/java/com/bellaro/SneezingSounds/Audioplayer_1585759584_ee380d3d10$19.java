package com.bellaro.SneezingSounds;

import android.widget.Toast;

/**
 * Runnable that closes the track info dialog and reports that the track info could not be retrieved.
 */
final class Audioplayer_1585759584_ee380d3d10$19 implements Runnable
	{
	final Audioplayer_1585759584_ee380d3d10 outer;
	
	Audioplayer_1585759584_ee380d3d10$19(Audioplayer_1585759584_ee380d3d10 outer)
		{
		this.outer = outer;
		}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run()
		{
		outer.removeDialog(Audioplayer_1585759584_ee380d3d10.DIALOG_TRACK_PROGRESS);
		// The progress dialog is removed first, and no track dialog follows on this path.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
