package com.BrabeVel.music;

import java.io.Serializable;

/**
 * The cache's record of one uri: its status, whether its file is downloaded, the file's name in
 * the cache directory and the playback position kept for it. Saved as is by AudioCacheSaver.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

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
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
