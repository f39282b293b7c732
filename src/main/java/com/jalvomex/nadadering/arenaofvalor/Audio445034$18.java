package com.jalvomex.nadadering.arenaofvalor;

final class Audio445034$18
    implements Runnable {

  /** The owner. */
  final Audio445034 owner;
  final AudioItem item;

  Audio445034$18(final Audio445034 owner, final AudioItem item) {

    this.owner = owner;
    this.item = item;
  }

  /**
   * Shows dialog 2 with only title and file from the item; every other detail field is blank.
   */
  @Override
  public final void run() {

    owner.removeDialog(3);

    Audio445034.access$5300(owner);

    Audio445034.access$5500(owner);

    owner.detailTitle = item.title;

    owner.detailArtist = "";

    owner.detailAlbum = "";

    owner.detailGenre = "";

    owner.detailComment = "";

    owner.detailFile = item.file;

    Audio445034.access$5100(owner);

    owner.detailsShown = true;

    owner.showDialog(2);

  }

}
