package com.jalvomex.nadadering.arenaofvalor;

/**
 * Keeps the playlist that the playlist managers last told of.
 */
final class AudioService {

  private static volatile Playlist playlist;

  private AudioService() {
  }

  /** A playlist manager has loaded this playlist. */
  static void onPlaylistLoaded(final Playlist loaded) {

    playlist = loaded;
  }

  /** A playlist manager has expanded a playlist into this one. */
  static void onPlaylistExpanded(final Playlist expanded) {

    playlist = expanded;
  }
}
