/*
 * Builds track info from the audio item alone, when no tag data is used: it takes the title and
 * description and leaves artist, album, year and shoutcast empty. It then loads artwork, sets
 * showingTrackInfo and replaces dialog 3 with dialog 2.
 */
package com.BrabeVel.music;

final class AudioTrackInfoFallbackRunnable implements Runnable {
  final Audio587137 activity;
  final AudioItem audioItem;

  AudioTrackInfoFallbackRunnable(Audio587137 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public void run() {
    activity.removeDialog(3);
    // This runs before any field is set, so none of the values below are cleared by it.
    activity.clearTrackInfo();
    activity.lockPopupMenu();
    activity.trackInfoTitle = audioItem.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    activity.loadArtworkForTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
