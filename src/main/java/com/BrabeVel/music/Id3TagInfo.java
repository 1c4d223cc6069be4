package com.BrabeVel.music;

/**
 * The fields of a track's ID3 tag that the track info shows.
 */
final class Id3TagInfo {
    String artist = "";
    String album = "";
    String year = "";
}
