/*
 * Records a finished download in a cache map on a worker thread, using the map registered under
 * the file name, else the saved file's map, else an empty one. The key gets its file name, the
 * downloaded flag and DOWNLOADED status, and the map is written back. A local broadcast then
 * reports SAVED or ERROR, carrying the path and autoplay extras only on success.
 */
package com.jalvomex.nadadering.arenaofvalor;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download for a cache file other than the one in use: marks KEY downloaded at PATH in
 * that file's map, saves the file and broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.jalvomex.nadadering.arenaofvalor.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST = "com.jalvomex.nadadering.arenaofvalor.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_KEY = "com.jalvomex.nadadering.arenaofvalor.extra.KEY";
	private static final String EXTRA_PATH = "com.jalvomex.nadadering.arenaofvalor.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/** Started with startForegroundService, so it goes foreground at once. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Id 2 keeps this notification apart from AudioCacheSaver's, which uses id 1.
		AudioCacheSaver.startForeground(this, 2);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String cacheFileName = intent.getStringExtra("com.jalvomex.nadadering.arenaofvalor.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		// The registered map, else the file's, else a new one.
		AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
		boolean saved = false;
		try {
			if(map == null) {
				try {
					map = AudioCacheLoader.load(this, cacheFileName);
				} catch(FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// Only the name is stored, because getPath later joins it to the cache folder; for a
			// path ending in audio/a_1.mp3 the entry keeps a_1.mp3.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			// A registered map may tell its status listener here; a loaded or new map has none
			// set.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			saved = AudioCacheSaver.save(this, cacheFileName, map);
		} catch(IOException e) {
			// Reached when the file can't be read or a line lacks exactly three tab-separated
			// fields; saved stays false, so ERROR goes out without the path.
			e.printStackTrace();
		}
		Intent bcast = new Intent(BROADCAST + (saved ? "SAVED" : "ERROR"));
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_KEY, key);
		if(saved) {
			Parcelable autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
			bcast.putExtra(EXTRA_PATH, path);
			bcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
				intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
			bcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
	}
}
