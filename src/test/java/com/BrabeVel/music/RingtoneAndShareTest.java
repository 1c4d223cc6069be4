/*
 * Robolectric tests that drive the music screen through a row's context menu and its options menu,
 * covering setting the ringtone, notification and alarm sound, the cases it refuses, the storage
 * and system-settings permission flows, and sharing. Each test reaches the screen's playlist
 * through the list's adapter and picks a row by track type. It then passes a fake menu item whose
 * group chooses the action (1 ringtone, 2 notification, 3 alarm, 4 share) and whose id is the row.
 * After settling the host, it checks the saved files, the media store rows, the system defaults,
 * toasts and local broadcasts.
 */
package com.BrabeVel.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RingtoneAndShareTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    /** The playlist that the screen's rows show. */
    private static Playlist playlist(Audio587137 activity) {
        // Relies on the list's adapter being an AudioPlaylistAdapter; the rows and this playlist
        // are the same object, so items added here show up as rows.
        return ((AudioPlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
                .getAdapter()).playlist;
    }

    /** Position of the first row whose item is of the given type (and, for AUDIO, an asset). */
    private static int row(Audio587137 activity, AudioItem.TrackType type) {
        Playlist playlist = playlist(activity);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // For AUDIO only asset tracks match, so remote or file tracks are skipped; other types
            // match on type alone.
            if (item.trackType == type && (type != AudioItem.TrackType.AUDIO || item.isAsset())) {
                return i;
            }
        }
        // Fails the test outright when the launched playlist has no such row, rather than
        // returning an invalid position.
        throw new AssertionError("no row of type " + type);
    }

    /** A context menu entry of the given group on the row at position, as the screen adds it. */
    private static RoboMenuItem contextItem(int group, int position) {
        // The item id carries the row position, and the group picks the action, matching how the
        // tests read the screen's menu.
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(group);
        return menuItem;
    }

    /**
     * Registers a local receiver for both the success and the error action and returns a list that
     * fills as broadcasts arrive, so it must be called before the action under test.
     */
    private List<String> collectRingtoneBroadcasts() {
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        return actions;
    }

    /**
     * The two arrays run in parallel: index t gives a sound type and its shared folder, and the
     * menu group for that type is t + 1.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] DIRECTORIES = {Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

    /**
     * The file of the system default for TYPES[t], checked to be in that type's shared folder and
     * recorded in the media store as that type only.
     */
    private File defaultSoundFile(int t) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[t]);
        // Stripping the id must leave the external audio collection, so the default must point at
        // a single row there.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
        try (Cursor cursor = host.app.getContentResolver().query(uri, new String[] {
                MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM},
                null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Columns 1 to 3 are the ringtone, notification and alarm flags; for t = 1 the
            // expected values are 0, 1, 0.
            for (int j = 0; j < 3; j++) {
                assertEquals(t == j ? 1 : 0, cursor.getInt(1 + j));
            }
            File file = new File(cursor.getString(0));
            assertEquals(Environment.getExternalStoragePublicDirectory(DIRECTORIES[t]),
                    file.getParentFile());
            return file;
        }
    }

    /**
     * Counts every row in the external audio collection; the tests use it as the number of sounds
     * saved so far.
     */
    private int mediaStoreEntries() {
        try (Cursor cursor = host.app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private void clickDialog(int button, String expectedMessage) {
        // Checking the message first makes the test fail if a different dialog is on top, and
        // settling after the click lets the work the button starts finish.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(expectedMessage,
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        host.settle();
    }

    @Test
    public void setsEachSoundTypeFromAnAssetTrack() throws Exception {
        // With the storage permission granted up front, no permission prompt interrupts the menu
        // action.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio587137 activity = (Audio587137) host.launch(null).get();
        List<String> broadcasts = collectRingtoneBroadcasts();
        int position = row(activity, AudioItem.TrackType.AUDIO);
        AudioItem item = playlist(activity).getItem(position);
        byte[] asset;
        // The asset's bytes are the expected contents of each saved sound file.
        try (InputStream in = activity.getAssets().open("audio/" + item.uri)) {
            asset = new byte[in.available()];
            in.read(asset);
        }
        for (int t = 0; t < 3; t++) {
            // Group t + 1 selects ringtone, notification, then alarm for the same row.
            assertTrue(activity.onContextItemSelected(contextItem(t + 1, position)));
            host.settle();
            assertArrayEquals(asset, Files.readAllBytes(defaultSoundFile(t).toPath()));
        }
        // One media store row per type shows that each save adds its own entry instead of reusing
        // the earlier one.
        assertEquals(3, mediaStoreEntries());
        assertEquals(3, broadcasts.size());
        for (String action : broadcasts) {
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, action);
        }
    }

    @Test
    public void copiesARemoteTrackAndReportsAFailedDownload() throws Exception {
        final byte[] tone = {1, 2, 3, 4, 5};
        // Port 0 lets the system pick a free local port, which is read back when building the
        // URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tone.mp3");
            // Only /tone.mp3 succeeds; any other path gets 404, with -1 meaning no response body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? tone.length : -1);
            if (found) {
                exchange.getResponseBody().write(tone);
            }
            exchange.close();
        });
        server.start();
        try {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Audio587137 activity = (Audio587137) host.launch(null).get();
            List<String> broadcasts = collectRingtoneBroadcasts();
            Playlist playlist = playlist(activity);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Both items are appended, so they sit at the last two positions, size - 2 and size -
            // 1.
            playlist.items.add(new AudioItem(base + "/tone.mp3", "Remote", "",
                    AudioItem.TrackType.AUDIO));
            playlist.items.add(new AudioItem(base + "/gone.mp3", "Gone", "",
                    AudioItem.TrackType.AUDIO));

            // Group 3 sets the alarm sound from the remote track.
            activity.onContextItemSelected(contextItem(3, playlist.size() - 2));
            host.settle();
            assertArrayEquals(tone, Files.readAllBytes(defaultSoundFile(2).toPath()));

            // the failed copy leaves neither an entry nor a new default
            activity.onContextItemSelected(contextItem(3, playlist.size() - 1));
            host.settle();
            assertArrayEquals(tone, Files.readAllBytes(defaultSoundFile(2).toPath()));
            // Only the successful download left a row.
            assertEquals(1, mediaStoreEntries());
            // The list's order shows the broadcasts arrived in the order the two copies ran.
            assertEquals(Arrays.asList(SetRingtoneService.ACTION_RINGTONE_SET,
                    SetRingtoneService.ACTION_ERROR), broadcasts);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusesLiveStreamRingtoneWithoutTelephonyNoItemAndNoStorage() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio587137 activity = (Audio587137) host.launch(null).get();

        // A live stream is refused as an alarm sound before any service starts.
        activity.onContextItemSelected(contextItem(3, row(activity, AudioItem.TrackType.LIVE_STREAM)));
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // With no phone type, group 1 (ringtone) is refused even for a normal asset track.
        shadowOf(host.app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(contextItem(1, row(activity, AudioItem.TrackType.AUDIO)));
        assertEquals("This device has no phone, so a ringtone can't be set",
                ShadowToast.getTextOfLatestToast());

        // Row 99 lies beyond the playlist, so the screen finds no item there.
        activity.onContextItemSelected(contextItem(2, 99));
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());

        // With storage removed, the notification request is refused; no refusal in this test
        // starts a service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(contextItem(2, row(activity, AudioItem.TrackType.AUDIO)));
        assertEquals("No external storage: unable to set the notification sound",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void deniedStoragePermissionChangesNothingUntilAskedAgain() {
        // With the rationale flag set, the screen shows its explanation dialog before asking for
        // the permission.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Audio587137 activity = (Audio587137) host.launch(null).get();
        int position = row(activity, AudioItem.TrackType.AUDIO);

        activity.onContextItemSelected(contextItem(2, position));
        // the explanation comes first; the request follows its OK
        assertNull(shadowOf(activity).getLastRequestedPermission());
        clickDialog(DialogInterface.BUTTON_POSITIVE, "Allow this app to save the sound to storage?");
        // The request code equals the menu group, 2 for notification.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denying the request must leave no service, no media store row and no notification
        // default.
        host.answerPermissionRequest(activity, false);

        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(0, mediaStoreEntries());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app,
                RingtoneManager.TYPE_NOTIFICATION));

        // asked again in the same screen, the request is a new one and a grant sets the sound
        activity.onContextItemSelected(contextItem(2, position));
        clickDialog(DialogInterface.BUTTON_POSITIVE, "Allow this app to save the sound to storage?");
        host.answerPermissionRequest(activity, true);
        // Index 1 is the notification type, so the grant from the new request saved the file and
        // made it the default.
        assertTrue(defaultSoundFile(1).exists());
    }

    @Test
    public void withoutWriteSettingsOpensTheSystemScreenThenGoesOn() {
        // Without the right to write settings, the screen first explains and then opens the system
        // settings page for this package with request code 50.
        host.setCanWriteSettings(false);
        Audio587137 activity = (Audio587137) host.launch(null).get();
        int position = row(activity, AudioItem.TrackType.AUDIO);

        activity.onContextItemSelected(contextItem(3, position));
        clickDialog(DialogInterface.BUTTON_POSITIVE,
                "Allow this app to change system settings, so that it can set the sound?");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, screen.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals(Uri.parse("package:com.BrabeVel.music"), screen.intent.getData());

        // the user allows it and comes back; the storage permission is asked next
        host.setCanWriteSettings(true);
        // The screen goes on even though the result is RESULT_CANCELED, so it checks the
        // write-settings ability again rather than trusting the result code.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        // The storage permission request uses code 3, the alarm group.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        host.answerPermissionRequest(activity, true);

        assertTrue(defaultSoundFile(2).exists());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        Audio587137 activity = (Audio587137) host.launch(null).get();
        int position = row(activity, AudioItem.TrackType.AUDIO);
        String title = playlist(activity).getItem(position).title;

        // Group 4 shares the row's track as plain text.
        activity.onContextItemSelected(contextItem(4, position));
        assertSend("Listening to " + title, shadowOf(activity).getNextStartedActivity());

        // nothing chosen yet: the screen's title is shared
        shadowOf(activity).clickMenuItem(R.id.share);
        assertSend("Listening to Music", shadowOf(activity).getNextStartedActivity());

        ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager()
                .findViewByPosition(position).performClick();
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertSend("Listening to " + title, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Checks that the intent is a plain-text send whose text is exactly the given one.
     */
    private static void assertSend(String text, Intent intent) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio587137 activity = (Audio587137) host.launch(null).get();
        // Right after launch no track is playing, so the screen shows a toast instead of
        // scrolling.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
