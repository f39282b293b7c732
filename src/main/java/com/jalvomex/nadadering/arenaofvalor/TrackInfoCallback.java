package com.jalvomex.nadadering.arenaofvalor;

/**
 * Shows a track's info.
 */
interface TrackInfoCallback {

  void onTrackInfo(TrackDetails trackDetails);
}
