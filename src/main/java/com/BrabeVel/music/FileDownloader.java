/*
 * Requests run one after another on the IntentService worker thread, while CANCEL intents are
 * recorded at once in onStartCommand, on the main thread, into the cancels map. onHandleIntent
 * checks that map before connecting, after each buffer read and once more when the transfer ends.
 * A request counts as cancelled when its uri has a recorded cancel time at or after the request's
 * timestamp. Broadcasts go through LocalBroadcastManager, so only this app's receivers get them.
 */
package com.BrabeVel.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Each broadcast (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras, so the cache file name and
 * the autoplay flag and intent go back to AudioCacheService with the uri and path.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.BrabeVel.music.FileDownloader.action.CANCEL";
    /**
     * Each broadcast action is this prefix plus a state name, such as BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.BrabeVel.music.FileDownloader.broadcast.";
    private static final String EXTRA = "com.BrabeVel.music.extra.";
    static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA + "ACCEPT_HEADER";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA + "TOTAL_BYTES";

    /**
     * The latest CANCEL time of each uri: a request made at or before it stops, a later one runs.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is noted here, as it arrives, since in the queue it would wait behind the very
     * download it stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL without a timestamp takes the current time, so it stops every request for
            // that uri made up to now. For example, a cancel at 1000 stops a request stamped 900
            // but not one stamped 1200.
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The CANCEL is still queued, so it also reaches onHandleIntent, which drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelled = cancels.get(uri);
        // Equal times count as cancelled.
        return cancelled != null && cancelled >= timestamp;
    }

    private void report(Intent request, String action, Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(extras.setAction(BROADCAST + action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without a timestamp gets 0, so any recorded cancel for its uri stops it.
        long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // A request cancelled while it waited in the queue never opens a connection.
        if (isCancelled(uri, timestamp)) {
            report(intent, "CANCELLED", new Intent());
            return;
        }
        report(intent, "DOWNLOADING", new Intent());

        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(
                    AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any 2xx code passes, such as 200 or 206; a 304 gives 3 and fails.
            if (code / 100 != 2) {
                error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri;
            } else if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                error = "Refused " + type + ": " + uri;
            } else {
                // getContentLength gives -1 when the length is unknown, so PROGRESS may carry a
                // total of -1.
                long total = connection.getContentLength();
                long done = 0;
                // reported starts at 0, so the first chunk is always reported.
                long reported = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel check runs after each read, so a cancel stops the copy within one
                    // buffer.
                    while ((count = in.read(buffer)) > 0 && !isCancelled(uri, timestamp)) {
                        out.write(buffer, 0, count);
                        done += count;
                        // At most two progress reports a second.
                        if (System.currentTimeMillis() - reported >= 500) {
                            reported = System.currentTimeMillis();
                            report(intent, "PROGRESS", new Intent()
                                    .putExtra(EXTRA_PROGRESS_BYTES, done)
                                    .putExtra(EXTRA_TOTAL_BYTES, total));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            // Any IOException, including one from creating the output file, becomes the error
            // text.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // A stopped or failed download leaves no part of the file behind.
        if (isCancelled(uri, timestamp)) {
            // Cancellation is checked before the error, so a failed download that was also
            // cancelled reports CANCELLED. A download that finished but was cancelled before this
            // check is deleted too.
            file.delete();
            report(intent, "CANCELLED", new Intent());
        } else if (error != null) {
            file.delete();
            report(intent, "ERROR", new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error));
        } else {
            // Only here does the file stay in place.
            report(intent, "DOWNLOADED", new Intent());
        }
    }
}
