/*
 * Runs the player screen without a device: playlist services started during setup are drained and
 * run one by one, and output goes to standard out rather than into assertions.
 */
package com.bellaro.SneezingSounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the host's part for the player screen. Builds the activity, runs the playlist
 * service it starts, prints the grid's titles, then taps the first track and prints its track info.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenExample {
  @Test
  public void run() throws Exception {
    Audioplayer_1585759584_ee380d3d10 player =
        Robolectric.buildActivity(Audioplayer_1585759584_ee380d3d10.class).setup().get();
    Intent intent;
    // Robolectric records started services instead of running them, so each one is run here and
    // the main looper is idled to deliver its broadcasts, until none remain.
    while ((intent = shadowOf(player.getApplication()).getNextStartedService()) != null) {
      Robolectric.buildIntentService(Audioplayer_1585759584_ee380d3d10_PlaylistManager.class, intent)
          .create().handleIntent();
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("Tracks:");
    for (int i = 0; i < player.trackGrid.getChildCount(); i++) {
      System.out.println("  " + ((TextView) player.trackGrid.getChildAt(i)).getText());
    }
    player.trackGrid.getChildAt(0).performClick();
    // The serial executor runs tasks in order, so the latch opens only after the track-info task
    // queued by the click has finished.
    CountDownLatch done = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    done.await(5, TimeUnit.SECONDS);
    // Idling the main looper then runs the task's result step, which shows the dialog.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Track info of the first track:");
    System.out.println(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
  }
}
