/*
 * Exercises the schedule screens: SchedulerActivity lists the lines of schedules.txt, its floating
 * button or a row tap starts EditScheduleActivity, and the editor writes one '::'-separated line
 * per schedule when closed by Up or by a confirmed Back. The tests build each activity themselves,
 * so a started intent is taken from the shadow and fed to a new editor, and a result is handed
 * back with receiveResult so the list reloads. Brightness schedules are checked for applying their
 * level while open, restoring the old setting on cancel and coping without the WRITE_SETTINGS
 * right. File helpers and dialog presses come from SoundProfileActivityTest.
 */
package com.renrero.powertools;

import static com.renrero.powertools.SoundProfileActivityTest.DAYS;
import static com.renrero.powertools.SoundProfileActivityTest.confirm;
import static com.renrero.powertools.SoundProfileActivityTest.read;
import static com.renrero.powertools.SoundProfileActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SchedulerActivityTest {

    @Test
    public void scheduleMadeInTheEditorIsListedEditedAndDeleted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Left empty so the folder is whatever the app's start-up through MainActivity sets;
        // read() resolves against that value later.
        utils.s_app_folder_path = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Picks the Scheduler row on the main screen and returns the intent it started, so the
        // list opens as the app opens it.
        Intent start = MainActivityTest.tap(main, R.id.main_list_view, "Scheduler");
        SchedulerActivity list = Robolectric.buildActivity(SchedulerActivity.class, start).setup().get();
        ListView rows = list.findViewById(R.id.scheduler_list_view);

        list.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        EditScheduleActivity edit = Robolectric.buildActivity(EditScheduleActivity.class, add).setup().get();
        ((EditText) edit.findViewById(R.id.et_profile_name)).setText("Wake");
        ((Spinner) edit.findViewById(R.id.spinner_ringtone)).setSelection(3);
        // 7:05 is saved zero-padded as 07:05.
        edit.onTimeSet(null, 7, 5);
        // Ticking 'all' sets the seven day flags, the run of seven trues in the saved line.
        edit.findViewById(R.id.cbox_all).performClick();
        SoundProfileActivityTest.up(edit);
        assertTrue(edit.isFinishing());
        // Fields 0 to 4 are name, type 0, time, default and the ringtone position 3; the days
        // start at field 9 and the line ends in CRLF.
        assertEquals("Wake::0::07:05::default::3::0::0::false::75::true::true::true::true::true::true::true::false::0::false::"
                + "false::false::0::0::default::default::128\r\n", read("schedules.txt"));
        // Passing the editor's RESULT_OK back makes the list reload and show the name with its
        // time.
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
        // fields[1] is the type just chosen and fields[21] the Wi-Fi choice; the file still has
        // one line, so an edit replaces the schedule in place.
        String[] fields = read("schedules.txt").trim().split("::");
        assertEquals("4", fields[1]);
        assertEquals("1", fields[21]);
        assertEquals(1, read("schedules.txt").trim().split("\n").length);

        // The same intent opens the saved schedule again, this time to delete it.
        edit = Robolectric.buildActivity(EditScheduleActivity.class, open).setup().get();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_soundprofile_delete));
        confirm();
        // read() gives '' whether the file was emptied or removed.
        assertEquals("", read("schedules.txt"));
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals(0, rows.getAdapter().getCount());
    }

    /**
     * A saved brightness schedule of type 3 whose last field is 40; write() ends it in LF, unlike
     * the CRLF lines the editor writes.
     */
    static final String DIM = "Dim::3::22:00::default::0::0::0::false::75::" + DAYS
            + "::false::0::false::false::false::0::0::default::default::40";

    /** Screen brightness 100 on automatic. */
    static ContentResolver brightness() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The values the cancel test expects back after the editor has changed them.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        return resolver;
    }

    /** Opens the brightness schedule "Dim" (level 40) from the list. */
    static EditScheduleActivity openDim() throws Exception {
        // The app files folder, so write() and the list read the same schedules.txt.
        utils.s_app_folder_path = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        write("schedules.txt", DIM);
        SchedulerActivity list = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        ((ListView) list.findViewById(R.id.scheduler_list_view)).performItemClick(null, 0, 0);
        // The row tap's intent opens the editor on the saved schedule.
        return Robolectric.buildActivity(EditScheduleActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @Test
    public void brightnessScheduleOpensWithoutTheRightToWriteSettings() throws Exception {
        // Settings are set before the observer is registered, so these writes do not trip it.
        ContentResolver resolver = brightness();
        // Without WRITE_SETTINGS, changing a system setting throws.
        resolver.registerContentObserver(Settings.System.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                throw new SecurityException("was not granted android.permission.WRITE_SETTINGS");
            }
        });

        EditScheduleActivity edit = openDim();
        // The editor stays open and names the missing right in a SweetAlert dialog.
        assertFalse(edit.isFinishing());
        TextView text = ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.content_text);
        assertTrue(text.getText().toString().contains("WRITE_SETTINGS is not granted"));
    }

    @Test
    public void cancelOnBackPutsTheBrightnessBack() throws Exception {
        ContentResolver resolver = brightness();
        EditScheduleActivity edit = openDim();
        // Opening the schedule applies its level 40 at once.
        assertEquals(40, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));

        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Cancel instead of OK: the editor closes without saving and puts back the brightness and
        // mode it found.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // DIM plus the LF that write() added shows the file was not rewritten, since the editor's
        // lines end in CRLF.
        assertEquals(DIM + "\n", read("schedules.txt"));
    }

    @Test
    public void scheduleThatCannotBeWrittenKeepsTheEditorOpen() throws Exception {
        // A subfolder that is never created, so the new schedule's file cannot be written.
        utils.s_app_folder_path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone").getAbsolutePath();
        SchedulerActivity list = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        list.findViewById(R.id.fab).performClick();
        EditScheduleActivity edit = Robolectric.buildActivity(EditScheduleActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.et_profile_name)).setText("Wake");
        SoundProfileActivityTest.up(edit);
        // A failed save keeps the editor open rather than dropping the input.
        assertFalse(edit.isFinishing());
    }
}
