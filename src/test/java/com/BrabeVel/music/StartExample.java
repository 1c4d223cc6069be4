/*
 * Launches the app's screen on the host and walks its views depth-first, printing visible text,
 * image button descriptions and seek bar progress. It then renders the whole window into a PNG;
 * the native graphics mode makes that drawing produce real pixels.
 */
package com.BrabeVel.music;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app on the host, prints what its screen shows and draws it into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws IOException {
        Activity activity = new Host().launch(null).get();
        // The decor view is the root of the window, so the walk and the picture cover the whole
        // screen.
        View screen = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        describe(screen, texts);
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":\n" + texts);

        // The bitmap takes the decor view's laid-out size, so the launch must already have
        // measured it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect; the relative path resolves
            // against the working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void describe(View view, StringBuilder texts) {
        // Returning early on a hidden view also skips all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews and print their text; empty TextViews print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageButton) {
            texts.append("  [").append(view.getContentDescription()).append("]\n");
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            texts.append("  [seek bar ").append(bar.getProgress()).append('/')
                    .append(bar.getMax()).append("]\n");
        }
        // Children are visited in index order, so the listing follows the layout's order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), texts);
            }
        }
    }
}
