/*
 * Removes dialog 3 from the owner and then shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.jalvomex.nadadering.arenaofvalor;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audio445037 owner;

  TrackInfoErrorTask(Audio445037 audio) {
    this.owner = audio;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
