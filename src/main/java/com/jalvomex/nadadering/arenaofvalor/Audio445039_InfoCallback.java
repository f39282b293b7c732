/*
 * Callback that copies received track details and the item's title and description into the
 * owner's track fields, then refreshes its view and notification and swaps dialog 3 for dialog 2.
 */
package com.jalvomex.nadadering.arenaofvalor;

/**
 * Shows the track info dialog with the received track details.
 */
final class Audio445039_InfoCallback implements TrackInfoCallback {
    final Audio445039 owner;
    final AudioItem item;

    Audio445039_InfoCallback(Audio445039 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();
        owner.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and comment set to empty
        // strings so no previous track's values remain.
        if (trackDetails != null) {
            owner.trackArtist = trackDetails.artist;
            owner.trackAlbum = trackDetails.album;
            owner.trackComment = trackDetails.comment;
        } else {
            owner.trackArtist = owner.trackAlbum = owner.trackComment = "";
        }
        owner.trackNotes = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoView();
        owner.trackInfoChanged = true;
        owner.updateTrackNotification();
        owner.showDialog(2);
    }
}
