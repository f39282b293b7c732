/*
 * Binds AudioScreen to Audio445037_PlaylistManager by forwarding playlist access, the load intent,
 * the action prefix and the busy check to its static methods. The track fields feed getTrackInfo,
 * whose values updateTrackInfoView pairs by index with the description_labels entries, and the
 * error field is read and cleared through takeLoadError around each load.
 */
package com.jalvomex.nadadering.arenaofvalor;

import android.content.Intent;

/**
 * An audio screen whose playlist is kept by {@link Audio445037_PlaylistManager}.
 */
public class Audio445037 extends AudioScreen {

  /** Set by the load listener for errors -1 and -3. */
  String trackDataError;

  /**
   * Read by getTrackInfo in this order; a null value shows as empty text in dialog 2.
   */
  String trackTitle;
  String trackArtist;
  String trackAlbum;
  String trackGenre;
  String trackComment;
  String trackDescription;
  boolean showingTrackInfo;

  public Audio445037() {

    // updateTrackInfoView reads getTrackInfo's six values by label position, so this array may
    // hold at most six labels, in the order title, artist, album, genre, comment, description.
    super(R.array.description_labels);
  }

  /**
   * Shows the loaded track, through TrackInfoCallbackImpl with details or ShowTrackDialogTask
   * without.
   */
  void onTrackDataLoaded(final AudioItem item, final TrackData track) {

    showTrack(track, new TrackInfoCallbackImpl(this, item), new ShowTrackDialogTask(this, item));
  }

  @Override
  Intent createLoadIntent(final String filename) {

    return Audio445037_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix() {

    return Audio445037_PlaylistManager.getActionPrefix();
  }

  @Override
  Playlist getPlaylist() {

    return Audio445037_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setPlaylist(final Playlist playlist) {

    Audio445037_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  boolean isManagerBusy() {

    return Audio445037_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  TrackDataLoader.AudioLoadListener createLoadListener(final AudioItem item) {

    return new AudioLoadCallback(this, item);
  }

  @Override
  Runnable createErrorToast() {

    return new TrackInfoErrorTask(this);
  }

  @Override
  String takeLoadError() {

    final String message = trackDataError;
    // Clearing lets loadTrack drop a stale message before a load and show the error toast at most
    // once after it.
    trackDataError = null;
    return message;
  }

  @Override
  String[] getTrackInfo() {

    return new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment,
        trackDescription};
  }
}
