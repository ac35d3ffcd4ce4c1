/*
 * Checks the two helpers directly, without a service: reading a playlist file and expanding
 * resource arrays into a playlist. Both helpers keep a state that decides whether a read or build
 * produces a playlist, fails, or stops because it was cancelled.
 */
package com.bellaro.SneezingSounds;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PlaylistFile and PlaylistExpander rules the PlaylistManager services rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

  @Test
  public void fileFailsOnNonPlaylistAndStopsWhenCancelled() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Both text that is not JSON and JSON holding only an id must fail, and no playlist is
    // returned.
    for (String content : new String[] {"not a playlist", "{\"id\":\"p\"}"}) {
      OutputStream out = app.openFileOutput("bad", 0);
      out.write(content.getBytes("UTF-8"));
      out.close();
      Playlist.PlaylistFile f = new Playlist.PlaylistFile();
      f.readFile(app, "bad");
      assertTrue(f.hasFailed());
      assertNull(f.readPlaylist(app));
    }

    new Playlist.PlaylistFile(new Playlist("p", "n")).write(app, "ok");
    for (Playlist.PlaylistFile.State s : new Playlist.PlaylistFile.State[] {
        Playlist.PlaylistFile.State.CANCELLED, Playlist.PlaylistFile.State.INTERRUPTED}) {
      Playlist.PlaylistFile f = new Playlist.PlaylistFile();
      // Setting the state to CANCELLED or INTERRUPTED before the read makes it stop as cancelled
      // rather than failed, even on a valid file.
      f.state = s;
      f.readFile(app, "ok");
      assertTrue(f.isCancelled());
      assertFalse(f.hasFailed());
      assertNull(f.readPlaylist(app));
    }
  }

  @Test
  public void expanderFillsShortArraysAndStopsWhenCancelled() {
    Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("p", "n");
    assertTrue(e.isWaiting());
    // The file array decides the track count, here 2. Missing title and description entries become
    // empty strings, and the extra track type "v" is ignored, which gives "b|||u" for the second
    // track.
    e.expand(new String[] {"a", "b"}, new String[] {"A"}, new String[0], new String[] {"t", "u", "v"});
    assertTrue(e.isStarted());
    Playlist p = e.build();
    // build ends the started state.
    assertFalse(e.isStarted());
    assertEquals(2, p.tracks.size());
    AudioItem b = p.tracks.get(1);
    assertEquals("b|||u", b.fileName + "|" + b.title + "|" + b.description + "|" + b.trackType);

    e = new Playlist.PlaylistExpander("p", "n").expand(new String[] {"a"}, new String[0], new String[0], new String[0]);
    // Cancelling between expand and build makes build return null.
    e.cancel();
    assertTrue(e.isCancelled());
    assertNull(e.build());
  }
}
