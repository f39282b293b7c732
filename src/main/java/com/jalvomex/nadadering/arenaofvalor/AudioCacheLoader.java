package com.jalvomex.nadadering.arenaofvalor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file EXTRA_FILENAME into a new cache map, registers the map under that
 * name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, with MERGE_AND_DELETE as it came.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.jalvomex.nadadering.arenaofvalor.AudioCacheLoader.broadcast.";
	private static final String EXTRA_MERGE_AND_DELETE = "com.jalvomex.nadadering.arenaofvalor.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		String cacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.registerMap(cacheFileName, load(this, cacheFileName));
			result = "LOADED";
		} catch(FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch(IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent bcast = new Intent(BROADCAST + result);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(AudioCacheService.EXTRA_FILENAME, cacheFileName);
		bcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
	}

	/** Reads the app's private file into a new map. */
	static AudioCacheMap load(Context context, String cacheFileName) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try(InputStream in = context.openFileInput(cacheFileName)) {
			map.read(in);
		}
		return map;
	}
}
