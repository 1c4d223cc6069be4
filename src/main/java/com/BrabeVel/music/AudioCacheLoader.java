package com.BrabeVel.music;

import android.app.IntentService;
import android.content.Intent;

/**
 * Skeleton: completed by its issue.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
