/*
 * Forwards loaded track data for one AudioItem to its Audio445037 owner, and stores the error
 * message on the owner only for codes -3 and -1, ignoring every other code.
 */
package com.jalvomex.nadadering.arenaofvalor;

final class AudioLoadCallback implements TrackDataLoader.AudioLoadListener {
  final Audio445037 owner;
  final AudioItem item;

  AudioLoadCallback(Audio445037 audio, AudioItem audioItem) {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void onError(String message, int code) {
    if ((code == -3) || (code == -1)) {
      this.owner.trackDataError = message;
    }
  }

  @Override
  public final void onLoaded(TrackData trackData) {
    this.owner.onTrackDataLoaded(this.item, trackData);
  }
}
