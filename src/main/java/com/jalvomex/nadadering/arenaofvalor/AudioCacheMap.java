package com.jalvomex.nadadering.arenaofvalor;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by origin URI, each naming its file in {@link #getDirectory()}.
 * Saved as one line an entry: origin URI, file name and downloaded flag, separated by tabs.
 */
final class AudioCacheMap {
	interface FileDeleteListener {
		void onFileDeleted(String originURI, String toPath, boolean successful);
	}

	/** A map that stands for none. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	volatile CacheEventListener.StatusListener statusListener;
	volatile FileDeleteListener fileDeleteListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(FileDeleteListener fileDeleteListener) {
		this.fileDeleteListener = fileDeleteListener;
	}

	boolean contains(String key) {
		return (key != null) && items.containsKey(key);
	}

	CacheItem getItem(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;
		return (item != null) ? item : CacheItem.empty();
	}

	CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	/** Adds a missing entry, and tells the status listener when the status changes. */
	void setStatus(String key, CacheItem.CacheStatus status) {
		CacheItem item = item(key);
		if(item.status != status) {
			item.status = status;
			CacheEventListener.StatusListener listener = statusListener;
			if(listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	/** The entry's file, or "" when it has none. */
	String getPath(String key) {
		String fileName = getItem(key).fileName;
		return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
	}

	/** A folder in java.io.tmpdir, which on Android is the app's cache folder. */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/**
	 * A file name from the URI's last path segment that no other entry uses and, unless it is
	 * this entry's own name, no file in the folder has: other cache files share the folder.
	 */
	String createFileName(String originURI) {
		String name = Uri.parse(originURI).getLastPathSegment();
		if((name == null) || name.isEmpty()) {
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		String fileName = name;
		for(int n = 1; usedByAnother(originURI, fileName); n++) {
			fileName = base + "_" + n + extension;
		}
		return fileName;
	}

	private boolean usedByAnother(String key, String fileName) {
		if(!fileName.equals(getItem(key).fileName) && new File(getDirectory(), fileName).exists()) {
			return true;
		}
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if(!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gains the other map's entries that this one lacks. Where both hold a key, an entry whose
	 * file exists wins over one whose file is missing, then the downloaded entry wins (this one on
	 * a tie), and the other map's file, when it is another file that exists, is deleted and
	 * reported to the delete listener.
	 */
	void merge(AudioCacheMap other) {
		for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem mine = items.get(key);
			String theirPath = other.getPath(key);
			File theirFile = new File(theirPath);
			boolean theirsPresent = theirFile.exists();
			boolean minePresent = new File(getPath(key)).exists();
			if((mine == null) || (theirsPresent && !minePresent)
					|| ((theirsPresent == minePresent) && theirs.downloaded && !mine.downloaded)) {
				items.put(key, theirs);
				continue;
			}
			if(!theirPath.isEmpty() && !theirPath.equals(getPath(key)) && theirsPresent) {
				boolean deleted = theirFile.delete();
				FileDeleteListener listener = fileDeleteListener;
				if(listener != null) {
					listener.onFileDeleted(key, theirPath, deleted);
				}
			}
		}
	}

	void write(OutputStream out) throws IOException {
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.downloaded + "\n");
		}
		writer.flush();
	}

	void read(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for(String line; (line = reader.readLine()) != null; ) {
			String[] fields = line.split("\t", -1);
			if(fields.length != 3) {
				throw new IOException("Not an audio cache line: " + line);
			}
			CacheItem item = item(fields[0]);
			item.fileName = fields[1];
			item.downloaded = Boolean.parseBoolean(fields[2]);
		}
	}

	private CacheItem item(String key) {
		return items.computeIfAbsent(key, k -> new CacheItem());
	}
}
