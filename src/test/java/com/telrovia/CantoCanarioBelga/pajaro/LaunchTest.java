package com.telrovia.CantoCanarioBelga.pajaro;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTheTitleAndOneRowPerTrack() throws Exception {
        Host host = new Host();
        Audio163506 screen = host.launch();

        assertEquals("Canary Songs", screen.getTitle().toString());
        String[] titles = screen.getResources().getStringArray(R.array.Audio163506_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio163506_track_descriptions);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(host.row(i), R.id.row_title));
            assertEquals(descriptions[i], text(host.row(i), R.id.row_description));
        }
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
