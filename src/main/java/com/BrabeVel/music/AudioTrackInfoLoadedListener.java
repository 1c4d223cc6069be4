/*
 * Fills the activity's track-info fields once an ID3 read completes, taking the title and
 * description from the audio item and the artist, album, year and picture from the tag. It then
 * loads artwork, marks the info as showing, locks the popup menu and replaces dialog 3 with dialog
 * 2.
 */
package com.BrabeVel.music;

final class AudioTrackInfoLoadedListener implements Id3TagListener {
  final Audio587137 activity;
  final AudioItem audioItem;

  AudioTrackInfoLoadedListener(Audio587137 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public void onTagRead(Id3TagInfo trackInfoFromID3v2) {
    activity.removeDialog(3);
    activity.clearTrackInfo();

    // trackInfoFromID3v2 can be null
    activity.trackInfoTitle = audioItem.title;
    if (trackInfoFromID3v2 != null) {
      activity.trackInfoArtist = trackInfoFromID3v2.artist;
      activity.trackInfoAlbum = trackInfoFromID3v2.album;
      activity.trackInfoYear = trackInfoFromID3v2.year;
      activity.trackInfoArtwork = trackInfoFromID3v2.picture;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;

    // This runs after the fields are set, so it sees the picture taken from the tag.
    activity.loadArtworkForTrackInfo();
    activity.showingTrackInfo = true;
    activity.lockPopupMenu();

    activity.showDialog(2);
  }
}
