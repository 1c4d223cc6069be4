package com.BrabeVel.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every interval milliseconds while running. The owner
 * starts it by posting tickRunnable and setting running, and stops it by removing tickRunnable.
 */
final class BlinkTask {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    boolean running;
    final Runnable tickRunnable;

    BlinkTask(final Runnable blinkStep) {
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                blinkStep.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
