/*
 * Tests the hub screen and provides the row helpers that the other test classes use. On a fresh
 * install, the hub creates a PowerTools folder with a VoiceRecordings subfolder under external
 * storage and records its path in the static utils.s_app_folder_path. The hub also lists one row
 * per entry in s_action_names. rowTitle, rowOf and tap find a list row by its visible title, click
 * it, and return whatever activity the click started. If the storage permission is denied, the hub
 * closes and no folder path is set.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder path is a static field, so it is cleared before each test; otherwise a path
        // from an earlier test would mask whether this one sets it.
        utils.s_app_folder_path = "";
    }

    static String rowTitle(ListView list, int position) {
        // Inflates a fresh row view (null convertView) and reads its title. This works even when
        // the list has never been laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
    }

    static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (rowTitle(list, i).equals(title))
                return i;
        // An unknown title fails the test with the missing title in the message, instead of
        // tapping a wrong row.
        throw new AssertionError("no row " + title);
    }

    /** Taps the row with this title and returns the intent it started. */
    static Intent tap(android.app.Activity activity, int listId, String title) {
        ListView list = activity.findViewById(listId);
        int i = rowOf(list, title);
        // Passes the row view with both position and id equal to i. The call afterwards returns
        // null when the tap started no activity, which callers rely on for rows that only show an
        // alert.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void freshInstallCreatesFolderAndShowsRows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        File folder = new File(Environment.getExternalStorageDirectory(), "PowerTools");
        assertEquals(folder.getAbsolutePath(), utils.s_app_folder_path);
        assertTrue(new File(folder, "VoiceRecordings").isDirectory());
        // Clears the path and checks that get_pref_record finds the same folder again and returns
        // true.
        utils.s_app_folder_path = "";
        assertTrue(utils.get_pref_record(false, activity));
        assertEquals(folder.getAbsolutePath(), utils.s_app_folder_path);

        ListView list = activity.findViewById(R.id.main_list_view);
        assertEquals(MainActivity.s_action_names.length, list.getAdapter().getCount());
        Intent started = tap(activity, R.id.main_list_view, "System Information");
        assertEquals(SystemInfoActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void deniedStoragePermissionClosesTheHub() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Feeds the permissions dispatcher a result of -1, which is
        // PackageManager.PERMISSION_DENIED.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(activity, 7, new int[]{-1});
        assertTrue(activity.isFinishing());
        // The path stays empty because setUp cleared it and no folder was set up.
        assertEquals("", utils.s_app_folder_path);
    }
}
