/*
 * Keeps the active map of cached audio items, downloads missing items through FileDownloader, and
 * has the map written and read by AudioCacheSaver and AudioCacheLoader. Clients reach it through
 * start intents or, once bound, through its public methods. It hears results back from
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater over the
 * LocalBroadcastManager, then re-broadcasts them as AudioCache actions. Shared state ties these
 * paths together: cacheMap and currentFile name the active map, the saving, loading and pending
 * names stop duplicate saves and loads, and queuedFiles with activeDownloads decide when
 * foreground mode ends. Maps pass to the saver and loader by name through the static cacheMaps
 * registry, and change and save timestamps decide whether a save is needed.
 */
package com.jalvomex.nadadering.arenaofvalor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps an in-memory {@link AudioCacheMap} of audio files,
 * hands downloads to {@link FileDownloader} and persists the map through
 * {@link AudioCacheSaver} and {@link AudioCacheLoader}.
 */
public class AudioCacheService extends Service implements CacheEventListener {
	/**
	 * Turns the map's delete callback into a DELETED broadcast on success, or an ERROR broadcast
	 * whose message names the path on failure. switchCache and adoptCache install it on each map
	 * they make active, so deletes report the same way whichever map is current.
	 */
	private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
		public final void onFileDeleted(String originURI, String toPath, boolean successful) {
			if(successful) {
				broadcastDeleted(originURI, toPath);
			} else {
				broadcastErrorFor(originURI, getString(R.string.unable_to_delete_file,
					toPath));
			}
		}
	};

	/**
	 * The active map. switchCache and adoptCache replace it and onDestroy sets it to null, which
	 * is why every public delegate below checks for null first.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	LocalBroadcastManager localBroadcastManager;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name of the cache file the active map belongs to; empty until changeCache runs. Download and
	 * cancel intents carry it so FileDownloaderReceiver can tell whether a broadcast belongs to
	 * the active map.
	 */
	private String currentFile = "";
	/**
	 * Name currently being saved; startSaver skips a second save of the same name until a saver
	 * result clears it.
	 */
	private String savingFileName;
	/**
	 * Name currently being loaded; startLoader skips a repeat load of the same name, and loader
	 * results for other names are ignored.
	 */
	private String loadingFileName;
	/**
	 * When non-empty, any saver outcome (saved, cancelled or error) starts a load of this name, so
	 * the load follows the save.
	 */
	private String pendingFileName = "";

	/**
	 * Static registry shared by all instances, keyed by cache file name. startSaver registers a
	 * map here before starting the saver, and LOADED handling looks the loaded map up here by
	 * name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Millisecond time of the last map change; compared with lastSaveTime by hasChanged.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Number of downloads this service started; raised in download and lowered in finishDownload,
	 * which clamps it at zero.
	 */
	private int activeDownloads;
	/**
	 * Keys whose download end should call finishDownload; null rather than empty when nothing is
	 * queued.
	 */
	private Set<String> queuedFiles;

	/**
	 * Handles AudioCacheLoader results. A LOADED with the merge flag folds another file into the
	 * active map, and a plain LOADED makes the map for currentFile active.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.jalvomex.nadadering.arenaofvalor.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fn = intent.getStringExtra(EXTRA_FILENAME);
				if((fn != null) && (fn.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra(
						"com.jalvomex.nadadering.arenaofvalor.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						// adoptCache returns false when the file equals currentFile or no map is
						// registered for it, so nothing is marked changed or broadcast then.
						if(adoptCache(fn)) {
							markChanged();
							broadcastLoaded(fn);
						}
					} else {
						// A plain load counts only when it is for the active cache file; a load
						// finishing after the service switched to another name is not applied.
						if(fn.equals(currentFile)) {
							// adopt=true merges the in-memory map into the loaded one, so items
							// added while the load ran are kept.
							switchCache(fn, true);
							if(fn.equals(pendingFileName)) {
								pendingFileName = "";
							}
							markChanged();
							broadcastLoaded(fn);
							loadingFileName = "";
						}
					}
				}
			} else if("com.jalvomex.nadadering.arenaofvalor.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fn = intent.getStringExtra(EXTRA_FILENAME);
				if((fn != null) && (fn.equals(loadingFileName))) {
					broadcastCancelled(fn);
					loadingFileName = "";
				}
			} else if("com.jalvomex.nadadering.arenaofvalor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fn = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(
					"com.jalvomex.nadadering.arenaofvalor.extra.MERGE_AND_DELETE", false);
				// A merge source that is missing is recorded in preferences so mergeCache will not
				// request it again.
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, fn);
				} else if((fn != null) && (fn.equals(loadingFileName))) {
					broadcastError();
					loadingFileName = "";
				}
			} else if("com.jalvomex.nadadering.arenaofvalor.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fn = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(
					"com.jalvomex.nadadering.arenaofvalor.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without a broadcast; only the plain load of
				// loadingFileName reports one.
				if(!mergeAndDelete && (fn != null) && (fn.equals(loadingFileName))) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that notifyUpdater sent on because they
	 * belonged to another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.jalvomex.nadadering.arenaofvalor.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fileKey = intent.getStringExtra("com.jalvomex.nadadering.arenaofvalor.extra.KEY");
				if((fileKey == null) || (fileKey.length() <= 0)) {
					return;
				}
				String cachePath = intent.getStringExtra("com.jalvomex.nadadering.arenaofvalor.extra.PATH");
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				if(autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(
						EXTRA_AUTOPLAY_INTENT);
					if(autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch(PendingIntent.CanceledException ce) {}
					}
				}
				// finishDownload runs only for keys this service counted, so each queued key
				// lowers activeDownloads once. Listeners hear DOWNLOADED either way.
				if(isQueued(fileKey)) {
					removeQueued(fileKey);
					broadcastDownloaded(fileKey, cachePath);
					finishDownload();
				} else {
					broadcastDownloaded(fileKey, cachePath);
				}
			} else if("com.jalvomex.nadadering.arenaofvalor.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fileKey = intent.getStringExtra("com.jalvomex.nadadering.arenaofvalor.extra.KEY");
				if((fileKey != null) && (fileKey.length() > 0)) {
					if(isQueued(fileKey)) {
						removeQueued(fileKey);
						finishDownload();
					}
				}
			} else if("com.jalvomex.nadadering.arenaofvalor.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fileKey = intent.getStringExtra("com.jalvomex.nadadering.arenaofvalor.extra.KEY");
				if((fileKey != null) && (fileKey.length() > 0)) {
					if(isQueued(fileKey)) {
						removeQueued(fileKey);
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Every outcome is ignored unless it names savingFileName. Each matching outcome clears that
	 * name and then starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.jalvomex.nadadering.arenaofvalor.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fn = intent.getStringExtra(EXTRA_FILENAME);
				if((fn != null) && (fn.equals(savingFileName))) {
					// Records the save time, so hasChanged stays false until the next markChanged.
					markSaved();
					Intent bcast = new Intent();
					bcast.setAction(ACTION_SAVED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_FILENAME, fn);
					localBroadcastManager.sendBroadcast(bcast);
					savingFileName = "";
					if((pendingFileName != null) && (pendingFileName.length() > 0)) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if("com.jalvomex.nadadering.arenaofvalor.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fn = intent.getStringExtra(EXTRA_FILENAME);
				if((fn != null) && (fn.equals(savingFileName))) {
					broadcastCancelled(fn);
					savingFileName = "";
					if((pendingFileName != null) && (pendingFileName.length() > 0)) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if("com.jalvomex.nadadering.arenaofvalor.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fn = intent.getStringExtra(EXTRA_FILENAME);
				if((fn != null) && (fn.equals(savingFileName))) {
					broadcastError();
					savingFileName = "";
					if((pendingFileName != null) && (pendingFileName.length() > 0)) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. Events are applied to the active map when the download
	 * was started for currentFile, or when the key already exists in the active map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileKey;
			String cachePath;
			String errorMessage;
			long bytesDownloaded;
			long totalBytes;

			String cacheFile = intent.getStringExtra(
				"com.jalvomex.nadadering.arenaofvalor.extra.AUDIO_CACHE_FILENAME");
			// False when the download carried no cache name or one that is no longer current; such
			// events still reach the map through the contains checks below.
			boolean defaultCache = (cacheFile != null)
				&& (cacheFile.equals(currentFile));

			if("com.jalvomex.nadadering.arenaofvalor.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fileKey = intent.getStringExtra(EXTRA_FROM_URI);
				if((fileKey != null) && (fileKey.length() > 0)) {
					if(defaultCache || cacheMap.contains(fileKey)) {
						cachePath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(fileKey,
							CacheItem.CacheStatus.DOWNLOADING);
						// Queued here as well as in download, so a DOWNLOADING event for an
						// active-map key makes its end call finishDownload.
						addQueued(fileKey);
						Intent bcast = new Intent();
						bcast.setAction(ACTION_DOWNLOADING);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra(EXTRA_FROM_URI, fileKey);
						bcast.putExtra(EXTRA_TO_PATH, cachePath);
						localBroadcastManager.sendBroadcast(bcast);
					}
				}
			}
			// A plain if rather than else-if: a DOWNLOADING action also falls into the else branch
			// below, but it matches none of that branch's tests, so it has no further effect.
			if("com.jalvomex.nadadering.arenaofvalor.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fileKey = intent.getStringExtra(EXTRA_FROM_URI);
				if((fileKey == null) || (fileKey.length() <= 0)) {
					return;
				}
				if(defaultCache || cacheMap.contains(fileKey)) {
					cachePath = intent.getStringExtra(EXTRA_TO_PATH);
					cacheMap.setDownloaded(fileKey, true);
					cacheMap.setStatus(fileKey,
						CacheItem.CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(
						EXTRA_AUTOPLAY, false);
					// Fires the caller's PendingIntent so playback can start once the file exists;
					// a cancelled PendingIntent is ignored.
					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(
							EXTRA_AUTOPLAY_INTENT);
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException ce) {}
						}
					}
					// Read before removeQueued, which would otherwise make isQueued false and skip
					// finishDownload.
					boolean finishDownload = (defaultCache || isQueued(fileKey));
					removeQueued(fileKey);
					broadcastDownloaded(fileKey, cachePath);
					if(finishDownload) {
						finishDownload();
					}
				}
				// Downloads that belong to another cache file are recorded by AudioCacheUpdater.
				if(!defaultCache) {
					cachePath = intent.getStringExtra(EXTRA_TO_PATH);
					notifyUpdater(cacheFile, fileKey, cachePath, intent);
				}
			} else {
				if("com.jalvomex.nadadering.arenaofvalor.FileDownloader.broadcast.PROGRESS".equals(action)) {
					fileKey = intent.getStringExtra(EXTRA_FROM_URI);
					if((fileKey != null) && (fileKey.length() > 0)) {
						if(defaultCache || cacheMap.contains(fileKey)) {
							bytesDownloaded = intent.getLongExtra(
								EXTRA_PROGRESS_BYTES, 0);
							totalBytes = intent.getLongExtra(
								EXTRA_TOTAL_BYTES, 0);
							cachePath = intent.getStringExtra(EXTRA_TO_PATH);
							// Shows only the file name; for example "/x/cache/a.mp3" is shown as
							// "a.mp3".
							String fileItemName = (cachePath != null)
								? baseName(cachePath) : "";
							// Uses the shared builder and the foreground notification's id, so
							// this updates that notification in place. Byte counts are cast to
							// int, so values above 2147483647 wrap.
							Notification notification = getNotificationBuilder()
								.setContentText(fileItemName)
								.setProgress((int)totalBytes,
									(int)bytesDownloaded, false)
								.build();
							notificationManager.notify(R.id.audio_download_notification,
								notification);
						}
					}
				} else {
					if("com.jalvomex.nadadering.arenaofvalor.FileDownloader.broadcast.CANCELLED".equals(action)) {
						fileKey = intent.getStringExtra(EXTRA_FROM_URI);
						if((fileKey == null) || (fileKey.length() <= 0)) {
							return;
						}
						if(defaultCache || cacheMap.contains(fileKey)) {
							cacheMap.setStatus(fileKey,
								CacheItem.CacheStatus.CANCELLED);
							// Only counted downloads call finishDownload, so a cancel for a key
							// never queued leaves activeDownloads unchanged.
							if(defaultCache || isQueued(fileKey)) {
								removeQueued(fileKey);
								finishDownload();
							}
						}
					} else if("com.jalvomex.nadadering.arenaofvalor.FileDownloader.broadcast.ERROR".equals(action)) {
						fileKey = intent.getStringExtra(EXTRA_FROM_URI);
						if((fileKey == null) || (fileKey.length() <= 0)) {
							return;
						}
						if(defaultCache || cacheMap.contains(fileKey)) {
							cacheMap.setStatus(fileKey,
								CacheItem.CacheStatus.ERROR);
							errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
							// A downloader message travels in EXTRA_FILE with no key.
							// broadcastErrorFor instead puts the key in EXTRA_FILE and the message
							// in EXTRA_ERROR_MESSAGE.
							if((errorMessage != null) && (errorMessage.length() > 0)) {
								Intent bcast = new Intent();
								bcast.setAction(ACTION_ERROR);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								bcast.putExtra(EXTRA_FILE, errorMessage);
								localBroadcastManager.sendBroadcast(bcast);
							} else {
								broadcastError();
							}
							if(defaultCache || isQueued(fileKey)) {
								removeQueued(fileKey);
								finishDownload();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Command actions and extras read by onStartCommand and by the receivers above.
	 */
	public static final String ACTION_START = "com.jalvomex.nadadering.arenaofvalor.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.jalvomex.nadadering.arenaofvalor.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.jalvomex.nadadering.arenaofvalor.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.jalvomex.nadadering.arenaofvalor.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.jalvomex.nadadering.arenaofvalor.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.jalvomex.nadadering.arenaofvalor.AudioCache.action.DELETE";
	public static final String EXTRA_FILENAME = "com.jalvomex.nadadering.arenaofvalor.extra.FILENAME";
	public static final String EXTRA_FILE = "com.jalvomex.nadadering.arenaofvalor.extra.FILE";
	public static final String EXTRA_FROM_URI = "com.jalvomex.nadadering.arenaofvalor.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.jalvomex.nadadering.arenaofvalor.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.jalvomex.nadadering.arenaofvalor.extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS = "com.jalvomex.nadadering.arenaofvalor.extra.STATUS";
	public static final String EXTRA_OVERWRITE = "com.jalvomex.nadadering.arenaofvalor.extra.OVERWRITE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.jalvomex.nadadering.arenaofvalor.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_AUTOPLAY = "com.jalvomex.nadadering.arenaofvalor.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.jalvomex.nadadering.arenaofvalor.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_PROGRESS_BYTES = "com.jalvomex.nadadering.arenaofvalor.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.jalvomex.nadadering.arenaofvalor.extra.TOTAL_BYTES";

	/**
	 * Optional extra receiver of status changes; skipped when null.
	 */
	private CacheEventListener.StatusListener listener;

	/**
	 * Every status change marks the map changed, so a later saveIfChanged writes it. It also
	 * broadcasts STATUS_CHANGE with the enum name and key, then forwards to listener.
	 */
	private CacheEventListener.StatusListener statusListener = new CacheEventListener.StatusListener() {
		public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
			markChanged();
			Intent bcast = new Intent();
			bcast.setAction(ACTION_STATUS_CHANGE);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra(EXTRA_STATUS, status.name());
			bcast.putExtra(EXTRA_FILE, key);
			localBroadcastManager.sendBroadcast(bcast);
			if(listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	private void markChanged() {
		lastChangeTime = System.currentTimeMillis();
	}

	private void markSaved() {
		lastSaveTime = System.currentTimeMillis();
	}

	/**
	 * For example, a change at 1000 and a save at 1200 give false; another change at 1300 gives
	 * true again.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves under currentFile; startSaver ignores an empty name, so nothing is written before
	 * changeCache sets one.
	 */
	private void saveIfChanged() {
		if(hasChanged()) {
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Creates the concurrent map on first use. A null map removes the entry, and empty or null
	 * names are ignored, which also keeps null keys and values out of the ConcurrentHashMap.
	 */
	public static void registerMap(String name, AudioCacheMap map) {
		if((name != null) && (name.length() > 0)) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(cacheMaps != null) {
				if(map != null) {
					cacheMaps.put(name, map);
				} else {
					cacheMaps.remove(name);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, an unregistered name, or before any map was registered.
	 */
	public static AudioCacheMap getCacheMap(String name) {
		AudioCacheMap map = null;
		if(((name != null) && (name.length() > 0)) && (cacheMaps != null)) {
			map = cacheMaps.get(name);
		}
		return map;
	}

	/**
	 * Takes the text after the last '/'. A '\' is used only when no '/' is present. Examples:
	 * "/d/a.mp3" gives "a.mp3", "C:\x\b.ogg" gives "b.ogg", "song" stays "song", and null gives
	 * "".
	 */
	private static String baseName(String path) {
		String name = "";
		if(path != null) {
			name = path;
			int slashIx = name.lastIndexOf('/');
			if(slashIx < 0) {
				slashIx = name.lastIndexOf('\\');
			}
			if(slashIx >= 0) {
				name = name.substring(slashIx + 1);
			}
		}
		return name;
	}

	/**
	 * Stores "notfound_<name>" in the private "AudioCacheService" preferences, the same key
	 * mergeCache reads. apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if((fileName != null) && (fileName.length() > 0)) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
				Context.MODE_PRIVATE);
			if(sp != null) {
				SharedPreferences.Editor spEditor = sp.edit();
				if(spEditor != null) {
					spEditor.putBoolean("notfound_" + fileName, true);
					spEditor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the file name before starting the saver, so the saver can fetch it
	 * by name. A second call for the name already being saved does nothing.
	 */
	private void startSaver(String cacheFileName, AudioCacheMap map) {
		if(((cacheFileName != null) && (cacheFileName.length() > 0)) && (map != null)) {
			if(!cacheFileName.equals(savingFileName)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				registerMap(cacheFileName, map);
				intent.putExtra(EXTRA_FILENAME, cacheFileName);
				savingFileName = cacheFileName;
				ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}
	}

	private void saveCache(String cacheFileName) {
		startSaver(cacheFileName, cacheMap);
	}

	/**
	 * The local cacheMap shadows the field; this.cacheMap is the active map. With no registered
	 * map, an empty one becomes active at once, is registered and is filled by a loader. When that
	 * load reports LOADED, the registry returns the map for the name and the merge is skipped if
	 * it is the active one. currentFile changes in both branches.
	 */
	private void switchCache(String cacheFileName, boolean adopt) {
		AudioCacheMap cacheMap = getCacheMap(cacheFileName);
		if(cacheMap == null) {
			this.cacheMap = new AudioCacheMap(mapListener);
			this.cacheMap.statusListener = statusListener;
			registerMap(cacheFileName, this.cacheMap);
			startLoader(cacheFileName);
		} else {
			cacheMap.fileDeleteListener = mapListener;
			cacheMap.statusListener = statusListener;
			if(adopt) {
				if((this.cacheMap != null) && (cacheMap != this.cacheMap)) {
					cacheMap.merge(this.cacheMap);
				}
			}
			this.cacheMap = cacheMap;
		}
		currentFile = cacheFileName;
	}

	/**
	 * Clears pendingFileName when it names the file being loaded, so the saver receiver will not
	 * start the same load again.
	 */
	final void startLoader(String cacheFileName) {
		if(((cacheFileName != null) && (cacheFileName.length() > 0)) && (!cacheFileName.equals(loadingFileName))) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, cacheFileName);
			loadingFileName = cacheFileName;
			startService(intent);
			if(cacheFileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Makes the registered map for another file active, merging the current map into it, and
	 * re-registers it under currentFile. It then deletes that file from the app's private files
	 * directory, marks it not found and drops its registry entry. Returns false for an empty name,
	 * currentFile itself, or an unregistered name.
	 */
	private boolean adoptCache(String cacheFileName) {
		boolean adopted = false;
		if(((cacheFileName != null) && (cacheFileName.length() > 0)) && (!cacheFileName.equals(currentFile))) {
			AudioCacheMap incomingMap = getCacheMap(cacheFileName);
			if(incomingMap != null) {
				if(incomingMap != null) {
					incomingMap.fileDeleteListener = mapListener;
					incomingMap.statusListener = statusListener;
					if(incomingMap != cacheMap) {
						if(cacheMap != null) {
							incomingMap.merge(cacheMap);
						}
					}
					cacheMap = incomingMap;
					registerMap(currentFile, cacheMap);
				}
				File cacheFile = getFileStreamPath(cacheFileName);
				String path = cacheFile.getAbsolutePath();
				if(cacheFile.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						public final void onComplete(boolean result) {}
					}).execute(path);
				}
				markNotFound(AudioCacheService.this, cacheFileName);
				if((cacheFileName != null) && (cacheFileName.length() > 0)) {
					if(cacheMaps != null) {
						cacheMaps.remove(cacheFileName);
					}
				}
				adopted = true;
			}
		}
		return adopted;
	}

	/**
	 * Built once on the "audio_cache" channel created in onCreate. Both the foreground
	 * notification and progress updates share it, and setOnlyAlertOnce keeps repeated updates from
	 * alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(),
				"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	final void broadcastDownloaded(String originURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, originURI);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String cacheFileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * An empty EXTRA_FILE means the error is not tied to one file.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorFor(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String cacheFileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String file, String path) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, file);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null-safe: a null key or a null set gives false.
	 */
	final boolean isQueued(String fileKey) {
		boolean queued = false;
		if((queuedFiles != null) && (fileKey != null)) {
			queued = queuedFiles.contains(fileKey);
		}
		return queued;
	}

	private void addQueued(String fileKey) {
		if(queuedFiles == null) {
			queuedFiles = new ArraySet<>();
		}
		queuedFiles.add(fileKey);
	}

	/**
	 * Sets the set back to null when it empties; isQueued and addQueued both handle null.
	 */
	private void removeQueued(String fileKey) {
		if(queuedFiles != null) {
			queuedFiles.remove(fileKey);
			if(queuedFiles.isEmpty()) {
				queuedFiles = null;
			}
		}
	}

	/**
	 * With two downloads started the count is 2. The first end drops it to 1 and stays in
	 * foreground. The second drops it to 0, saves if changed, and removes the notification with
	 * stopForeground(true).
	 */
	private void finishDownload() {
		activeDownloads -= 1;
		if(activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Hands the download to AudioCacheUpdater. It copies all of the downloader's extras, such as
	 * autoplay, and then sets the cache name, key and path. Nothing is sent unless all three are
	 * non-empty.
	 */
	private void notifyUpdater(String cacheFile, String fileKey, String cachePath,
			Intent downloadIntent) {
		if(((cacheFile != null) && (!cacheFile.isEmpty())) && (fileKey != null)) {
			if((!fileKey.isEmpty()) && ((cachePath != null) && (!cachePath.isEmpty()))) {
				Intent intent = new Intent("com.jalvomex.nadadering.arenaofvalor.AudioCacheUpdater.action.SET_DOWNLOADED", null,
					getApplicationContext(), AudioCacheUpdater.class);
				if(downloadIntent != null) {
					intent.putExtras(downloadIntent.getExtras());
				}
				intent.putExtra("com.jalvomex.nadadering.arenaofvalor.extra.AUDIO_CACHE_FILENAME", cacheFile);
				intent.putExtra("com.jalvomex.nadadering.arenaofvalor.extra.KEY", fileKey);
				intent.putExtra("com.jalvomex.nadadering.arenaofvalor.extra.PATH", cachePath);
				ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a ServiceBinder constructed with this service, through which they call
		// the public methods.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from API 26 (O). This one is low importance, hidden on the lock
		// screen, and shows no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A missing map or the shared EMPTY placeholder is replaced with a fresh map, so status
		// changes are never attached to EMPTY.
		if((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = statusListener;
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.arenaofvalor.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.jalvomex.nadadering.arenaofvalor.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.jalvomex.nadadering.arenaofvalor.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.jalvomex.nadadering.arenaofvalor.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.jalvomex.nadadering.arenaofvalor.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.arenaofvalor.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.jalvomex.nadadering.arenaofvalor.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.jalvomex.nadadering.arenaofvalor.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save in flight, so the first startSaver call is not skipped.
				savingFileName = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.arenaofvalor.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.jalvomex.nadadering.arenaofvalor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.jalvomex.nadadering.arenaofvalor.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.jalvomex.nadadering.arenaofvalor.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.jalvomex.nadadering.arenaofvalor.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.jalvomex.nadadering.arenaofvalor.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.jalvomex.nadadering.arenaofvalor.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so no late broadcast touches the map after it is nulled
		// below.
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs before cacheMap is cleared, since startSaver needs the map to register it for the
		// saver.
		saveIfChanged();
		// Listeners are detached because the map may stay in the static registry and must not call
		// back into a destroyed service.
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.fileDeleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// ACTION_START only brings the service up; the receivers are already registered in
		// onCreate.
		if(!action.equals(ACTION_START)) {
			if(ACTION_SAVE_CACHE.equals(action)) {
				String cacheFileName = intent.getStringExtra(
					EXTRA_FILENAME);
				// An empty file name falls back to currentFile; if both are empty, startSaver
				// ignores the request.
				if(((cacheFileName == null) || (cacheFileName.length() == 0)) && ((currentFile != null) && (currentFile.length() > 0))) {
					cacheFileName = currentFile;
				}
				boolean checkIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
				// With ONLY_IF_CHANGED set, a map unchanged since its last save is not written.
				if((!checkIfChanged) || (hasChanged())) {
					saveCache(cacheFileName);
				}
			} else if(ACTION_LOAD_CACHE.equals(action)) {
				String cacheFileName = intent.getStringExtra(
					EXTRA_FILENAME);
				if(((cacheFileName == null) || (cacheFileName.length() == 0)) && ((currentFile != null) && (currentFile.length() > 0))) {
					cacheFileName = currentFile;
				}
				startLoader(cacheFileName);
			} else {
				// ACTION_SET_ITEM is accepted but has no effect here.
				if(!ACTION_SET_ITEM.equals(action)) {
					if(ACTION_DOWNLOAD.equals(action)) {
						String fileKey = intent.getStringExtra(EXTRA_FROM_URI);
						boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						PendingIntent autoplayIntent = intent.getParcelableExtra(
							EXTRA_AUTOPLAY_INTENT);
						download(fileKey, overwrite, autoplay, autoplayIntent);
					} else {
						if(ACTION_DELETE.equals(action)) {
							String fileKey = intent.getStringExtra(EXTRA_FROM_URI);
							deleteCached(fileKey);
						}
					}
				}
			}
		}
		// Not restarted by the system after being killed; callers must send a new command.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Setters delegating to the current cache map.
	 */
	public final void setDownloadFlag(String key, boolean downloaded) {
		if(cacheMap != null) cacheMap.setDownloaded(key, downloaded);
	}

	public final void setStatus(String key, CacheItem.CacheStatus status) {
		if(cacheMap != null) cacheMap.setStatus(key, status);
	}

	public final void setProgress(String key, int progress) {
		if(cacheMap != null) cacheMap.setProgress(key, progress);
	}

	/**
	 * Check local availability, kick off download if needed. Returns true if
	 * the file is already queued, already cached, or a download has been
	 * queued; false otherwise (no cache map, empty URI, or the availability
	 * check fails).
	 */
	public final boolean download(String originURI, boolean overwrite, boolean autoplay,
			PendingIntent autoplayIntent) {
		// A key already queued returns true without starting FileDownloader again, so repeated
		// requests do not raise activeDownloads twice.
		if(isQueued(originURI)) {
			return true;
		}

		if(cacheMap == null) {
			return false;
		}
		if((originURI == null) || (originURI.length() <= 0)) {
			return false;
		}

		// A flagged item whose file no longer exists on disk falls through and is downloaded
		// again.
		if((overwrite == false) && (cacheMap.isDownloaded(originURI))) {
			String cachePath = cacheMap.getPath(originURI);
			if((new File(cachePath)).exists()) {
				cacheMap.setStatus(originURI,
					CacheItem.CacheStatus.READY);
				Intent intent = new Intent();
				intent.setAction(ACTION_ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FROM_URI, originURI);
				intent.putExtra(EXTRA_TO_PATH, cachePath);
				localBroadcastManager.sendBroadcast(intent);
				return true;
			}
		}

		if(!NetworkChecker.isAvailable()) {
			return false;
		}

		cacheMap.setStatus(originURI,
			CacheItem.CacheStatus.QUEUED);
		// Makes sure the map's directory exists; the result of mkdirs is not checked.
		File localFile = new File(cacheMap.getDirectory());
		localFile.mkdirs();
		// The new file name is stored in the map before the path is read for the intent below.
		String fn = cacheMap.createFileName(originURI);
		cacheMap.setFileName(originURI, fn);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, originURI);
		intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(originURI));
		intent.putExtra("com.jalvomex.nadadering.arenaofvalor.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		// Tags the download with the active file so FileDownloaderReceiver treats it as
		// defaultCache; if the active file changes first, the result goes through notifyUpdater.
		intent.putExtra("com.jalvomex.nadadering.arenaofvalor.extra.AUDIO_CACHE_FILENAME", currentFile);
		intent.putExtra("com.jalvomex.nadadering.arenaofvalor.extra.TIMESTAMP", System.currentTimeMillis());
		if(autoplayIntent != null) {
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		// The downloader always receives overwrite false; the caller's flag only bypasses the
		// already-in-cache check above.
		intent.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		// Responses typed text/html are listed as unacceptable for the downloader.
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra(
			"com.jalvomex.nadadering.arenaofvalor.extra.UNACCEPTABLE_MIME_TYPES",
			unacceptableMimeTypes);
		Notification notification = getNotificationBuilder()
			.setContentText("").build();
		activeDownloads += 1;
		// Counted and made foreground only here, just before FileDownloader is started, so the
		// early returns above leave both alone; finishDownload undoes them.
		startForeground(R.id.audio_download_notification, notification);
		startService(intent);
		// Queued only after the downloader starts, so early returns above leave the queue alone.
		addQueued(originURI);
		return true;
	}

	public final boolean startDownload(String originURI) {
		// No overwrite, no autoplay and no PendingIntent.
		return download(originURI, false, false, null);
	}

	public final void cancelDownload(String originURI) {
		if((cacheMap != null) && ((originURI != null) && (originURI.length() > 0))) {
			CacheItem.CacheStatus status = cacheMap.getStatus(originURI);
			// Only QUEUED or DOWNLOADING items get a cancel request. The CANCELLED broadcast then
			// sets the status and calls finishDownload in FileDownloaderReceiver.
			if((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
				Intent intent = new Intent("com.jalvomex.nadadering.arenaofvalor.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, originURI);
				intent.putExtra("com.jalvomex.nadadering.arenaofvalor.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.jalvomex.nadadering.arenaofvalor.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	public final boolean deleteCached(String originURI) {
		if(cacheMap != null) {
			if(originURI != null) {
				if(originURI.length() > 0) {
					// Deletion requires NetworkChecker to report a network; otherwise it returns
					// false with nothing changed.
					if(NetworkChecker.isAvailable()) {
						if(cacheMap.isDownloaded(originURI)) {
							String path = cacheMap.getPath(originURI);
							if((path != null) && (path.length() > 0)) {
								if((new File(path)).exists()) {
									// The map is updated in the callback only after the delete
									// finishes: a success clears the flag, sets READY and
									// broadcasts DELETED, and a failure broadcasts an error naming
									// the path.
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										public final void onComplete(boolean result) {
											if(result) {
												cacheMap.setDownloaded(originURI, false);
												cacheMap.setStatus(originURI,
													CacheItem.CacheStatus.READY);
												broadcastDeleted(originURI, path);
											} else {
												broadcastErrorFor(originURI,
													getString(R.string.unable_to_delete_file,
														path));
											}
										}
									}).execute(path);
									return true;
								} else {
									// A file already missing from disk just has its flag cleared
									// and status set to READY, with no DELETED broadcast.
									cacheMap.setDownloaded(originURI, false);
									cacheMap.setStatus(originURI,
										CacheItem.CacheStatus.READY);
								}
							}
							// Also returns true when the stored path is empty, though nothing is
							// changed then.
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Getters delegating to the current cache map.
	 */
	public final CacheItem getItem(String key) {
		if(cacheMap != null) return cacheMap.getItem(key);
		// With no active map a CacheItem.empty() is returned rather than null.
		return CacheItem.empty();
	}

	public final boolean contains(String key) {
		if(cacheMap != null) return cacheMap.contains(key);
		return false;
	}

	public final boolean isDownloaded(String key) {
		if(cacheMap != null) return cacheMap.isDownloaded(key);
		return false;
	}

	public final String getPath(String key) {
		if(cacheMap != null) return cacheMap.getPath(key);
		return "";
	}

	/**
	 * The same name is a no-op. With no current name, the in-memory map is adopted under the new
	 * one, so items added before any name was chosen carry over. Otherwise the current map is
	 * registered and saved under its old name before the switch, which does not merge. With no
	 * active map, it just switches.
	 */
	public final void changeCache(String cacheFileName) {
		if(cacheFileName.length() > 0) {
			if(cacheMap != null) {
				if(cacheFileName.equals(currentFile)) {
					return;
				}
				if((currentFile == null) || (currentFile.length() <= 0)) {
					switchCache(cacheFileName, true);
					return;
				}
				registerMap(currentFile, cacheMap);
				saveCache(currentFile);
			}
			switchCache(cacheFileName, false);
		}
	}

	/**
	 * Loads another cache file in the background so it is merged into the
	 * current cache and deleted afterwards. Skipped when that file has
	 * already been recorded as not found.
	 */
	public final void mergeCache(String cacheFileName) {
		if(cacheFileName.length() > 0) {
			boolean notFound = false;
			if(cacheFileName.length() > 0) {
				SharedPreferences sp = getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
				if(sp != null) {
					notFound = sp.getBoolean(
						"notfound_" + cacheFileName, false);
				}
			}
			// currentFile itself is skipped; adoptCache would refuse it anyway.
			if((!notFound) && (!cacheFileName.equals(currentFile))) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, cacheFileName);
				// This flag routes the loader's LOADED to adoptCache and its FILE_NOT_FOUND to
				// markNotFound.
				intent.putExtra("com.jalvomex.nadadering.arenaofvalor.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Broadcast actions this service sends through the LocalBroadcastManager to its listeners.
	 */
	public static final String ACTION_DOWNLOADING = "com.jalvomex.nadadering.arenaofvalor.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.jalvomex.nadadering.arenaofvalor.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_DELETED = "com.jalvomex.nadadering.arenaofvalor.AudioCache.broadcast.DELETED";
	public static final String ACTION_ERROR = "com.jalvomex.nadadering.arenaofvalor.AudioCache.broadcast.ERROR";
	public static final String ACTION_CANCELLED = "com.jalvomex.nadadering.arenaofvalor.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_SAVED = "com.jalvomex.nadadering.arenaofvalor.AudioCache.broadcast.SAVED";
	public static final String ACTION_LOADED = "com.jalvomex.nadadering.arenaofvalor.AudioCache.broadcast.LOADED";
	public static final String ACTION_STATUS_CHANGE = "com.jalvomex.nadadering.arenaofvalor.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_ALREADY_IN_CACHE = "com.jalvomex.nadadering.arenaofvalor.AudioCache.broadcast.ALREADY_IN_CACHE";
}
