package com.jalvomex.nadadering.arenaofvalor;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app's private file of that name, and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.jalvomex.nadadering.arenaofvalor.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Started with startForegroundService, so it goes foreground at once. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(this, 1);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		String cacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
		boolean saved = (map != null) && save(this, cacheFileName, map);
		Intent bcast = new Intent(BROADCAST + (saved ? "SAVED" : "ERROR"));
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(AudioCacheService.EXTRA_FILENAME, cacheFileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
	}

	/** Makes the service foreground on the audio cache's notification channel. */
	static void startForeground(Service service, int notificationId) {
		service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.build());
	}

	/** Writes the map to the app's private file; false when that fails. */
	static boolean save(Context context, String cacheFileName, AudioCacheMap map) {
		try(OutputStream out = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE)) {
			map.write(out);
			return true;
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
