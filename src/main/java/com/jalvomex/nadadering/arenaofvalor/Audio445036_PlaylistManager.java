/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A load reads the file
 * header, checks its age and stores the playlist in a process-wide static field. An expand takes
 * that stored playlist, adds tracks from four string-array resources, makes the result current and
 * can save it to a file, and a save writes the stored playlist. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static status queries can be
 * answered from any Context. A cancel intent is handled in onStartCommand on the main thread,
 * where it flags the running loader and expander.
 */
package com.jalvomex.nadadering.arenaofvalor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio445036_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name is built from getActionPrefix, so receivers and callers must
   * use these exact constants.
   */
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  protected static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  protected static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  protected static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  protected static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  protected static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  /**
   * Extras use a different prefix from the actions, without the Audio445036 part, so senders and
   * receivers must use these constants rather than build names from getActionPrefix.
   */
  private static final String EXTRA_FILENAME = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * These are the preferences file and key that keep the last status name across service instances
   * and process restarts.
   */
  private static final String PREFS_NAME = "com.jalvomex.nadadering.arenaofvalor.Audio445036.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  public static String getActionPrefix() {
    return "com.jalvomex.nadadering.arenaofvalor.Audio445036.PlaylistManager.";
  }
  /**
   * Written on the worker thread by loadPlaylist, savePlaylist and the expand branch, and read on
   * the main thread by onStartCommand and onDestroy to cancel work, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent in onStartCommand and checked by the load and expand branches;
   * once set it stays set for the life of this service instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so the playlist outlives a service instance in the same process; load and expand set
   * it, and expand and save read it.
   */
  private static Playlist currentPlaylist;

  /**
   * In-memory copy of the last status, used for the STATUS extra of broadcasts; onDestroy checks
   * it so that a save is left running.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  public Audio445036_PlaylistManager() {
    super("Audio445036_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because onHandleIntent, which runs only after onCreate, uses it for every
    // broadcast.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * commit writes synchronously on the worker thread, so a getStatus call made after a broadcast
   * sees the new value.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, s.name());
        editor.commit();
      }
    }
  }

  /**
   * With no stored value this returns UNKNOWN; valueOf throws IllegalArgumentException if the
   * stored text is not the name of a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }

  /**
   * These checks read the preferences, not the volatile field, so they work from any
   * ContextWrapper without a service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * The broadcast carries the current status, so callers call setStatus first to tell receivers
   * which stage failed; filename and id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * A max age of 0 turns off the freshness check in loadPlaylist, so the file is read however old
   * its header timestamp is; without this extra, onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(Context ctx,
      String filename) {
    final Intent createIntent =
        new Intent(ACTION_LOAD, null, ctx, Audio445036_PlaylistManager.class);
    createIntent.putExtra(EXTRA_FILENAME, filename);
    createIntent.putExtra(EXTRA_MAX_AGE, 0L);
    return createIntent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns the playlist only when the header reads without cancel or failure and passes the age
   * check; otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. A
   * cancelled header read leaves the status at LOADING, and onHandleIntent turns that into
   * CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // now is taken before the header read, so the time the read itself takes does not count
        // toward the age.
        final long now = System.currentTimeMillis();
        this.loader.readHeader(this, filename);
        if (!this.loader.isCancelled() && !this.loader.isFailed()) {
          final long age = now - this.loader.timestamp;
          // Example: maxAge 86,400,000 (one day) and a timestamp two hours old give an age of
          // 7,200,000, which passes; a timestamp in the future gives a negative age and STALE
          // unless maxAge is 0 or less.
          if (maxAge <= 0 || age >= 0 && age <= maxAge) {
            playlist = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Status becomes FRESH before AudioService is told about the playlist; the loaded
            // broadcast comes later, from onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (this.loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException from the write ends in
   * ERROR_SAVING and an error broadcast with the filename. The loader field is replaced, so a
   * cancel in onStartCommand now targets this writer.
   */
  private void savePlaylist(Playlist inputPlaylist, String filename) {
    boolean error = false;
    if (inputPlaylist == null || filename == null || "".equals(filename)) {
      error = true;
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(inputPlaylist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(savedIntent);
        // Returning here skips the error block below.
        return;
      } catch (IOException e) {
        error = true;
        e.printStackTrace();
      }
    }
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  @Override
  public void onDestroy() {
    // A loader is left alone while the status is SAVING, so destroying the service does not mark a
    // write in progress as cancelled.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means a one-day limit; createLoadIntent always passes 0, which means no
        // limit.
        final long maxAgeMillisecs =
            intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        boolean error = false;
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked first, so a cancel during the load wins over a playlist that
          // was read anyway.
          if (cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              final Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is set before the broadcast, so receivers that call
              // getCurrentPlaylist see the new one.
              setCurrentPlaylist(playlist);
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status set by loadPlaylist, such as STALE or NOT_FOUND, tells receivers why
            // nothing was loaded.
            loadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(loadedIntent);
          }
        } else {
          // A null or empty filename never reaches loadPlaylist and is reported as ERROR_LOADING.
          error = true;
        }
        if (error) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding needs a playlist already made current by a load or an earlier expand; without
        // one the branch ends in ERROR_EXPANDING with no filename or id in the broadcast.
        Playlist currentPlaylist = getCurrentPlaylist();
        boolean error = false;
        if (currentPlaylist != null) {
          Playlist playlist = null;
          final String playlistId = currentPlaylist.id;
          // Each of the four ids must name a string-array resource; a missing extra gives 0.
          final int mp3FilesResId =
              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Example: with the flag true and a null filename this is still true, since only the
          // empty string is rejected, and savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding =
              !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
          } else if (currentPlaylist != null) {
            final Resources res = getResources();
            if (res != null) {
            // The expander copies id, name and the four track arrays, so the expanded playlist
            // keeps them.
            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
            if (this.expander != null) {
              final String[] mp3Files = res.getStringArray(mp3FilesResId);
              final String[] trackTitles = res.getStringArray(titlesResId);
              final String[] trackDescriptions =
                  res.getStringArray(descriptionsResId);
              final String[] trackTypes =
                  res.getStringArray(trackTypesResId);
              // The current playlist's four track arrays are handed to the expander before expand
              // is called with the resource arrays.
              this.expander.trackFiles = currentPlaylist.trackFiles;
              this.expander.trackTitles = currentPlaylist.trackTitles;
              this.expander.trackDescriptions = currentPlaylist.trackDescriptions;
              this.expander.trackTypes = currentPlaylist.trackTypes;
              playlist = this.expander.expand(mp3Files, trackTitles, trackDescriptions, trackTypes).build();

            }
            }
          }
          // An expander cancelled from onStartCommand or onDestroy overrides any result, and the
          // id taken before expanding names the playlist in the error.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // This receives the expanded playlist, which setCurrentPlaylist makes current just
              // below.
              AudioService.onPlaylistExpanded(playlist);
              if (playlist != null) {
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
              }
              // Saving runs after the broadcast and after the expanded playlist has become
              // current, so a save failure arrives as a separate error broadcast.
              if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
              }
            } else if (!cancelled) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          error = true;
        }
        if (error) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Status becomes SAVING before savePlaylist checks its inputs, so isSavingOrExpanding
        // returns true even for a request that will fail.
        setStatus(PlaylistStatus.SAVING);
        Playlist currentPlaylist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
