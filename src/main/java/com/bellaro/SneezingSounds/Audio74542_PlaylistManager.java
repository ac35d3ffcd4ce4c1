/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, and keeps one
 * static current playlist that other code reads and replaces through static accessors.
 * onHandleIntent picks the work by intent action. LOAD reads a file through a
 * Playlist.PlaylistFile and can reject it by age. EXPAND builds a fuller playlist from four
 * string-array resources through a Playlist.PlaylistExpander and can then save it. SAVE writes the
 * current playlist. Each status change goes through setStatus, which also stores it in shared
 * preferences, and results are reported as local broadcasts; CANCEL requests act in onStartCommand
 * on the main thread.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio74542_PlaylistManager extends IntentService {

  /**
   * Shared by every instance and caller. It is replaced only after a successful load or expansion,
   * or through setCurrentPlaylist, and it is the input to EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;

  /**
   * These four fields are volatile because onStartCommand and onDestroy touch them on the main
   * thread while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFile loader;
  /**
   * Set by a CANCEL request; checked after a load and before an expansion.
   */
  private volatile boolean cancelled;
  /**
   * The last status passed to setStatus; error broadcasts send its name as their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager localBroadcaster;

  public Audio74542_PlaylistManager() {
    super("Audio74542_PlaylistManager");
  }

  /**
   * Builds a LOAD request for startService. It sets a max age of 0 because onHandleIntent
   * otherwise defaults to 86400000 ms, one day.
   */
  static Intent createLoadIntent(final Context context,
      final String fileName) {

    final Intent loadPlistIntent = new Intent(
        "com.bellaro.SneezingSounds.Audio74542.PlaylistManager.action.LOAD",
        null, context, Audio74542_PlaylistManager.class);
    loadPlistIntent.putExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.FILENAME",
        fileName);

    //! a max age of 0 disables the file age check
    loadPlistIntent.putExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0L);

    return loadPlistIntent;
  }

  /**
   * Returns null whenever no playlist is produced: read cancelled or failed, file too old, file
   * missing, or an IOException. Example: with maxAgeMilliSecs 86400000 and a file modified
   * 90000000 ms before checkTime, the age is greater than the max, so the status becomes STALE and
   * null is returned. A negative age also counts as aged, but only when the max is above 0.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
    Playlist loadedPlaylist = null;

    loader = new Playlist.PlaylistFile();

    if (null != loader) {
      try {
        long fileAgeMilliSecs = 0;
        boolean isAged = false;
        final long checkTime = System.currentTimeMillis();

        // The age check below uses loader.lastModified, so it runs only after readFile.
        loader.readFile(this, fileName);

        // On a cancelled or failed read, no status is set here, so the status stays LOADING from
        // onHandleIntent.
        if ((false == loader.isCancelled()) && (false == loader.hasFailed())) {

          fileAgeMilliSecs = checkTime - loader.lastModified;
          isAged = (maxAgeMilliSecs > 0) && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs);

          if (!isAged) {
            loadedPlaylist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here; the PLAYLIST_LOADED broadcast is sent later by
            // onHandleIntent.
            AudioService.onPlaylistLoaded(loadedPlaylist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }

      } catch (FileNotFoundException e) {
        // This catch must precede the IOException one, since FileNotFoundException is a subclass
        // and would otherwise be unreachable.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return loadedPlaylist;
  }

  /**
   * Reads the same preferences file and key that saveStatusPref writes, so any component can see
   * the service's last status. Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {

    PlaylistStatus pl_status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        "com.bellaro.SneezingSounds.Audio74542.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {

      pl_status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return pl_status;
  }

  /**
   * Every action and broadcast string in this class starts with this prefix.
   */
  public static String getActionPrefix() {
    return "com.bellaro.SneezingSounds.Audio74542.PlaylistManager.";
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty name skips the write and reports ERROR_SAVING. The early
   * return after success means the error lines at the end run only on failure.
   */
  private void savePlaylist(final Playlist playlist,
      final String fileName) {

    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {

      setStatus(PlaylistStatus.SAVING);
      // Replacing loader with the writer lets onDestroy see it, and the SAVING status keeps
      // onDestroy from interrupting the write.
      loader = new Playlist.PlaylistFile(playlist);

      if (loader == null) {
        return;
      }

      try {

        loader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);

        broadcastPlaylistSaved(fileName);

        return;

      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(final PlaylistStatus status) {
    // The field is set first so that a following broadcastError sends the new status.
    this.status = status;
    saveStatusPref("STATUS", status);
  }

  private void broadcastPlaylistSaved(final String fileName) {

    final Intent broadcast = new Intent();
    broadcast.setAction("com.bellaro.SneezingSounds.Audio74542.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.FILENAME",
        fileName);

    localBroadcaster.sendBroadcast(broadcast);
  }

  private void saveStatusPref(final String key, final PlaylistStatus status) {

    final SharedPreferences prefs = getSharedPreferences(
        "com.bellaro.SneezingSounds.Audio74542.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus right after this sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Receivers tell failures apart by the STATUS extra. File name and playlist ID are added only
   * when non-null.
   */
  private void broadcastError(final String fileName, final String playlistID) {
    final Intent broadcast = new Intent();
    broadcast.setAction("com.bellaro.SneezingSounds.Audio74542.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.STATUS",
        status.name());

    if (fileName != null)
      broadcast.putExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.FILENAME",
          fileName);

    if (playlistID != null)
      broadcast.putExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.PLAYLIST_ID",
          playlistID);

    localBroadcaster.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These checks read preferences, not the status field, so they work without a reference to the
   * service instance.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as loading as well.
   */
  static boolean isLoading(final ContextWrapper context) {

    final PlaylistStatus pl_status = readStatus(context);
    return ((pl_status == PlaylistStatus.LOADING) || (pl_status == PlaylistStatus.EXPANDING));
  }

  /**
   * EXPANDING counts as saving too, since an expansion can end in a save.
   */
  static boolean isSaving(final ContextWrapper context) {
    final PlaylistStatus pl_status = readStatus(context);
    return ((pl_status == PlaylistStatus.SAVING) || (pl_status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Created before any intent is handled; every broadcast method depends on it.
    localBroadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // interrupt the loader unless a playlist is being saved, and cancel a running expander
    if ((status != PlaylistStatus.SAVING) && (loader != null)
        && (loader.isReading() || loader.isParsing())) {
      loader.state = Playlist.PlaylistFile.State.INTERRUPTED;
    }

    if ((expander != null) && (expander.isExpanding() || expander.isWaiting()))
      expander.cancel();

    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               android.content.Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {

    if (intent != null) {

      final String action = intent.getAction();
      if ("com.bellaro.SneezingSounds.Audio74542.PlaylistManager.action.LOAD".equals(action)) {

        // Recorded before the extras are read, so isLoading is true for the whole load.
        setStatus(PlaylistStatus.LOADING);

        final String fileName = intent.getStringExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.FILENAME");
        // The one-day default applies only when the extra is absent; createLoadIntent always sends
        // 0.
        final long maxAgeMilliSecs = intent.getLongExtra(
            "com.bellaro.SneezingSounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);

        if ((fileName != null) && (!"".equals(fileName))) {

          final Playlist playlist = this.loadPlaylist(fileName, maxAgeMilliSecs);

          // A cancel that arrives during loadPlaylist shows up through the flag or through the
          // interrupted loader. Any of the three signals ends the request with CANCELLED_LOADING,
          // even if a playlist was read.
          if (cancelled || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {

            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);

            return;
          }

          if (playlist != null) {

            if (playlist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction("com.bellaro.SneezingSounds.Audio74542.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist is stored before the broadcast is sent, so a receiver calling
              // getCurrentPlaylist gets it.
              currentPlaylist = playlist;
              broadcast.putExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.FILENAME",
                  fileName);
              broadcast.putExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.PLAYLIST_ID",
                  playlist.id);

              localBroadcaster.sendBroadcast(broadcast);
            }

            return;
          }
          else {

            // The STATUS extra holds what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING after a failed read.
            final Intent broadcast = new Intent();
            broadcast.setAction("com.bellaro.SneezingSounds.Audio74542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast
                .putExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.STATUS",
                    status.name());
            broadcast.putExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.FILENAME",
                fileName);

            localBroadcaster.sendBroadcast(broadcast);
          }
        }
        else {
          // Reached when the FILENAME extra is null or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }

      }
      else if ("com.bellaro.SneezingSounds.Audio74542.PlaylistManager.action.EXPAND".equals(action)) {

        // Expansion starts from currentPlaylist, so a LOAD or setCurrentPlaylist must come first.
        setStatus(PlaylistStatus.EXPANDING);

        // make sure we have a playlist that is currently loaded
        final Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;

        if (playlist != null) {

          // Captured so the error broadcasts after expansion name the playlist that was expanded.
          final String playlistID = playlist.id;
          // get the resID values for string arrays that will be used for
          // expanding the playlist.

          final int files_resID = intent.getIntExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.FILES_RES_ID",
              0);
          final int titles_resID = intent.getIntExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.TITLES_RES_ID",
              0);
          final int descriptions_resID = intent.getIntExtra(
              "com.bellaro.SneezingSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              0);
          final int track_types_resID = intent.getIntExtra(
              "com.bellaro.SneezingSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              0);
          // get the name of the playlist file. It will be overwritten if
          // saveAfterExpanding is set to true.
          final String fileName = intent.getStringExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.FILENAME");
          // An empty name turns saving off. A null name does not, and then savePlaylist reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = (("".equals(fileName)) ? false
              : intent.getBooleanExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false));

          // A cancel that came before this request started ends it before any resources are read.
          if (cancelled) {
            expandedPlaylist = null;

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);

            return;
          }
          else if (playlist != null) {

            Resources rsrcs = getResources();
            if (rsrcs != null) {

              // Stored in the field so onStartCommand and onDestroy can cancel it while expand
              // runs.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

              if (expander != null) {

                // read stringArray values corresponding to the resource IDs
                // passed in
                final String files[] = rsrcs.getStringArray(files_resID);
                final String titles[] = rsrcs.getStringArray(titles_resID);
                final String descriptions[] = rsrcs.getStringArray(descriptions_resID);
                final String track_types[] = rsrcs.getStringArray(track_types_resID);

                // Metadata is copied onto the expander before build, so the built playlist keeps
                // it.
                expander.creator = playlist.creator;
                expander.image = playlist.image;
                expander.annotation = playlist.annotation;
                expander.date = playlist.date;

                expandedPlaylist = expander.expand(files, titles, descriptions, track_types).build();
              }
            }
          }

          // Checks for a cancel that arrived during expand.
          if (expander != null && expander.isCancelled()) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);

            return;
          }

          if (expandedPlaylist != null) {

            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first. Then currentPlaylist is replaced and PLAYLIST_EXPANDED
            // is sent, and any save runs last.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              final Intent broadcast = new Intent();
              broadcast.setAction("com.bellaro.SneezingSounds.Audio74542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.PLAYLIST_ID",
                  expandedPlaylist.id);

              localBroadcaster.sendBroadcast(broadcast);
            }

            if (saveAfterExpanding) {
              // Overwrites the file with the expanded playlist; the status moves to SAVING and
              // then to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
            }
          }
          else {

            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
        else {

          // Reached when no playlist is loaded; the error broadcast has neither a file name nor an
          // ID.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      }
      else if ("com.bellaro.SneezingSounds.Audio74542.PlaylistManager.action.SAVE".equals(action)) {

        // Saves whatever currentPlaylist holds at the time the request is handled.
        setStatus(PlaylistStatus.SAVING);

        final String fileName = intent.getStringExtra("com.bellaro.SneezingSounds.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, fileName);

      }
      else if ("com.bellaro.SneezingSounds.Audio74542.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as soon as startService is called, unlike onHandleIntent, which waits
   * its turn in the queue. That lets a CANCEL reach a load or expansion already running. The
   * intent is still passed to super, which queues it, and onHandleIntent then ignores it.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {

    if (intent != null) {

      final String action = intent.getAction();

      if ("com.bellaro.SneezingSounds.Audio74542.PlaylistManager.action.CANCEL".equals(action)) {

        cancelled = true;

        if (loader != null) {

          loader.state = Playlist.PlaylistFile.State.INTERRUPTED;
        }

        if (expander != null) {

          expander.cancel();
        }

        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
