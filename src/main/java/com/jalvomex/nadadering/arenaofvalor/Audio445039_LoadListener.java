package com.jalvomex.nadadering.arenaofvalor;

/**
 * Receives the result of loading the data of an audio item.
 */
final class Audio445039_LoadListener implements TrackDataLoader.AudioLoadListener {
    final Audio445039 owner;
    final AudioItem item;

    Audio445039_LoadListener(Audio445039 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackData trackData) {
        owner.onTrackDataLoaded( item, trackData );
    }

    @Override
    public final void onError(String extMsg, int errorCode) {
        // only these two error codes keep the message
        switch (errorCode) {
            // Only codes -3 and -1 keep extMsg in owner.lastErrorMessage; other errors are dropped
            // here.
            case -3:
            case -1:
                owner.lastErrorMessage = extMsg;
        }
    }
}
