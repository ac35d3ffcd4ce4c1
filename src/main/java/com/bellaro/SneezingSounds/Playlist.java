/*
 * Holds a playlist's id, name, metadata fields and track list, with two helpers that produce one.
 * PlaylistFile writes a Playlist as JSON into an app-private file and parses it back, tracking
 * progress in a volatile state that another thread may set to CANCELLED or INTERRUPTED.
 * PlaylistExpander collects the same metadata in its public fields and turns parallel string
 * arrays into AudioItems with expand. build then copies everything into a new Playlist, and cancel
 * stops either step.
 */
package com.bellaro.SneezingSounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, its name, the metadata the PlaylistManager services carry over when
 * expanding it, and its tracks.
 */
public class Playlist {
  public final String id;

  /** @var name the playlist's name */
  public final String name;

  public int flags;
  public int mode;
  public int position;
  public String extras;
  public String creator;
  public String image;
  public String annotation;
  public String date;
  public String description;
  public String artwork;
  public String author;
  public String category;

  public final List<AudioItem> tracks = new ArrayList<AudioItem>();

  public Playlist(String id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   * Reads a playlist from, or writes one to, a file in the app's private files. The file holds the
   * playlist as JSON text.
   */
  public static class PlaylistFile {
    /** The stages of a read or write. CANCELLED and INTERRUPTED are set from another thread. */
    public enum State { READING, PARSING, WRITING, DONE, FAILED, CANCELLED, INTERRUPTED }

    /**
     * Both the worker and other threads write this; it is volatile so a CANCELLED or INTERRUPTED
     * set elsewhere is seen by the next isCancelled check.
     */
    public volatile State state;

    /** @var lastModified the read file's modification time in milliseconds */
    public volatile long lastModified;

    /**
     * Set by the writing constructor, or by readFile once parsing succeeds; a reader's playlist
     * stays null until then.
     */
    private Playlist playlist;

    /** Makes a PlaylistFile that reads. */
    public PlaylistFile() {
      state = State.READING;
    }

    /** Makes a PlaylistFile that writes the specified playlist. */
    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
      state = State.WRITING;
    }

    /**
     * Reads and parses the named file. Stops when the state becomes CANCELLED or INTERRUPTED;
     * content that is no playlist leaves the state FAILED.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     * @throws IOException if the file cannot be read
     */
    public void readFile(Context context, String name) throws IOException {
      Reader reader = new InputStreamReader(context.openFileInput(name), "UTF-8");
      // Taken when the file is opened, before its text is read, so a change written during the
      // read is not reflected.
      lastModified = context.getFileStreamPath(name).lastModified();
      StringBuilder text = new StringBuilder();
      try {
        char[] buffer = new char[1024];
        int count;
        // Cancellation is checked before each read of up to 1024 chars, so a stop takes effect
        // within one chunk.
        while (!isCancelled() && (count = reader.read(buffer)) != -1) {
          text.append(buffer, 0, count);
        }
      }
      finally {
        reader.close();
      }
      // Returns with the state left as CANCELLED or INTERRUPTED and playlist unset.
      if (isCancelled()) {
        return;
      }
      state = State.PARSING;
      try {
        playlist = fromJson(new JSONObject(text.toString()));
        // A cancel during parsing keeps its state, though playlist is already set and readPlaylist
        // will return it.
        if (!isCancelled()) {
          state = State.DONE;
        }
      }
      catch (JSONException e) {
        // Invalid JSON lands here, and so does a missing or non-numeric flags, mode or position,
        // or a missing tracks array.
        state = State.FAILED;
      }
    }

    /** Returns the playlist that readFile read, or null if none was. */
    public Playlist readPlaylist(Context context) {
      return playlist;
    }

    /** Writes the playlist to the named file, replacing it. */
    public void write(Context context, String name) throws IOException {
      String text;
      try {
        text = toJson(playlist).toString();
      }
      catch (JSONException e) {
        throw new IOException(e);
      }
      // MODE_PRIVATE truncates an existing file, so the whole text is built first and a JSON error
      // never empties the old file.
      OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
      try {
        out.write(text.getBytes("UTF-8"));
      }
      finally {
        out.close();
      }
      state = State.DONE;
    }

    /**
     * CANCELLED and INTERRUPTED both count, so readFile stops the same way for either.
     */
    public boolean isCancelled() {
      return state == State.CANCELLED || state == State.INTERRUPTED;
    }

    public boolean hasFailed() {
      return state == State.FAILED;
    }

    public boolean isReading() {
      return state == State.READING;
    }

    public boolean isParsing() {
      return state == State.PARSING;
    }

    public boolean isWriting() {
      return state == State.WRITING;
    }

    /**
     * Every key is written, with nulls as JSONObject.NULL, because fromJson requires the int keys
     * and tracks, and it reads an absent or null string the same way, as null.
     */
    private static JSONObject toJson(Playlist p) throws JSONException {
      JSONObject json = new JSONObject()
        .put("id", orNull(p.id)).put("name", orNull(p.name))
        .put("flags", p.flags).put("mode", p.mode).put("position", p.position)
        .put("extras", orNull(p.extras)).put("creator", orNull(p.creator))
        .put("image", orNull(p.image)).put("annotation", orNull(p.annotation))
        .put("date", orNull(p.date)).put("description", orNull(p.description))
        .put("artwork", orNull(p.artwork)).put("author", orNull(p.author))
        .put("category", orNull(p.category));
      JSONArray tracks = new JSONArray();
      for (AudioItem item : p.tracks) {
        tracks.put(new JSONObject()
          .put("fileName", orNull(item.fileName)).put("title", orNull(item.title))
          .put("description", orNull(item.description)).put("trackType", orNull(item.trackType)));
      }
      return json.put("tracks", tracks);
    }

    /**
     * Example: {"id":null,"name":"Mix","flags":0,"mode":1,"position":2,"tracks":[]} gives id null,
     * name "Mix", every other string null and no tracks.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
      Playlist p = new Playlist(text(json, "id"), text(json, "name"));
      p.flags = json.getInt("flags");
      p.mode = json.getInt("mode");
      p.position = json.getInt("position");
      p.extras = text(json, "extras");
      p.creator = text(json, "creator");
      p.image = text(json, "image");
      p.annotation = text(json, "annotation");
      p.date = text(json, "date");
      p.description = text(json, "description");
      p.artwork = text(json, "artwork");
      p.author = text(json, "author");
      p.category = text(json, "category");
      JSONArray tracks = json.getJSONArray("tracks");
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject item = tracks.getJSONObject(i);
        p.tracks.add(new AudioItem(text(item, "fileName"), text(item, "title"),
          text(item, "description"), text(item, "trackType")));
      }
      return p;
    }

    private static Object orNull(String value) {
      return value == null ? JSONObject.NULL : value;
    }

    private static String text(JSONObject json, String key) throws JSONException {
      return json.isNull(key) ? null : json.getString(key);
    }
  }

  /**
   * Makes a Playlist with the given id, name and metadata, and one track for each entry of a files
   * array. cancel() stops it from another thread.
   */
  public static class PlaylistExpander {
    private enum Stage { WAITING, EXPANDING, EXPANDED, BUILDING, BUILT }

    private final String id;
    private final String name;

    public int flags;
    public int mode;
    public int position;
    public String extras;
    public String creator;
    public String image;
    public String annotation;
    public String date;
    public String description;
    public String artwork;
    public String author;
    public String category;

    /**
     * Accumulates across expand calls: calling expand twice appends both sets of tracks.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private volatile Stage stage = Stage.WAITING;
    /**
     * Volatile so a cancel from another thread stops the expand loop and is seen by build.
     */
    private volatile boolean cancelled;

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /**
     * Makes one AudioItem per entry of files, with the same index of the other arrays; an array
     * that is shorter gives an empty string.
     *
     * @return this expander
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      stage = Stage.EXPANDING;
      // A cancel stops the loop between items and keeps the items already made.
      for (int i = 0; i < files.length && !cancelled; i++) {
        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
      }
      // EXPANDED is set even when a cancel cut the loop short.
      stage = Stage.EXPANDED;
      return this;
    }

    /** Returns the expanded playlist, or null once cancelled. */
    public Playlist build() {
      Playlist p = null;
      if (!cancelled) {
        stage = Stage.BUILDING;
        p = new Playlist(id, name);
        p.flags = flags;
        p.mode = mode;
        p.position = position;
        p.extras = extras;
        p.creator = creator;
        p.image = image;
        p.annotation = annotation;
        p.date = date;
        p.description = description;
        p.artwork = artwork;
        p.author = author;
        p.category = category;
        // The AudioItem objects are shared with this expander, not copied.
        p.tracks.addAll(items);
      }
      // BUILT is reached whether or not a Playlist was made.
      stage = Stage.BUILT;
      // Checked again so that a cancel arriving while the fields are copied still yields null.
      return cancelled ? null : p;
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isExpanding() {
      return stage == Stage.EXPANDING;
    }

    public boolean isBuilding() {
      return stage == Stage.BUILDING;
    }

    /**
     * False both before expand and after build, so it is true only while work is in progress.
     */
    public boolean isStarted() {
      return stage == Stage.EXPANDING || stage == Stage.EXPANDED || stage == Stage.BUILDING;
    }

    public boolean isWaiting() {
      return stage == Stage.WAITING;
    }

    private static String at(String[] values, int i) {
      // Example: with three files and titles {"One"}, items 1 and 2 get the title "".
      return i < values.length ? values[i] : "";
    }
  }
}
