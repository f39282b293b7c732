/*
 * Runnable that opens dialog 2 for one item with only title and file known, blanking the other
 * detail fields, after closing dialog 3 and stopping track-info loading.
 */
package com.jalvomex.nadadering.arenaofvalor;

final class Audio445034_ShowTrackRunnable
    implements Runnable {

  /** The owner. */
  final Audio445034 owner;
  final AudioItem item;

  Audio445034_ShowTrackRunnable(final Audio445034 owner, final AudioItem item) {

    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {

    owner.removeDialog(3);

    owner.stopTrackInfoLoading();

    // Unlike the info callback, the notification is refreshed before the detail fields change.
    owner.updateTrackNotification();

    owner.detailTitle = item.title;

    owner.detailArtist = "";

    owner.detailAlbum = "";

    owner.detailGenre = "";

    owner.detailComment = "";

    owner.detailFile = item.file;

    owner.updateTrackInfoView();

    owner.detailsShown = true;

    owner.showDialog(2);

  }

}
