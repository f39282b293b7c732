/*
 * Runs each of four audio screens, named by class, as a user would and checks the track list, the
 * saved playlist file, the info dialog and notification for a tapped track, and the cancel intent
 * sent on closing. open() builds the activity and then uses Host to deliver every service intent
 * the screen starts, so each test sees the finished list. The controller and screen fields are set
 * by open() and read by the helpers after it. reset() clears Host's shared state before each test
 * so one run cannot leak into the next.
 */
package com.jalvomex.nadadering.arenaofvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each screen as a user runs it: its list, a tapped track's info, and closing it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

  /** Each screen with dialog 2's text for a tagged and an untagged track, lines split by '|'. */
  @Parameters(name = "{0}")
  public static List<Object[]> screens() {
    // The first two screens expect the same text: a tagged track shows its genre and file path,
    // and an untagged track leaves those tag fields blank.
    String file = "Title: Dawn|Artist: Arena Players|Album: Quiet Hours|Genre: 12|Comment: |"
        + "File: tracks/dawn.mp3";
    String fileNoTag = "Title: Plain|Artist: |Album: |Genre: |Comment: |File: tracks/plain.mp3";
    // The third screen ends with a Description line instead of File, and the fourth has no Genre
    // line but adds Notes.
    return Arrays.asList(new Object[][] {
        {"Audio445034", file, fileNoTag},
        {"Audio445036", file, fileNoTag},
        {"Audio445037", "Title: Dawn|Artist: Arena Players|Album: Quiet Hours|Genre: 12|"
            + "Comment: |Description: A quiet start", "Title: Plain|Artist: |Album: |Genre: |"
            + "Comment: |Description: A track without a tag"},
        {"Audio445039", "Title: Dawn|Artist: Arena Players|Album: Quiet Hours|Comment: Morning|"
            + "Notes: |Description: A quiet start", "Title: Plain|Artist: |Album: |Comment: |"
            + "Notes: |Description: A track without a tag"}});
  }

  private final Class<? extends Activity> type;
  private final String tagged;
  private final String untagged;
  private ActivityController<? extends Activity> controller;
  private AudioScreen screen;

  public AudioScreenTest(String name, String tagged, String untagged)
      throws ClassNotFoundException {
    // Resolves the simple name against this test's package, e.g. "Audio445034" becomes
    // com.jalvomex.nadadering.arenaofvalor.Audio445034; asSubclass throws if that class is not an
    // Activity.
    type = Class.forName(getClass().getPackage().getName() + "." + name)
        .asSubclass(Activity.class);
    // The '|' separators keep each expected text on one literal, and here they become the newlines
    // that the info view shows.
    this.tagged = tagged.replace('|', '\n');
    this.untagged = untagged.replace('|', '\n');
  }

  @Before
  public void reset() {
    Host.reset();
  }

  private void open() {
    // setup() drives create, start and resume, so the screen has already sent its service intents
    // when Host.run() delivers them.
    controller = Robolectric.buildActivity(type).setup();
    screen = (AudioScreen) controller.get();
    Host.run();
  }

  private List<Object> tracks() {
    ListView list = screen.findViewById(R.id.track_list);
    List<Object> titles = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) {
      titles.add(list.getItemAtPosition(i));
    }
    return titles;
  }

  private void tap(int position) {
    shadowOf((ListView) screen.findViewById(R.id.track_list)).performItemClick(position);
  }

  /**
   * The tap first shows a ProgressDialog while the info loads off the main thread, so the test
   * polls until the view holds the expected text and then expects a different dialog to be
   * showing.
   */
  private void showsInfo(int position, String info) {
    tap(position);
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    // contentEquals compares by content because getText returns a CharSequence that need not be a
    // String.
    Host.idleUntil(() -> info.contentEquals(screen.trackInfoView.getText()));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
  }

  @Test
  public void firstRunListsTheExpandedPlaylistAndShowsTrackInfo() {
    open();
    assertEquals(List.of("Dawn", "Dusk", "Plain"), tracks());
    // The file is named after the screen class, e.g. "Audio445034.playlist", so it exists only
    // after the first run has saved its playlist.
    assertTrue(screen.getFileStreamPath(type.getSimpleName() + ".playlist").exists());

    showsInfo(0, tagged);
    Notification shown = shadowOf(screen.getSystemService(NotificationManager.class))
        .getNotification(R.id.track_notification);
    assertEquals("Dawn", shown.extras.getString(Notification.EXTRA_TITLE));
    showsInfo(2, untagged);
  }

  @Test
  public void laterRunLoadsTheSavedPlaylistAndToastsAnUnreadableTrack() throws IOException {
    // One array serves as the files, descriptions and types, and the named track does not exist,
    // so reading its info fails.
    String[] one = {"tracks/missing.mp3"};
    // Saving before open() makes the screen load this one-track list instead of the three-track
    // one.
    new Playlist.PlaylistLoader(new Playlist("saved", "Saved", one, new String[] {"Missing"},
        one, one)).write(Host.context(), type.getSimpleName() + ".playlist");
    open();
    assertEquals(List.of("Missing"), tracks());

    tap(0);
    // The failure is reported from another thread, so the test polls the main looper until the
    // toast appears.
    Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    // Robolectric's removeDialog forgets the dialog without dismissing it.
    assertNull(shadowOf(screen).getDialogById(3));
  }

  @Test
  public void closingCancelsTheManagerOnlyWhileItWorks() {
    open();
    screen.finish();
    controller.pause().stop().destroy();
    // While the status is left as it starts, closing starts no service.
    assertNull(shadowOf(Host.context()).peekNextStartedService());

    open();
    String prefix = screen.getActionPrefix();
    // The preferences file is named by the action prefix without its last character, and commit()
    // writes synchronously, so the manager reads EXPANDING before finish().
    screen.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit()
        .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
    screen.finish();
    controller.pause().stop().destroy();
    Intent cancel = shadowOf(Host.context()).getNextStartedService();
    assertEquals(prefix + "action.CANCEL", cancel.getAction());
    // getShortClassName returns the name relative to the package with a leading dot, which
    // substring(1) drops.
    assertEquals(type.getSimpleName() + "_PlaylistManager",
        cancel.getComponent().getShortClassName().substring(1));
  }
}
