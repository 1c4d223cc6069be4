package com.BrabeVel.music;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist. Skeleton: completed by the playback issue.
 */
public class AudioService extends Service {
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_START = "com.BrabeVel.music.audio.action.START";
    static final String ACTION_PLAY = "com.BrabeVel.music.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.BrabeVel.music.audio.action.PAUSE";
    static final String ACTION_STOP = "com.BrabeVel.music.audio.action.STOP";
    static final String ACTION_PREV = "com.BrabeVel.music.audio.action.PREV";
    static final String ACTION_NEXT = "com.BrabeVel.music.audio.action.NEXT";

    public int startIndex;
    private Playlist playlist;
    private State state = State.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    public String getActionPlay() { return ACTION_PLAY; }

    public String getActionPause() { return ACTION_PAUSE; }

    public String getActionStop() { return ACTION_STOP; }

    public String getActionPrev() { return ACTION_PREV; }

    public String getActionNext() { return ACTION_NEXT; }

    public State getState() { return state; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public void setAutoStart(boolean autoStart) {}

    public int getPosition() { return -1; }

    public int getDuration() { return -1; }

    public void seekTo(int position) {}

    public String getTrackTitle() { return ""; }

    public AudioItem getCurrentItem() { return null; }

    public boolean hasCurrentTrack() { return false; }

    public boolean isPlaying() { return state == State.Playing; }

    public boolean isPaused() { return state == State.Paused; }

    public boolean isStopped() { return state == State.Stopped; }

    public boolean isStreaming() { return false; }

    public void setRepeatMode(Playlist.RepeatMode mode) {}

    public Playlist.RepeatMode getRepeatModeValue() { return Playlist.RepeatMode.OFF; }

    public Playlist.PlaybackMode getPlaylistMode() { return Playlist.PlaybackMode.SEQUENTIAL; }

    /**
     * The playlist manager hands over a playlist it has loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {}

    /**
     * The playlist manager hands over a playlist it has expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {}
}
