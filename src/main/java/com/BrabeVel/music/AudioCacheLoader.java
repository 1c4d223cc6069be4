package com.BrabeVel.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads a cache file that AudioCacheSaver wrote and registers its map under the file's name.
 * Reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.BrabeVel.music.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            action = "LOADED";
        } catch (FileNotFoundException e) {
            action = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            action = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }

    /**
     * A new map, with no listeners yet, holding the file's items.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String filename)
            throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try {
            AudioCacheMap cache = new AudioCacheMap(null);
            cache.items.putAll((Map<String, CacheItem>) in.readObject());
            return cache;
        } finally {
            in.close();
        }
    }
}
