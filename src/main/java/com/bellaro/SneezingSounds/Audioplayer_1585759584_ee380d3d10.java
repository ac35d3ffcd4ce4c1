/*
 * Shows the playlist's tracks as a grid and, when one is tapped, its info in a dialog. onCreate
 * registers for the PlaylistManager's broadcasts, then shows the current playlist or starts
 * loading the saved one; a failed load starts one expand that also saves. A tap shows a progress
 * dialog, posts TrackInfoTimeout and starts a TrackRequest whose callback moves to the UI thread,
 * fills the track fields, builds trackText and swaps the progress dialog for the track dialog. If
 * the timeout runs first, it removes the progress dialog and shows a toast instead. The static
 * helpers take the activity as a parameter so the nested callback classes can share them.
 */
package com.bellaro.SneezingSounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: a grid of the playlist's tracks; tapping one shows its track info.
 * The playlist comes from Audioplayer_1585759584_ee380d3d10_PlaylistManager, which loads the
 * saved playlist or, on the first start, expands the app's arrays into one and saves it.
 */
public class Audioplayer_1585759584_ee380d3d10 extends Activity
	{
	/** The file the playlist is saved to and loaded from */
	static final String PLAYLIST_FILENAME = "sneezing_sounds.playlist";

	/** The id of the playlist expanded from the app's arrays */
	static final String PLAYLIST_ID = "sneezing_sounds";

	/** The number of columns the grid starts from */
	static final int BASE_SPAN_COUNT = 2;

	/** How long the track info may take before TrackInfoTimeout gives up, in milliseconds */
	static final long TRACK_INFO_TIMEOUT = 10000L;

	/**
	 * Ids for showDialog; the activity keeps the dialog built for an id until removeDialog drops
	 * it.
	 */
	static final int DIALOG_TRACK = 2;
	static final int DIALOG_TRACK_PROGRESS = 3;

	// Set by TrackRequestCallback, TrackDialogWithInfo and TrackDialogWithoutInfo
	String errorMessage;
	String trackFileName;
	String trackArtist;
	String trackTitle;
	String trackAlbum;
	String trackNotes;
	String trackDescription;
	boolean showingDialog;

	/** The track dialog's text, made by makeTrackText */
	String trackText = "";

	/** The running track request, ended by stopTrackRequest or onDestroy */
	TrackRequest trackRequest;

	/**
	 * Bound to the main looper, so TrackInfoTimeout runs on the UI thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept so removeTrackInfoTimeout can remove exactly the runnable that was posted.
	 */
	Runnable trackInfoTimeout;

	/** True from the start of the playlist's load until its answer */
	boolean loadingPlaylist;

	DetachingRecyclerView trackGrid;
	/**
	 * Made with the activity, so it exists before setAdapter and before any playlist arrives.
	 */
	final TrackAdapter adapter = new TrackAdapter();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			// LocalBroadcastManager delivers on the main thread, so the UI can be changed here
			// directly.
			onPlaylistBroadcast(intent.getAction());
			}
		};

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer_grid);

		trackGrid = findViewById(R.id.track_grid);
		trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, BASE_SPAN_COUNT));
		trackGrid.setAdapter(adapter);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Audioplayer_1585759584_ee380d3d10_PlaylistManager.ACTION_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1585759584_ee380d3d10_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1585759584_ee380d3d10_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
		filter.addAction(Audioplayer_1585759584_ee380d3d10_PlaylistManager.ACTION_PLAYLIST_MANAGER_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load below is started, so the load's answer can't arrive unheard;
		// onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// A playlist already held is shown at once, with no load and no broadcast needed.
		Playlist playlist = Audioplayer_1585759584_ee380d3d10_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
			{
			showPlaylist(playlist);
			}
		else
			{
			// Set before the load starts, so its answer finds the flag.
			loadingPlaylist = true;
			startService(Audioplayer_1585759584_ee380d3d10_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
			}
		}

	@Override
	protected void onDestroy()
		{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Stops a running request, so its callback does no further work for this activity.
		stopTrackRequest(this);
		super.onDestroy();
		}

	/**
	 * Acts on the PlaylistManager's broadcasts: shows a loaded or expanded playlist, and expands
	 * the app's arrays when the saved playlist could not be loaded.
	 */
	void onPlaylistBroadcast(String action)
		{
		if (Audioplayer_1585759584_ee380d3d10_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
			|| Audioplayer_1585759584_ee380d3d10_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action))
			{
			loadingPlaylist = false;
			// The broadcast carries only the action; the playlist is always read from the
			// PlaylistManager.
			showPlaylist(Audioplayer_1585759584_ee380d3d10_PlaylistManager.getCurrentPlaylist());
			}
		else if (loadingPlaylist)
			{
			// PLAYLIST_NOT_LOADED or ERROR of the load: expand a template and save it, so a later
			// start loads it
			loadingPlaylist = false;
			// loadingPlaylist is false from here on, so a later NOT_LOADED or ERROR, such as one
			// from this expand, is ignored and at most one expand runs per load.
			Audioplayer_1585759584_ee380d3d10_PlaylistManager.setCurrentPlaylist(
				new Playlist(PLAYLIST_ID, getString(R.string.app_name)));

			Intent intent = new Intent(Audioplayer_1585759584_ee380d3d10_PlaylistManager.ACTION_EXPAND,
				null, this, Audioplayer_1585759584_ee380d3d10_PlaylistManager.class);
			intent.putExtra(Audioplayer_1585759584_ee380d3d10_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
			intent.putExtra(Audioplayer_1585759584_ee380d3d10_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
			intent.putExtra(Audioplayer_1585759584_ee380d3d10_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
				R.array.playlist_descriptions);
			intent.putExtra(Audioplayer_1585759584_ee380d3d10_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
				R.array.playlist_track_types);
			intent.putExtra(Audioplayer_1585759584_ee380d3d10_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
			intent.putExtra(Audioplayer_1585759584_ee380d3d10_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
			startService(intent);
			}
		}

	/**
	 * Lists the playlist's tracks in the grid.
	 */
	void showPlaylist(Playlist playlist)
		{
		if (playlist != null)
			{
			// The adapter takes the playlist's own list, not a copy, and notifyDataSetChanged
			// rebinds every cell.
			adapter.tracks = playlist.tracks;
			adapter.notifyDataSetChanged();
			}
		}

	/**
	 * Shows the progress dialog and starts reading the track's info; TrackInfoTimeout gives up
	 * after TRACK_INFO_TIMEOUT.
	 */
	void showTrackInfo(AudioItem item)
		{
		// Progress dialog first, then the timeout, then the request, so even an answer that comes
		// at once finds a dialog and a timeout to remove.
		showDialog(DIALOG_TRACK_PROGRESS);
		trackInfoTimeout = new TrackInfoTimeout(this);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT);
		// The item goes into the callback so the dialog shown later describes the tapped track.
		trackRequest = new TrackRequest(this, item, new TrackRequestCallback(this, item));
		trackRequest.start();
		}

	@Override
	protected Dialog onCreateDialog(int id)
		{
		if (id == DIALOG_TRACK)
			{
			// setMessage fixes trackText when the dialog is built, so makeTrackText must run
			// before showDialog(DIALOG_TRACK).
			Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setMessage(trackText)
				.setPositiveButton(android.R.string.ok, null)
				.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
				@Override
				public void onDismiss(DialogInterface dialog)
					{
					showingDialog = false;
					// Removing the dialog on dismiss makes the next showDialog build a new one
					// with the new trackText; a kept dialog would show the old text.
					removeDialog(DIALOG_TRACK);
					}
				});
			return dialog;
			}
		else if (id == DIALOG_TRACK_PROGRESS)
			{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			// Indeterminate: a spinner with no progress value.
			dialog.setIndeterminate(true);
			return dialog;
			}

		// Any other id falls to Activity's default, which builds no dialog.
		return super.onCreateDialog(id);
		}

	/**
	 * Hands a TrackResult on, on the main thread: its TrackInfo to TrackDialogWithInfo, a
	 * result without one to TrackDialogWithoutInfo.
	 */
	static void onTrackResult(final Audioplayer_1585759584_ee380d3d10 activity, final AudioItem item,
		final TrackResult result)
		{
		// runOnUiThread runs at once when already on the UI thread and posts otherwise, so the
		// fields and dialogs are only ever touched there.
		activity.runOnUiThread(new Runnable()
			{
			@Override
			public void run()
				{
				if (result.trackInfo != null)
					{
					new TrackDialogWithInfo(activity, item).onTrackInfo(result.trackInfo);
					}
				else
					{
					new TrackDialogWithoutInfo(activity, item).run();
					}
				}
			});
		}

	/**
	 * Removes the pending timeout, so TrackInfoTimeout can't follow a dialog that was shown.
	 */
	static void removeTrackInfoTimeout(Audioplayer_1585759584_ee380d3d10 activity)
		{
		// Removes only the runnable that showTrackInfo posted last.
		activity.handler.removeCallbacks(activity.trackInfoTimeout);
		}

	/**
	 * Makes the track dialog's text from the track fields, leaving out empty ones.
	 */
	static void makeTrackText(Audioplayer_1585759584_ee380d3d10 activity)
		{
		// Fixed order: title, artist, album, file, description, notes. With only title and file
		// set, the text is two lines, each the label, a space and the value; with all empty it is
		// the empty string.
		String[][] lines = {
			{ activity.getString(R.string.track_title), activity.trackTitle },
			{ activity.getString(R.string.track_artist), activity.trackArtist },
			{ activity.getString(R.string.track_album), activity.trackAlbum },
			{ activity.getString(R.string.track_file), activity.trackFileName },
			{ activity.getString(R.string.track_description), activity.trackDescription },
			{ activity.getString(R.string.track_notes), activity.trackNotes } };
		List<String> text = new ArrayList<String>();

		for (String[] line : lines)
			{
			if (!TextUtils.isEmpty(line[1]))
				{
				text.add(line[0] + " " + line[1]);
				}
			}

		activity.trackText = TextUtils.join("\n", text);
		}

	/**
	 * Ends the running track request.
	 */
	static void stopTrackRequest(Audioplayer_1585759584_ee380d3d10 activity)
		{
		// Nulled after stop, so a second call, such as from onDestroy after a dialog was shown,
		// does nothing.
		if (activity.trackRequest != null)
			{
			activity.trackRequest.stop();
			activity.trackRequest = null;
			}
		}

	/**
	 * Callback class to get result information from a track request.
	 */
	static final class TrackRequestCallback implements TrackRequest.Callback
		{
		final Audioplayer_1585759584_ee380d3d10 outer;
		final AudioItem item;
		
		TrackRequestCallback(Audioplayer_1585759584_ee380d3d10 outer, AudioItem item)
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
			// Called on the request's side; onTrackResult moves the work to the UI thread.
			onTrackResult(outer, item, result);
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

	/**
	 * Listener that shows the track dialog with the retrieved track information.
	 */
	static final class TrackDialogWithInfo implements TrackInfoCallback
		{
		final Audioplayer_1585759584_ee380d3d10 outer;
		final AudioItem item;
		
		TrackDialogWithInfo(Audioplayer_1585759584_ee380d3d10 outer, AudioItem item)
			{
			this.outer = outer;
			this.item = item;
			}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
			{
			// Progress dialog and timeout go first, so the timeout can't toast or remove anything
			// once the track dialog is up.
			outer.removeDialog(DIALOG_TRACK_PROGRESS);
			removeTrackInfoTimeout(outer);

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
			// The description always comes from the item, never from trackInfo, and notes are
			// always empty.
			outer.trackDescription = item.description;

			makeTrackText(outer);
			// This flag is set before showDialog(DIALOG_TRACK) so the track dialog opens with it
			// already set.
			outer.showingDialog = true;
			// The request is stopped before the dialog shows, so no later result opens another
			// one.
			stopTrackRequest(outer);
			outer.showDialog(DIALOG_TRACK);
			}
		}

	/**
	 * Runnable that shows the track dialog without retrieved track information.
	 */
	static final class TrackDialogWithoutInfo implements Runnable
		{
		final Audioplayer_1585759584_ee380d3d10 outer;
		final AudioItem item;
		
		TrackDialogWithoutInfo(Audioplayer_1585759584_ee380d3d10 outer, AudioItem item)
			{
			this.outer = outer;
			this.item = item;
			}

		@Override
		public final void run()
			{
			outer.removeDialog(DIALOG_TRACK_PROGRESS);
			removeTrackInfoTimeout(outer);
			// Here the request is stopped before the fields are set, unlike TrackDialogWithInfo;
			// the end state is the same.
			stopTrackRequest(outer);
			outer.trackFileName = item.fileName;
			// This path always clears artist, title and album, so the dialog shows only the file name
			// and the item's description.
			outer.trackArtist = "";
			outer.trackTitle = "";
			outer.trackAlbum = "";
			outer.trackNotes = "";
			outer.trackDescription = item.description;

			makeTrackText(outer);
			outer.showingDialog = true;
			outer.showDialog(DIALOG_TRACK);
			}
		}

	/**
	 * Runnable that closes the track info dialog and reports that the track info could not be retrieved.
	 */
	static final class TrackInfoTimeout implements Runnable
		{
		final Audioplayer_1585759584_ee380d3d10 outer;
		
		TrackInfoTimeout(Audioplayer_1585759584_ee380d3d10 outer)
			{
			this.outer = outer;
			}

		@Override
		public final void run()
			{
			outer.removeDialog(DIALOG_TRACK_PROGRESS);
			// The progress dialog is removed first, and no track dialog follows on this path.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
		}

	/**
	 * The grid's adapter: one cell with the track's title per track; tapping it shows its track info.
	 */
	final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder>
		{
		/**
		 * Empty until showPlaylist, so the grid starts with no cells.
		 */
		List<AudioItem> tracks = new ArrayList<AudioItem>();

		@Override
		public int getItemCount()
			{
			return tracks.size();
			}

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
			return new TrackHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.audioplayer_track_cell, parent, false));
			}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position)
			{
			// Holders are reused, so the item is replaced on each bind and a tap always uses the
			// track the cell now shows.
			holder.item = tracks.get(position);
			holder.title.setText(holder.item.title);
			}

		/**
		 * One cell of the grid.
		 */
		final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener
			{
			final TextView title;
			AudioItem item;

			TrackHolder(View view)
				{
				super(view);
				title = view.findViewById(R.id.track_title);
				view.setOnClickListener(this);
				}

			@Override
			public void onClick(View view)
				{
				// TrackHolder is nested in the activity's inner adapter, so this calls the
				// activity's showTrackInfo.
				showTrackInfo(item);
				}
			}
		}
	}
