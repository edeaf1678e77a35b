/*
 * Checks that the launcher's title is today's abbreviated date and that the drawn screen is not
 * blank. It lays the window out at 1080 by 1920, draws it into a bitmap, prints the visible text
 * and writes a PNG under target/screenshots.
 */
package com.valvania.app.timesheethistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import app.util.DateTimeUtils;

/** Starts the launcher, prints the text of its screen and saves a picture of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launcherShowsTheDayListAtTodaysMonth() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        assertEquals(DateTimeUtils.formatAbbreviatedDate(activity, new Date()), activity.getTitle().toString());

        View root = activity.getWindow().getDecorView();
        // Layout must come before createBitmap: until the decor view is measured its width and
        // height are zero, and Bitmap.createBitmap rejects a zero size.
        Ui.layout(root);
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        System.out.println("Screen text:\n" + activity.getTitle() + "\n" + Ui.text(root));
        File out = new File("target/screenshots/main_activity.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        Set<Integer> colors = new HashSet<>();
        // Samples every eighth pixel each way; on 1080 by 1920 that is 135 × 240 = 32400 samples.
        for (int y = 0; y < bmp.getHeight(); y += 8) for (int x = 0; x < bmp.getWidth(); x += 8) colors.add(bmp.getPixel(x, y));
        // More than five distinct colours shows that real content was drawn, not just a
        // background.
        assertTrue("only " + colors.size() + " distinct colours", colors.size() > 5);
        // A PNG over 5000 bytes is a second sign that the picture has detail.
        assertTrue(out.length() > 5000);
    }
}
