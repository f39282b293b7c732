package com.jalvomex.nadadering.arenaofvalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts a screen under Robolectric and plays the host's part: it delivers the service intents
 * the screen sends, prints the screen's title and its list and, given a track number, taps that
 * track and prints the dialog or toast that follows. Not a test: Maven runs it only when named,
 * as README.md shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStart {

  @Test
  public void start() throws ClassNotFoundException {
    Host.reset();
    String name = getClass().getPackage().getName() + "." + System.getProperty("screen");
    AudioScreen screen = (AudioScreen) Robolectric.buildActivity(
        Class.forName(name).asSubclass(Activity.class)).setup().get();
    Host.run();
    System.out.println(screen.getTitle());
    ListView list = screen.findViewById(R.id.track_list);
    for (int i = 0; i < list.getCount(); i++) {
      System.out.println("  " + (i + 1) + ". " + list.getItemAtPosition(i));
    }
    String track = System.getProperty("track");
    if (track == null) {
      return;
    }
    shadowOf(list).performItemClick(Integer.parseInt(track) - 1);
    Host.idleUntil(() -> ShadowToast.getLatestToast() != null || showsTrackInfo());
    if (ShadowToast.getLatestToast() != null) {
      System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    } else {
      System.out.println(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
      System.out.println(screen.trackInfoView.getText());
    }
  }

  private static boolean showsTrackInfo() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
  }
}
