/*
 * Holds the last playlist handed over by a load or an expand; both calls just replace it, and
 * volatile makes the new value visible to other threads.
 */
package com.bellaro.SneezingSounds;

/**
 * Takes the playlists the PlaylistManager services hand over once loaded or expanded, and keeps
 * the last one.
 */
public class AudioService {
  /** @var playlist the last playlist handed over, or null if none has been */
  static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist p) {
    playlist = p;
  }

  static void onPlaylistExpanded(Playlist p) {
    playlist = p;
  }
}
