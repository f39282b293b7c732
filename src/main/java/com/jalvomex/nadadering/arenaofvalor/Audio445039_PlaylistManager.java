/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus in the volatile field and in private SharedPreferences, so the static helpers can
 * read progress from any ContextWrapper without a running instance. A successful load or expand
 * stores its result in the static lastPlaylist, which later expand and save requests work from, so
 * an expand needs a prior load or setLastPlaylist call. Cancel intents are caught in
 * onStartCommand, which marks the current loader and expander cancelled while queued work
 * continues.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio445039_PlaylistManager extends IntentService {

	/**
	 * Base for every action name and, through BROADCAST_PREFIX, every broadcast name, so receivers
	 * can filter on it via getActionPrefix.
	 */
	private final static String ACTION_PREFIX = "com.jalvomex.nadadering.arenaofvalor.Audio445039.PlaylistManager.";

	private final static String EXTRA_PREFIX = "com.jalvomex.nadadering.arenaofvalor.PlaylistManager.extra.";

	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	/**
	 * Carries a PlaylistStatus constant name, so receivers can map it back with
	 * PlaylistStatus.valueOf.
	 */
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public final static String EXTRA_MAX_AGE_MS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	
	private final static String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	
	private final static String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private final static String PREFS_NAME = "com.jalvomex.nadadering.arenaofvalor.Audio445039.PlaylistManager";

	private final static String PREF_STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a load intent carries no EXTRA_MAX_AGE_MS.
	 */
	public final static long DEFAULT_MAX_AGE_MS = 24L*60L*60L*1000L;

	/**
	 * Mirrors the last value passed to updateStatus; onDestroy reads it on the main thread while
	 * the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in a field so onStartCommand and onDestroy on the main thread can flag the loader that
	 * the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent and not cleared anywhere here, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance and is shared by loads, expands, saves and
	 * setLastPlaylist callers.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	public Audio445039_PlaylistManager() {
		super(Audio445039_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test runs only
	 * when maxAgeMs is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio445039_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L); // don't care
		return intent;
	}

	/**
	 * Reads the header first and rejects a stale file before reading the full body. It returns
	 * null on cancel, failure, staleness or a missing file; status then says why, except on a
	 * plain cancel, where it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Taken before the header read, so read time does not add to the age.
			final long now = System.currentTimeMillis();
			loader.readHeader(Audio445039_PlaylistManager.this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			final long ageMs = now - loader.timestamp;
			// Example: maxAgeMs 86,400,000 and a header timestamp 90,000,000 ms before now give
			// ageMs 90,000,000, which is over the limit, so STALE. A timestamp in the future gives
			// a negative age and is also stale.
			if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
				// loaded playlist too stale
				updateStatus(PlaylistStatus.STALE);
				return null;
			}
			final Playlist loadedPlaylist = loader.readPlaylist(Audio445039_PlaylistManager.this);
			updateStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
			return loadedPlaylist;
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored string is not
	 * a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status =
					PlaylistStatus.valueOf(
							prefs.getString(PREF_STATUS,
									PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING with an error broadcast.
	 * Otherwise it wraps the playlist in a loader and writes it, broadcasting SAVED with the
	 * filename on success.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so a cancel intent can flag the writing loader; onDestroy
		// leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(Audio445039_PlaylistManager.this, filename);
			updateStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus called right after, from any context, sees the
	 * new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so updateStatus must run first for receivers to learn which
	 * failure happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * This helper and the next two read the persisted status rather than the field, so they work
	 * without a live service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left running. Otherwise a reading or writing loader
		// and a pending or running expander are marked cancelled as the service stops.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				// first load the playlist file
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// default threshold = 24 hours
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS,
						DEFAULT_MAX_AGE_MS);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Runs before the cancel check, so a load that finishes while a cancel arrives is
				// still reported as CANCELLED_LOADING.
				final Playlist loadedPlaylist	= loadPlaylist(filename, maxAge);
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist changes only on a successful, uncancelled load, so a failed
						// load leaves the earlier playlist for expand or save.
						lastPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind (STALE, NOT_FOUND or
					// ERROR_LOADING).
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expands whatever was last loaded or set; null means nothing is available, so the
				// request fails at once.
				final Playlist loadedPlaylist = lastPlaylist;
				if (loadedPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String originalPlaylistId = loadedPlaylist.id;
				// expand the loadedPlaylist with resources
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId	=
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId	=
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test. With the flag set, savePlaylist
				// then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding	= !"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// check for cancellation and errors
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				} else if (loadedPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander =
								new Playlist.PlaylistExpander(
										loadedPlaylist.id,
										loadedPlaylist.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles =
									res.getStringArray(titlesResId);
							final String[] descriptions	= res
									.getStringArray(descriptionsResId);
							final String[] trackTypes	= res
									.getStringArray(trackTypesResId);
							// Seeds the expander with the loaded playlist's track arrays before
							// expand is called with the resource arrays.
							expander.trackFiles = loadedPlaylist.trackFiles;
							expander.trackDescriptions = loadedPlaylist.trackDescriptions;
							expander.trackTitles = loadedPlaylist.trackTitles;
							expander.trackTypes = loadedPlaylist.trackTypes;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// An expander cancel takes priority even if a playlist was built, so a cancelled
				// expand is never broadcast as expanded.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				} else if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing lastPlaylist means a later save writes the expanded playlist,
						// not the loaded one.
						lastPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// Runs on the same worker thread, so status moves from EXPANDED to SAVING
						// and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
						return;
					}
				} else if (!cancelled) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// With no loaded or expanded playlist, savePlaylist gets null and reports
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, so it can flag a loader or expander
		// that the worker is still running; the intent is then queued through super like any
		// other.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
