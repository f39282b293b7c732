package com.jalvomex.nadadering.arenaofvalor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports through local
 * broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and
 * CANCELLED. A failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.jalvomex.nadadering.arenaofvalor.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.jalvomex.nadadering.arenaofvalor.FileDownloader.broadcast.";
	private static final String EXTRA = "com.jalvomex.nadadering.arenaofvalor.extra.";

	/** URIs to stop: added on the main thread, read by the worker while it downloads. */
	private final Set<String> cancelledURIs = ConcurrentHashMap.newKeySet();
	private LocalBroadcastManager localBroadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Acts on a cancel here, on the main thread, so that it reaches a download already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			String originURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if(originURI != null) {
				cancelledURIs.add(originURI);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		String originURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if(ACTION_CANCEL.equals(intent.getAction())) {
			// The downloads queued before this cancel are done; later ones are not cancelled.
			cancelledURIs.remove(originURI);
			return;
		}
		if(cancelledURIs.contains(originURI)) {
			broadcast("CANCELLED", intent);
			return;
		}
		// The service has already decided to download, so a file that is there is replaced.
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		broadcast("DOWNLOADING", intent);
		File part = new File(file.getPath() + ".part");
		String error = null;
		boolean cancelled = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(originURI).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String contentType = connection.getContentType();
			if((code / 100) != 2) {
				error = "HTTP " + code + " " + connection.getResponseMessage();
			} else if(isUnacceptable(contentType,
					intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
				error = "Unacceptable content type " + contentType;
			} else if(!copy(connection, part, intent, originURI)) {
				cancelled = true;
			} else if(!part.renameTo(file)) {
				error = "Unable to write " + file;
			}
		} catch(IOException e) {
			error = e.toString();
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
		part.delete();
		if(error != null) {
			broadcast("ERROR", new Intent(intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error));
		} else {
			broadcast(cancelled ? "CANCELLED" : "DOWNLOADED", intent);
		}
	}

	/** Copies the response into the file; false when the download was cancelled. */
	private boolean copy(HttpURLConnection connection, File file, Intent request, String originURI)
			throws IOException {
		long totalBytes = connection.getContentLengthLong();
		long bytes = 0;
		long reported = 0;
		byte[] buffer = new byte[8192];
		try(InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file)) {
			for(int n; (n = in.read(buffer)) != -1; ) {
				if(cancelledURIs.contains(originURI)) {
					return false;
				}
				out.write(buffer, 0, n);
				bytes += n;
				long now = System.currentTimeMillis();
				if(now - reported >= 250) {
					reported = now;
					broadcast("PROGRESS", new Intent(request)
						.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes)
						.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes));
				}
			}
		}
		return true;
	}

	private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
		if((contentType == null) || (unacceptable == null)) {
			return false;
		}
		String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
		for(String refused : unacceptable) {
			if(mimeType.equalsIgnoreCase(refused)) {
				return true;
			}
		}
		return false;
	}

	/** Sends the broadcast with every extra of the request. */
	private void broadcast(String name, Intent request) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		localBroadcastManager.sendBroadcast(intent);
	}
}
