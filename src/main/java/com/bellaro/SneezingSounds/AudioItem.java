/*
 * Holds one track's file name, title, description and track type, fixed once built; the grid shows
 * the title, the track dialog the file name and description.
 */
package com.bellaro.SneezingSounds;

/**
 * One track of a Playlist: its sound file, title, description and track (MIME) type.
 */
public class AudioItem {
  public final String fileName;
  public final String title;
  public final String description;
  public final String trackType;

  public AudioItem(String fileName, String title, String description, String trackType) {
    this.fileName = fileName;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }
}
