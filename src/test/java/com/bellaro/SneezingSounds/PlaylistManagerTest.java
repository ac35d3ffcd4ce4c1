/*
 * Runs the same load, expand, save and cancel scenarios against three PlaylistManager service
 * classes. They differ only in their action, broadcast and preferences prefix, the name of their
 * status reader, and four metadata fields of Playlist. The services are driven through Intents,
 * and their static methods are reached through reflection with call. The tests then check the
 * status stored in SharedPreferences, the last local broadcast, and the static current playlist.
 * setUp clears the stored status and both static playlists, so every case starts from UNKNOWN with
 * nothing loaded.
 */
package com.bellaro.SneezingSounds;

import static com.bellaro.SneezingSounds.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Load, expand, save, cancel and the status readers, run on each of the three PlaylistManager services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Extra keys share one prefix across all three services; only actions, broadcasts and
   * preferences use the per-service prefix.
   */
  private static final String X = "com.bellaro.SneezingSounds.PlaylistManager.extra.";
  private static final String FILE = X + "FILENAME";

  /**
   * Each row gives the service class, the name used in its prefixes (which is also the test's
   * display name), its status-reader method, and four Playlist field names separated by spaces.
   */
  @Parameters(name = "{1}")
  public static List<Object[]> services() {
    return Arrays.asList(new Object[][] {
      {Audioplayer_1585759584_ee380d3d10_PlaylistManager.class, "Audioplayer_1585759584_ee380d3d10", "readStatus",
        "flags mode position extras"},
      {Audio74542_PlaylistManager.class, "Audio74542", "readStatus", "creator image annotation date"},
      {Audioplayer_1585759346_e41fae82e4_PlaylistManager.class, "Audioplayer_1585759346_e41fae82e4", "getStatus",
        "description artwork author category"}});
  }

  private final Class cls;
  private final String prefix;
  private final String statusMethod;
  private final String[] meta;
  private final List<Intent> got = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent i) { got.add(i); }
  };
  private Application app;
  private SharedPreferences prefs;

  public PlaylistManagerTest(Class cls, String name, String statusMethod, String meta) {
    this.cls = cls;
    // For "Audio74542" the prefix is "com.bellaro.SneezingSounds.Audio74542.PlaylistManager.".
    this.prefix = "com.bellaro.SneezingSounds." + name + ".PlaylistManager.";
    this.statusMethod = statusMethod;
    this.meta = meta.split(" ");
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // The preferences file name is the prefix without its trailing dot.
    prefs = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
    // Clearing the preferences removes the stored status, so the reader returns UNKNOWN.
    prefs.edit().clear().commit();
    call("setCurrentPlaylist", (Object) null);
    AudioService.playlist = null;
    IntentFilter f = new IntentFilter();
    f.addCategory(Intent.CATEGORY_DEFAULT);
    for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
      f.addAction(prefix + "broadcast." + a);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  /**
   * The first declared method with a matching name is invoked statically, with a null receiver;
   * overloads are not told apart, and a missing name throws NoSuchMethodException.
   */
  private Object call(String name, Object... args) throws Exception {
    for (Method m : cls.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private Playlist current() throws Exception {
    return (Playlist) call("getCurrentPlaylist");
  }

  private Intent in(String action) {
    return new Intent(prefix + "action." + action);
  }

  private IntentServiceController service(Intent intent) {
    // got is cleared before each service runs, so got.get(0) in a test is that run's first
    // broadcast.
    got.clear();
    return Robolectric.buildIntentService(cls, intent).create();
  }

  private void run(IntentServiceController c) {
    // Destroying the service after its intent has been handled matches a real service's lifecycle;
    // the idle then delivers the queued broadcasts.
    c.handleIntent().destroy();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void run(Intent intent) {
    run(service(intent));
  }

  /** Checks the stored status and that the last broadcast is the named one, carrying that status if any. */
  private void expect(PlaylistStatus status, String broadcast) throws Exception {
    assertEquals(status, call(statusMethod, app));
    // At least one broadcast must have arrived; if none did, this throws rather than failing an
    // assertion.
    Intent last = got.get(got.size() - 1);
    assertEquals(prefix + "broadcast." + broadcast, last.getAction());
    if (last.hasExtra(X + "STATUS")) {
      assertEquals(status.name(), last.getStringExtra(X + "STATUS"));
    }
  }

  /**
   * int fields are set to 7 and every other field to its own name plus "!", for example creator
   * becomes "creator!", so copied values can be told apart.
   */
  private Playlist template() throws Exception {
    Playlist p = new Playlist("pl", "Sneezes");
    for (String m : meta) {
      Field f = Playlist.class.getField(m);
      if (f.getType() == int.class) {
        f.setInt(p, 7);
      } else {
        f.set(p, m + "!");
      }
    }
    return p;
  }

  private Intent expandIntent() {
    return in("EXPAND").putExtra(X + "FILES_RES_ID", R.array.playlist_files)
      .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
      .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
      .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
  }

  /**
   * Track i must take entry i of each of the four arrays, while id, name and the metadata fields
   * must match the template.
   */
  private void checkExpanded(Playlist p, Playlist t) throws Exception {
    String[][] arrays = new String[4][];
    int[] ids = {R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
      R.array.playlist_track_types};
    for (int i = 0; i < 4; i++) {
      arrays[i] = app.getResources().getStringArray(ids[i]);
    }
    assertEquals(arrays[0].length, p.tracks.size());
    for (int i = 0; i < arrays[0].length; i++) {
      AudioItem a = p.tracks.get(i);
      assertEquals(Arrays.asList(arrays[0][i], arrays[1][i], arrays[2][i], arrays[3][i]),
        Arrays.asList(a.fileName, a.title, a.description, a.trackType));
    }
    assertEquals(t.id, p.id);
    assertEquals(t.name, p.name);
    for (String m : meta) {
      assertEquals(m, Playlist.class.getField(m).get(t), Playlist.class.getField(m).get(p));
    }
  }

  @Test
  public void load() throws Exception {
    // PlaylistFile writes the template to app-private storage under "a", the file LOAD then reads.
    new Playlist.PlaylistFile(template()).write(app, "a");
    run(in("LOAD").putExtra(FILE, "a"));
    expect(FRESH, "PLAYLIST_LOADED");
    assertEquals("a", got.get(0).getStringExtra(FILE));
    assertEquals("pl", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
    assertEquals("pl", current().id);
    assertSame(current(), AudioService.playlist);

    run(in("LOAD").putExtra(FILE, "missing"));
    expect(NOT_FOUND, "PLAYLIST_NOT_LOADED");
    // Backdating the file by 60 s and passing a 1000 ms maximum age makes it STALE, and it is not
    // loaded.
    app.getFileStreamPath("a").setLastModified(System.currentTimeMillis() - 60000);
    run(in("LOAD").putExtra(FILE, "a").putExtra(X + "MAX_AGE_MILLISECS", 1000L));
    expect(STALE, "PLAYLIST_NOT_LOADED");
    // An empty file name fails the load itself, which gives ERROR_LOADING instead of NOT_FOUND.
    run(in("LOAD").putExtra(FILE, ""));
    expect(ERROR_LOADING, "ERROR");
  }

  @Test
  public void expand() throws Exception {
    // EXPAND needs a current playlist to expand into; with none set it fails with ERROR_EXPANDING.
    run(expandIntent());
    expect(ERROR_EXPANDING, "ERROR");

    Playlist t = template();
    call("setCurrentPlaylist", t);
    run(expandIntent());
    expect(EXPANDED, "PLAYLIST_EXPANDED");
    assertEquals("pl", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
    checkExpanded(current(), t);
    assertSame(current(), AudioService.playlist);

    // With SAVE_AFTER_EXPANDING, the last broadcast is PLAYLIST_SAVED, and reloading "e" from disk
    // gives the same tracks and metadata.
    run(expandIntent().putExtra(FILE, "e").putExtra(X + "SAVE_AFTER_EXPANDING", true));
    expect(SAVED, "PLAYLIST_SAVED");
    call("setCurrentPlaylist", (Object) null);
    run(in("LOAD").putExtra(FILE, "e"));
    expect(FRESH, "PLAYLIST_LOADED");
    checkExpanded(current(), t);
  }

  @Test
  public void save() throws Exception {
    // SAVE with no current playlist fails with ERROR_SAVING.
    run(in("SAVE").putExtra(FILE, "s"));
    expect(ERROR_SAVING, "ERROR");
    call("setCurrentPlaylist", template());
    run(in("SAVE").putExtra(FILE, "s"));
    expect(SAVED, "PLAYLIST_SAVED");
    assertEquals("s", got.get(0).getStringExtra(FILE));
    assertTrue(app.getFileStreamPath("s").exists());
  }

  @Test
  public void cancelQueuedLoad() throws Exception {
    new Playlist.PlaylistFile(template()).write(app, "a");
    IntentServiceController c = service(in("LOAD").putExtra(FILE, "a"));
    ((android.app.Service) c.get()).onStartCommand(in("CANCEL"), 0, 1);
    run(c);
    expect(CANCELLED_LOADING, "ERROR");
    assertEquals("a", got.get(0).getStringExtra(FILE));
    assertNull(current());
  }

  @Test
  public void statusReaders() throws Exception {
    assertEquals(UNKNOWN, call(statusMethod, app));
    for (PlaylistStatus s : new PlaylistStatus[] {LOADING, EXPANDING, SAVING, FRESH}) {
      // The status is stored under "STATUS" as the enum name. EXPANDING counts as both loading and
      // saving, LOADING counts only as loading, and SAVING only as saving.
      prefs.edit().putString("STATUS", s.name()).commit();
      assertEquals(s, call(statusMethod, app));
      assertEquals(s == LOADING || s == EXPANDING, call("isLoading", app));
      assertEquals(s == SAVING || s == EXPANDING, call("isSaving", app));
      assertEquals(s == EXPANDING, call("isExpanding", app));
    }
  }
}
