/*
 * Drives the music screen and its bound AudioService through a Host under Robolectric, checking
 * both the views and the service's state. Each test calls launch first, which fills the host,
 * activity and service fields. Every helper that acts on the screen then calls host.settle, so
 * posted work, started service intents and background tasks have finished before the asserts run.
 * Time moves only through run, which advances the main looper's clock, so progress, blinking and
 * track ends happen at exact points. Every track reports Host.TRACK_MILLIS as its length, and the
 * time labels and track-end checks depend on that.
 */
package com.BrabeVel.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AudioServiceTest {
    /**
     * Set by launch; the helpers below use them, so every test must launch first.
     */
    private Host host;
    private Audio587137 activity;
    private AudioService service;

    /**
     * A null extras launches the plain launcher intent. The cast assumes that the launcher
     * activity is Audio587137. The service comes from the host, which created it when it made the
     * service bindable, so it is the same instance the activity binds to.
     */
    private void launch(Intent extras) {
        host = new Host();
        activity = (Audio587137) host.launch(extras).get();
        service = host.service(AudioService.class);
    }

    /**
     * This is the playlist the screen's adapter shows, which can be a different object from the
     * one the service holds.
     */
    private Playlist list() {
        return ((AudioPlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
                .getAdapter()).playlist;
    }

    /**
     * The row is scrolled into view and the looper idled so that layout gives it a view;
     * findViewByPosition returns null for a row that is not laid out.
     */
    private void tap(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        list.getLayoutManager().findViewByPosition(row).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * The item comes from the activity's options menu and goes straight to onOptionsItemSelected,
     * as a menu tap would.
     */
    private void menu(int id) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        host.settle();
    }

    /**
     * idleFor moves the looper clock forward by millis and runs the delayed posts that fall due
     * within it.
     */
    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The item is compared by identity, so the service must hold the very item the screen's list
     * holds, not a copy.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertSame(list().getItem(index), service.getCurrentItem());
        assertEquals(list().getItem(index).title, text(R.id.track_title));
    }

    @Test
    public void tappedRowPlaysAndPauseAndPlayControlIt() {
        launch(null);
        tap(1);

        assertPlaying(1);
        // The track is 3000 ms long (Host.TRACK_MILLIS), which the screen shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        run(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        int pausedAt = service.getPosition();
        // While paused, the current time blinks: 600 ms on it is hidden, and 500 ms later it shows
        // again. The position does not move during this time.
        run(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        run(500);
        assertTrue(shown(R.id.time_current));
        assertEquals(pausedAt, service.getPosition());

        // Play resumes the paused track where it was.
        click(R.id.play);
        assertPlaying(1);
        assertTrue(shown(R.id.pause) && shown(R.id.time_current));
        // With no seek, any gain over pausedAt after 500 ms shows that playback went on from the
        // paused position.
        run(500);
        assertTrue(service.getPosition() > pausedAt);
    }

    @Test
    public void nextAndPrevMoveInTheServicesPlaylistOrOnlyTheListsCursor() {
        launch(null);
        tap(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
        // At the start prev wraps to the last track.
        click(R.id.prev);
        // Going back from index 0 lands on the last index, size - 1.
        assertPlaying(list().size() - 1);

        // With another playlist in the service, only the list's cursor moves.
        tap(0);
        // The id is changed so that this playlist is not the one the screen shows.
        Playlist other = new Playlist.Builder(activity).build();
        other.id = "other";
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals(1, list().getCurrentItemIndex());
        // From cursor 1, the first prev goes to 0 and the second wraps to the last index.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(list().size() - 1, list().getCurrentItemIndex());
        // The service keeps playing item 0 from the earlier tap, and the other playlist's cursor
        // is never set.
        assertSame(list().getItem(0), service.getCurrentItem());
        assertEquals(-1, other.getCurrentItemIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch(null);
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // This calls the listener as a user drag would (fromUser true); progress is in
        // milliseconds, so 2000 means two seconds in.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();

        // This is a lower bound, because playback goes on after the seek.
        assertTrue(service.getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, bar.getProgress());
    }

    @Test
    public void stopResetsTheControlsAndAFailingTrackShowsItsError() {
        launch(null);
        tap(0);
        menu(R.id.stop);

        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        // Row 1 is pointed at a file that the test expects the player to fail on. The tap then
        // leaves the service stopped, and the title shows the error text in place of the track's
        // name.
        list().getItem(1).uri = "missing.mp3";
        tap(1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play " + list().getItem(1).title, text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceBound() {
        // launch settles, so the bind has finished and the extra's track index 2 is already
        // playing.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertPlaying(2);
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuSetTheModes() {
        launch(null);
        // Mode 0 is Context.MODE_PRIVATE. The modes are stored under these keys as enum names.
        SharedPreferences prefs = activity.getSharedPreferences(
                "com.BrabeVel.music.AudioActivity", 0);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackMode.SHUFFLE, service.getPlaylistMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackMode.SEQUENTIAL, service.getPlaylistMode());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaybackMode.SHUFFLE, service.getPlaylistMode());

        // Each tap moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF. This assumes
        // the test starts at OFF.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatModeValue());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatModeValue());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void aTracksEndFollowsTheRepeatAndShuffleModes() {
        launch(null);
        int last = list().size() - 1;

        // OFF goes on to the next track and stops after the last.
        tap(0);
        // 3100 ms passes the end of a 3000 ms track, so the track-end handling runs once.
        run(Host.TRACK_MILLIS + 100);
        assertPlaying(1);
        tap(last);
        run(Host.TRACK_MILLIS + 100);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));

        menu(R.id.repeat_mode_all);
        tap(last);
        run(Host.TRACK_MILLIS + 100);
        assertPlaying(0);

        // The single-track mode restarts the same track at its end, so 3000 ms later it is still
        // track 0, and its position is below one second.
        menu(R.id.repeat_mode_single);
        run(Host.TRACK_MILLIS);
        assertPlaying(0);
        assertTrue(service.getPosition() < 1000);

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        // shuffleOrder lists track indexes in play order. Starting at its first entry, the track's
        // end must move to its second entry.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tap(order.get(0));
        run(Host.TRACK_MILLIS + 100);
        assertPlaying(order.get(1));
    }

    @Test
    public void playForAPlaylistNotHeldPlaysOnceTheManagerHandsItOver() {
        launch(null);
        Playlist another = new Playlist.Builder(activity)
                .setTracks(new String[] {"untagged.mp3"}, null, null, null).build();
        another.id = "another";
        String screenPlaylistId = list().id;

        // The manager loads the saved file and hands it over.
        service.setPlaylist(another);
        // onStartCommand is called directly, so the hand-over has not happened when it returns; it
        // arrives only once settle lets the manager's load run.
        service.onStartCommand(playIntent(screenPlaylistId, "Audio587137_playlist.json"), 0, 1);
        assertSame(another, service.getPlaylist());
        host.settle();
        assertEquals(screenPlaylistId, service.getPlaylist().id);
        // The items are compared by uri and not by identity, because the loaded playlist holds its
        // own item objects. Index 1 comes from the intent's TRACK_INDEX extra.
        assertEquals(list().getItem(1).uri, service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());

        // No file: the screen has the manager expand the arrays, and the expanded playlist is
        // handed over.
        click(R.id.pause);
        service.setPlaylist(another);
        // This file does not exist, so the load fails, and the screen falls back to expanding its
        // arrays.
        service.onStartCommand(playIntent(screenPlaylistId, "missing.json"), 0, 2);
        host.settle();
        assertEquals(screenPlaylistId, service.getPlaylist().id);
        assertEquals(list().size(), service.getPlaylist().size());
        assertEquals(list().getItem(1).uri, service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    /**
     * The PendingIntent wraps the manager's load intent for playlistFile. It lets the service ask
     * for the playlist named by playlistId when it does not hold that playlist.
     */
    private Intent playIntent(String playlistId, String playlistFile) {
        return new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class)
                .putExtra("com.BrabeVel.music.extra.TRACK_INDEX", 1)
                .putExtra("com.BrabeVel.music.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.BrabeVel.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                        activity, RequestCodes.next(), Audio587137_PlaylistManager.createLoadIntent(
                                activity, playlistFile), 0));
    }
}
