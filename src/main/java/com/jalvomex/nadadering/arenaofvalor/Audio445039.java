/*
 * Binds AudioScreen to Audio445039_PlaylistManager by forwarding the last playlist, the load
 * intent, the action prefix and the busy check to its static methods. The track fields feed
 * getTrackInfo, whose values updateTrackInfoView pairs by index with the notes_labels entries, and
 * the error field is read and cleared through takeLoadError around each load.
 */
package com.jalvomex.nadadering.arenaofvalor;

import android.content.Intent;

/**
 * An audio screen whose playlist is kept by {@link Audio445039_PlaylistManager}.
 */
public class Audio445039 extends AudioScreen {

  /** Set by the load listener for errors -1 and -3. */
  String lastErrorMessage;

  /**
   * Read by getTrackInfo in this order; a null value shows as empty text in dialog 2.
   */
  String trackTitle;
  String trackArtist;
  String trackAlbum;
  String trackComment;
  String trackNotes;
  String trackDescription;
  boolean trackInfoChanged;

  public Audio445039() {

    // updateTrackInfoView reads getTrackInfo's six values by label position, so this array may
    // hold at most six labels, in the order title, artist, album, comment, notes, description.
    super(R.array.notes_labels);
  }

  /**
   * Shows the loaded track, through Audio445039_InfoCallback with details or
   * Audio445039_ShowTrackRunnable without.
   */
  void onTrackDataLoaded(final AudioItem item, final TrackData trackData) {

    showTrack(trackData, new Audio445039_InfoCallback(this, item),
        new Audio445039_ShowTrackRunnable(this, item));
  }

  @Override
  Intent createLoadIntent(final String filename) {

    return Audio445039_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix() {

    return Audio445039_PlaylistManager.getActionPrefix();
  }

  @Override
  Playlist getPlaylist() {

    return Audio445039_PlaylistManager.getLastPlaylist();
  }

  @Override
  void setPlaylist(final Playlist playlist) {

    Audio445039_PlaylistManager.setLastPlaylist(playlist);
  }

  @Override
  boolean isManagerBusy() {

    return Audio445039_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  TrackDataLoader.AudioLoadListener createLoadListener(final AudioItem item) {

    return new Audio445039_LoadListener(this, item);
  }

  @Override
  Runnable createErrorToast() {

    return new Audio445039_ErrorToast(this);
  }

  @Override
  String takeLoadError() {

    final String message = lastErrorMessage;
    // Clearing lets loadTrack drop a stale message before a load and show the error toast at most
    // once after it.
    lastErrorMessage = null;
    return message;
  }

  @Override
  String[] getTrackInfo() {

    return new String[] {trackTitle, trackArtist, trackAlbum, trackComment, trackNotes,
        trackDescription};
  }
}
