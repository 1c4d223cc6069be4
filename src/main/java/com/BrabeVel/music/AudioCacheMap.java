package com.BrabeVel.music;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file, keyed by uri. Their files live in one directory under the app's
 * external files; AudioCacheSaver writes the items and AudioCacheLoader reads them back.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String filepath, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Handed on by AudioCacheService when it starts; the directory is looked up on each use, so
     * storage mounted later is found.
     */
    static Context context;

    /**
     * Read by the service on the main thread, by CacheSyncTask and by the saver's worker at once.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    boolean contains(String uri) {
        return items.containsKey(uri);
    }

    CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * Every call is reported to the status listener, which stamps the change for the next save.
     */
    void setStatus(String uri, CacheItem.CacheState status) {
        item(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * A file the item held before, still on disk, is no longer the item's: it is deleted in the
     * background and the result goes to the delete listener.
     */
    void setFilename(final String uri, String fileName) {
        CacheItem item = item(uri);
        if (item.fileName.length() > 0 && !item.fileName.equals(fileName)) {
            final String path = getPath(uri);
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onDeleted(uri, path, success);
                        }
                    }
                }).execute(path);
            }
        }
        item.fileName = fileName;
    }

    /**
     * A new name on each call, so a download never writes over a file another item or an earlier
     * download still holds: the uri's hash and the time, with the extension of the uri's file.
     */
    String makeFilename(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return Integer.toHexString(uri.hashCode()) + "_" + Long.toHexString(System.currentTimeMillis())
                + (dot >= 0 ? name.substring(dot) : "");
    }

    String getDirectory() {
        return new File(context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * The path of the item's file under the directory. A name that is no uri of this map is
     * taken as the file's own name, as CacheSyncTask passes an item's fileName.
     */
    String getPath(String uri) {
        CacheItem item = items.get(uri);
        return new File(getDirectory(), item != null ? item.fileName : uri).getPath();
    }

    /**
     * Takes in the other map's items; an item of this map keeps its place only when it is
     * downloaded and the other's is not.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            if (item == null || !item.downloaded || entry.getValue().downloaded) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
