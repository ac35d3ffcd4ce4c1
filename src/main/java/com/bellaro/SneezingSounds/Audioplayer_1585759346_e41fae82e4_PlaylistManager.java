package com.bellaro.SneezingSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService for loading playlists in a background thread and broadcasting when they are loaded.
 */
public class Audioplayer_1585759346_e41fae82e4_PlaylistManager extends IntentService 
	{
	// Static actions
	final private static String ACTION_LOAD = 
			"com.bellaro.SneezingSounds.Audioplayer_1585759346_e41fae82e4.PlaylistManager.action.LOAD";
	final private static String ACTION_EXPAND = 
			"com.bellaro.SneezingSounds.Audioplayer_1585759346_e41fae82e4.PlaylistManager.action.EXPAND";
	final private static String ACTION_SAVE = 
			"com.bellaro.SneezingSounds.Audioplayer_1585759346_e41fae82e4.PlaylistManager.action.SAVE";
	final private static String ACTION_CANCEL = 
			"com.bellaro.SneezingSounds.Audioplayer_1585759346_e41fae82e4.PlaylistManager.action.CANCEL";

	// Static extras
	final private static String EXTRA_FILENAME = 
			"com.bellaro.SneezingSounds.PlaylistManager.extra.FILENAME";
	final private static String EXTRA_FILES_RES_ID = 
			"com.bellaro.SneezingSounds.PlaylistManager.extra.FILES_RES_ID";
	final private static String EXTRA_TITLES_RES_ID = 
			"com.bellaro.SneezingSounds.PlaylistManager.extra.TITLES_RES_ID";
	final private static String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.bellaro.SneezingSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final private static String EXTRA_TRACK_TYPES_RES_ID = 
			"com.bellaro.SneezingSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final private static String EXTRA_MAX_AGE_MILLISECS = 
			"com.bellaro.SneezingSounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final private static String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.bellaro.SneezingSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final private static String EXTRA_STATUS = 
			"com.bellaro.SneezingSounds.PlaylistManager.extra.STATUS";
	final private static String EXTRA_PLAYLIST_ID = 
			"com.bellaro.SneezingSounds.PlaylistManager.extra.PLAYLIST_ID";

	// Static broadcasts
	final private static String BROADCAST_PLAYLIST_LOADED = 
			"com.bellaro.SneezingSounds.Audioplayer_1585759346_e41fae82e4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final private static String BROADCAST_PLAYLIST_EXPANDED = 
			"com.bellaro.SneezingSounds.Audioplayer_1585759346_e41fae82e4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final private static String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.bellaro.SneezingSounds.Audioplayer_1585759346_e41fae82e4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final private static String BROADCAST_PLAYLIST_SAVED = 
			"com.bellaro.SneezingSounds.Audioplayer_1585759346_e41fae82e4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final private static String BROADCAST_ERROR = 
			"com.bellaro.SneezingSounds.Audioplayer_1585759346_e41fae82e4.PlaylistManager.broadcast.ERROR";

	// Local broadcast manager used for broadcasting results
	private LocalBroadcastManager broadcastManager;
	
	// Statics
	private static Playlist currentPlaylist;	// Static cache for currently loaded playlist.
	
	// Data members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Create a new Audioplayer_1585759346_e41fae82e4_PlaylistManager object.
	 */
	public Audioplayer_1585759346_e41fae82e4_PlaylistManager() 
		{
		// IntentService uses this name for its single worker thread, so intents are handled one at
		// a time in arrival order.
		super("Audioplayer_1585759346_e41fae82e4_PlaylistManager");
		}

	/**
	 * Load a playlist asynchronously. Broadcast on success or failure.
	 * @param context the caller's context
	 * @param playlistFileName the filename of the playlist file
	 * @return an intent that can be used to start the IntentService
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName)
		{
		// Construct the intent
		Intent intent = 
				new Intent(
						ACTION_LOAD, null, context, 
						Audioplayer_1585759346_e41fae82e4_PlaylistManager.class);
		
		// Add the extras
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// Zero turns off the age check in loadPlaylist, so any saved playlist is accepted. Without
		// this extra, onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
		}

	/*
	 * Create a PlaylistFile to handle the loading, and call its public method to load the file.
	 * Return the newly loaded playlist.
	 * @param filename		the name of the file to load
	 * @param maxAgeMillisecs	the maximum age to accept a playlist, if positive
	 * @return				the in-memory Playlist object, or null on error
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
		{
		Playlist playlist = null;
		// Replacing the field points onStartCommand and onDestroy at the file operation now in
		// progress.
		loader = new Playlist.PlaylistFile();
		if (loader != null)
			{
			try
				{
				// The time is taken before open, so the time spent opening does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				// A cancelled or failed open throws nothing and sets no status, so the status
				// stays LOADING and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed())
					{
					long age = now - loader.lastModified;
					// Zero or negative accepts any age. Example: with a limit of 86400000 and a
					// timestamp 90000000 ms old, the playlist is STALE. A timestamp in the future
					// gives a negative age, which is also STALE when a limit is set.
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs))
						{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears about the playlist before currentPlaylist is set
						// and before the broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
						}
					else
						{
						setStatus(PlaylistStatus.STALE);
						}
					}
				}
			catch (FileNotFoundException e) 
				{
				setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch (IOException e) 
				{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		
		// Null for stale, not found, I/O error, cancelled or failed loads; the status tells them
		// apart.
		return playlist;
		}

	/**
	 * Get the status of the playlist manager.
	 * @param cw the caller's context
	 * @return the shared playlist status
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw)
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.bellaro.SneezingSounds.Audioplayer_1585759346_e41fae82e4.PlaylistManager", Context.MODE_PRIVATE);
		// A missing key reads as UNKNOWN. A stored string must be a PlaylistStatus constant name,
		// or valueOf throws IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS"))
			{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		return status;
		}
	
	/**
	 * Get the keyPrefix.
	 * @return the keyPrefix
	 */
	public static String getKeyPrefix() 
		{
		// This is the preferences file name plus a trailing dot.
		return "com.bellaro.SneezingSounds.Audioplayer_1585759346_e41fae82e4.PlaylistManager.";
		}

	/**
	 * Set the static current playlist to the given value.
	 * @param playlist the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) 
		{
		Audioplayer_1585759346_e41fae82e4_PlaylistManager.currentPlaylist = playlist;
		}

	/**
	 * Save a playlist to the specified filename.
	 * Broadcast an error if the playlist or filename is null or empty, or if saving fails.
	 * @param playlist the playlist to save
	 * @param filename the filename for the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename)	
		{
		// The status is set before broadcastError because the broadcast carries the current
		// status.
		if (playlist == null || filename == null || filename.equals(""))
			{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
			}

		// Start saving the playlist
		setStatus(PlaylistStatus.SAVING);
		// A new file object is made for each save, so a cancel only reaches this write.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null)
			{
			return;
			}

		try 
			{
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			} 
		catch (IOException e) 
			{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			}
		}

	/**
	 * Set the status of the playlist manager and save it to shared preferences.
	 * @param status the playlist status to set
	 */
	private void setStatus(PlaylistStatus status)
		{
		this.status = status;
		// The status is persisted so that the static getStatus checks can read it from other
		// components without the service instance.
		saveStatus("STATUS", status);
		}
	
	/**
	 * Send broadcast saying what playlist was saved.
	 * @param filename the filename used for the respective playlist
	 */
	private void broadcastPlaylistSaved(final String filename) 
		{
		// Broadcast the filename on success
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
		}

	/*
	 * Save the status to shared preferences, for retrieval by the manager or by the UI.
	 * @param key		the key under which to save the status
	 * @param status	the status to save
	 */
	private void saveStatus(final String key, final PlaylistStatus status)
		{
		SharedPreferences prefs = getSharedPreferences(
				"com.bellaro.SneezingSounds.Audioplayer_1585759346_e41fae82e4.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString(key, status.name());
				// commit writes synchronously, which is fine here because callers run on the
				// worker thread.
				editor.commit();
				}
			}
		}
	
	/*
	 * Send a broadcast that a failure occurred by loading, expanding or saving a playlist. 
	 * @param playlistFilename	filename of the playlist file that failed, or null
	 * @param playlistIdStr		String ID of the playlist that failed to expand, or null
	 */
	private void broadcastError(String playlistFilename, String playlistIdStr)
		{
		// Broadcast the status and playlist filename on failure
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the field at send time, so every caller must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			{
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			}
		if (playlistIdStr != null)
			{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdStr);
			}
		broadcastManager.sendBroadcast(intent);
		}

	/**
	 * Return a reference to the static current playlist.
	 * @return the static current playlist.
	 */
	static Playlist getCurrentPlaylist() 
		{
		return currentPlaylist;
		}

	/**
	 * Return whether the playlist manager is currently expanding a playlist.
	 * @param cw the caller's context
	 * @return whether the playlist manager is currently expanding a playlist
	 */
	static boolean isExpanding(final ContextWrapper cw)
		{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
		}

	/**
	 * Return whether the playlist manager is currently loading a playlist.
	 * @param cw the caller's context
	 * @return whether the playlist manager is currently loading a playlist
	 */
	static boolean isLoading(final ContextWrapper cw)
		{
		PlaylistStatus status = getStatus(cw);
		// EXPANDING counts as loading as well, because an expand may still be running.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}

	/**
	 * Return whether the playlist manager is currently saving a playlist.
	 * @param cw the caller's context
	 * @return whether the playlist manager is currently saving a playlist
	 */
	static boolean isSaving(final ContextWrapper cw)
		{
		PlaylistStatus status = getStatus(cw);
		// EXPANDING counts as saving as well, because an expand can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

	@Override
	public void onCreate() 
		{
		super.onCreate();
		// Set here, before any intent is handled. Broadcasts stay inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		}

	@Override
	public void onDestroy() 
		{
		// While SAVING, a running file operation is left alone. Otherwise a reading or writing
		// loader is marked cancelled.
		if (status != PlaylistStatus.SAVING)
			{
			if (loader != null && (loader.isReading() || loader.isWriting()))
				{
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		
		if (expander != null)
			{
			if (expander.isStarted() || expander.isExpanding())
				{
				expander.cancel();
				}
			}

		super.onDestroy();
		}

	@Override
	protected void onHandleIntent(Intent intent) 
		{
		if (intent == null)
			{
			return;
			}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) 
			{
			// Update the status
			setStatus(PlaylistStatus.LOADING);

			// Get the extras (the maximum age defaults to one day)
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent, which createLoadIntent
			// never allows.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// Verify the playlist filename
			if (filename == null || filename.equals(""))
				{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
				}
			
			// Load the playlist from the filename
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Report cancellation if this or any part of the request has been cancelled
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				}
			else
				{
				if (playlist != null)
					{
					// Broadcast the status and playlist ID on success
					if (playlist != null)
						{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// Save the reference to the in-memory cache
						currentPlaylist = playlist;

						// Get ready to broadcast the playlist ID
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Receivers can call getCurrentPlaylist as soon as this arrives, because
						// the cache was set above.
						broadcastManager.sendBroadcast(i);
						}	
					}
				else
					{
					// Broadcast the status and playlist filename on failure
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING if the
					// open was cancelled or failed without an exception.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					}
				}
			}
		else if (ACTION_EXPAND.equals(action)) 
			{
			// Update the status
			setStatus(PlaylistStatus.EXPANDING);
			
			// Get the current playlist
			final Playlist templatePlaylist = currentPlaylist;
			if (templatePlaylist == null)
				{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
				}
			String playlistIdStr = templatePlaylist.id;	// Remember the playlist ID
			
			// Get the task extras
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns the save off. A null filename with the flag set still
			// reaches savePlaylist, which reports ERROR_SAVING.
			boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// Check for cancellation 
			Playlist playlist = null;
			if (cancelled)
				{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templatePlaylist.id);
				return;
				}
			else if (templatePlaylist == null)
				{
				playlist = null;
				}
			else
				{
				// Get the resources accessor for loading resources
				Resources resources = getResources();
				if (resources != null)
					{
					// The expanded playlist keeps the template's id and name, and the template's
					// other fields are copied over below.
					expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
					if (expander != null)
						{
						// Retrieve resources and expand if successful
						String[] filesArray = resources.getStringArray(filesResId);
						String[] titlesArray = resources.getStringArray(titlesResId);
						String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						String[] trackTypesArray = resources.getStringArray(trackTypesResId);
						
						expander.description = templatePlaylist.description;
						expander.artwork = templatePlaylist.artwork;
						expander.author = templatePlaylist.author;
						expander.category = templatePlaylist.category;
						playlist = 
								expander
								.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
								.build();
						}
					}
				}

			// Check again for cancellation
			if (expander != null && expander.isCancelled())
				{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistIdStr);
				}
			else if (playlist != null)
				{
				// Update the status
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(playlist);
			
				// Broadcast the status and expanded playlist ID on success
				if (playlist != null)
					{
					// Broadcast that the expanded playlist has been loaded
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);

					// Save the reference to the in-memory cache
					currentPlaylist = playlist;
			
					// Broadcast the playlist ID
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
					}
				
				// Save it if the caller requested (after the expanded playlist has been broadcast)
				if (shouldSave) 
					{
					// The save runs only after the EXPANDED broadcast, so the status then moves on
					// to SAVING and SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
					}	
				}
			else
				{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistIdStr);
				}
			} 
		else if (ACTION_SAVE.equals(action)) 
			{
			// savePlaylist sets SAVING again or ERROR_SAVING itself, so this only marks the
			// request as started.
			setStatus(PlaylistStatus.SAVING);
			
			// Save the current static (in memory) playlist
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
		else if (ACTION_CANCEL.equals(action)) 
			{
			// Cancellation is handled in onStartCommand()
			}
		}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
		{
		// This runs on the main thread as soon as the intent arrives, so a cancel reaches the job
		// now running instead of waiting behind it in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			{
			cancelled = true;
			
			// Ask any loading or expanding to stop
			if (loader != null)
				{
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}

			if (expander != null)
				{
				expander.cancel();
				}
			
			// Terminate the service
			stopSelf();
			}
		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
		}

}
