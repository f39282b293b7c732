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
    // Dialog 3 is closed first; a duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
