/*
 * Tests the track info dialog that group 6 of a row's context menu opens, by choosing the item,
 * settling the host and reading the newest dialog. Live stream status comes from a local server
 * that answers each request for /7.html with the next queued "code body" page and counts requests.
 * A text field that reads as null is one the dialog hid, so null checks assert what the dialog
 * leaves out. Added tracks are appended to the screen's own playlist, and the server, when
 * started, is stopped after each test.
 */
package com.BrabeVel.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Track info from a row's context menu: asset tags, live stream status pages, the fallback and
 * error paths, re-creation, and the artwork view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * Null until a test calls serve, so stopServer only stops a server that was started.
     */
    private HttpServer server;
    /** Status pages the test server answers with, in turn: "code body". */
    private final Deque<String> pages = new ArrayDeque<>();
    /**
     * Atomic because the server's handler runs on its own thread while the test reads the count.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTag() {
        Audio587137 activity = launch();
        // Row 0 of the launched playlist is a tagged asset, so every tag field shows and no
        // artwork appears.
        Dialog dialog = trackInfo(activity, 0);

        assertEquals("Morning", text(dialog, R.id.title_text));
        assertEquals("The Test Tones", text(dialog, R.id.artist_text));
        assertEquals("Day Tones", text(dialog, R.id.album_text));
        assertEquals("2021", text(dialog, R.id.year_text));
        assertEquals("A rising tone to start the day.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artwork).getVisibility());
    }

    @Test
    public void untaggedAndUnreadableTracksShowTitleAndDescriptionOnly() {
        Audio587137 activity = launch();
        // Row 2 is an asset with no tag, so only the item's own title and description show.
        Dialog dialog = trackInfo(activity, 2);
        assertEquals("Plain tone", text(dialog, R.id.title_text));
        assertEquals("A tone with no tag.", text(dialog, R.id.description_text));
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text}) {
            assertNull(text(dialog, id));
        }
        // Closes the first dialog before the next lookup opens another.
        dialog.dismiss();

        // an asset that cannot be opened takes the fallback
        int missing = add(activity, new AudioItem("missing.mp3", "Gone", "Not shipped.",
                AudioItem.TrackType.AUDIO));
        dialog = trackInfo(activity, missing);
        assertEquals("Gone", text(dialog, R.id.title_text));
        assertEquals("Not shipped.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        Audio587137 activity = launch();
        // The page's comma list yields 3 listeners, 7 peak, 100 maximum, 2 unique and 128 kbps,
        // and the song keeps its own comma because it is read as the rest of the list.
        pages.add("200 <html><body>3,1,7,100,2,128,Some Band - Some, Song</body></html>");
        // The stream lives under /stream, but the dialog fetches /7.html on the same host, which
        // is the only path served.
        int radio = add(activity, new AudioItem(serve() + "/stream", "Test radio",
                "On the air.", AudioItem.TrackType.LIVE_STREAM));
        Dialog dialog = trackInfo(activity, radio);

        assertEquals(1, requests.get());
        assertEquals("Test radio\n\nSome Band - Some, Song", text(dialog, R.id.title_text));
        assertEquals("Server is online\nListeners: 3 (2 unique)\nPeak listeners: 7\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("On the air.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void failedStatusPageShowsErrorThenTitleAloneWithoutFetching() throws Exception {
        Audio587137 activity = launch();
        String base = serve();
        // Pages are used in turn: a 500 error for the first station, then an OK page without the
        // comma list for the second; both count as failures.
        pages.add("500 down");
        pages.add("200 <html><body>an icecast page</body></html>");
        int first = add(activity, new AudioItem(base + "/a", "Radio A", "First.",
                AudioItem.TrackType.LIVE_STREAM));
        int second = add(activity, new AudioItem(base + "/b", "Radio B", "Second.",
                AudioItem.TrackType.LIVE_STREAM));

        String[] titles = {"Radio A", "Radio B"};
        for (int i = 0; i < 2; i++) {
            int position = i == 0 ? first : second;
            ShadowToast.reset();
            trackInfo(activity, position);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // On failure only a toast appears, and the newest dialog is not showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            int fetched = requests.get();

            ShadowToast.reset();
            // Choosing the same row again shows the title alone with no new request and no toast,
            // so a failed lookup is remembered for that item.
            Dialog dialog = trackInfo(activity, position);
            assertTrue(dialog.isShowing());
            assertEquals(fetched, requests.get());
            assertEquals(0, ShadowToast.shownToastCount());
            assertEquals(titles[i], text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            dialog.dismiss();
        }
        // One request per station in total proves that the repeat choices never fetched.
        assertEquals(2, requests.get());
    }

    @Test
    public void recreationKeepsTheDialogAndItsPicture() throws Exception {
        ActivityController<Activity> controller = host.launch(null);
        // recreated while the lookup is pending behind dialog 3: the new screen looks it up again
        select((Audio587137) controller.get(), painted((Audio587137) controller.get()));
        controller.recreate();
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Painted", text(dialog, R.id.title_text));

        // recreated while dialog 2 shows
        controller.recreate();
        host.settle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Painted", text(dialog, R.id.title_text));
        assertEquals("Painter", text(dialog, R.id.artist_text));
        assertEquals("A tagged file.", text(dialog, R.id.description_text));
        ImageView artwork = dialog.findViewById(R.id.artwork);
        assertEquals(View.VISIBLE, artwork.getVisibility());
        // The drawable keeps the 200-pixel width of the picture built by painted.
        assertEquals(200, artwork.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void fileTagPictureFillsTheArtworkSizedToItWithinTheCap() throws Exception {
        Audio587137 activity = launch();
        Dialog dialog = trackInfo(activity, painted(activity));

        assertEquals("Painter", text(dialog, R.id.artist_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        ImageView artwork = dialog.findViewById(R.id.artwork);
        assertEquals(View.VISIBLE, artwork.getVisibility());
        View scrollView = dialog.findViewById(R.id.scrollview);
        int width = scrollView.getMeasuredWidth();
        double aspect = (double) artwork.getDrawable().getIntrinsicHeight()
                / artwork.getDrawable().getIntrinsicWidth();
        // matched to the width, capped at half the scroll view's
        assertTrue(width > 0);
        // For a measured width of 600 and the 200 × 100 picture (aspect 0.5), the expected height
        // is (int) (600 × 0.5 × 0.5 + 0.5) = 150.
        assertEquals((int) (width * 0.5 * aspect + 0.5), artwork.getMeasuredHeight());
    }

    /** Adds a file track whose ID3 tag holds an artist, a year and a 200 × 100 picture. */
    private static int painted(Audio587137 activity) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 200 × 100 image, encoded as PNG, becomes the tag's picture.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("Painter");
        // The dialog shows only the year, 2019, from this recording time.
        tag.setRecordingTime("2019-04-01");
        tag.setAlbumImage(png.toByteArray(), "image/png");
        // The file holds only the tag bytes and is removed when the test JVM exits.
        File file = File.createTempFile("painted", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), tag.toBytes());
        // An absolute path as the item's uri makes it a file track rather than an asset.
        return add(activity, new AudioItem(file.getAbsolutePath(), "Painted", "A tagged file.",
                AudioItem.TrackType.AUDIO));
    }

    private Audio587137 launch() {
        return (Audio587137) host.launch(null).get();
    }

    private void select(Audio587137 activity, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 is the track info action, and the item id is the row.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** Chooses "Track info" for the row and returns the dialog shown last. */
    private Dialog trackInfo(Audio587137 activity, int position) {
        select(activity, position);
        // Settling lets the lookup finish before the newest dialog is read.
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** Adds the item to the playlist that the screen shares with its list, and returns its row. */
    private static int add(Audio587137 activity, AudioItem item) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        Playlist playlist = ((AudioPlaylistAdapter) list.getAdapter()).playlist;
        playlist.items.add(item);
        // The item is appended, so its row is the last index.
        return playlist.items.size() - 1;
    }

    /** The view's text while it shows, else null. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view yields null even when it still holds text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Serves /7.html from the pages, and returns the server's base URL. */
    private String serve() throws Exception {
        // Port 0 picks a free local port; the returned base URL carries the chosen port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // Each request takes the next queued page, and the split limit of 2 lets the body keep
            // its spaces.
            String[] page = pages.poll().split(" ", 2);
            byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
            // The page's leading number becomes the HTTP status, and the body length is sent as
            // the exact content length.
            exchange.sendResponseHeaders(Integer.parseInt(page[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
