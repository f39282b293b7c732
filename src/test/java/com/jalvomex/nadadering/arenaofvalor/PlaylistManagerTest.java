/*
 * Drives each of the four playlist managers through the same scenarios, calling their static
 * methods by name via reflection because the managers name their setters, getters and status
 * checks differently. Intents are built with the manager as explicit component and handed to
 * Host.run, which delivers them in order, waits for the worker thread and flushes the main looper,
 * so the broadcasts have already arrived when each assertion runs. The listener set up before each
 * test records the five result broadcasts in order, and broadcasts() drains them into short "NAME
 * STATUS" strings. The current playlist is static on the manager, so every test starts by clearing
 * it.
 */
package com.jalvomex.nadadering.arenaofvalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What the four playlist managers do, each run as Android runs an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * All four managers read their extras under this one key prefix.
   */
  private static final String EXTRA = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.";
  private static final String FILE = "test.playlist";

  /** Each manager's names for: set and get the current playlist, read the status, busy. */
  @Parameters(name = "{0}")
  public static List<Object[]> managers() {
    return Arrays.asList(new Object[][] {
        {"034", "setCurrentPlaylist", "getCurrentPlaylist", "getStatus", "isLoading"},
        {"036", "setCurrentPlaylist", "getCurrentPlaylist", "getStatus", "isLoadingOrExpanding"},
        {"037", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "isLoadingOrExpanding"},
        {"039", "setLastPlaylist", "getLastPlaylist", "readStatus", "isLoadingOrExpanding"}});
  }

  private final Class<?> type;
  private final String set;
  private final String get;
  private final String status;
  private final String busy;
  private final String prefix;
  private final Context context = Host.context();
  private List<Intent> received;

  public PlaylistManagerTest(String screen, String set, String get, String status, String busy)
      throws ClassNotFoundException {
    // e.g. the parameter "034" loads Audio445034_PlaylistManager.
    type = Class.forName(getClass().getPackage().getName() + ".Audio445" + screen
        + "_PlaylistManager");
    this.set = set;
    this.get = get;
    this.status = status;
    this.busy = busy;
    // Every action and broadcast name below is built from the manager's own prefix.
    prefix = ReflectionHelpers.callStaticMethod(type, "getActionPrefix");
  }

  @Before
  public void listen() {
    Host.reset();
    received = Host.listen(prefix + "broadcast.PLAYLIST_LOADED",
        prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
        prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    // Static state outlives the test instance, so a playlist from an earlier test would otherwise
    // remain.
    setPlaylist(null);
  }

  private void setPlaylist(Playlist playlist) {
    // ClassParameter names the Playlist type, so null can still be matched to the setter.
    ReflectionHelpers.callStaticMethod(type, set, ClassParameter.from(Playlist.class, playlist));
  }

  private Playlist playlist() {
    return ReflectionHelpers.callStaticMethod(type, get);
  }

  private Object call(String method) {
    // Application is a ContextWrapper, which the status methods declare as their parameter.
    return ReflectionHelpers.callStaticMethod(type, method,
        ClassParameter.from(ContextWrapper.class, context));
  }

  private Intent intent(String action) {
    // The explicit component lets Host find the service class, and every intent names the same
    // file.
    return new Intent(prefix + "action." + action, null, context, type)
        .putExtra(EXTRA + "FILENAME", FILE);
  }

  private Intent load(long maxAge) {
    return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  /** The broadcasts received since the last call, as "NAME STATUS". */
  private List<String> broadcasts() {
    List<String> names = new ArrayList<>();
    for (Intent intent : received) {
      String action = intent.getAction();
      String extra = intent.getStringExtra(EXTRA + "STATUS");
      // e.g. action "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
      // "PLAYLIST_NOT_LOADED STALE", and an intent without a status adds only the name.
      names.add(action.substring(action.lastIndexOf('.') + 1) + (extra == null ? "" : " " + extra));
    }
    // Clearing the list means each assertion sees only the broadcasts since the previous check.
    received.clear();
    return names;
  }

  private static Playlist oneTrack() {
    return new Playlist("id", "name", new String[] {"a.mp3"}, new String[] {"A"},
        new String[] {"first"}, new String[] {"mp3"});
  }

  private void saveWithAge(long ageMillis) throws IOException {
    new Playlist.PlaylistLoader(oneTrack()).write(context, FILE);
    // Overwrites the eight bytes after the first four with a time ageMillis in the past, which the
    // load tests treat as the saved time.
    try (RandomAccessFile file = new RandomAccessFile(context.getFileStreamPath(FILE), "rw")) {
      file.seek(4);
      file.writeLong(System.currentTimeMillis() - ageMillis);
    }
  }

  @Test
  public void savesAndLoadsThePlaylist() {
    setPlaylist(oneTrack());
    Host.run(intent("SAVE"));
    assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());
    assertEquals(PlaylistStatus.SAVED, call(status));

    setPlaylist(null);
    // createLoadIntent builds the load intent itself, so this load carries no explicit max age.
    Host.run((Intent) ReflectionHelpers.callStaticMethod(type, "createLoadIntent",
        ClassParameter.from(Context.class, context), ClassParameter.from(String.class, FILE)));
    assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
    assertEquals(PlaylistStatus.FRESH, call(status));
    assertArrayEquals(new String[] {"first"}, playlist().trackDescriptions);
  }

  @Test
  public void tellsFreshFromStaleByTheMaxAge() throws IOException {
    saveWithAge(60_000);
    // Both loads read the same file, saved 60 s ago: the 120 s limit finds it fresh and the 30 s
    // limit finds it stale, and the broadcasts follow the intents' order.
    Host.run(load(120_000), load(30_000));
    assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE"), broadcasts());

    // A saved time in the future is stale too.
    saveWithAge(-60_000);
    Host.run(load(120_000));
    assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts());
  }

  @Test
  public void reportsWhyAPlaylistWasNotLoaded() throws IOException {
    // No file has been written yet in this test.
    Host.run(load(0));
    assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());

    // Not a playlist file: the loader fails, which is a load error.
    try (FileOutputStream out = context.openFileOutput(FILE, 0)) {
      out.write("just text".getBytes());
    }
    Host.run(load(0));
    assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
    // A failed load leaves the manager not busy.
    assertEquals(false, call(busy));

    // A header cut short is a read fault.
    try (RandomAccessFile file = new RandomAccessFile(context.getFileStreamPath(FILE), "rw")) {
      // Truncates the file and writes a single four-byte int, so the loader finds the header cut
      // short.
      file.setLength(0);
      file.writeInt(0x504C5354);
    }
    Host.run(load(0));
    assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());

    // An empty file name yields an ERROR broadcast rather than PLAYLIST_NOT_LOADED, and no
    // playlist is set.
    Host.run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
    assertEquals(List.of("ERROR ERROR_LOADING"), broadcasts());
    assertNull(playlist());
  }

  @Test
  public void expandsTheCurrentPlaylistAndSavesIt() {
    // The @Before step cleared the current playlist, so there is nothing to expand.
    Host.run(intent("EXPAND"));
    assertEquals(List.of("ERROR ERROR_EXPANDING"), broadcasts());

    Playlist current = oneTrack();
    setPlaylist(current);
    // The resource arrays add Dawn, Dusk and Plain after the existing track A, and the save flag
    // makes the manager write the result to FILE.
    Host.run(intent("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
    assertEquals("id", playlist().id);
    assertArrayEquals(new String[] {"A", "Dawn", "Dusk", "Plain"}, playlist().trackTitles);
    assertTrue(context.getFileStreamPath(FILE).exists());
    // The expanded list is a new Playlist, and the one passed in keeps its single track.
    assertEquals(1, current.trackTitles.length);
    // The expanded playlist is also handed, as the same instance, to AudioService's static field.
    assertSame(playlist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
  }

  @Test
  public void savingNeedsAPlaylistAndAFileName() {
    // The first save has no current playlist, and the second has one but a null file name
    // overriding FILE. Each gives ERROR_SAVING and writes no file.
    Host.run(intent("SAVE"));
    setPlaylist(oneTrack());
    Host.run(intent("SAVE").putExtra(EXTRA + "FILENAME", (String) null));
    assertEquals(List.of("ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), broadcasts());
    assertFalse(new File(context.getFilesDir(), FILE).exists());
  }

  @Test
  public void cancelStopsLoadingAndExpanding() throws IOException {
    saveWithAge(0);
    setPlaylist(oneTrack());
    // The saved file is fresh, so a stale or missing file does not stop the load. The CANCEL
    // delivered first stops both the load and the expand, and the playlist keeps its one track.
    Host.run(intent("CANCEL"), load(0), intent("EXPAND"));
    assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts());
    assertEquals(1, playlist().trackFiles.length);
  }

  @Test
  public void staticGettersReadTheStoredStatus() {
    // With nothing stored the status reads UNKNOWN.
    assertEquals(PlaylistStatus.UNKNOWN, call(status));
    for (PlaylistStatus stored : PlaylistStatus.values()) {
      // substring(8, 11) of "Audio445034_PlaylistManager" gives "034", so the file is
      // "com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager".
      context.getSharedPreferences("com.jalvomex.nadadering.arenaofvalor.Audio445"
          + type.getSimpleName().substring(8, 11) + ".PlaylistManager", 0)
          .edit().putString("STATUS", stored.name()).commit();
      assertEquals(stored, call(status));
      assertEquals(stored == PlaylistStatus.EXPANDING, call("isExpanding"));
      // For every manager, including the one whose check is isLoading, busy holds for both LOADING
      // and EXPANDING.
      assertEquals(stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING,
          call(busy));
    }
  }
}
