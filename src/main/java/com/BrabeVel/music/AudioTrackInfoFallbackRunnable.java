package com.BrabeVel.music;

/**
 * Gives the same result as a missing tag: title and description come from the item, and every
 * other field is blank.
 */
final class AudioTrackInfoFallbackRunnable implements Runnable {
  final Audio587137 outer;
  final AudioItem audioItem;

  AudioTrackInfoFallbackRunnable(Audio587137 audioActivity_arg, AudioItem audioItem_arg) {
    outer = audioActivity_arg;
    audioItem = audioItem_arg;
  }

  @Override
  public void run() {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.lockPopupMenu();
    outer.trackInfoTitle = audioItem.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = audioItem.description;
    outer.loadArtworkForTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
