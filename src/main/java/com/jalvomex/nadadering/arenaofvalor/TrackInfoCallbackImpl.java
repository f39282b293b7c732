/*
 * Takes track details for one AudioItem and fills the owner's track fields: title and description
 * come from the item, and artist, album and genre come from the details, or are empty strings when
 * details is null. The comment is always cleared. The owner's view and notification are then
 * refreshed and dialog 2 is shown.
 */
package com.jalvomex.nadadering.arenaofvalor;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
  final Audio445037 owner;
  final AudioItem item;

  TrackInfoCallbackImpl(Audio445037 audio, AudioItem audioItem) {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackDetails trackDetails) {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoLoading();
    this.owner.trackTitle = this.item.title;
    if (trackDetails != null) {
      this.owner.trackArtist = trackDetails.artist;
      this.owner.trackAlbum = trackDetails.album;
      this.owner.trackGenre = trackDetails.genre;
    } else {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackGenre = "";
    }
    this.owner.trackComment = "";
    this.owner.trackDescription = this.item.description;
    this.owner.updateTrackInfoView();
    this.owner.showingTrackInfo = true;
    this.owner.updateTrackNotification();
    this.owner.showDialog(2);
  }
}
