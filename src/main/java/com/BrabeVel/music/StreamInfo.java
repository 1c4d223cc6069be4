package com.BrabeVel.music;

/**
 * What a live stream's server reports about the stream, as TrackInfoLoader reads it from the
 * status page. The empty instance stands for no info.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
