/*
 * Starts MainActivity under Robolectric with native graphics, lets the strobe run for about 200 ms
 * while draining the main looper, and records which colours the strobe view's solid background
 * shows. It then prints the frequency label with those colours, draws the whole decor view into a
 * bitmap and writes it as a PNG under target.
 */
package com.weldavo.ledstrobo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the app's start under Robolectric, as a phone's launcher starts it. Run it with
 * mvn -B -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // setup() drives the activity through create, start and resume, so the fragment is in
        // place before the loop.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View strobeView = activity.findViewById(R.id.my_view);

        // Let the strobe run for a moment and note the colours it paints
        Set<String> painted = new HashSet<>();
        // Forty rounds of a 5 ms sleep followed by a full idle, which runs whatever was posted
        // meanwhile.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            Drawable background = strobeView.getBackground();
            // Gradient backgrounds are skipped, and any solid colour other than white counts as
            // black.
            if (background instanceof ColorDrawable) {
                painted.add(((ColorDrawable) background).getColor() == Color.WHITE ? "white" : "black");
            }
        }
        TextView label = activity.findViewById(R.id.textView_velocity);
        System.out.println("Screen: " + label.getText() + ", strobing: " + painted);

        View window = activity.getWindow().getDecorView();
        // The decor view has its laid-out size only after setup; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
