package com.jalvomex.nadadering.arenaofvalor;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * A playlist: its id, its name and four parallel arrays, one entry per track.
 */
final class Playlist {

  final String id;
  final String name;
  final String[] trackFiles;
  final String[] trackTitles;
  final String[] trackDescriptions;
  final String[] trackTypes;

  Playlist(final String id, final String name, final String[] trackFiles,
      final String[] trackTitles, final String[] trackDescriptions, final String[] trackTypes) {

    this.id = id;
    this.name = name;
    this.trackFiles = trackFiles;
    this.trackTitles = trackTitles;
    this.trackDescriptions = trackDescriptions;
    this.trackTypes = trackTypes;
  }

  /**
   * Reads a playlist from, or writes one to, a file in the app's private files. The file begins
   * with a header: {@link #MAGIC} and the time it was written.
   */
  static final class PlaylistLoader {

    enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

    /** "PLST": the first four bytes of every playlist file. */
    private static final int MAGIC = 0x504C5354;

    /** Set to CANCELLED from another thread to stop reading. */
    volatile LoadState state = LoadState.IDLE;

    /** When the file read by readHeader was written, in milliseconds. */
    long timestamp;

    private final Playlist playlist;

    private String filename;

    /** A loader that reads. */
    PlaylistLoader() {

      this(null);
    }

    /** A loader that writes the given playlist. */
    PlaylistLoader(final Playlist playlist) {

      this.playlist = playlist;
    }

    boolean isCancelled() {

      return state == LoadState.CANCELLED;
    }

    boolean isFailed() {

      return state == LoadState.FAILED;
    }

    boolean isReading() {

      return state == LoadState.READING;
    }

    boolean isWriting() {

      return state == LoadState.WRITING;
    }

    /**
     * Reads the header of the file. A file that is not a playlist file leaves the loader failed.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    void readHeader(final Context context, final String filename) throws IOException {

      this.filename = filename;
      if (isCancelled()) {
        return;
      }
      state = LoadState.READING;
      try (DataInputStream in = open(context)) {
        int magic;
        try {
          magic = in.readInt();
        } catch (final EOFException e) {
          magic = 0;
        }
        if (magic != MAGIC) {
          state = LoadState.FAILED;
          return;
        }
        timestamp = in.readLong();
      }
    }

    /**
     * Reads the playlist of the file whose header was read.
     *
     * @return the playlist, or <code>null</code> once the loader is cancelled
     */
    Playlist readPlaylist(final Context context) throws IOException {

      try (DataInputStream in = open(context)) {
        in.readInt();
        in.readLong();
        final String id = in.readUTF();
        final String name = in.readUTF();
        final int count = in.readInt();
        final String[][] tracks = new String[4][count];
        for (int i = 0; i < count; i++) {
          if (isCancelled()) {
            return null;
          }
          for (final String[] column : tracks) {
            column[i] = in.readUTF();
          }
        }
        state = LoadState.DONE;
        return new Playlist(id, name, tracks[0], tracks[1], tracks[2], tracks[3]);
      }
    }

    /** Writes the header, with the current time, and the playlist. */
    void write(final Context context, final String filename) throws IOException {

      state = LoadState.WRITING;
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
          context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
        out.writeInt(MAGIC);
        out.writeLong(System.currentTimeMillis());
        out.writeUTF(playlist.id);
        out.writeUTF(playlist.name);
        out.writeInt(playlist.trackFiles.length);
        for (int i = 0; i < playlist.trackFiles.length; i++) {
          out.writeUTF(playlist.trackFiles[i]);
          out.writeUTF(playlist.trackTitles[i]);
          out.writeUTF(playlist.trackDescriptions[i]);
          out.writeUTF(playlist.trackTypes[i]);
        }
      }
      state = LoadState.DONE;
    }

    private DataInputStream open(final Context context) throws IOException {

      return new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
    }
  }

  /**
   * Builds a playlist from the tracks it is given (those of the playlist being expanded) followed
   * by the tracks passed to {@link #expand}.
   */
  static final class PlaylistExpander {

    private enum State { PENDING, RUNNING, DONE, CANCELLED }

    String[] trackFiles;
    String[] trackTitles;
    String[] trackDescriptions;
    String[] trackTypes;

    private final String id;
    private final String name;
    private volatile State state = State.PENDING;

    PlaylistExpander(final String id, final String name) {

      this.id = id;
      this.name = name;
    }

    /** Adds the given tracks after those the expander has. */
    PlaylistExpander expand(final String[] files, final String[] titles,
        final String[] descriptions, final String[] types) {

      if (!isCancelled()) {
        state = State.RUNNING;
        trackFiles = join(trackFiles, files);
        trackTitles = join(trackTitles, titles);
        trackDescriptions = join(trackDescriptions, descriptions);
        trackTypes = join(trackTypes, types);
        if (!isCancelled()) {
          state = State.DONE;
        }
      }
      return this;
    }

    Playlist build() {

      return new Playlist(id, name, join(trackFiles, null), join(trackTitles, null),
          join(trackDescriptions, null), join(trackTypes, null));
    }

    void cancel() {

      state = State.CANCELLED;
    }

    boolean isCancelled() {

      return state == State.CANCELLED;
    }

    boolean isRunning() {

      return state == State.RUNNING;
    }

    boolean isPending() {

      return state == State.PENDING;
    }

    private static String[] join(final String[] first, final String[] second) {

      final String[] a = first != null ? first : new String[0];
      final String[] b = second != null ? second : new String[0];
      final String[] joined = Arrays.copyOf(a, a.length + b.length);
      System.arraycopy(b, 0, joined, a.length, b.length);
      return joined;
    }
  }
}
