package com.BrabeVel.music;

/**
 * Skeleton: completed by the track info issue.
 */
final class FileTrackInfoTask extends TrackInfoTask<String> {
    private final Id3TagListener listener;

    FileTrackInfoTask(Id3TagListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... paths) {
        return null;
    }
}
