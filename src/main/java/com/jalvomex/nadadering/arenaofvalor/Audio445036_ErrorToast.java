/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * got.
 */
package com.jalvomex.nadadering.arenaofvalor;

import android.widget.Toast;

final class Audio445036_ErrorToast
    implements Runnable {

  /** The owner. */
  final Audio445036 owner;

  Audio445036_ErrorToast(final Audio445036 owner) {

    this.owner = owner;
  }

  @Override
  public final void run() {

    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

  }

}
