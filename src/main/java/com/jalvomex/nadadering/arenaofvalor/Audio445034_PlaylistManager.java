package com.jalvomex.nadadering.arenaofvalor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on the IntentService worker thread. Status is mirrored in
 * shared preferences so other components read it without binding.
 */
public class Audio445034_PlaylistManager
    extends IntentService {

  /**
   * Milliseconds in one day.
   */
  private static final long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;

  /**
   * This is the currently active "Playlist".<br>
   * Note that it can be &quot;null&quot; if there is no active "Playlist" (e.g. because loading
   * failed).
   */
  private static Playlist currentPlaylist = null;

  /**
   * The current status.<br>
   * It is also stored in the shared preferences, where other classes query it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * A broadcaster manager (e.g. to inform registered recipients about changes in the
   * availability).
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * The loader. This is an instance variable to enable the possibility to cancel the loading
   * process.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;

  /**
   * The expander. This is an instance variable to enable the possibility to cancel the expanding
   * process.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  /** A flag that indicates that the loading or expanding was cancelled. */
  private volatile boolean cancelled;

  /**
   * A constructor is required, and must call the super IntentService(String) constructor with a
   * name for the worker thread.
   */
  public Audio445034_PlaylistManager() {

    // The name labels the worker thread.
    super("Audio445034_PlaylistManager");
  }

  /**
   * Creates an intent that makes this service load the playlist from the given file, whatever
   * its age.
   *
   * @see IntentService
   */
  static Intent createLoadIntent(final Context context, final String filename) {

    // Max age 0 means any age; a LOAD intent without this extra uses one day instead.
    final Intent intent =
        new Intent("com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager.action.LOAD", //
            null, context, Audio445034_PlaylistManager.class);

    intent.putExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME",
        filename);

    intent.putExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0L);

    return intent;
  }

  /**
   * Returns the prefix of the actions and broadcasts of this service.
   *
   * @return the prefix
   */
  public static String getActionPrefix() {

    return "com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager.";
  }

  /**
   * Sets the currently active Playlist.
   *
   * @param playlist the new active Playlist
   */
  static void setCurrentPlaylist(final Playlist playlist) {

    currentPlaylist = playlist;
  }

  /**
   * Gets the current status of the playlist manager from a {@link SharedPreferences} object.
   *
   * @param context the context
   * @return A {@link PlaylistStatus} value that indicates the status of the current playlist.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {

    // UNKNOWN when nothing was stored. valueOf throws if the stored name is not a constant.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences sharedPreferences = context.getSharedPreferences(
        "com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager", MODE_PRIVATE);

    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {

      status =
          PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
              PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Gets a flag that indicates whether this object is currently expanding.
   *
   * @param context the context
   * @return boolean <code>true</code> if this object is currently expanding, <code>false</code>
   * otherwise.
   */
  static boolean isExpanding(final ContextWrapper context) {

    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Gets a flag that indicates whether a loading or expanding process is currently running.
   *
   * @param context the context
   * @return boolean <code>true</code> if this playlist manager is currently running, <code>false</code>
   * otherwise.
   */
  static boolean isLoading(final ContextWrapper context) {

    // EXPANDING counts as loading here and as saving in isSaving.
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Gets a flag that indicates whether a saving or expanding process is currently running.
   *
   * @param context the context
   * @return boolean <code>true</code> if this playlist manager is currently running, <code>false</code>
   * otherwise.
   */
  static boolean isSaving(final ContextWrapper context) {

    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns the currently active Playlist.
   *
   * @return the currently active Playlist
   */
  static Playlist getCurrentPlaylist() {

    return currentPlaylist;
  }

  /**
   * Loads the playlist from the given filename.<br>
   * File errors and a stale file set the status accordingly and give <code>null</code>.
   * 
   * @param filename the file to load
   * 
   * @param maxAge the max age of the file in milliseconds (0 or less means any age). If the file
   * is older than this period, it is deemed stale.
   * @return Playlist that was loaded, or <code>null</code> if playlist not loaded.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {

    // A new loader per call keeps the field pointing at the one onDestroy and CANCEL must reach.
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    if (playlistLoader != null) {

      try {

        // Taken before reading, so read time is not counted in the age.
        long now = System.currentTimeMillis();

        playlistLoader.readHeader(this, filename);

        // A cancelled read leaves the status as the caller set it; a failed one is a load error.
        if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {

          playlist = null;

          if (playlistLoader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }

        } else {

          long age = now - playlistLoader.timestamp;

          // A negative age (saved time ahead of now) is stale. Example: maxAge 86400000, saved two
          // hours ago gives age 7200000, fresh.
          if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

            playlist = playlistLoader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          } else {
            // The file is older than the allowed age, so it is discarded.
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
        }

      } catch (final FileNotFoundException e) {

        // This catch must stay ahead of the IOException one, whose subclass it handles.
        setStatus(PlaylistStatus.NOT_FOUND);

      } catch (final IOException e) {

        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);

      }
    }

    return playlist;
  }


  /**
   * Gets the local broadcast manager after this service has been created.
   */
  @Override
  public void onCreate() {

    super.onCreate();

    // Must run before any intent is handled; every broadcast uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // While saving, the loader is left to finish; otherwise a reading or writing one is cancelled.
    if (status != PlaylistStatus.SAVING//
        && playlistLoader != null
        && (playlistLoader.isReading() || playlistLoader.isWriting())) {

      playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (playlistExpander != null
        && (playlistExpander.isRunning() || playlistExpander.isPending())) {

      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Handles the load, expand and save actions.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {

    // A null intent does nothing.
    if (intent != null) {

      final String action = intent.getAction();

      if ("com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager.action.LOAD".equals(action)) {

        setStatus(PlaylistStatus.LOADING);

        final Playlist playlist;

        final String filename =
            intent.getStringExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME");

        final long maxAge =
            intent.getLongExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ONE_DAY_MILLISECS);

        // Fails before a loader is created and sends the error with the given filename.
        if (filename == null || "".equals(filename)) {

          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);

          return;
        }

        playlist = loadPlaylist(filename, maxAge);

        // Any cancel signal wins over a loaded playlist, which is then discarded and
        // currentPlaylist kept.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || //
            (playlistExpander != null && playlistExpander.isCancelled())) {

          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);

        } else if (playlist != null) {

          if (playlist != null) {

            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(
                "com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager.broadcast.PLAYLIST_LOADED");

            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced only on success; a failed load keeps the previous playlist.
            currentPlaylist = playlist;

            broadcastIntent.putExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME",
                filename);

            broadcastIntent.putExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);

          }

        } else {

          final Intent broadcastIntent = new Intent();

          broadcastIntent.setAction(
              "com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.STATUS",
              status.name());

          broadcastIntent.putExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME",
              filename);

          broadcastManager.sendBroadcast(broadcastIntent);
        }

      } else if ("com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager.action.EXPAND".equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        // Read once so a concurrent setCurrentPlaylist cannot change the playlist being expanded.
        final Playlist currPlaylist = currentPlaylist;

        Playlist playlist;

        final boolean saveAfterExpanding;

        final String strPlaylistId;

        final int intResId_files;
        final int intResId_titles;
        final int intResId_descriptions;
        final int intResId_trackTypes;

        final String filename;

        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        if (currPlaylist == null) {

          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);

          return;
        }

        strPlaylistId = currPlaylist.id;

        playlist = null;

        // All four ids default to 0, so each array extra must be supplied for the lookups below to
        // succeed.
        intResId_files =
            intent.getIntExtra(
                "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.FILES_RES_ID", 0);

        intResId_titles =
            intent.getIntExtra(
                "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.TITLES_RES_ID", 0);

        intResId_descriptions =
            intent.getIntExtra(
                "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

        intResId_trackTypes =
            intent.getIntExtra(
                "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        filename =
            intent.getStringExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME");

        // An empty filename disables saving; a null one still passes here, and savePlaylist then
        // rejects it with ERROR_SAVING.
        saveAfterExpanding =
            !"".equals(filename) && intent.getBooleanExtra(
                "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                false);

        // A cancel seen here stops before any expander is created.
        if (cancelled) {

          setStatus(PlaylistStatus.CANCELLED_EXPANDING);

          broadcastError(null, strPlaylistId);

        } else if (currPlaylist != null) {

          final Resources resources = getResources();

          if (resources != null) {

            this.playlistExpander =
                new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);

            if (this.playlistExpander != null) {

              files = resources.getStringArray(intResId_files);
              titles = resources.getStringArray(intResId_titles);
              descriptions = resources.getStringArray(intResId_descriptions);
              trackTypes = resources.getStringArray(intResId_trackTypes);

              this.playlistExpander.trackFiles = currPlaylist.trackFiles;
              this.playlistExpander.trackTitles = currPlaylist.trackTitles;
              this.playlistExpander.trackDescriptions = currPlaylist.trackDescriptions;
              this.playlistExpander.trackTypes = currPlaylist.trackTypes;

              playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }

          }

        }

        // A leftover cancelled expander also yields CANCELLED_EXPANDING, even if nothing was
        // expanded this time.
        if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {

          setStatus(PlaylistStatus.CANCELLED_EXPANDING);

          broadcastError(null, strPlaylistId);

        } else if (playlist != null) {

          setStatus(PlaylistStatus.EXPANDED);

          // Receives the expanded playlist, which also becomes currentPlaylist below.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {

            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(
                "com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            broadcastIntent.putExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);

          }

          // Saving follows the EXPANDED broadcast, so receivers see EXPANDED before SAVING or
          // SAVED.
          if (saveAfterExpanding) {

            savePlaylist(playlist, filename);
          }

        } else if (!cancelled) {

          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, strPlaylistId);
        }

      } else if ("com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager.action.SAVE".equals(action)) {

        // Null playlist or filename ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        // Do the saving work of the active playlist.
        savePlaylist(currentPlaylist,
            intent.getStringExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME"));

      } else if ("com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager.action.CANCEL"
          .equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Called by the system every time a client starts the service by calling startService(Intent).
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {

    // Runs on the main thread before queueing, so CANCEL reaches work already running on the
    // worker thread.
    if (intent != null) {

      final String action = intent.getAction();

      if ("com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager.action.CANCEL".equals(action)) {

        // Read by LOAD and EXPAND handling; nothing shown here sets it back to false.
        cancelled = true;

        if (playlistLoader != null) {

          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null) {

          playlistExpander.cancel();
        }

        // Without a start id this stops the service even with intents still queued; onDestroy then
        // runs.
        stopSelf();

      }
    }

    // The CANCEL intent is still queued and ignored by onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Saves the playlist to the given filename
   *
   * @param playlist the playlist to save
   * @param targetFilename the filename to save the playlist to.
   */
  private void savePlaylist(final Playlist playlist, final String targetFilename) {

    // Null or empty filename, or no playlist, fails without touching the file.
    if (playlist != null && targetFilename != null && !"".equals(targetFilename)) {

      setStatus(PlaylistStatus.SAVING);

      // Stored in the field, with status SAVING, so onDestroy leaves the write running.
      playlistLoader = new Playlist.PlaylistLoader(playlist);

      if (playlistLoader != null) {

        try {

          playlistLoader.write(this, targetFilename);

          setStatus(PlaylistStatus.SAVED);

          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(
              "com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager.broadcast.PLAYLIST_SAVED");

          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          broadcastIntent.putExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME",
              targetFilename);

          broadcastManager.sendBroadcast(broadcastIntent);

        } catch (final IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(targetFilename, null);
        }
      }

    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(targetFilename, null);
    }
  }

  /**
   * Sets the status and stores it in the shared preferences.
   *
   * @param status the new status
   */
  private void setStatus(final PlaylistStatus status) {

    // The field is set first so broadcasts built right after read the new value.
    this.status = status;

    final SharedPreferences sharedPreferences = getSharedPreferences(
        "com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager", MODE_PRIVATE);

    if (sharedPreferences != null) {

      final SharedPreferences.Editor spEditor = sharedPreferences.edit();

      if (spEditor != null) {

        spEditor.putString("STATUS", status.name());

        // commit writes synchronously, so getStatus sees the new value once this returns.
        spEditor.commit();

      }

    }
  }

  /**
   * Broadcasts an error together with the current status.
   *
   * @param filename the filename involved, if any
   * @param playlistId the playlist id involved, if any
   */
  private void broadcastError(final String filename, final String playlistId) {

    // Always carries the current status; filename and playlist id only when non-null.
    final Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(
        "com.jalvomex.nadadering.arenaofvalor.Audio445034.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.STATUS",
        status.name());

    if (filename != null) {

      broadcastIntent.putExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME",
          filename);
    }

    if (playlistId != null) {

      broadcastIntent.putExtra("com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }

    broadcastManager.sendBroadcast(broadcastIntent);

  }

}
