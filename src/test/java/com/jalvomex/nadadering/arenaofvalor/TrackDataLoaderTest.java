/*
 * Loads asset tracks through TrackDataLoader and turns each callback into a string, so one list
 * records the outcome of all four cases in call order. The assertion straight after the calls
 * relies on each load calling back before load() returns.
 */
package com.jalvomex.nadadering.arenaofvalor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The track loader's rules: tag, no tag, missing file, cancel. */
@RunWith(RobolectricTestRunner.class)
public class TrackDataLoaderTest {

  private final List<String> results = new ArrayList<>();

  private void load(String file, boolean cancel) {
    // The loader reads tracks from the app's assets, so these paths are asset paths.
    TrackDataLoader loader = new TrackDataLoader(Host.context().getAssets(), file);
    if (cancel) {
      loader.cancel();
    }
    loader.load(new TrackDataLoader.AudioLoadListener() {
      @Override
      public void onLoaded(TrackData trackData) {
        TrackDetails tag = trackData.details;
        // A track without a tag gives null details. A tagged track is shown as
        // artist/album/genre/comment.
        results.add(tag == null ? "no tag"
            : tag.artist + "/" + tag.album + "/" + tag.genre + "/" + tag.comment);
      }

      @Override
      public void onError(String message, int errorCode) {
        results.add("error " + errorCode);
      }
    });
  }

  @Test
  public void readsTheTagOrNoneAndReportsMissingAndCancelled() {
    // dusk.mp3 is longer than one read, so its tag comes from the end of the file.
    load("tracks/dusk.mp3", false);
    load("tracks/plain.mp3", false);
    load("tracks/missing.mp3", false);
    load("tracks/dawn.mp3", true);
    // The missing file reports error -1 and the cancelled load reports -2.
    assertEquals(List.of("Arena Players/Quiet Hours/12/Evening", "no tag", "error -1", "error -2"),
        results);
  }
}
