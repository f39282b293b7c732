/*
 * Exercises AudioCacheMap with real files in a JUnit temporary folder: merging two maps, choosing
 * file names, and writing a map then reading it back. Each test's map gets a callback that records
 * every deletion it reports as the URI followed by the file's name. That record lets a test see
 * which files a merge removed.
 */
package com.jalvomex.nadadering.arenaofvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the audio cache map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final List<String> deleted = new ArrayList<>();
  private AudioCacheMap map;

  @Before
  public void createMap() {
    System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
    // The callback gets the URI, the path and a flag, and only the first two are recorded, e.g. "a
    // a_1.mp3".
    map = new AudioCacheMap((uri, path, ok) -> deleted.add(uri + " " + new File(path).getName()));
  }

  /**
   * Sets the file name and downloaded flag, then creates an empty file at the map's path for the
   * key, making its folders first. It returns the map so a caller can chain getPath.
   */
  private static AudioCacheMap entry(AudioCacheMap map, String key, String file, boolean done)
      throws IOException {
    map.setFileName(key, file);
    map.setDownloaded(key, done);
    File path = new File(map.getPath(key));
    path.getParentFile().mkdirs();
    path.createNewFile();
    return map;
  }

  @Test
  public void mergeKeepsTheDownloadedEntryAndDeletesTheOtherFile() throws IOException {
    entry(map, "a", "a.mp3", true);
    entry(map, "b", "b.mp3", false);
    AudioCacheMap other = new AudioCacheMap(null);
    entry(other, "a", "a_1.mp3", true);
    entry(other, "b", "b_1.mp3", true);
    entry(other, "c", "c.mp3", true);
    // "d" is recorded as downloaded and its file is then deleted, which leaves a downloaded entry
    // whose file is missing.
    new File(entry(map, "d", "d.mp3", true).getPath("d")).delete();
    entry(other, "d", "d_1.mp3", true);

    map.merge(other);

    // "a": a tie keeps this map's entry and deletes the other file; "b": the other entry wins.
    assertEquals(List.of("a a_1.mp3"), deleted);
    // The losing file of the tie is removed from disk, not just reported.
    assertFalse(new File(other.getPath("a")).exists());
    assertTrue(map.getPath("a").endsWith("a.mp3"));
    assertTrue(map.isDownloaded("b"));
    assertTrue(new File(map.getPath("b")).getName().equals("b_1.mp3"));
    assertTrue(map.contains("c"));
    // "d": this map's file is gone, so the other entry wins and its file stays.
    assertTrue(new File(map.getPath("d")).exists());
  }

  @Test
  public void createsFileNamesNoOtherEntryOrFileUses() throws IOException {
    // The name is the URI's last path segment, without the query.
    assertEquals("song.mp3", map.createFileName("http://host/x/song.mp3?id=1"));
    entry(map, "http://host/x/song.mp3", "song.mp3", true);
    // The same URI as an existing entry gets that entry's name back. A different URI with the same
    // last segment gets "_1" before the extension.
    assertEquals("song.mp3", map.createFileName("http://host/x/song.mp3"));
    assertEquals("song_1.mp3", map.createFileName("http://host/y/song.mp3"));
    // A URI with no last segment falls back to "audio".
    assertEquals("audio", map.createFileName("http://host/"));
    // A file on disk that a different map made still counts as taken, so "tune_1.mp3" is chosen.
    entry(new AudioCacheMap(null), "http://host/a/tune.mp3", "tune.mp3", true);
    assertEquals("tune_1.mp3", map.createFileName("http://host/b/tune.mp3"));
    // An unknown key gives an empty path, not null.
    assertEquals("", map.getPath("unknown"));
  }

  @Test
  public void readsBackItsSavedForm() throws IOException {
    map.setFileName("http://host/a.mp3", "a.mp3");
    map.setDownloaded("http://host/a.mp3", true);
    // Setting only the status is enough to create entry "b", which must come back as present but
    // not downloaded.
    map.setStatus("http://host/b.mp3", CacheItem.CacheStatus.QUEUED);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    map.write(out);

    AudioCacheMap read = new AudioCacheMap(null);
    read.read(new ByteArrayInputStream(out.toByteArray()));
    assertTrue(read.isDownloaded("http://host/a.mp3"));
    assertEquals(map.getPath("http://host/a.mp3"), read.getPath("http://host/a.mp3"));
    assertTrue(read.contains("http://host/b.mp3"));
    assertFalse(read.isDownloaded("http://host/b.mp3"));

    // Text that is not in the saved form makes read throw IOException.
    assertThrows(IOException.class,
        () -> read.read(new ByteArrayInputStream("not a cache\n".getBytes())));
  }
}
