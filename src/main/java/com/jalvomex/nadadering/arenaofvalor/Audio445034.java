/*
 * Ties a DetailScreen to Audio445034_PlaylistManager by forwarding playlist access, the load
 * intent, the action prefix and the busy check to that manager's static methods. A load listener
 * made for a tapped item hands its TrackData to onTrackDataLoaded, which gives showTrack two
 * display paths built for that item; load failures surface through Audio445034_ErrorToast.
 */
package com.jalvomex.nadadering.arenaofvalor;

import android.content.Intent;

/**
 * An audio screen whose playlist is kept by {@link Audio445034_PlaylistManager}.
 */
public class Audio445034 extends DetailScreen {

  /**
   * Shows the loaded track, through Audio445034_InfoCallback with details or
   * Audio445034_ShowTrackRunnable without.
   */
  void onTrackDataLoaded(final AudioItem item, final TrackData track) {

    // Both paths take the title and file from this item, so the dialog shows the same track
    // whichever one runs.
    showTrack(track, new Audio445034_InfoCallback(this, item),
        new Audio445034_ShowTrackRunnable(this, item));
  }

  @Override
  Intent createLoadIntent(final String filename) {

    return Audio445034_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix() {

    return Audio445034_PlaylistManager.getActionPrefix();
  }

  @Override
  Playlist getPlaylist() {

    return Audio445034_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setPlaylist(final Playlist playlist) {

    Audio445034_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  boolean isManagerBusy() {

    return Audio445034_PlaylistManager.isLoading(this);
  }

  @Override
  TrackDataLoader.AudioLoadListener createLoadListener(final AudioItem item) {

    return new Audio445034_LoadListener(this, item);
  }

  @Override
  Runnable createErrorToast() {

    return new Audio445034_ErrorToast(this);
  }
}
