/*
 * Builds MainActivity through its full start under Robolectric, then uses the finished window's
 * decor view twice: once for the texts ScreenText collects and, only when the shot property is set
 * and not empty, once more to draw it into a PNG.
 */
package com.soltetix.contour;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start under Robolectric: launches MainActivity, prints the texts on its screen and,
 * with -Dshot=FILE.png, saves a picture of it. Run as the README says; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void start() throws Exception {
        // setup() runs create, start and resume, so the decor view holds what a user would first
        // see.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== screen ==");
        for (String text : ScreenText.of(screen))
            System.out.println(text);
        String shot = System.getProperty("shot");
        if (shot != null && !shot.isEmpty()) {
            // The bitmap takes the decor view's laid-out size; a zero width or height would make
            // createBitmap throw before anything is written.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + shot);
        }
    }
}
