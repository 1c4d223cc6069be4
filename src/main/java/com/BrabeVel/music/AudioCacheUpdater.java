package com.BrabeVel.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Its one request, SET_DOWNLOADED, records a finished download in a cache file that is not the
 * current one: in its registered map, else in the file read back, and saves the file. Reports
 * SAVED, CANCELLED (no such cache) or ERROR with the request's extras: the key, the path, and the
 * autoplay flag and intent.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.BrabeVel.music.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started through startForegroundService, so it enters the foreground on each start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = AudioCacheLoader.read(this, filename);
            }
            cache.setFilename(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            action = "SAVED";
        } catch (FileNotFoundException e) {
            action = "CANCELLED";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            action = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
