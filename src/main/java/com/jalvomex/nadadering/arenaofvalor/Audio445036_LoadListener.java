/*
 * Listener for one item that hands loaded track data to the owner; on error it stores the message
 * in the owner only for codes -3 and -1, and drops the others.
 */
package com.jalvomex.nadadering.arenaofvalor;

final class Audio445036_LoadListener
    implements TrackDataLoader.AudioLoadListener {

  /** The owner. */
  final Audio445036 owner;
  final AudioItem item;

  Audio445036_LoadListener(final Audio445036 owner, final AudioItem item) {

    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(final TrackData track) {

    owner.onTrackDataLoaded(item, track);
  }

  @Override
  public final void onError(final String message, final int errorNumber) {

    // Only these error codes keep the message.
    if (errorNumber == -3 || errorNumber == -1) {

      owner.loadErrorMessage = message;
    }
  }

}
