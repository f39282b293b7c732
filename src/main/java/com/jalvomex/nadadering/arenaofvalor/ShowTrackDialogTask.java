/*
 * Fills the owner's track fields from the item's title and description alone and clears artist,
 * album, genre and comment. Before that it removes dialog 3, stops the info loading and updates
 * the notification, then it refreshes the view and shows dialog 2.
 */
package com.jalvomex.nadadering.arenaofvalor;

final class ShowTrackDialogTask implements Runnable {
  final Audio445037 owner;
  final AudioItem item;

  ShowTrackDialogTask(Audio445037 audio, AudioItem audioItem) {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoLoading();
    this.owner.updateTrackNotification();
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackGenre = "";
    this.owner.trackComment = "";
    this.owner.trackDescription = this.item.description;
    this.owner.updateTrackInfoView();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
