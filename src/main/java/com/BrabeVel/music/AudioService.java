package com.BrabeVel.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist through MediaPlayer: assets under the playlist's folder, files, remote URLs and
 * live streams. Clients bind it for its state and getters, and start it with the ACTION_ intents
 * to play, pause, stop and skip. Every change is told in local broadcasts (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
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

    static final String EXTRA_TRACK_INDEX = "com.BrabeVel.music.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.BrabeVel.music.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.BrabeVel.music.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.BrabeVel.music.extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = "com.BrabeVel.music.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.BrabeVel.music.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.BrabeVel.music.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.BrabeVel.music.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.BrabeVel.music.broadcast.ERROR";

    /**
     * The running service, for the playlist manager's static hand-over; null when none runs.
     */
    private static AudioService instance;

    /**
     * Where playback starts when a playlist set with auto start on arrives.
     */
    public int startIndex;
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * Set by a PLAY for a playlist the service does not hold yet: setPlaylist starts startIndex
     * when the playlist with pendingPlaylistId arrives. Clients turn it off to take over.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int playerType;

    private MediaPlayer player;
    private boolean prepared;
    /**
     * The item in the player, kept apart from the playlist's cursor, which the screen moves too.
     */
    private AudioItem currentItem;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            sendNowPlayingText("");
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.setSkipPrevious();
                play(playlist.getCurrentItemIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                play(playlist.getCurrentItemIndex());
            }
        }
        // ACTION_START only keeps the service running for its clients.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist named by PLAYLIST_ID, or of the held playlist without one.
     * A playlist the service does not hold is asked for through PLAYLIST_LOAD_INTENT and played
     * when it arrives. The paused track resumes; without a valid index the first in play order
     * starts.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            startIndex = index;
            autoStart = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoStart = false;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (state == State.Paused && currentItem != null
                && (index == -1 || AudioItem.isSameItem(playlist.getItem(index), currentItem))) {
            resume();
        } else if (playlist.isValidIndex(index)) {
            play(index);
        } else {
            playlist.setCurrentItemIndex(-1);
            if (playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentItemIndex());
            }
        }
    }

    /**
     * Opens the item at index in a new player and prepares it; onPrepared starts it.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        releasePlayer();
        playlist.setCurrentItemIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder)
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException e) {
            fail();
            return;
        }
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText(getTrackTitle());
        player.prepareAsync();
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // onPrepared leaves a paused player unstarted.
            setState(State.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else {
            setState(State.Preparing);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Stops and tells the clients that the current track could not be played.
     */
    private void fail() {
        String title = getTrackTitle();
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra("com.BrabeVel.music.extra.ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, title));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * Goes on by the playlist's repeat and playback modes, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentItemIndex());
        } else {
            stopPlayback();
            sendNowPlayingText("");
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.BrabeVel.music.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("com.BrabeVel.music.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getActionPlay() { return ACTION_PLAY; }

    public String getActionPause() { return ACTION_PAUSE; }

    public String getActionStop() { return ACTION_STOP; }

    public String getActionPrev() { return ACTION_PREV; }

    public String getActionNext() { return ACTION_NEXT; }

    public State getState() { return state; }

    public Playlist getPlaylist() { return playlist; }

    /**
     * Holds the playlist; with auto start on and the awaited id, its startIndex starts playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && playlist != null && ObjectUtils.equal(playlist.id, pendingPlaylistId)) {
            autoStart = false;
            pendingPlaylistId = null;
            play(startIndex);
        }
    }

    public void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }

    /**
     * Milliseconds into the current track; -1 until it is prepared.
     */
    public int getPosition() { return prepared ? player.getCurrentPosition() : -1; }

    /**
     * Length of the current track in milliseconds; -1 until it is prepared.
     */
    public int getDuration() { return prepared ? player.getDuration() : -1; }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra("com.BrabeVel.music.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    /**
     * The current track's title, its uri when it has none, or no_track without a track.
     */
    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() { return currentItem; }

    public boolean hasCurrentTrack() { return currentItem != null; }

    public boolean isPlaying() { return state == State.Playing; }

    public boolean isPaused() { return state == State.Paused; }

    public boolean isStopped() { return state == State.Stopped; }

    /**
     * True for a remote track, which plays over the network.
     */
    public boolean isStreaming() { return currentItem != null && currentItem.isRemote(); }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatModeValue() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackMode getPlaylistMode() {
        return playlist != null ? playlist.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
    }

    /**
     * The playlist manager hands over a playlist it has loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The playlist manager hands over a playlist it has expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The manager calls from its worker thread: the playlist is taken on the main thread, when
     * a PLAY waits for its id.
     */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && service.autoStart
                        && ObjectUtils.equal(playlist.id, service.pendingPlaylistId)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }
}
