package com.BrabeVel.music;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current item), the playback and repeat modes and,
 * in shuffle mode, the order in which the items play.
 */
public class Playlist {

    public enum PlaybackMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        NONE,
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next or previous: it always moves on, wrapping at the ends. AUTOMATIC is
     * the end of a track: it follows the repeat mode.
     */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Assets are read from this folder unless a playlist names another.
     */
    static final String DEFAULT_FOLDER = "audio";

    private static Random random = new Random();

    public String id;
    public String name;
    public String className;
    public String folder = DEFAULT_FOLDER;
    /**
     * The screen that the playlist belongs to.
     */
    public String sourceKey;
    public String sourceTag;
    /**
     * Where the items came from.
     */
    public Builder.SourceType sourceSet;
    /**
     * True for a playlist expanded from playlist files, whose items can change on a refresh.
     */
    public boolean dynamicSource;
    public ExpandMode expandMode = ExpandMode.NONE;
    public Map<String, String> properties;
    public Map<String, String> options;
    public Map<String, String> metadata;
    public Map<String, String> extras;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order while shuffling; null until shuffle() runs.
     */
    public List<Integer> shuffleOrder;
    public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State state = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {}

    /**
     * The playlist that the handler has loaded.
     */
    Playlist(FileHandler loader, Context context) {
        // Filled in by the playlist file's issue.
    }

    /**
     * Starts a new random sequence for the shuffle orders made from now on.
     */
    static void reset() {
        random = new Random();
    }

    /**
     * True when the screen's track arrays hold an entry that has to be expanded.
     */
    static boolean isExpandable(Context context) {
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * Playlists match when they have the same id and belong to the same screen.
     */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(sourceKey, other.sourceKey);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentItemIndex() {
        return currentIndex;
    }

    public void setCurrentItemIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentItemIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Makes a new random play order of every item.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * The play order: the shuffle order while shuffling, else the items in turn.
     */
    private List<Integer> playOrder() {
        if (playbackMode == PlaybackMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves the cursor to the next item in play order. At the end a MANUAL advance, and an
     * AUTOMATIC one with ALL_TRACKS, wrap to the first; an AUTOMATIC one with OFF stops there and
     * returns false, and with ONE_TRACK the cursor stays. Without items it returns false.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves the cursor to the previous item in play order, wrapping to the last at the start.
     */
    public void setSkipPrevious() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
    }

    public static class Builder {
        public enum SourceType {
            ARRAYS
        }

        final Context context;
        public String id;
        public String name;
        public String className;
        public String folder = DEFAULT_FOLDER;
        public SourceType sourceType;
        public ExpandMode expandMode = ExpandMode.NONE;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Adds one item per entry of files, with the title, description and track type at the
         * same index; a missing entry is blank, and a missing type is AUDIO.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromName(entry(types, i))));
            }
            return this;
        }

        static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.className = className;
            playlist.sourceKey = className;
            playlist.folder = folder;
            playlist.sourceSet = sourceType;
            playlist.expandMode = expandMode;
            playlist.playbackMode = playbackMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            if (playbackMode == PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track arrays, expanding the playlist files among them.
     */
    public static class Expander {
        public enum State {
            PENDING,
            RUNNING,
            CANCELLED,
            FINISHED
        }

        public volatile State state = State.PENDING;
        public final String id;
        public final String name;
        public Map<String, String> properties;
        public Map<String, String> options;
        public Map<String, String> metadata;
        public Map<String, String> extras;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            return this;
        }

        public Playlist build() {
            return null;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Writes a playlist to the app's file and reads it back.
     */
    public static class FileHandler {
        public enum State {
            IDLE,
            LOADING,
            SAVING,
            CANCELLED,
            FAILED,
            FINISHED
        }

        public volatile State state = State.IDLE;
        public long savedAtMillis;
        final Playlist playlist;

        public FileHandler() {
            this(null);
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
        }

        public void write(DataOutputStream out) throws IOException {
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
