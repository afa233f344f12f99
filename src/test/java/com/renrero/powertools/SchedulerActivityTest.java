package com.renrero.powertools;

import static com.renrero.powertools.SoundProfileActivityTest.confirm;
import static com.renrero.powertools.SoundProfileActivityTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SchedulerActivityTest {

    @Test
    public void scheduleMadeInTheEditorIsListedEditedAndDeleted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        utils.s_app_folder_path = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent start = MainActivityTest.tap(main, R.id.main_list_view, "Scheduler");
        SchedulerActivity list = Robolectric.buildActivity(SchedulerActivity.class, start).setup().get();
        ListView rows = list.findViewById(R.id.scheduler_list_view);

        list.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        EditScheduleActivity edit = Robolectric.buildActivity(EditScheduleActivity.class, add).setup().get();
        ((EditText) edit.findViewById(R.id.et_profile_name)).setText("Wake");
        ((Spinner) edit.findViewById(R.id.spinner_ringtone)).setSelection(3);
        edit.onTimeSet(null, 7, 5);
        edit.findViewById(R.id.cbox_all).performClick();
        SoundProfileActivityTest.up(edit);
        assertTrue(edit.isFinishing());
        assertEquals("Wake::0::07:05::default::3::0::0::false::75::true::true::true::true::true::true::true::false::0::false::"
                + "false::false::0::0::default::default::128\r\n", read("schedules.txt"));
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        assertEquals("Wake (07:05)", MainActivityTest.rowTitle(rows, 0));

        // Back, then OK on "Save changes?", saves and closes like the Up button.
        rows.performItemClick(null, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        edit = Robolectric.buildActivity(EditScheduleActivity.class, open).setup().get();
        ((Spinner) edit.findViewById(R.id.spinner_type)).setSelection(4);
        ((Spinner) edit.findViewById(R.id.spinner_wifi)).setSelection(1);
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        confirm();
        assertTrue(edit.isFinishing());
        String[] fields = read("schedules.txt").trim().split("::");
        assertEquals("4", fields[1]);
        assertEquals("1", fields[21]);
        assertEquals(1, read("schedules.txt").trim().split("\n").length);

        edit = Robolectric.buildActivity(EditScheduleActivity.class, open).setup().get();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_soundprofile_delete));
        confirm();
        assertEquals("", read("schedules.txt"));
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals(0, rows.getAdapter().getCount());
    }
}
