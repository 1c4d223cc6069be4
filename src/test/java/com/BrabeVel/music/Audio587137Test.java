/*
 * Checks the music screen against its resource arrays under Robolectric. The first test launches
 * the screen through Host and compares each laid-out list row, as "title / description", with rows
 * built from the track_files, track_titles and track_descriptions arrays, where an entry ending in
 * ".m3u" is replaced by the tracks its asset lists. The second test feeds the same arrays to
 * Playlist.Builder and expects each entry, the playlist file included, to stay a single item with
 * its own uri, title and type.
 */
package com.BrabeVel.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The fixed 360x640 dp screen has to be tall enough to lay out every row, since findViewByPosition
 * below returns null for a row that is not laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Audio587137Test {

    @Test
    public void opensWithTitleControlsAndOneRowPerTrack() throws IOException {
        Audio587137 activity = (Audio587137) new Host().launch(null).get();

        assertEquals("Music", activity.getSupportActionBar().getTitle().toString());
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            assertNotNull(activity.findViewById(id));
        }
        // Nothing is playing right after launch, so the title view must show its placeholder text.
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // The shipped arrays hold a playlist file, which stands for the tracks it lists, each
        // with the title from its #EXTINF line and the entry's description.
        Resources resources = activity.getResources();
        String[] files = resources.getStringArray(R.array.Audio587137_track_files);
        String[] titles = resources.getStringArray(R.array.Audio587137_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Audio587137_track_descriptions);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // An ordinary entry gives exactly one row, from its own title and description.
            if (!files[i].endsWith(".m3u")) {
                expected.add(titles[i] + " / " + descriptions[i]);
                continue;
            }
            // Playlist assets are read from the "audio" folder, the same folder the screen opens
            // them from.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    activity.getAssets().open("audio/" + files[i]), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("#EXTINF:")) {
                    // The title is whatever follows the first comma, so "#EXTINF:180,Intro" gives
                    // "Intro"; every track of a playlist shares that playlist entry's description.
                    expected.add(line.substring(line.indexOf(',') + 1) + " / " + descriptions[i]);
                }
            }
        }
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            rows.add(((TextView) row.findViewById(R.id.item_title)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.item_description)).getText());
        }
        // Ties the arrays to one expansion: with three entries, one of them a playlist of two
        // tracks, expected holds 2 + 2 = 4 = 3 + 1 rows.
        assertEquals(files.length + 1, expected.size());
        // List equality also checks that rows keep array order, with a playlist's tracks standing
        // in the place of its entry.
        assertEquals(expected, rows);
    }

    /**
     * Arrays without a playlist file take the array path in onCreate, which builds the playlist
     * with Playlist.Builder: one item per entry, with its title and type (the playlist file too).
     */
    @Test
    public void arrayPathBuildsOneItemPerEntry() {
        Context context = RuntimeEnvironment.getApplication();
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(R.array.Audio587137_track_files);
        String[] titles = resources.getStringArray(R.array.Audio587137_track_titles);
        String[] types = resources.getStringArray(R.array.Audio587137_track_types);
        Playlist playlist = new Playlist.Builder(context).setTracks(files, titles,
                resources.getStringArray(R.array.Audio587137_track_descriptions), types).build();
        assertEquals(files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], playlist.getItem(i).uri);
            assertEquals(titles[i], playlist.getItem(i).title);
            // Any type other than "live_stream" is expected to become AUDIO.
            assertEquals(types[i].equals("live_stream") ? AudioItem.TrackType.LIVE_STREAM
                    : AudioItem.TrackType.AUDIO, playlist.getItem(i).trackType);
        }
    }
}
