package com.BrabeVel.music;

/**
 * How tracks are played: streamed as they play, or from the download cache.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
