package com.jalvomex.nadadering.arenaofvalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * What the four audio screens share. A screen shows a header image above the tracks of the
 * playlist that its own playlist manager loads, or expands from the app's resources on the first
 * run. A tapped track's file is read on a worker thread while dialog 3 shows progress; dialog 2
 * then shows the track's info.
 */
abstract class AudioScreen extends Activity {

  private static final String EXTRA = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.";
  private static final String CHANNEL = "track";

  /** The string-array of dialog 2's labels, one for each value of {@link #getTrackInfo()}. */
  private final int labelsId;

  /** Dialog 2's content. */
  TextView trackInfoView;

  private ListView trackList;
  private ComponentName manager;
  private String shownTitle;
  private volatile TrackDataLoader trackLoader;

  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
        expandNewPlaylist();
      } else {
        showTracks();
      }
    }
  };

  AudioScreen(final int labelsId) {

    this.labelsId = labelsId;
  }

  /** The manager's createLoadIntent. */
  abstract Intent createLoadIntent(String filename);

  /** The manager's action prefix. */
  abstract String getActionPrefix();

  /** The manager's current playlist. */
  abstract Playlist getPlaylist();

  abstract void setPlaylist(Playlist playlist);

  /** Whether the manager is loading or expanding. */
  abstract boolean isManagerBusy();

  abstract TrackDataLoader.AudioLoadListener createLoadListener(AudioItem item);

  abstract Runnable createErrorToast();

  /** Returns the error message that the load listener recorded, and clears it. */
  abstract String takeLoadError();

  /** The values that dialog 2 shows. */
  abstract String[] getTrackInfo();

  @Override
  protected void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_screen);
    trackList = findViewById(R.id.track_list);
    trackList.setOnItemClickListener((parent, view, position, id) -> loadTrack(position));
    trackInfoView = new TextView(this);
    final int padding = (int) (16 * getResources().getDisplayMetrics().density);
    trackInfoView.setPadding(padding, padding, padding, padding);

    final IntentFilter filter = new IntentFilter();
    filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

    final Intent load = createLoadIntent(getPlaylistFile());
    manager = load.getComponent();
    startService(load);
  }

  @Override
  protected void onDestroy() {

    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    stopTrackInfoLoading();
    if (isFinishing() && isManagerBusy()) {
      startService(new Intent(getActionPrefix() + "action.CANCEL").setComponent(manager));
    }
    super.onDestroy();
  }

  @Override
  protected Dialog onCreateDialog(final int id) {

    if (id == 3) {
      final ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.loading_track_info));
      progress.setOnCancelListener(dialog -> stopTrackInfoLoading());
      return progress;
    }
    if (id == 2) {
      return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, null).create();
    }
    return super.onCreateDialog(id);
  }

  private String getPlaylistFile() {

    return getClass().getSimpleName() + ".playlist";
  }

  /** Makes a new, empty playlist current and has the manager expand it and save it. */
  private void expandNewPlaylist() {

    final String[] none = new String[0];
    setPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString(), none, none, none,
        none));
    startService(new Intent(getActionPrefix() + "action.EXPAND").setComponent(manager)
        .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
        .putExtra(EXTRA + "FILENAME", getPlaylistFile())
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
  }

  private void showTracks() {

    trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
        getPlaylist().trackTitles));
  }

  /** Shows dialog 3 and reads the track's file on a worker thread. */
  private void loadTrack(final int position) {

    final Playlist playlist = getPlaylist();
    final AudioItem item = new AudioItem(playlist.trackTitles[position],
        playlist.trackDescriptions[position], playlist.trackFiles[position]);
    final TrackDataLoader loader = new TrackDataLoader(getAssets(), item.file);
    final TrackDataLoader.AudioLoadListener listener = createLoadListener(item);
    shownTitle = item.title;
    trackLoader = loader;
    takeLoadError();
    showDialog(3);
    new Thread(() -> {
      loader.load(listener);
      if (takeLoadError() != null) {
        runOnUiThread(createErrorToast());
      }
    }).start();
  }

  /** Shows the loaded track: the callback takes its details, or the runnable shows it without. */
  final void showTrack(final TrackData track, final TrackInfoCallback callback,
      final Runnable withoutDetails) {

    if (track.details != null) {
      runOnUiThread(() -> callback.onTrackInfo(track.details));
    } else {
      runOnUiThread(withoutDetails);
    }
  }

  final void stopTrackInfoLoading() {

    final TrackDataLoader loader = trackLoader;
    if (loader != null) {
      loader.cancel();
    }
    trackLoader = null;
  }

  /** Puts the labelled values of {@link #getTrackInfo()} into dialog 2. */
  final void updateTrackInfoView() {

    final String[] labels = getResources().getStringArray(labelsId);
    final String[] values = getTrackInfo();
    final StringBuilder text = new StringBuilder();
    for (int i = 0; i < labels.length; i++) {
      text.append(labels[i]).append(": ").append(values[i] != null ? values[i] : "").append('\n');
    }
    trackInfoView.setText(text.toString().trim());
  }

  /** Posts or updates the notification that names the track whose info is shown. */
  final void updateTrackNotification() {

    final NotificationManager notificationManager =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
          getString(R.string.track_channel), NotificationManager.IMPORTANCE_LOW));
    }
    notificationManager.notify(R.id.track_notification,
        new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(shownTitle)
            .setContentText(getTitle())
            .build());
  }
}
