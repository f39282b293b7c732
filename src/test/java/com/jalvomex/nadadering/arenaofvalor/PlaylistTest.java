/*
 * Checks Playlist's two helpers directly: PlaylistLoader writes a playlist to an app file and
 * reads it back in two steps, readHeader then readPlaylist, and PlaylistExpander appends new
 * tracks to the ones it holds and builds a Playlist. Both helpers keep a state that cancellation
 * sets, and these tests show a cancelled helper producing no playlist or an empty one.
 */
package com.jalvomex.nadadering.arenaofvalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the playlist loader and expander. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  private final Context context = Host.context();

  private static Playlist playlist() {
    return new Playlist("id", "Name", new String[] {"a.mp3", "b.mp3"},
        new String[] {"A", "B"}, new String[] {"first", "second"}, new String[] {"x", "y"});
  }

  @Test
  public void readsBackWhatItWrote() throws IOException {
    // Capturing the time before writing lets the header timestamp be checked against a range
    // instead of an exact value.
    long before = System.currentTimeMillis();
    new Playlist.PlaylistLoader(playlist()).write(context, "list");

    // A fresh loader holds no playlist, so readHeader must come first to open the file and read
    // the timestamp before readPlaylist reads the tracks.
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.readHeader(context, "list");
    assertFalse(loader.isFailed());
    assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
    Playlist read = loader.readPlaylist(context);
    assertEquals("Name", read.name);
    assertArrayEquals(new String[] {"a.mp3", "b.mp3"}, read.trackFiles);
    assertEquals("second", read.trackDescriptions[1]);
    assertArrayEquals(new String[] {"x", "y"}, read.trackTypes);
  }

  @Test
  public void aCancelledLoaderReadsNoPlaylist() throws IOException {
    new Playlist.PlaylistLoader(playlist()).write(context, "list");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    // The state is set before reading, so readHeader leaves the loader cancelled and readPlaylist
    // then returns null.
    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    loader.readHeader(context, "list");
    assertTrue(loader.isCancelled());
    assertNull(loader.readPlaylist(context));
  }

  @Test
  public void expandsAfterTheTracksItHas() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Name");
    assertTrue(expander.isPending());
    // Only the titles are seeded, so the expanded titles keep A before C while the files hold only
    // the new "c".
    expander.trackTitles = new String[] {"A"};
    Playlist expanded = expander.expand(new String[] {"c"}, new String[] {"C"},
        new String[] {"third"}, new String[] {"z"}).build();
    assertArrayEquals(new String[] {"A", "C"}, expanded.trackTitles);
    assertArrayEquals(new String[] {"c"}, expanded.trackFiles);

    expander = new Playlist.PlaylistExpander("id", "Name");
    // Cancelling before expand makes build() produce a playlist with no titles at all.
    expander.cancel();
    expanded = expander.expand(new String[] {"c"}, new String[] {"C"},
        new String[] {"third"}, new String[] {"z"}).build();
    assertTrue(expander.isCancelled());
    assertEquals(0, expanded.trackTitles.length);
  }
}
