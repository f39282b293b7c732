/*
 * Drives AudioCacheService against a JDK HTTP server on loopback and checks what the service does.
 * It checks the broadcasts it sends, the files it writes and deletes, its download notification
 * and its foreground state. The server answers every path with a 16384-byte audio body, with three
 * exceptions. Paths starting /page get an HTML content type, /missing gets status 404, and /slow
 * sends half the body, then waits on release. Each test binds the service through its
 * ServiceBinder, calls its methods directly and reads the broadcasts Host collected.
 */
package com.jalvomex.nadadering.arenaofvalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** What the audio cache service does, run as Android runs a started and bound service. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Half its length, 8192 bytes, is where /slow pauses; byte 100 tells which content a downloaded
   * file holds.
   */
  private static final byte[] AUDIO = new byte[16384];

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = Host.context();
  /**
   * halfSent opens once /slow has flushed its first half. release lets that response finish, and
   * stop() opens it so no handler stays blocked for up to 10 seconds.
   */
  private final CountDownLatch halfSent = new CountDownLatch(1);
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * The Accept header of each request, in order. A file served from the cache adds nothing here.
   */
  private final List<String> accepted = new ArrayList<>();
  private HttpServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  private List<Intent> received;

  @Before
  public void start() throws IOException {
    System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
    // AUDIO is static, so this undoes a test's change to 9 before the next test.
    AUDIO[100] = 7;
    // Port 0 takes a free port; url() reads it back.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
      exchange.getResponseHeaders().add("Content-Type",
          path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
      // Declaring the full length even on the 404 gives the client a known total, which the
      // progress test expects as the notification's maximum.
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(AUDIO, 0, AUDIO.length / 2);
        if (path.startsWith("/slow")) {
          // Flushing sends the first half to the client before the handler blocks.
          body.flush();
          halfSent.countDown();
          release.await(10, TimeUnit.SECONDS);
        }
        body.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
      } catch (InterruptedException | IOException e) {
        // the client went away
      }
    });
    server.start();
    Host.reset();
    received = Host.listen(AudioCacheService.ACTION_DOWNLOADING,
        AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_DELETED,
        AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_SAVED,
        AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_STATUS_CHANGE,
        AudioCacheService.ACTION_ALREADY_IN_CACHE);
    service = bind();
  }

  @After
  public void stop() {
    release.countDown();
    server.stop(0);
  }

  @SuppressWarnings("unchecked")
  private AudioCacheService bind() {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    // Only created, not started; the binder returns the service instance itself, so tests call its
    // methods directly.
    return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** The broadcasts received since the last call: the action's last word and its status. */
  private List<String> broadcasts() {
    List<String> names = new ArrayList<>();
    for (Intent intent : received) {
      String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
      String action = intent.getAction();
      // A STATUS_CHANGE broadcast with status QUEUED becomes "STATUS_CHANGE QUEUED"; one without a
      // status is just its action's last word.
      names.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
    }
    // Clearing makes each call return only what arrived since the previous call.
    received.clear();
    return names;
  }

  private PendingIntent autoplay() {
    // The intent's action "autoplay" is what autoplaySent looks for among sent broadcasts.
    return PendingIntent.getBroadcast(context, 0, new Intent("autoplay"),
        PendingIntent.FLAG_IMMUTABLE);
  }

  private boolean autoplaySent() {
    return shadowOf(Host.context()).getBroadcastIntents().stream()
        .anyMatch(intent -> "autoplay".equals(intent.getAction()));
  }

  private void command(String action, String extra, String value) {
    // Start id 1 and no flags, as for a plain started service.
    service.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
  }

  @Test
  public void downloadsFindsAndDeletesACachedFile() throws IOException {
    String uri = url("/tracks/song.mp3");
    assertTrue(service.download(uri, false, true, autoplay()));
    Host.run();
    assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
        "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), broadcasts());
    assertEquals(List.of("audio/*"), accepted);
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
    assertEquals("song.mp3", new File(service.getPath(uri)).getName());
    assertTrue(service.isDownloaded(uri));
    assertTrue(autoplaySent());
    assertTrue(shadowOf(service).isForegroundStopped());

    // A file already cached makes no request: accepted still holds one header, and READY is
    // followed by ALREADY_IN_CACHE.
    assertTrue(service.startDownload(uri));
    Host.run();
    assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), broadcasts().subList(0, 2));
    assertEquals(List.of("audio/*"), accepted);
    assertTrue(shadowOf(service).isForegroundStopped());

    // New content, then a download with the flags swapped: the file is fetched again and holds the
    // new byte 100.
    AUDIO[100] = 9;
    assertTrue(service.download(uri, true, false, null));
    Host.run();
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));

    String path = service.getPath(uri);
    command(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
    // The delete finishes off this thread, so the test waits for DELETED before checking the disk.
    Host.idleUntil(() -> received.stream()
        .anyMatch(intent -> AudioCacheService.ACTION_DELETED.equals(intent.getAction())));
    assertFalse(new File(path).exists());
    assertFalse(service.isDownloaded(uri));
  }

  @Test
  public void refusedContentAndHttpErrorsEndInError() {
    String page = url("/page.mp3");
    String missing = url("/missing.mp3");
    service.startDownload(page);
    service.startDownload(missing);
    Host.run();
    List<String> messages = new ArrayList<>();
    for (Intent intent : received) {
      if (AudioCacheService.ACTION_ERROR.equals(intent.getAction())) {
        // The error text is read from each ERROR broadcast's EXTRA_FILE.
        messages.add(intent.getStringExtra(AudioCacheService.EXTRA_FILE));
      }
    }
    assertEquals(2, messages.size());
    // Messages follow the start order: the page is refused for its content type, the missing file
    // for its 404.
    assertTrue(messages.get(0), messages.get(0).contains("text/html"));
    assertTrue(messages.get(1), messages.get(1).contains("404"));
    assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);
    assertFalse(new File(service.getPath(missing)).exists());
    // A failed download leaves neither the file nor its .part file.
    assertFalse(new File(service.getPath(missing) + ".part").exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void showsProgressAndCancelsADownload() throws InterruptedException {
    String uri = url("/slow.mp3");
    service.startDownload(uri);
    Host.deliverStarted();
    assertTrue(halfSent.await(10, TimeUnit.SECONDS));
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Waits until the notification shows 8192 bytes, the part sent before the pause, out of a
    // maximum of 16384.
    Host.idleUntil(() -> shadowOf(manager).getNotification(R.id.audio_download_notification)
        .extras.getInt(Notification.EXTRA_PROGRESS) == AUDIO.length / 2);
    assertEquals(AUDIO.length, shadowOf(manager).getNotification(R.id.audio_download_notification)
        .extras.getInt(Notification.EXTRA_PROGRESS_MAX));

    // Cancels while the response is paused, then lets it go on. The item ends CANCELLED with no
    // .part file and nothing downloaded.
    service.cancelDownload(uri);
    Host.deliverStarted();
    release.countDown();
    Host.settle();
    assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
    assertFalse(new File(service.getPath(uri) + ".part").exists());
    assertFalse(service.isDownloaded(uri));
  }

  @Test
  public void savesOnlyIfChangedAndLoadsTheCache() {
    String uri = url("/a.mp3");
    service.changeCache("cache");
    Host.run();
    service.setDownloadFlag(uri, true);
    service.setProgress(uri, 50);
    service.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
    assertEquals(50, service.getItem(uri).progress);
    command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "");
    Host.run();
    assertEquals(List.of("ERROR", "STATUS_CHANGE DOWNLOADED", "SAVED"), broadcasts());

    service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
        .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
    // Nothing changed since the save, so the only-if-changed save starts no service.
    assertNull(shadowOf(Host.context()).peekNextStartedService());

    // A new process: the cache is read from its file.
    controller.destroy();
    AudioCacheService.registerMap("cache", null);
    service = bind();
    service.changeCache("cache");
    Host.run();
    command(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "cache");
    Host.run();
    assertEquals(List.of("LOADED", "LOADED"), broadcasts());
    assertTrue(service.isDownloaded(uri));
  }

  @Test
  public void mergesAnotherCacheOnceAndChangesCache() throws IOException {
    String other = url("/other.mp3");
    File otherCache = context.getFileStreamPath("other");
    // The saved form of a cache: URI, file name and downloaded flag, separated by tabs, one entry
    // per line.
    Files.write(otherCache.toPath(), (other + "\tother.mp3\ttrue\n").getBytes());
    service.changeCache("main");
    Host.run();

    service.mergeCache("other");
    Host.run();
    assertTrue(service.isDownloaded(other));
    // The merge deletes the other cache's file, after which a second merge of it starts nothing.
    Host.idleUntil(() -> !otherCache.exists());
    service.mergeCache("other");
    assertNull(shadowOf(Host.context()).peekNextStartedService());

    service.changeCache("second");
    Host.run();
    // Changing to "second" drops the merged entry from the service, while the main cache's file
    // keeps it first.
    assertFalse(service.contains(other));
    assertTrue(new String(Files.readAllBytes(context.getFileStreamPath("main").toPath()))
        .startsWith(other + "\tother.mp3\ttrue"));
  }

  @Test
  public void recordsADownloadForAnotherCacheFile() throws IOException {
    String uri = url("/song.mp3");
    service.changeCache("first");
    Host.run();
    service.download(uri, false, true, autoplay());
    // The cache changes while the download is pending. Its result is still written to the first
    // cache's file, and autoplay is still sent.
    service.changeCache("second");
    Host.run();

    assertTrue(broadcasts().contains("DOWNLOADED"));
    assertTrue(autoplaySent());
    assertFalse(service.contains(uri));
    AudioCacheMap first = AudioCacheLoader.load(context, "first");
    assertTrue(first.isDownloaded(uri));
    assertTrue(new File(first.getPath(uri)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
