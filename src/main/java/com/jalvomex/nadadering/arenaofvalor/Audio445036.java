package com.jalvomex.nadadering.arenaofvalor;

import android.content.Intent;

/**
 * An audio screen whose playlist is kept by {@link Audio445036_PlaylistManager}.
 */
public class Audio445036 extends DetailScreen {

  /** Shows the loaded track, through Audio445036$17 with details or Audio445036$18 without. */
  static void access$3300(final Audio445036 owner, final AudioItem item, final TrackData track) {

    owner.showTrack(track, new Audio445036$17(owner, item), new Audio445036$18(owner, item));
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

    return new Audio445036$16(this, item);
  }

  @Override
  Runnable createErrorToast() {

    return new Audio445036$19(this);
  }
}
