package com.BrabeVel.music;

/**
 * Receives a track's ID3 tag; null when the track has none.
 */
interface Id3TagListener {
    void onTagRead(Id3TagInfo tagInfo);
}
