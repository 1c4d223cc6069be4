package com.BrabeVel.music;

import android.app.IntentService;
import android.content.Intent;

/**
 * Skeleton: completed by its issue.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
