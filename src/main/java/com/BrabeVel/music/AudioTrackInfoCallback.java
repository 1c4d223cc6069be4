package com.BrabeVel.music;

/**
 * Passes one item's lookup result back to the Audio587137 activity.
 */
final class AudioTrackInfoCallback implements TrackInfoLoader.Callback {
  final Audio587137 activity;
  final AudioItem audioItem;

  AudioTrackInfoCallback(Audio587137 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public void onError(String uri, int statusCode) {
    // Any other status code leaves lastBadHtml unchanged.
    if (statusCode == TrackInfoLoader.ERROR_FORMAT || statusCode == TrackInfoLoader.ERROR_READ) {
      // keep the uri of the failed lookup, so the next request for it skips the network
      activity.lastBadHtml = uri;
    }
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
    activity.runOnUiThread(new AudioTrackInfoErrorRunnable(activity));
  }

  @Override
  public void onTrackInfo(StreamInfo info) {
    activity.showTrackInfo(audioItem, info);
  }
}
