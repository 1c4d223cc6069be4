package com.BrabeVel.music;

/**
 * Skeleton: completed by the track info issue.
 */
final class TrackInfoLoader {
    interface Callback {
        void onError(String rs, int statusCode);

        void onTrackInfo(StreamInfo info);
    }
}
