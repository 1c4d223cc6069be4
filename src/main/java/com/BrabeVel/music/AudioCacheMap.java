package com.BrabeVel.music;

/**
 * Skeleton: completed by the download cache issue.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String filepath, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(String uri) { return false; }

    CacheItem getItem(String uri) { return CacheItem.empty(); }

    CacheItem.CacheState getStatus(String uri) { return CacheItem.CacheState.NONE; }

    void setStatus(String uri, CacheItem.CacheState status) {}

    boolean isDownloaded(String uri) { return false; }

    void setDownloaded(String uri, boolean downloaded) {}

    void setProgress(String uri, int progress) {}

    void setFilename(String uri, String fileName) {}

    String makeFilename(String uri) { return ""; }

    String getDirectory() { return ""; }

    String getPath(String uri) { return ""; }

    void mergeFrom(AudioCacheMap other) {}
}
