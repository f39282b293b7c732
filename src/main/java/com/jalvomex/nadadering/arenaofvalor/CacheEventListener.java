package com.jalvomex.nadadering.arenaofvalor;

/**
 * Events of the audio cache.
 */
interface CacheEventListener {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
