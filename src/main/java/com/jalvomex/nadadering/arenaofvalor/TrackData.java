package com.jalvomex.nadadering.arenaofvalor;

/**
 * What {@link TrackDataLoader} read of a track file.
 */
final class TrackData {

  /** The tag's details, or <code>null</code> when the file has no ID3v1 tag. */
  final TrackDetails details;

  TrackData(final TrackDetails details) {

    this.details = details;
  }
}
