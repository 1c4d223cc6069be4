package com.BrabeVel.music;

import android.app.IntentService;
import android.content.Intent;

/**
 * Skeleton: completed by its issue.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
