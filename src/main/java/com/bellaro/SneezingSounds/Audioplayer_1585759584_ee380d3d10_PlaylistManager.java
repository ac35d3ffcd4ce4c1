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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Progress is
 * written to shared preferences so other components can poll it through readStatus, isLoading,
 * isSaving and isExpanding. CANCEL is handled in onStartCommand so it can reach work that is
 * already running.
 */
public class Audioplayer_1585759584_ee380d3d10_PlaylistManager extends IntentService {
  public static String getPackagePrefix() {
    // The action constants below begin with this prefix. The EXTRA_ keys do not; they use a
    // shorter prefix of their own.
    return "com.bellaro.SneezingSounds.Audioplayer_1585759584_ee380d3d10.PlaylistManager.";
  }
  /** @var status the PlaylistStatus of this PlaylistManager */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** @var broadcastManager the local broadcast manager */
  private LocalBroadcastManager broadcastManager;

  /** @var cancelled a boolean which, if true, directs the PlaylistManager to cancel its work as soon as it is able to do so */
  private volatile boolean cancelled;

  /** @var loader an object that encapsulates the logic for loading and saving a Playlist */
  private volatile Playlist.PlaylistFile loader;

  /** @var expander an object that encapsulates the logic for expanding a Playlist with the tracks listed in resources */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * @var currentPlaylist the playlist that is currently being worked on
   *
   * Access to this static Playlist is via the static method getCurrentPlaylist.
   * It is updated when a playlist is loaded or expanded, or via setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * @var PLAYLIST_MANAGER_PKG the name under which the PlaylistManager keeps its preferences
   */
  static final String PLAYLIST_MANAGER_PKG =
    "com.bellaro.SneezingSounds.Audioplayer_1585759584_ee380d3d10.PlaylistManager";

  /** @var PLAYLIST_MANAGER_STATUS the preferences key under which the status is stored */
  static final String PLAYLIST_MANAGER_STATUS = "STATUS";

  static final String ACTION_LOAD =
    "com.bellaro.SneezingSounds.Audioplayer_1585759584_ee380d3d10.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND =
    "com.bellaro.SneezingSounds.Audioplayer_1585759584_ee380d3d10.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE =
    "com.bellaro.SneezingSounds.Audioplayer_1585759584_ee380d3d10.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL =
    "com.bellaro.SneezingSounds.Audioplayer_1585759584_ee380d3d10.PlaylistManager.action.CANCEL";

  static final String ACTION_PLAYLIST_LOADED =
    "com.bellaro.SneezingSounds.Audioplayer_1585759584_ee380d3d10.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED =
    "com.bellaro.SneezingSounds.Audioplayer_1585759584_ee380d3d10.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_EXPANDED =
    "com.bellaro.SneezingSounds.Audioplayer_1585759584_ee380d3d10.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String ACTION_PLAYLIST_SAVED =
    "com.bellaro.SneezingSounds.Audioplayer_1585759584_ee380d3d10.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String ACTION_PLAYLIST_MANAGER_ERROR =
    "com.bellaro.SneezingSounds.Audioplayer_1585759584_ee380d3d10.PlaylistManager.broadcast.ERROR";

  /**
   * Senders must use these constants as they are, not build the keys from getPackagePrefix,
   * because the prefixes differ.
   */
  static final String EXTRA_FILENAME = "com.bellaro.SneezingSounds.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE = "com.bellaro.SneezingSounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS = "com.bellaro.SneezingSounds.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = "com.bellaro.SneezingSounds.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID = "com.bellaro.SneezingSounds.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.bellaro.SneezingSounds.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.bellaro.SneezingSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.bellaro.SneezingSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.bellaro.SneezingSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** @var PLAYLIST_MAX_AGE the default maximum age of a loaded playlist in milliseconds (one day) */
  static final long PLAYLIST_MAX_AGE = 86400000L;

