/*
 * Ties a DetailScreen to Audio445036_PlaylistManager by forwarding playlist access, the load
 * intent, the action prefix and a busy check that covers loading or expanding to that manager's
 * static methods. A load listener made for a tapped item hands its TrackData to onTrackDataLoaded,
 * which gives showTrack two display paths built for that item; load failures surface through
 * Audio445036_ErrorToast.
 */
package com.jalvomex.nadadering.arenaofvalor;

import android.content.Intent;

/**
 * An audio screen whose playlist is kept by {@link Audio445036_PlaylistManager}.
 */
public class Audio445036 extends DetailScreen {

  /**
   * Shows the loaded track, through Audio445036_InfoCallback with details or
   * Audio445036_ShowTrackRunnable without.
   */
  void onTrackDataLoaded(final AudioItem item, final TrackData track) {

    // Both paths take the title and file from this item, so the dialog shows the same track
    // whichever one runs.
    showTrack(track, new Audio445036_InfoCallback(this, item),
        new Audio445036_ShowTrackRunnable(this, item));
  }

  @Override
  Intent createLoadIntent(final String filename) {

    return Audio445036_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix() {

    return Audio445036_PlaylistManager.getActionPrefix();
  }

  @Override
  Playlist getPlaylist() {

    return Audio445036_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setPlaylist(final Playlist playlist) {

    Audio445036_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  boolean isManagerBusy() {

    return Audio445036_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  TrackDataLoader.AudioLoadListener createLoadListener(final AudioItem item) {

    return new Audio445036_LoadListener(this, item);
  }

  @Override
  Runnable createErrorToast() {

    return new Audio445036_ErrorToast(this);
  }
}
