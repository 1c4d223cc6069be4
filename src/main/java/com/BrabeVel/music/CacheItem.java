package com.BrabeVel.music;

/**
 * The cache's record of one uri. Skeleton: completed by the download cache issue.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public boolean downloaded;
    public CacheState status = CacheState.NONE;
    public String fileName = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
