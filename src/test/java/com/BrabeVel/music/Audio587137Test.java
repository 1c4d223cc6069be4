package com.BrabeVel.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Audio587137Test {

    @Test
    public void opensWithTitleControlsAndOneRowPerTrack() {
        Audio587137 activity = (Audio587137) new Host().launch(null).get();

        assertEquals("Music", activity.getSupportActionBar().getTitle().toString());
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        Resources resources = activity.getResources();
        String[] titles = resources.getStringArray(R.array.Audio587137_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Audio587137_track_descriptions);
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.item_title)).getText().toString());
            assertEquals(descriptions[i],
                    ((TextView) row.findViewById(R.id.item_description)).getText().toString());
        }
    }
}
