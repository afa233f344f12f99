/*
 * Checks that ShakeActivity's ringtone-alarm switch survives a save through Up and a fresh start:
 * afterwards utils.get_shake_prefs reads index 0 as true and index 1 as false, and a new activity
 * shows the switch on.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ShakeActivityTest {

    @Test
    public void settingsAreSavedAndReadBack() {
        // The activity saves to and reads from this folder.
        utils.s_app_folder_path = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        ShakeActivity activity = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.cbox_ringtone_alarm)).setChecked(true);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());

        assertTrue(utils.get_shake_prefs(0));
        assertFalse(utils.get_shake_prefs(1));
        activity = Robolectric.buildActivity(ShakeActivity.class).setup().get();
        assertTrue(((Switch) activity.findViewById(R.id.cbox_ringtone_alarm)).isChecked());
    }
}
