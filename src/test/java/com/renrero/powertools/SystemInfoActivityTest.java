/*
 * Checks SystemInfoActivity on a fixed 360 x 640 dp xhdpi screen, after a battery broadcast has
 * been posted. It asserts that at least five rows are listed and that the third row reports the
 * screen size in pixels.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoActivityTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void showsItsRows() {
        // The system keeps a sticky battery broadcast on every device.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_TECHNOLOGY, "Li-ion").putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        // The sticky broadcast is sent before the activity is built, so a battery receiver
        // registered during setup gets it at once.
        SystemInfoActivity activity = Robolectric.buildActivity(SystemInfoActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.system_info_list_view);
        // Only a lower bound on the row count is asserted.
        assertTrue(list.getAdapter().getCount() >= 5);
        // the display row (after hardware and device): a 360 x 640 dp screen at xhdpi (2x) is 720 x 1280 pixels
        TextView size = list.getAdapter().getView(2, null, list).findViewById(R.id.description);
        assertEquals("Screen Size: 720 x 1280", size.getText().toString());
    }
}
