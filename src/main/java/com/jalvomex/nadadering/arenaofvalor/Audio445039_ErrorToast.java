/*
 * Runnable that, when run, removes the owner's dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.jalvomex.nadadering.arenaofvalor;

import android.widget.Toast;

final class Audio445039_ErrorToast implements Runnable {
    final Audio445039 owner;

    Audio445039_ErrorToast(Audio445039 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
