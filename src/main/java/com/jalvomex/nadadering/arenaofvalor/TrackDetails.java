package com.jalvomex.nadadering.arenaofvalor;

/**
 * The details of a track's ID3v1 tag; the genre is the tag's genre number.
 */
final class TrackDetails {

  final String artist;
  final String album;
  final String genre;
  final String comment;

  TrackDetails(final String artist, final String album, final String genre, final String comment) {

    this.artist = artist;
    this.album = album;
    this.genre = genre;
    this.comment = comment;
  }
}
