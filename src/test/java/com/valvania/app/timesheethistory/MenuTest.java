/*
 * Checks the main screen's options menu: for each entry a fresh MainActivity is built, the item is
 * selected, and the started intent must name the expected activity. That intent is then used to
 * set up the target screen and the main looper is idled, so setup and any posted work must finish
 * without throwing.
 */
package com.valvania.app.timesheethistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private void opens(int itemId, Class<? extends Activity> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(itemId));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A non-null decor view confirms the target screen was set up from the started intent.
        assertNotNull(controller.get().getWindow().getDecorView());
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        opens(R.id.action_jobs, JobsActivity.class);
        opens(R.id.action_backup, BackupActivity.class);
        opens(R.id.action_settings, SettingsActivity.class);
        opens(R.id.action_about, AboutActivity.class);
    }
}
