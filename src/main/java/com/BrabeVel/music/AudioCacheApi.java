package com.BrabeVel.music;

/**
 * The download cache as its clients see it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String filepath, CacheItem.CacheState status);
    }
}
