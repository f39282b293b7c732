package com.jalvomex.nadadering.arenaofvalor;

/**
 * A track of a playlist, as a screen shows it.
 */
final class AudioItem {

  final String title;
  final String description;
  /** The track's asset path. */
  final String file;

  AudioItem(final String title, final String description, final String file) {

    this.title = title;
    this.description = description;
    this.file = file;
  }
}
