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
    Audio445037.access$5300(this.owner);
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
    Audio445037.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio445037.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
