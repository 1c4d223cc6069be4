package com.BrabeVel.music;

/**
 * Passes one item's lookup result back to the Audio587137 activity.
 */
final class AudioTrackInfoCallback implements TrackInfoLoader.Callback {
  final Audio587137 outer;
  final AudioItem audioItem;

  AudioTrackInfoCallback(Audio587137 audioActivity_arg, AudioItem audioItem_arg) {
    outer = audioActivity_arg;
    audioItem = audioItem_arg;
  }

  @Override
  public void onError(String rs, int statusCode) {
    // Any other status code leaves lastBadHtml unchanged.
    if (statusCode == -3 || statusCode == -1) {
      // keep the uri of the failed lookup, so the next request for it skips the network
      outer.lastBadHtml = rs;
    }
    outer.trackInfoTask = null;
    outer.pendingTrackInfoItem = null;
    outer.runOnUiThread(new AudioTrackInfoErrorRunnable(outer));
  }

  @Override
  public void onTrackInfo(StreamInfo trackInfoData) {
    outer.showTrackInfo(audioItem, trackInfoData);
  }
}
