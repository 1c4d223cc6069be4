package com.BrabeVel.music;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        folder = loaded.folder;
        playbackMode = loaded.playbackMode;
        repeatMode = loaded.repeatMode;
        items = loaded.items;
        if (playbackMode == PlaybackMode.SHUFFLE) {
            shuffle();
        }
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
        for (String file : context.getResources().getStringArray(R.array.Audio587137_track_files)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for an .m3u or .pls file, whatever query or fragment follows the name.
     */
    static boolean isPlaylistFile(String uri) {
        String path = plainPath(uri);
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    private static String plainPath(String uri) {
        return uri.toLowerCase(Locale.US).replaceFirst("[?#].*", "");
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

        public String id;
        public String name;
        public String className;
        public String folder = DEFAULT_FOLDER;
        public SourceType sourceType;
        public ExpandMode expandMode = ExpandMode.NONE;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        final List<AudioItem> items = new ArrayList<>();

        /**
         * The screens pass themselves; the items come from setTracks, so nothing is read from it.
         */
        public Builder(Context context) {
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
     * Builds a playlist from the track arrays, expanding the playlist files among them. A playlist
     * file is an asset under the default folder, a file path or a URL; the tracks it lists take its entry's
     * description and type, and their own title where the file gives one, else the entry's. Every
     * other entry, and a playlist file that cannot be read, becomes one item as in the array path.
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
        /**
         * Opens the assets; handed on by the manager that runs the expansion.
         */
        Context context;
        private final List<AudioItem> items = new ArrayList<>();
        private boolean expanded;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            synchronized (this) {
                if (state == State.PENDING) {
                    state = State.RUNNING;
                }
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String title = Builder.entry(titles, i);
                String description = Builder.entry(descriptions, i);
                AudioItem.TrackType type = AudioItem.TrackType.fromName(Builder.entry(types, i));
                if (isPlaylistFile(files[i])) {
                    try {
                        expand(files[i], title, description, type);
                        expanded = true;
                        continue;
                    } catch (IOException e) {
                        Log.w("Playlist", "cannot expand " + files[i], e);
                    }
                }
                items.add(new AudioItem(files[i], title, description, type));
            }
            return this;
        }

        /**
         * Adds the tracks that the playlist file lists: an .m3u names one per line, with its title
         * on the #EXTINF line before it; a .pls names them as FileN, with TitleN.
         */
        private void expand(String file, String title, String description,
                AudioItem.TrackType type) throws IOException {
            boolean pls = plainPath(file).endsWith(".pls");
            Map<String, String[]> tracks = new LinkedHashMap<>();
            InputStream in = file.contains(":") ? new URL(file).openStream()
                    : file.startsWith("/") ? new FileInputStream(file)
                    : context.getAssets().open(DEFAULT_FOLDER + "/" + file);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String nextTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (pls) {
                        String key = line.substring(0, Math.max(line.indexOf('='), 0))
                                .toLowerCase(Locale.US);
                        int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                        if (field >= 0) {
                            String number = key.substring(field == 0 ? 4 : 5);
                            if (!tracks.containsKey(number)) {
                                tracks.put(number, new String[2]);
                            }
                            tracks.get(number)[field] = line.substring(key.length() + 1).trim();
                        }
                    } else if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        nextTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.put(String.valueOf(tracks.size()), new String[] {line, nextTitle});
                        nextTitle = null;
                    }
                }
            }
            for (String[] track : tracks.values()) {
                if (track[0] != null) {
                    items.add(new AudioItem(resolve(file, track[0]),
                            track[1] != null && track[1].length() > 0 ? track[1] : title,
                            description, type));
                }
            }
        }

        /**
         * A listed name without a scheme or a leading slash is relative to the playlist file.
         */
        private static String resolve(String file, String listed) {
            if (listed.contains(":") || listed.startsWith("/")) {
                return listed;
            }
            return file.substring(0, file.lastIndexOf('/') + 1) + listed;
        }

        /**
         * The expanded playlist, or null when the expansion was cancelled.
         */
        public synchronized Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.properties = properties;
            playlist.options = options;
            playlist.metadata = metadata;
            playlist.extras = extras;
            playlist.dynamicSource = expanded;
            playlist.items = new ArrayList<>(items);
            state = State.FINISHED;
            return playlist;
        }

        /**
         * Only a pending or running expansion is cancelled.
         */
        public synchronized void cancel() {
            if (state == State.PENDING || state == State.RUNNING) {
                state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Writes a playlist to the app's file and reads it back, as one JSON object: id, name,
     * folder, the modes, the time it was saved and the items.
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
        /**
         * The playlist to write, or the one that load read.
         */
        Playlist playlist;

        public FileHandler() {
            this(null);
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; one that does not hold a playlist throws
         * an IOException and leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", DEFAULT_FOLDER);
                loaded.playbackMode = PlaybackMode.valueOf(json.getString("playbackMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    loaded.items.add(new AudioItem(item.getString("uri"), item.optString("title"),
                            item.optString("description"),
                            AudioItem.TrackType.valueOf(item.getString("type"))));
                }
                savedAtMillis = json.getLong("savedAt");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("not a playlist: " + filename, e);
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            savedAtMillis = System.currentTimeMillis();
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.trackType.name()));
                }
                out.write(new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("playbackMode", playlist.playbackMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("savedAt", savedAtMillis).put("items", items)
                        .toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
