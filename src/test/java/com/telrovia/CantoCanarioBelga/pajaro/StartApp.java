/*
 * Drives the app as a user would and prints what it sees, using the same Host as the other tests.
 * Rows are read from the recycler's laid-out children, a click on the first one starts playback,
 * and settling lets the screen's title and the audio service's state catch up before they are
 * printed. NATIVE graphics mode makes drawing the decor view produce real pixels, which are then
 * encoded as a PNG.
 */
package com.telrovia.CantoCanarioBelga.pajaro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app's screen in its host, prints its title and rows, plays the first
 * track and saves a screenshot as target/screenshot.png. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio163506 screen = host.launch();
        System.out.println("Screen: " + screen.getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // getChildCount counts only the rows laid out on screen, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        list.getChildAt(0).performClick();
        // Settling before reading makes the track title and state reflect the click.
        host.settle();
        System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                + " (" + host.audioService.getState() + ")");

        View root = screen.getWindow().getDecorView();
        // Sized to the decor view, which must already have been laid out; PNG is lossless, so the
        // quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; the directory must exist, or
        // opening the stream throws.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
