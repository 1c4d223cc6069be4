package com.BrabeVel.music;

import java.io.IOException;

/**
 * Reads a live stream's status page and reports it to the callback: the stream info, or the
 * stream's uri with the TrackInfoLoader error code.
 */
final class UrlTrackInfoTask extends TrackInfoTask<String> {
    private final TrackInfoLoader.Callback callback;
    private String uri;

    UrlTrackInfoTask(TrackInfoLoader.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        uri = uris[0];
        try {
            StreamInfo info = TrackInfoLoader.load(uri);
            return info != null ? info : TrackInfoLoader.ERROR_FORMAT;
        } catch (IOException e) {
            return TrackInfoLoader.ERROR_READ;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof StreamInfo) {
            callback.onTrackInfo((StreamInfo) result);
        } else {
            callback.onError(uri, (Integer) result);
        }
    }
}
