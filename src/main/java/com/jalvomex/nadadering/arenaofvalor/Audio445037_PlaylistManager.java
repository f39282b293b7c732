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

/**
 * Service that loads, expands and saves the current playlist.
 * <p/>
 * Requests are processed in serial, one at a time.
 * <p/>
 * Information about the status is provided through extras in {@link LocalBroadcastManager} Intents and also
 * through the status stored in SharedPreferences.
 * <p/>
 * <strong>Actions</strong>
 * <ul>
 * <li> {@link #ACTION_LOAD} - Load a playlist from a file. Broadcasts {@link #BCAST_PLAYLIST_LOADED} if the
 * playlist was loaded (and made the current playlist), {@link #BCAST_PLAYLIST_NOT_LOADED} if it was not,
 * or {@link #BCAST_ERROR} if loading was cancelled or no filename was given.
 * An Intent for this action can be created using {@link #createLoadIntent(android.content.Context, String)}.
 * <li> {@link #ACTION_EXPAND} - Build an expanded playlist from the current playlist and the string array
 * resources named by {@link #FILES_RES_ID}, {@link #TITLES_RES_ID}, {@link #DESCRIPTIONS_RES_ID} and
 * {@link #TRACK_TYPES_RES_ID}. Broadcasts {@link #BCAST_PLAYLIST_EXPANDED} if the playlist was expanded
 * (and made the current playlist); otherwise broadcasts {@link #BCAST_ERROR}.
 * <li> {@link #ACTION_SAVE} - Save the current playlist to the file named by {@link #FILENAME}.
 * Broadcasts {@link #BCAST_PLAYLIST_SAVED} when the playlist has been saved; otherwise broadcasts
 * {@link #BCAST_ERROR}.
 * <li> {@link #ACTION_CANCEL} - Cancel loading/expanding and stop the service.
 * </ul>
 */
public class Audio445037_PlaylistManager extends IntentService {
    /**
     * Used by {@link #createLoadIntent(android.content.Context, String)}.
     */
    private static final String ACTION_LOAD = "com.jalvomex.nadadering.arenaofvalor.Audio445037.PlaylistManager.action.LOAD";
    /**
     * Invoked with a {@link #FILES_RES_ID}, {@link #TITLES_RES_ID}, {@link #DESCRIPTIONS_RES_ID} and
     * {@link #TRACK_TYPES_RES_ID} extra.
     * If also invoked with {@link #SAVE_AFTER_EXPANDING} set and a {@link #FILENAME}, the {@link Playlist}
     * will be saved to that filename after it is expanded.
     */
    private static final String ACTION_EXPAND = "com.jalvomex.nadadering.arenaofvalor.Audio445037.PlaylistManager.action.EXPAND";
    /**
     * Handled in {@link #onStartCommand(android.content.Intent, int, int)}.
     */
    private static final String ACTION_CANCEL = "com.jalvomex.nadadering.arenaofvalor.Audio445037.PlaylistManager.action.CANCEL";
    /**
     * Invoked with a {@link #FILENAME} extra.
     */
    private static final String ACTION_SAVE = "com.jalvomex.nadadering.arenaofvalor.Audio445037.PlaylistManager.action.SAVE";
    /**
     * A playlist has been loaded.
     */
    private static final String BCAST_PLAYLIST_LOADED = "com.jalvomex.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * The playlist could not be loaded.
     */
    private static final String BCAST_PLAYLIST_NOT_LOADED = "com.jalvomex.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Indicates that the playlist has been expanded.
     */
    private static final String BCAST_PLAYLIST_EXPANDED = "com.jalvomex.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * The current playlist has been saved to a file.
     */
    private static final String BCAST_PLAYLIST_SAVED = "com.jalvomex.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * There was an error or the action was cancelled.
     */
    private static final String BCAST_ERROR = "com.jalvomex.nadadering.arenaofvalor.Audio445037.PlaylistManager.broadcast.ERROR";
    /**
     * If Intent contains this extra, it is the playlist filename.
     */
    private static final String FILENAME = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * If a saved playlist is older than this many milliseconds, do not use it (0 disables the check).
     */
    private static final String MAX_AGE_MILLISECS = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Indicates whether the expanded playlist should be saved to the file named by the FILENAME extra.
     */
    private static final String SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.STATUS";
    /**
     * The status is stored in SharedPreferences so the static checks can read it through any
     * ContextWrapper, even when the service is not running.
     */
    private static final String PREFS_NAME = "com.jalvomex.nadadering.arenaofvalor.Audio445037.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Used for loading and saving playlists.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * cancel the loader or expander while onHandleIntent works on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared, so every later request handled by this instance
     * sees it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio445037_PlaylistManager() {
        super("Audio445037_PlaylistManager");
    }

