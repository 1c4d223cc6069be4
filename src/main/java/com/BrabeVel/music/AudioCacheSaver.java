package com.BrabeVel.music;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Writes the map registered under a cache file's name to that file in the app's files, and
 * reports SAVED, CANCELLED (no map registered under the name) or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started through startForegroundService, so it enters the foreground on each start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = AudioCacheService.BROADCAST_AUDIOCACHECANCELLED;
        if (cache != null) {
            try {
                write(this, filename, cache);
                action = AudioCacheService.BROADCAST_AUDIOCACHESAVED;
            } catch (IOException e) {
                action = AudioCacheService.BROADCAST_AUDIOCACHEERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }

    /**
     * The file holds the map's items, uri to CacheItem, as one serialized HashMap.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeObject(new HashMap<>(cache.items));
        } finally {
            out.close();
        }
    }

    /**
     * The notice a cache worker shows while it runs in the foreground, on the channel that
     * AudioCacheService makes.
     */
    static void enterForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }
}
