package com.BrabeVel.music;

/**
 * Skeleton: completed by the track info issue.
 */
final class UrlTrackInfoTask extends TrackInfoTask<String> {
    private final TrackInfoLoader.Callback callback;

    UrlTrackInfoTask(TrackInfoLoader.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        return null;
    }
}
