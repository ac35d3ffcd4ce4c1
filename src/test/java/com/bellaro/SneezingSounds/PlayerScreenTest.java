/*
 * Drives the player activity through Robolectric to check what the grid shows, what tapping a
 * track shows, and how layout and teardown behave. start runs the activity and every playlist
 * service it starts, tap clicks a track and waits out both the background request and the timeout,
 * and settle waits for the serial AsyncTask queue. Track metadata is supplied through
 * ShadowMediaMetadataRetriever, keyed on the same file URIs the playlist resources list. The
 * static current playlist is cleared before each test, so each test begins by expanding from
 * resources.
 */
package com.bellaro.SneezingSounds;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * files and descriptions are parallel to the grid positions: item i shows entry i of each array.
   */
  private final String[] files = app.getResources().getStringArray(R.array.playlist_files);
  private final String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
  private ActivityController<Audioplayer_1585759584_ee380d3d10> controller;

  @Before
  public void reset() {
    // The current playlist is static and outlives any single activity, so it is reset here.
    Audioplayer_1585759584_ee380d3d10_PlaylistManager.setCurrentPlaylist(null);
  }

  private Audioplayer_1585759584_ee380d3d10 start() {
    controller = Robolectric.buildActivity(Audioplayer_1585759584_ee380d3d10.class).setup();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      Robolectric.buildIntentService(Audioplayer_1585759584_ee380d3d10_PlaylistManager.class, intent)
          .create().handleIntent();
      shadowOf(Looper.getMainLooper()).idle();
    }
    return controller.get();
  }

  private static List<String> titles(Audioplayer_1585759584_ee380d3d10 a) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < a.trackGrid.getChildCount(); i++) {
      titles.add(((TextView) a.trackGrid.getChildAt(i)).getText().toString());
    }
    return titles;
  }

  /**
   * A latch queued behind AsyncTask.SERIAL_EXECUTOR opens only once every earlier task has run;
   * the idle then delivers their results to the main thread.
   */
  private static void settle() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps track i, lets the request and the timeout run; returns the track dialog's text, or null. */
  private static String tap(Audioplayer_1585759584_ee380d3d10 a, int i) throws Exception {
    a.trackGrid.getChildAt(i).performClick();
    Dialog progress = ShadowDialog.getLatestDialog();
    // The click must show the progress dialog first, registered under DIALOG_TRACK_PROGRESS.
    assertSame(progress, shadowOf(a).getDialogById(Audioplayer_1585759584_ee380d3d10.DIALOG_TRACK_PROGRESS));
    settle();
    // Advancing the clock by TRACK_INFO_TIMEOUT lets the timeout runnable fire, and in every
    // outcome the progress dialog is gone afterwards.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1585759584_ee380d3d10.TRACK_INFO_TIMEOUT));
    assertNull(shadowOf(a).getDialogById(Audioplayer_1585759584_ee380d3d10.DIALOG_TRACK_PROGRESS));
    Dialog dialog = ShadowDialog.getLatestDialog();
    // If no newer dialog appeared, the request failed and there is no track text.
    if (dialog == progress) {
      return null;
    }
    // showingDialog is true while the info dialog is up and false once it is dismissed.
    assertTrue(a.showingDialog);
    dialog.dismiss();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(a.showingDialog);
    return shadowOf((AlertDialog) dialog).getMessage().toString();
  }

  private DataSource source(int i) {
    // The source must be built from the same Uri the activity opens, or the shadow will not return
    // the added metadata or exception.
    return DataSource.toDataSource(app, Uri.parse(files[i]));
  }

  @Test
  public void firstStartExpandsAndSavesThenLoads() {
    List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
    assertEquals(titles, titles(start()));
    assertTrue(app.getFileStreamPath(Audioplayer_1585759584_ee380d3d10.PLAYLIST_FILENAME).exists());
    Audioplayer_1585759584_ee380d3d10_PlaylistManager.setCurrentPlaylist(null);
    assertEquals(titles, titles(start()));
    assertEquals(PlaylistStatus.FRESH, Audioplayer_1585759584_ee380d3d10_PlaylistManager.readStatus(app));
  }

  @Test
  public void trackInfoWithTagsWithoutAndUnopenable() throws Exception {
    // Track 0 has all three tags, track 1 has none, and track 2 throws when it is opened.
    addMetadata(source(0), METADATA_KEY_TITLE, "Achoo");
    addMetadata(source(0), METADATA_KEY_ARTIST, "Nose");
    addMetadata(source(0), METADATA_KEY_ALBUM, "Colds");
    ShadowMediaMetadataRetriever.addException(source(2), new IllegalArgumentException("no file"));
    Audioplayer_1585759584_ee380d3d10 a = start();
    assertEquals("Title: Achoo\nArtist: Nose\nAlbum: Colds\nFile: " + files[0]
        + "\nDescription: " + descriptions[0], tap(a, 0));
    assertEquals("File: " + files[1] + "\nDescription: " + descriptions[1], tap(a, 1));
    // No toast appears until the track that cannot be opened; that one gives a toast, and
    // errorMessage keeps the exception's message.
    assertEquals(0, ShadowToast.shownToastCount());
    assertNull(tap(a, 2));
    assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    assertEquals("no file", a.errorMessage);
  }

  @Test
  public void trackTextLeavesOutMissingTags() throws Exception {
    // Only the album tag is set, so the Title and Artist lines are left out rather than printed
    // empty.
    addMetadata(source(0), METADATA_KEY_ALBUM, "Colds");
    assertEquals("Album: Colds\nFile: " + files[0] + "\nDescription: " + descriptions[0], tap(start(), 0));
  }

  @Test
  public void gridColumnsFollowWidthAndDestroyDropsAdapterAndRequest() throws Exception {
    // The default configuration gives 2 columns, while w640dp gives 4 for activities built after
    // the change.
    assertEquals(2, ((GridLayoutManager) start().trackGrid.getLayoutManager()).getSpanCount());
    RuntimeEnvironment.setQualifiers("w640dp");
    Audioplayer_1585759584_ee380d3d10 a = start();
    assertEquals(4, ((GridLayoutManager) a.trackGrid.getLayoutManager()).getSpanCount());
    // Detaching and reattaching the grid and its adapter must keep the 4-column span.
    ViewGroup parent = (ViewGroup) a.trackGrid.getParent();
    parent.removeView(a.trackGrid);
    parent.addView(a.trackGrid);
    a.trackGrid.setAdapter(a.adapter);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4, ((GridLayoutManager) a.trackGrid.getLayoutManager()).getSpanCount());
    // The click starts a track-info request, and the activity is destroyed while it is pending;
    // once the queue settles, no dialog is shown and the grid has no adapter.
    a.trackGrid.getChildAt(0).performClick();
    controller.pause().stop().destroy();
    settle();
    assertFalse(a.showingDialog);
    assertNull(a.trackGrid.getAdapter());
  }
}