    /**
     * Matches the start of every ACTION_ and BCAST_ string; the extra keys do not share this
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.jalvomex.nadadering.arenaofvalor.Audio445037.PlaylistManager.";
    }

    /**
     * @return The current playlist or null if no playlist has been loaded.
     */
    static Playlist getCurrentPlaylist() {
        // This is static, so it is shared by every instance and outlives the service within the
        // process.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Create an Intent for the load action.
     *
     * @param context     Any Context.
     * @param filename    The name of the playlist file to load.
     * @return An Intent suitable for calling {@link Context#startService(android.content.Intent)}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio445037_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // Zero turns off the age check, so loads started from this Intent take a saved playlist of
        // any age instead of the 24 hour default used when the extra is absent.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns true iff the status is {@link PlaylistStatus#EXPANDING}.
     *
     * @param context An object that extends {@link ContextWrapper}.
     * @return True iff the status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Read the status stored in SharedPreferences.
     *
     * @param context An object that extends {@link ContextWrapper}.
     * @return The stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so a write under way is not cut short.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel the loading, since the service is being destroyed
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Load, expand or save.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any checks, so readStatus and isLoadingOrExpanding report LOADING
                // while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                final Playlist playlist;
                String filename = intent.getStringExtra(FILENAME);
                // The default of one day applies only when the extra is missing;
                // createLoadIntent always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // do not keep loading or broadcast a not-found message if it was cancelled
                // during the file I/O
                if (cancelled || (loader != null && loader.isCancelled()) ||
							( expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // playlist loaded
                        Intent brIntent = new Intent();
                        brIntent.setAction(BCAST_PLAYLIST_LOADED);
                        brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist get the
                        // new playlist, and so PLAYLIST_ID below reads the new id.
                        setCurrentPlaylist(playlist);
                        brIntent.putExtra(FILENAME, filename);
                        brIntent.putExtra(PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(brIntent);
                    }
                } else {
                    // STATUS carries the reason set by loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent brIntent = new Intent();
                    brIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    brIntent.putExtra(STATUS, status.name());
                    brIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(brIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field keeps one playlist for the whole expansion,
                // even if setCurrentPlaylist runs meanwhile; it shadows the field.
                final Playlist currentPlaylist = Audio445037_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING after the expanded broadcast has gone out.
                    final boolean shouldSave = !"".equals(filename) &&
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a cancel from
                            // onStartCommand or onDestroy reaches the expander that is running.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descrips = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                // This local copy keeps using the same expander even if the field
                                // is replaced during expand.
                                Playlist.PlaylistExpander expander = this.expander;
                                // The current playlist's tracks carry over into the expanded one,
                                // ahead of the resource tracks.
                                expander.trackFiles = currentPlaylist.trackFiles;
                                expander.trackTitles = currentPlaylist.trackTitles;
                                expander.trackDescriptions = currentPlaylist.trackDescriptions;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                playlist = expander.expand(files, titles, descrips, trackTypeStrings).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // do not broadcast the expanded playlist if it was cancelled
                    // during the expansion above
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // This receives the expanded playlist, which becomes current below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // playlist expanded
                            Intent brIntent = new Intent();
                            brIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            brIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(brIntent);
                        }
                        // Saving comes after the expanded broadcast, so the stored status ends as
                        // SAVED or ERROR_SAVING, not EXPANDED.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist this ends in ERROR_SAVING and BCAST_ERROR.
                savePlaylist(Audio445037_PlaylistManager.currentPlaylist, intent.getStringExtra(FILENAME));
            }
        }
    }

    /**
     * Rejects a null playlist and a null or empty filename. Otherwise it writes, then sets SAVED
     * and broadcasts BCAST_PLAYLIST_SAVED, or sets ERROR_SAVING and broadcasts BCAST_ERROR on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets a cancel target this write; onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent brIntent = new Intent();
                    brIntent.setAction(BCAST_PLAYLIST_SAVED);
                    brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    brIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(brIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Reads the header first, so a stale file is rejected before the playlist body is read.
     * Returns null on any failure, with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before the header is read, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // A cancelled read returns without setting a status, as the caller checks
                // isCancelled; a failed read is a load error.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) return playlist;
                // For example, with a max of 86400000 and a file saved 90000000 ms ago, the age
                // exceeds the max and gives STALE. A negative age means a saved time in the
                // future, which is also stale when the check is on.
                long fileAge = now - loader.timestamp;
                if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Called before onHandleIntent makes the playlist current and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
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
     * Save the status to SharedPreferences and set the "status" member variable too.
     *
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, and commit writes synchronously, so readStatus sees the new
        // value once this returns.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(STATUS_KEY, status.name());
                spe.commit();
            }
        }
    }

    /**
     * Broadcast a message containing the filename and/or playlist ID if non-null, and the current
     * status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent brIntent = new Intent();
        brIntent.setAction(BCAST_ERROR);
        brIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, so callers set the status before calling; every caller
        // here does.
        brIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            brIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            brIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(brIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the Intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel the loading
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ending the service also runs onDestroy, which applies its own cancellation.
                stopSelf();
            }
        }
        // The cancel Intent is still queued, but onHandleIntent matches no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
