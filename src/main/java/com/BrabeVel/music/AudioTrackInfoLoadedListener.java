package com.BrabeVel.music;

/**
 * Fills the track-info fields for one item from its ID3 tag, then replaces dialog 3 with dialog 2.
 */
final class AudioTrackInfoLoadedListener implements Id3TagListener {
  final Audio587137 outer;
  final AudioItem audioItem;

  AudioTrackInfoLoadedListener(Audio587137 audioActivity_arg, AudioItem audioItem_arg) {
    outer = audioActivity_arg;
    audioItem = audioItem_arg;
  }

  @Override
  public void onTagRead(Id3TagInfo trackInfoFromID3v2) {
    outer.removeDialog(3);
    outer.clearTrackInfo();

    // trackInfoFromID3v2 can be null
    outer.trackInfoTitle = audioItem.title;
    if (trackInfoFromID3v2 != null) {
      outer.trackInfoArtist = trackInfoFromID3v2.artist;
      outer.trackInfoAlbum = trackInfoFromID3v2.album;
      outer.trackInfoYear = trackInfoFromID3v2.year;
      outer.trackInfoArtwork = trackInfoFromID3v2.picture;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = audioItem.description;

    // All fields are set before dialog 2 is shown.
    outer.loadArtworkForTrackInfo();
    outer.showingTrackInfo = true;
    outer.lockPopupMenu();

    outer.showDialog(2);
  }
}
