package com.jalvomex.nadadering.arenaofvalor;

final class Audio445034$17
    implements TrackInfoCallback {

  /** The owner. */
  final Audio445034 owner;
  final AudioItem item;

  Audio445034$17(final Audio445034 owner, final AudioItem item) {

    this.owner = owner;
    this.item = item;
  }

  /**
   * A null track blanks artist, album and genre; dialog 3 is removed and detailsShown set before
   * dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(final TrackDetails track) {

    owner.removeDialog(3);

    Audio445034.access$5300(owner);

    owner.detailTitle = item.title;

    if (track != null) {

      owner.detailArtist = track.artist;

      owner.detailAlbum = track.album;

      owner.detailGenre = track.genre;

    } else {

      owner.detailArtist = "";

      owner.detailAlbum = "";

      owner.detailGenre = "";
    }
    // Comment is cleared on both paths.
    owner.detailComment = "";

    owner.detailFile = item.file;

    Audio445034.access$5100(owner);

    owner.detailsShown = true;

    Audio445034.access$5500(owner);

    owner.showDialog(2);

  }

}
