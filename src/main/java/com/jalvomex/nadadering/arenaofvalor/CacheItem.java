package com.jalvomex.nadadering.arenaofvalor;

/**
 * One entry of the audio cache: its file name in the cache folder, whether the file is downloaded,
 * its status and its progress.
 */
final class CacheItem {
	enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String fileName = "";
	boolean downloaded;
	CacheStatus status = CacheStatus.READY;
	int progress;

	/** An entry for a key the cache does not hold. */
	static CacheItem empty() {
		return new CacheItem();
	}
}
