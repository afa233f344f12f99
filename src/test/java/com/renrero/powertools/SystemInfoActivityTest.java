package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoActivityTest {

    @Test
    public void showsItsRows() {
        // The system keeps a sticky battery broadcast on every device.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_TECHNOLOGY, "Li-ion").putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        SystemInfoActivity activity = Robolectric.buildActivity(SystemInfoActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.system_info_list_view);
        assertTrue(list.getAdapter().getCount() >= 5);
    }

    @Test
    public void fontChosenInPowerToolsIsSavedAndReadBack() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getFilesDir();
        utils.s_app_folder_path = folder.getAbsolutePath();
        PrefsPowerToolsActivity activity = Robolectric.buildActivity(PrefsPowerToolsActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner_font)).setSelection(8);
        ((Spinner) activity.findViewById(R.id.spinner_font_type)).setSelection(3);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));

        utils.i_font_size = 0;
        utils.i_font_type = 0;
        assertTrue(utils.get_power_tools_prefs());
        assertEquals(8, utils.i_font_size);
        assertEquals(3, utils.i_font_type);
    }
}
