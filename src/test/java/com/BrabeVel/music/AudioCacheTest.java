package com.BrabeVel.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Only compared byte for byte with the cached file, so its content does not matter, only its
     * length.
     */
    private static final byte[] SONG = new byte[20000];

    private HttpServer server;
    private String base;
    private Host host;
    private Application app;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // The cache registry is static and outlives a single test, so both names are reset here to
        // keep a map from an earlier test from carrying over.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio587137_cache.dat", null);
        host = new Host();
        app = host.app;
        service = host.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port; base is built from the actually bound port once
        // the server runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length 5 is the byte count of "<p/>\n"; the content type is what the error test
            // expects to see named in the error message.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("<p/>\n".getBytes());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // An intent matches only when each of its categories is in the filter, so the default
        // category is added for broadcasts that carry it.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter(
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED));
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once instead of waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * The autoplay flag is true exactly when a PendingIntent is given, so callers pass null for a
     * plain download.
     */
    private void download(String uri, PendingIntent autoplay) {
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay != null)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        host.settle();
    }

    /**
     * The first broadcast with the action wins, or null when none came; the list keeps growing for
     * the whole test unless cleared.
     */
    private Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void downloadAndPlayFromTheScreenCachesTheFileThenPlaysIt() throws IOException {
        Audio587137 activity = (Audio587137) host.launch(null).get();
        Playlist playlist = ((AudioPlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
        String uri = base + "/song.mp3";
        playlist.items.add(new AudioItem(uri, "Song", "", AudioItem.TrackType.AUDIO));
        // The menu item's id is the position of the row just added, which is the last one.
        RoboMenuItem downloadAndPlay = new RoboMenuItem(playlist.size() - 1);
        downloadAndPlay.setGroupId(11);

        activity.onContextItemSelected(downloadAndPlay);
        host.settle();

        // The file name comes from the service, but the file must sit directly in the current
        // cache's directory and hold the served bytes unchanged.
        File file = new File(service.getFilePath(uri));
        assertEquals(new File(service.currentCache.getDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).status);
        assertEquals(file.getPath(), broadcast(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // Playback must have started on the very item object added to the screen's playlist, not
        // on a copy of it.
        AudioService audioService = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, audioService.getState());
        assertSame(playlist.getItem(playlist.size() - 1), audioService.getCurrentItem());
    }

    @Test
    public void cancelStopsARunningDownload() {
        final String uri = base + "/slow.mp3";
        // This handler declares 3 * 8192 bytes but pauses after the first 8192 to send the cancel,
        // so the cancel reaches FileDownloader while the transfer is still in progress.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3 * 8192);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[8192]);
            body.flush();
            // The download is running: cancel it as the screen does, before the rest is sent.
            host.service(FileDownloader.class).onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
                    .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                    .putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis())
                    .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, ""), 0, 1000);
            body.write(new byte[8192]);
            body.flush();
            exchange.close();
        });

        download(uri, null);

        // The entry must end as CANCELLED rather than ERROR, and the partly written file must be
        // gone.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertNull(broadcast(AudioCacheService.BROADCAST_DOWNLOADED));
    }

    @Test
    public void anHtmlPageOrAMissingFileIsAnError() {
        // /page answers with HTML, and /missing.mp3 matches no server context, so the server
        // answers 404; both must end as ERROR without a file.
        download(base + "/page", null);
        download(base + "/missing.mp3", null);

        for (String uri : new String[] {base + "/page", base + "/missing.mp3"}) {
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).status);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        // broadcast returns the first ERROR, which is the one for /page since it was fetched
        // first, so its message must name the text/html type.
        assertTrue(broadcast(AudioCacheService.BROADCAST_ERROR)
                .getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertNull(broadcast(AudioCacheService.BROADCAST_DOWNLOADED));
    }

    @Test
    public void overwriteAndDeleteRemoveTheFormerFile() {
        String uri = base + "/song.mp3";
        download(uri, null);
        // Asked again without overwrite, the file is already cached: no download keeps the
        // service in the foreground.
        download(uri, null);
        // The second request finds the file already cached and starts no download, so the service
        // has already left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        File former = new File(service.getFilePath(uri));
        // With overwrite the file is fetched again; the former file must be removed, and the
        // DELETED broadcast carries its path.
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_OVERWRITE, true));
        host.settle();
        File file = new File(service.getFilePath(uri));
        assertFalse(former.exists());
        assertTrue(file.exists());
        assertEquals(former.getPath(), broadcast(AudioCacheService.BROADCAST_DELETED)
                .getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // Cleared so that the check below sees only what the delete broadcast.
        broadcasts.clear();

        app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri));
        host.settle();

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // Deleting keeps the entry in the cache but returns it to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).status);
        assertEquals(file.getPath(), broadcast(AudioCacheService.BROADCAST_DELETED)
                .getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void theCacheSurvivesASaveAndALoad() {
        String name = "test_cache.dat";
        String uri = base + "/song.mp3";
        AudioCacheService.registerCache(name, null);
        // Four fields are set on the current cache so that each can be checked again after the
        // round trip through the file.
        service.setItemStatus(uri, CacheItem.CacheState.PAUSED);
        service.markDownloaded(uri, true);
        service.setPlaybackPosition(uri, 1234);
        service.currentCache.setFilename(uri, "song.mp3");

        // The save writes the current cache under the name given in the extra and reports that
        // name back.
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, name));
        host.settle();
        assertEquals(name, broadcast(AudioCacheService.BROADCAST_SAVED)
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // Forget the map, so that only the file can bring the item back.
        AudioCacheService.registerCache(name, null);
        // The load finishes only after this call returns: right after it the item is absent, and
        // only after settling is it read back.
        service.setCurrentFile(name, false);
        assertFalse(service.hasItem(uri));
        host.settle();

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.PAUSED, item.status);
        assertTrue(item.downloaded);
        assertEquals(1234, item.progress);
        assertEquals("song.mp3", item.fileName);
        // The loaded map becomes the one registered under the file's name.
        assertSame(service.currentCache, AudioCacheService.getCache(name));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService.registerCache("other.dat", null);
        // other.dat starts as an empty map on disk, so any entry found in it later comes from the
        // download.
        AudioCacheSaver.write(app, "other.dat", new AudioCacheMap(null));
        File target = new File(app.getCacheDir(), "song.mp3");

        // A download that the cache service queued while other.dat was its file.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath())
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "other.dat"));
        host.settle();

        AudioCacheMap other = AudioCacheLoader.read(app, "other.dat");
        assertTrue(other.isDownloaded(uri));
        assertEquals("song.mp3", other.getItem(uri).fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(uri));
        // The service's current cache must not gain the entry; only other.dat records it.
        assertFalse(service.hasItem(uri));
        assertEquals(target.getPath(), broadcast(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void theScreenMergesItsOwnCacheFileIntoTheSharedOne() throws IOException {
        String uri = base + "/old.mp3";
        // A cache file under the screen's own name, holding one downloaded uri, is written before
        // the launch.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        old.setDownloaded(uri, true);
        AudioCacheSaver.write(app, "Audio587137_cache.dat", old);

        host.launch(null);

        // Launching the screen switches to the shared file, takes over the old entry, and drops
        // both the old file's registration and the file itself.
        assertEquals("audio_cache.dat", service.currentFilename);
        assertSame(service.currentCache, AudioCacheService.getCache("audio_cache.dat"));
        assertTrue(service.isCached(uri));
        assertNull(AudioCacheService.getCache("Audio587137_cache.dat"));
        assertFalse(app.getFileStreamPath("Audio587137_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio587137_cache.dat"));
    }

    @Test
    public void theScreenSavesAndClosesAnotherCacheFileBeforeSwitching() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService.registerCache("other.dat", null);
        // other.dat is made current and gets a download mark before the screen starts.
        service.setCurrentFile("other.dat", false);
        host.settle();
        service.markDownloaded(uri, true);

        host.launch(null);

        assertEquals("audio_cache.dat", service.currentFilename);
        // After the switch the shared cache lacks the uri while other.dat on disk has it, which
        // shows the mark was saved before switching.
        assertFalse(service.isCached(uri));
        assertTrue(AudioCacheLoader.read(app, "other.dat").isDownloaded(uri));
    }

    @Test
    public void theSyncBringsDownloadMarksInLineWithTheFiles() throws IOException {
        ActivityController<Activity> controller = host.launch(null);
        Playlist playlist = ((AudioPlaylistAdapter) ((Audio587137) controller.get()).recyclerView
                .getAdapter()).playlist;
        String gone = playlist.getItem(0).uri;
        String kept = playlist.getItem(1).uri;
        // "gone" is marked downloaded with a file name but no file; "kept" only gets DOWNLOADED
        // status, yet an empty file exists for it.
        service.markDownloaded(gone, true);
        service.currentCache.setFilename(gone, "gone.mp3");
        service.setItemStatus(kept, CacheItem.CacheState.DOWNLOADED);
        service.currentCache.setFilename(kept, "kept.mp3");
        File keptFile = new File(service.currentCache.getDirectory(), "kept.mp3");
        // The cache directory may not exist yet, so it is created before the empty file.
        keptFile.getParentFile().mkdirs();
        new FileOutputStream(keptFile).close();

        // Back on screen, the connection runs the sync again.
        controller.pause().stop().restart().resume();
        host.settle();

        // The sync judges by the files: the missing one loses its mark and the existing one gains
        // it, though it was never marked downloaded.
        assertFalse(service.isCached(gone));
        assertTrue(service.isCached(kept));
    }
}
