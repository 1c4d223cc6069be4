package com.BrabeVel.music;

import android.content.res.AssetFileDescriptor;

/**
 * Skeleton: completed by the track info issue.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final Id3TagListener listener;

    AssetTrackInfoTask(Id3TagListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        return null;
    }
}
