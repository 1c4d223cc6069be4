/*
 * Tests the playlist manager service both through the screen's lifecycle and by starting its
 * intents directly. The outcomes are read from three places: the local broadcasts it sends, its
 * stored status and the file it saves. Before each test, listen makes a new Host and then
 * registers a receiver that collects every manager broadcast; heard drains that collection into
 * short strings. writeFile and loadFile go through Playlist.FileHandler, and writeFile shifts the
 * saved time to make a file fresh or stale. The run helper queues service intents and then
 * settles, so each intent has been handled before the asserts.
 */
package com.BrabeVel.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager path: the screen loads its saved playlist, expands the arrays when it has
 * none, saves and refreshes; and the manager's own intents, status and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistManagerTest {
    /**
     * The file name the screen loads from and saves to; file resolves it in the app's private
     * files directory.
     */
    private static final String FILE = "Audio587137_playlist.json";
    /**
     * Actions are built as PREFIX + "action." + name, and broadcasts as PREFIX + "broadcast." +
     * name.
     */
    private static final String PREFIX = Audio587137_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.BrabeVel.music.PlaylistManager.extra.";
    /**
     * The row titles, in order, after the screen's resource arrays are expanded; there are six of
     * them.
     */
    private static final List<String> EXPANDED = asList("Morning", "Evening", "Plain tone",
            "Live radio", "Morning again", "Evening again");
    /**
     * One hour in milliseconds, used to move a file's savedAt and as a maximum age.
     */
    private static final long HOUR = 3600000L;

    private Host host;
    /**
     * Collects broadcasts for the whole test; heard empties it each time it is called.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // The Host clears LocalBroadcastManager's singleton, so the receiver must be registered
        // after the host is made, or it would be lost.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsAndSavesThenRefreshExpandsAgain() throws Exception {
        Activity activity = host.launch(null).get();
        // With no saved file the load reports NOT_FOUND. The screen then expands its arrays and
        // saves the result.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                heard());
        assertEquals(PlaylistStatus.SAVED, Audio587137_PlaylistManager.getStatus(host.app));
        assertEquals(EXPANDED, rows(activity));
        assertEquals(EXPANDED.size(), loadFile().items.size());
        // The refresh item lives in the appcompat action bar's Toolbar; at rest it has no action
        // view.
        MenuItem refresh = ((Toolbar) activity.findViewById(
                android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());

        // clickMenuItem does not settle, so the spinner can be checked while the expansion is
        // still pending.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // the spinner shows in the action bar while the expansion runs
        View spinner = refresh.getActionView();
        assertTrue(spinner.isAttachedToWindow());
        // Once the expansion and save finish, the spinner is removed and detached from the window.
        host.settle();
        assertNull(refresh.getActionView());
        assertFalse(spinner.isAttachedToWindow());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertEquals(EXPANDED, rows(activity));
    }

    @Test
    public void startLoadsAFreshFileAndExpandsOverAStaleOrDamagedOne() throws Exception {
        // An offset of 0 keeps the file's save time as written, so the file is fresh.
        writeFile(0);
        host.app.getSharedPreferences("com.BrabeVel.music.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        ActivityController<Activity> controller = host.launch(null);
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard());
        assertEquals(asList("From the file"), rows(controller.get()));
        // The saved modes are applied to the loaded playlist and saved back with it.
        Playlist saved = loadFile();
        assertEquals(Playlist.PlaybackMode.SHUFFLE, saved.playbackMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, saved.repeatMode);

        for (String why : asList("STALE", "ERROR_LOADING")) {
            // The activity is destroyed and settled, so the next launch starts a new load.
            controller.pause().stop().destroy();
            host.settle();
            if (why.equals("STALE")) {
                // A file saved 25 hours ago is older than the age the screen accepts.
                writeFile(-25 * HOUR);
            } else {
                // Truncated JSON, so reading the file fails.
                Files.write(file().toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
            }
            // Empties the broadcasts left from the destroy, so the next check sees only the new
            // launch's.
            heard();
            controller = host.launch(null);
            assertEquals(why, asList("PLAYLIST_NOT_LOADED " + why, "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED"), heard());
            assertEquals(EXPANDED, rows(controller.get()));
        }
    }

    @Test
    public void restartReloadsOrExpandsAndStopSavesUnlessBusy() throws Exception {
        ActivityController<Activity> controller = host.launch(null);
        // The file is deleted so that its reappearance proves the stop saved it.
        assertTrue(file().delete());
        controller.pause().stop();
        host.settle();
        assertTrue(file().exists());

        // After SAVED a restart loads the file.
        writeFile(0);
        heard();
        controller.restart().resume();
        host.settle();
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard());
        assertEquals(asList("From the file"), rows(controller.get()));

        // After EXPANDED it expands the arrays again.
        controller.pause().stop();
        host.settle();
        // Writes the status directly, so the restart takes the expand path.
        setStatus(PlaylistStatus.EXPANDED);
        heard();
        controller.restart().resume();
        host.settle();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertEquals(EXPANDED, rows(controller.get()));

        // While the manager is busy, a stop does not save.
        setStatus(PlaylistStatus.EXPANDING);
        // The file is deleted so that its absence shows that no save happened.
        assertTrue(file().delete());
        controller.pause().stop();
        host.settle();
        assertFalse(file().exists());
    }

    @Test
    public void managerLoadsOnlyWithinTheMaximumAge() throws Exception {
        // No file exists yet, so the one-hour load reports NOT_FOUND.
        run(load(FILE, HOUR));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), heard());

        // Saved too long ago, or after the load began: stale.
        for (long offset : new long[] {-2 * HOUR, HOUR}) {
            // With a one-hour maximum age, -2 h is too old, and +1 h puts the save time after the
            // load began; both are reported as STALE.
            writeFile(offset);
            run(load(FILE, HOUR));
            assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), heard());
        }
        // A maximum age of 0, as in createLoadIntent, turns the check off.
        writeFile(-25 * HOUR);
        // The file is 25 hours old, but createLoadIntent passes an age of 0, so it still loads and
        // the status becomes FRESH.
        run(Audio587137_PlaylistManager.createLoadIntent(host.app, FILE));
        assertEquals("PLAYLIST_LOADED", heard().get(0));
        assertEquals(PlaylistStatus.FRESH, Audio587137_PlaylistManager.getStatus(host.app));
        Playlist loaded = Audio587137_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio587137/playlist_1026022_872899_587137", loaded.id);
        assertEquals("From the file", loaded.getItem(0).title);
        // The id, title and repeat mode all come from the file that writeFile built.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);

        // "[]" parses as JSON but is not a saved playlist, so the load gives NOT_LOADED with
        // ERROR_LOADING.
        Files.write(file().toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        run(load(FILE, 0));
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), heard());
        // An empty filename gives an ERROR broadcast, not NOT_LOADED.
        run(load("", 0));
        assertEquals(asList("ERROR ERROR_LOADING"), heard());
    }

    @Test
    public void managerExpandsSavesAndCancels() throws Exception {
        Playlist source = new Playlist.Builder(host.app).build();
        source.id = "source";
        Audio587137_PlaylistManager.setCurrentPlaylist(source);
        run(expand("expanded.json"));
        // This is read before heard clears the list: the first broadcast carries the source
        // playlist's id.
        assertEquals("source", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        Playlist expanded = Audio587137_PlaylistManager.getCurrentPlaylist();
        assertEquals("source", expanded.id);
        assertEquals(EXPANDED.size(), expanded.size());
        assertEquals(PlaylistStatus.SAVED, Audio587137_PlaylistManager.getStatus(host.app));
        // The expanded playlist keeps the source id, holds six items and is saved under the given
        // filename.
        assertTrue(host.app.getFileStreamPath("expanded.json").exists());

        // An empty filename expands without saving.
        Audio587137_PlaylistManager.setCurrentPlaylist(source);
        run(expand(""));
        assertEquals(asList("PLAYLIST_EXPANDED"), heard());
        assertEquals(PlaylistStatus.EXPANDED, Audio587137_PlaylistManager.getStatus(host.app));

        // A cancel reaches the manager ahead of the queued expansion.
        Audio587137_PlaylistManager.setCurrentPlaylist(source);
        // Both intents are queued before settle. Host.settle hands all of them to onStartCommand
        // before it idles the worker looper, so the cancel is seen while the expansion is still
        // waiting.
        run(expand(""), intent("CANCEL"));
        assertEquals("ERROR CANCELLED_EXPANDING", heard().get(0));
        assertSame(source, Audio587137_PlaylistManager.getCurrentPlaylist());

        Intent save = intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json");
        // A SAVE with a filename writes the current playlist and broadcasts PLAYLIST_SAVED.
        run(save);
        assertEquals(asList("PLAYLIST_SAVED"), heard());
        Audio587137_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, both the save and the expansion fail, and their errors come in
        // the order the intents were started.
        run(save, expand(""));
        assertEquals(asList("ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING"), heard());
    }

    /**
     * A .pls URL expands into its files (relative ones resolved against it); one that cannot be
     * read stays one item; a cancel while running leaves no playlist.
     */
    @Test
    public void expanderReadsPlaylistUrlsAndStopsWhenCancelled() throws Exception {
        // An array of one lets the server's handler reach this expander; the handler cancels it
        // when slow.m3u is fetched, which happens during its addTracks.
        final Playlist.Expander[] cancelled = {new Playlist.Expander("b", "B")};
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // radio.pls answers with a two-entry playlist: one absolute URL with a title, and one
            // relative file with none. gone.m3u answers 404, and every other path returns one
            // line.
            String body = path.equals("/radio.pls")
                    ? "[playlist]\nFile1=" + base + "/live\nTitle1=Live one\nFile2=two.mp3\n" : "a.mp3\n";
            if (path.equals("/slow.m3u")) {
                cancelled[0].cancel();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/gone.m3u") ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            Playlist.Expander expander = new Playlist.Expander("a", "A");
            expander.context = host.app;
            // The arrays give files, titles, descriptions and track types by position. Only the
            // first row has a track type, and in the expected result the rows after it come out as
            // AUDIO.
            Playlist playlist = expander.addTracks(
                    new String[] {base + "/radio.pls", base + "/gone.m3u", "untagged.mp3"},
                    new String[] {"Radio", "Gone", "Plain"}, new String[] {"d", "e", "f"},
                    new String[] {"live_stream"}).build();
            List<String> items = new ArrayList<>();
            for (AudioItem item : playlist.items) {
                // The server's base is stripped from the uri so that the expected strings do not
                // depend on the port.
                items.add(item.uri.replace(base, "") + " " + item.title + " " + item.description
                        + " " + item.trackType);
            }
            // The .pls entries keep the source row's description and type. The first takes its own
            // Title1, the second falls back to the row's title "Radio", and two.mp3 is resolved
            // against the playlist's URL. The 404 row stays a single item with its uri unchanged.
            assertEquals(asList("/live Live one d LIVE_STREAM", "/two.mp3 Radio d LIVE_STREAM",
                    "/gone.m3u Gone e AUDIO", "untagged.mp3 Plain f AUDIO"), items);

            cancelled[0].context = host.app;
            // Because the cancel came while the expander was running, build returns null and the
            // state is CANCELLED.
            assertNull(cancelled[0].addTracks(new String[] {base + "/slow.m3u"},
                    null, null, null).build());
            assertEquals(Playlist.Expander.State.CANCELLED, cancelled[0].state);
        } finally {
            server.stop(0);
        }
    }

    /** Broadcast actions heard since the last call, each with its status where it has one. */
    private List<String> heard() {
        List<String> heard = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Strips the broadcast prefix and appends the STATUS extra where there is one, giving
            // for example "PLAYLIST_NOT_LOADED STALE".
            heard.add(intent.getAction().substring((PREFIX + "broadcast.").length())
                    + (status != null ? " " + status : ""));
        }
        // Clearing here means that each call sees only what arrived since the previous one.
        broadcasts.clear();
        return heard;
    }

    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // This needs every row to be laid out at the configured screen size; a row that is not
        // laid out would give null.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(((TextView) list.getLayoutManager().findViewByPosition(i)
                    .findViewById(R.id.item_title)).getText().toString());
        }
        return rows;
    }

    private File file() {
        return host.app.getFileStreamPath(FILE);
    }

    /** Saves a one-track playlist, repeating ONE_TRACK, with its save time moved by offsetMillis. */
    private void writeFile(long offsetMillis) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio587137/playlist_1026022_872899_587137";
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.setTracks(new String[] {"untagged.mp3"}, new String[] {"From the file"}, null, null);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            // FileHandler writes the built playlist, including the savedAt field that the next
            // lines shift.
            new Playlist.FileHandler(builder.build()).write(out);
        }
        // The file is read back as JSON, and savedAt is moved by offsetMillis. A negative offset
        // makes the file older, and a positive one puts its save time in the future.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()),
                StandardCharsets.UTF_8));
        json.put("savedAt", json.getLong("savedAt") + offsetMillis);
        Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Playlist loadFile() throws IOException {
        Playlist.FileHandler handler = new Playlist.FileHandler();
        handler.load(host.app, FILE);
        // The file is read back the way the app reads it, through FileHandler, so the asserts see
        // what was actually saved.
        return new Playlist(handler, host.app);
    }

    private void setStatus(PlaylistStatus status) {
        // Writes the manager's STATUS key by its enum name, so the next lifecycle step sees that
        // status.
        host.app.getSharedPreferences("com.BrabeVel.music.Audio587137.PlaylistManager", 0).edit()
                .putString("STATUS", status.name()).commit();
    }

    private Intent intent(String action) {
        // The intent is explicit to the manager class, so startService queues it for that service.
        return new Intent(PREFIX + "action." + action, null, host.app,
                Audio587137_PlaylistManager.class);
    }

    private Intent load(String filename, long maxAgeMillis) {
        // A maximum age of 0 turns the age check off, as the load test shows.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private Intent expand(String filename) {
        // Uses the screen's own resource arrays. SAVE_AFTER_EXPANDING is set, and an empty
        // filename expands without saving.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio587137_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio587137_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio587137_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio587137_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void run(Intent... intents) {
        for (Intent intent : intents) {
            // Under Robolectric, startService only queues the intent; settle then delivers the
            // intents in order and runs the manager's worker.
            host.app.startService(intent);
        }
        host.settle();
    }
}
