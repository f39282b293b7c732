package com.jalvomex.nadadering.arenaofvalor;

import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a track file from the app's assets and hands its listener the track's data, with the
 * details of the file's ID3v1 tag (its last 128 bytes, beginning with "TAG") when it has one.
 */
final class TrackDataLoader {

  interface AudioLoadListener {

    void onLoaded(TrackData trackData);

    /** Codes: -1 the file is missing, -2 the load was cancelled, -3 reading failed. */
    void onError(String message, int errorCode);
  }

  private static final int TAG_SIZE = 128;

  private final AssetManager assets;
  private final String file;
  private volatile boolean cancelled;

  TrackDataLoader(final AssetManager assets, final String file) {

    this.assets = assets;
    this.file = file;
  }

  void cancel() {

    cancelled = true;
  }

  /** Reads the file on the calling thread, then tells the listener. */
  void load(final AudioLoadListener listener) {

    final byte[] tag = new byte[TAG_SIZE];
    int kept = 0;
    try (InputStream in = assets.open(file)) {
      final byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        if (cancelled) {
          break;
        }
        // Keeps the last TAG_SIZE bytes read so far at the start of tag.
        final int fromBuffer = Math.min(n, TAG_SIZE);
        final int fromTag = Math.min(kept, TAG_SIZE - fromBuffer);
        System.arraycopy(tag, kept - fromTag, tag, 0, fromTag);
        System.arraycopy(buffer, n - fromBuffer, tag, fromTag, fromBuffer);
        kept = fromTag + fromBuffer;
      }
    } catch (final FileNotFoundException e) {
      listener.onError(e.getMessage(), -1);
      return;
    } catch (final IOException e) {
      listener.onError(e.toString(), -3);
      return;
    }
    if (cancelled) {
      listener.onError(file, -2);
    } else if (kept == TAG_SIZE && new String(tag, 0, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
      listener.onLoaded(new TrackData(new TrackDetails(text(tag, 33), text(tag, 63),
          String.valueOf(tag[127] & 0xFF), text(tag, 97))));
    } else {
      listener.onLoaded(new TrackData(null));
    }
  }

  /** The 30-byte field at the offset, up to its first zero byte, trimmed. */
  private static String text(final byte[] tag, final int offset) {

    int end = offset;
    while (end < offset + 30 && tag[end] != 0) {
      end++;
    }
    return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
  }
}