  /**
   * loadIntent
   *
   * This method creates and returns an Intent which, if passed into the
   * PlaylistManager's onHandleIntent method, will direct that PlaylistManager
   * to load the Playlist with the specified filename asynchronously.
   *
   * @param context the context associated with this Intent
   * @param filename the filename of the Playlist to be loaded
   * @return the Intent that will direct the PlaylistManager to load the
   *   specified Playlist asynchronously
   */
  static Intent loadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD,
      null,
      context,
      Audioplayer_1585759584_ee380d3d10_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist. The one-day PLAYLIST_MAX_AGE
    // applies only when this extra is absent.
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }

  /**
   * getCurrentPlaylist
   *
   * This method returns the playlist that is currently being worked on.
   *
   * @return the current Playlist
   */
  static Playlist getCurrentPlaylist() {
    // Assigned on the worker thread after a successful load or expand, and by setCurrentPlaylist.
    // Null until one of these has happened.
    return currentPlaylist;
  }

  /**
   * (static) setCurrentPlaylist
   *
   * Sets the Playlist that is currently being worked on to the specified value.
   *
   * @param p the new value of currentPlaylist
   */
  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * isLoading
   *
   * This method returns true iff the current PlaylistStatus is such that a Playlist
   * will soon be loaded or expanded.
   *
   * @param contextWrapper a ContextWrapper that allows access to application preferences
   * @return true iff the current PlaylistStatus is such that a playlist will soon be loaded
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

    // EXPANDING also counts as loading here, and isSaving counts it as saving too, because an
    // expand can end in a save.
    return status == PlaylistStatus.LOADING
      || status == PlaylistStatus.EXPANDING;
  }

  /**
   * isSaving
   *
   * This method returns true iff the current PlaylistStatus is such that a Playlist
   * will soon be saved or expanded or both.
   *
   * @param contextWrapper a ContextWrapper that allows access to application preferences
   * @return true iff the current PlaylistStatus is such that a playlist will soon be saved or expanded
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);

    return status == PlaylistStatus.SAVING
      || status == PlaylistStatus.EXPANDING;
  }

  /**
   * isExpanding
   *
   * This method returns true iff the current PlaylistStatus is such that the
   * current Playlist's sounds are in the process of being expanded.
   *
   * @param contextWrapper a ContextWrapper that allows access to application preferences
   * @return true iff the current PlaylistStatus is such that the current Playlist's sounds are in the
   *   process of being expanded
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * readStatus
   *
   * This method returns the current status of the PlaylistManager by reading it from the
   * current application's shared preferences, if available.
   *
   * @param contextWrapper a ContextWrapper that allows access to application preferences
   * @return the PlaylistStatus of the current Playlist
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    // Returned when the key has never been written.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
      PLAYLIST_MANAGER_PKG, Context.MODE_PRIVATE);

    if (sharedPreferences != null) {
      if (sharedPreferences.contains(PLAYLIST_MANAGER_STATUS)) {
        // valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
        // constant. Stored names therefore have to stay in step with the enum.
        status = PlaylistStatus.valueOf(
          sharedPreferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /**
   * Constructor
   */
  public Audioplayer_1585759584_ee380d3d10_PlaylistManager() {
    super(Audioplayer_1585759584_ee380d3d10_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this manager, so no intent may be handled before onCreate has
    // run.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel any loading that is still in progress, unless the playlist is being saved
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
      // A loader that is writing is left alone while status is SAVING, so a save in progress is
      // not marked cancelled.
      loader.state = Playlist.PlaylistFile.State.CANCELLED;
    }

    // Cancel any expanding that is still in progress
    if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      // onStartCommand runs on the main thread before the intent is queued. That lets CANCEL reach
      // the loader or expander while onHandleIntent is still busy with an earlier intent.
      if (ACTION_CANCEL.equals(action)) {
        // Nothing in this class sets cancelled back to false. Every later LOAD or EXPAND handled
        // by this instance therefore reports cancellation.
        cancelled = true;

        // If a playlist is being loaded, cancel the loading
        if (loader != null) {
          loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        // If a playlist is being expanded, cancel the expanding
        if (expander != null) {
          expander.cancel();
        }

        // Cancel the service itself
        stopSelf();
      }
    }

    // The CANCEL intent is still queued here. When it later reaches onHandleIntent, that method
    // ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Collect the intent's action and parameter values if they're available,
    // then act upon the action and parameter values to conduct the PlaylistManager's work
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // Notify the environment that it's not a good time to stop or restart the PlaylistManager
        updateStatus(PlaylistStatus.LOADING);

        // Load the playlist whose file name is indicated by the intent into currentPlaylist
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, PLAYLIST_MAX_AGE);

        // A null or empty filename gives ERROR_LOADING. The error broadcast then has no filename
        // extra.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);

          // && binds tighter than ||, so each null check guards its own isCancelled call. The
          // expander is a field, so a cancelled earlier EXPAND also makes this load report as
          // cancelled.
          if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
            // Notify the environment that the playlist-loading actions have been cancelled
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            if (playlist != null) {
              // Broadcast the loaded playlist-related data via intent for use by other components
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast, so receivers that call getCurrentPlaylist get the
                // new playlist. Set only on success.
                currentPlaylist = playlist; // side-effect
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            }
            else {
              // Notify the environment that the playlist-loading actions have NOT completed successfully
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Here status is whatever loadPlaylist left. That is STALE, NOT_FOUND or
              // ERROR_LOADING, or still LOADING if the read was cancelled or failed without an
              // exception.
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
        }
        else {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        Playlist playlist = null;
        Playlist playlistExpanded = null;

        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String filename = null;
        boolean save = false;

        // Notify the environment that the playlist is being expanded
        updateStatus(PlaylistStatus.EXPANDING);

        // EXPAND works on currentPlaylist. Without an earlier load or setCurrentPlaylist it ends
        // in ERROR_EXPANDING with no ids in the broadcast.
        playlist = getCurrentPlaylist();
        String playlistId = null;

        if (playlist != null) {
          playlistId = playlist.id;
          // Read the resource ids and the save option from the intent
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename turns saving off. A null filename with the save flag set
          // reaches savePlaylist, which reports ERROR_SAVING.
          save = "".equals(filename) ? false : intent.getBooleanExtra(
            EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else {
            if (playlist != null) {
              Resources resources = getResources();

              if (resources != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                if (expander != null) {
                  // All four resource ids must be supplied. Their default of 0 names no resource,
                  // so getStringArray throws Resources.NotFoundException.
                  String files[] = resources.getStringArray(filesResId);
                  String titles[] = resources.getStringArray(titlesResId);
                  String descriptions[] = resources.getStringArray(descriptionsResId);
                  String trackTypes[] = resources.getStringArray(trackTypesResId);

                  // Copy the playlist's settings into the expander, then expand the playlist
                  expander.flags = playlist.flags;
                  expander.mode = playlist.mode;
                  expander.position = playlist.position;
                  expander.extras = playlist.extras;
                  playlistExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // Check to see whether the expanding was cancelled. If it was, return.
          if (expander != null && expander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if (playlistExpanded != null) {
              // Notify the environment that the playlist-expanding actions completed successfully
              updateStatus(PlaylistStatus.EXPANDED);

              // Hand the playlist over to the AudioService
              AudioService.onPlaylistExpanded(playlistExpanded);

              // Broadcast the expanded playlist-related data via intent for use by other components
              if (playlistExpanded != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast and before the optional save, so receivers see the
                // expanded playlist.
                currentPlaylist = playlistExpanded; // side-effect
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                broadcastManager.sendBroadcast(broadcast);
              }

              // Save the playlist if need be
              if (save) {
                // Runs after the EXPANDED broadcast. Status then moves on to SAVING, then SAVED or
                // ERROR_SAVING.
                savePlaylist(playlistExpanded, filename);
              }
            }
            else {
              updateStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Saves whatever currentPlaylist holds. A null playlist or a missing or empty filename
        // ends in ERROR_SAVING.
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Note: cancellation is done via the onStartCommand method, not the onHandleIntent method
      }
    }
  }

  /**
   * loadPlaylist
   *
   * Loads the file identified by the specified filename as a Playlist if possible.
   * The Playlist is not loaded if it is older than the specified maximum age in
   * milliseconds.
   *
   * @param filename the name of the file from which to load the Playlist
   * @param maxAge the maximum age of the Playlist data in milliseconds, or 0 if none
   * @return the loaded Playlist if there is one, else null
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    // Kept in a field rather than a local so onStartCommand and onDestroy can cancel the read in
    // progress.
    loader = new Playlist.PlaylistFile();
    Playlist playlist = null;

    if (loader != null) {
      try {
        // Taken before the read, so the age is measured from when the request began.
        long now = System.currentTimeMillis();
        loader.readFile(this, filename);

        // On cancel or failure null is returned and status is left as the caller set it, LOADING.
        if (!loader.isCancelled()) {
          if (!loader.hasFailed()) {
            // The file's age in ms. With maxAge 86400000, a file modified 90000000 ms ago is STALE
            // and null is returned. A negative age, meaning a modification time in the future, is
            // also treated as stale.
            long age = now - loader.lastModified;

            if (maxAge > 0 && (age < 0 || age > maxAge)) {
              updateStatus(PlaylistStatus.STALE);
            }
            else {
              playlist = loader.readPlaylist(this);

              // Notify the environment that the playlist-loading actions have completed successfully
              updateStatus(PlaylistStatus.FRESH);

              // Hand the playlist over to the AudioService
              AudioService.onPlaylistLoaded(playlist);
            }
          }
        }
      }
      catch (FileNotFoundException e) {
        // This catch must come before the IOException catch because FileNotFoundException is its
        // subclass.
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * savePlaylist
   *
   * Saves the specified playlist to a file with the specified file name if possible,
   * and updates the PlaylistManager's status as the operation progresses.
   *
   * @param p the playlist to be saved
   * @param filename the name of the file to which to save the playlist
   */
  private void savePlaylist(Playlist p, String filename) {
    // A null playlist or a null or empty filename skips the write and falls through to the error
    // path.
    if (p != null && filename != null && !"".equals(filename)) {
      // Notify the environment that the playlist-saving actions are about to begin
      updateStatus(PlaylistStatus.SAVING);

      // Save the playlist
      loader = new Playlist.PlaylistFile(p);

      if (loader == null) {
        return;
      }

      try {
        loader.write(this, filename);
        // SAVED is written only after write returns without an exception. The return below then
        // skips the error path.
        updateStatus(PlaylistStatus.SAVED);

        // Broadcast the saved playlist data via intent for use by other components
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Reached both for invalid arguments and for a failed write.
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * updateStatus
   *
   * Updates the PlaylistManager's private status attribute to the specified new value,
   * and writes the PlaylistManager's status to the current application's shared
   * preferences.
   *
   * @param status the new status of the PlaylistManager
   */
  private void updateStatus(PlaylistStatus status) {
    // Update the status attribute in memory
    this.status = status;

    // Write the status to application preferences
    writeStatus(PLAYLIST_MANAGER_STATUS, status);
  }

  /**
   * broadcastError
   *
   * Broadcasts an Intent of type ACTION_PLAYLIST_MANAGER_ERROR
   *
   * @param filename the name of the playlist file with which an error occurred
   * @param playlistId the id of the playlist with which an error occurred
   */
  private void broadcastError(String filename, String playlistId) {
    // Notify the environment that the playlist actions have NOT completed successfully
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the in-memory status, so updateStatus must always be called before broadcastError.
    broadcast.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * broadcastPlaylistSaved
   *
   * Broadcasts an Intent of type ACTION_PLAYLIST_SAVED
   *
   * @param filename the name of the playlist file that was saved
   */
  private void broadcastPlaylistSaved(String filename) {
    // Notify the environment that the playlist has been saved
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * writeStatus
   *
   * This method writes the specified PlaylistStatus to the current application's
   * shared preferences.
   *
   * @param key the key with which the specified status is to be mapped in preferences
   * @param status the status of the PlaylistManager to be written as a side-effect
   */
  private void writeStatus(String key, PlaylistStatus status) {
    // Same file name and mode as readStatus, so both sides share the one preferences file.
    SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PKG, Context.MODE_PRIVATE);

    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();

      if (editor != null) {
        // Write the status to application preferences
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the stored status is current by the
        // time any following broadcast is sent.
        editor.commit();
      }
    }
  }

}
