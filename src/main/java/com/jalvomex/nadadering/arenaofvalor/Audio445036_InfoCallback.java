/*
 * Receives track details for one item, closes dialog 3, stops the owner's track-info loading,
 * fills the owner's detail fields, refreshes its view and notification, marks details shown, then
 * opens dialog 2.
 */
package com.jalvomex.nadadering.arenaofvalor;

final class Audio445036_InfoCallback
    implements TrackInfoCallback {

  /** The owner. */
  final Audio445036 owner;
  final AudioItem item;

  Audio445036_InfoCallback(final Audio445036 owner, final AudioItem item) {

    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackDetails track) {

    owner.removeDialog(3);

    owner.stopTrackInfoLoading();

    owner.detailTitle = item.title;

    // A null result still opens dialog 2, with empty artist, album and genre.
    if (track != null) {

      owner.detailArtist = track.artist;

      owner.detailAlbum = track.album;

      owner.detailGenre = track.genre;

    } else {

      owner.detailArtist = "";

      owner.detailAlbum = "";

      owner.detailGenre = "";
    }
    owner.detailComment = "";

    owner.detailFile = item.file;

    owner.updateTrackInfoView();

    owner.detailsShown = true;

    owner.updateTrackNotification();

    owner.showDialog(2);

  }

}
