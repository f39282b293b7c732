/*
 * Runnable that fills the owner's track fields from the item alone, then refreshes the view and
 * notification and swaps dialog 3 for dialog 2.
 */
package com.jalvomex.nadadering.arenaofvalor;

/**
 * Shows the track info dialog without track details.
 */
final class Audio445039_ShowTrackRunnable implements Runnable {
    final Audio445039 owner;
    final AudioItem item;

    Audio445039_ShowTrackRunnable(Audio445039 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();
        owner.trackTitle = item.title;
        // The chained assignment blanks all four detail fields, so nothing from the previous track
        // remains.
        owner.trackArtist = owner.trackAlbum = owner.trackComment = owner.trackNotes = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoView();
        owner.trackInfoChanged = true;
        owner.updateTrackNotification();
        owner.showDialog(2);
    }
}
