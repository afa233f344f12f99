/*
 * Tests the SMS blocker list and its editor. edit opens the editor from the intent the list
 * started, optionally sets the name, and then either saves a phone number by leaving with Up or
 * deletes the filter through the menu and its confirm dialog. It then hands RESULT_OK back so the
 * list reloads. The first test creates, changes and deletes one filter, checking the list after
 * each step, and opens the SMS log. The second test shows that an editor recreated after a
 * rotation still replaces its existing line in sms_blocker.txt.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SMSBlockerActivityTest {

    /** Opens the editor the list started, lets it set the phone field and returns to the list. */
    static void edit(SMSBlockerActivity list, Intent started, String name, String phone) {
        EditSMSBlockerActivity editor = Robolectric.buildActivity(EditSMSBlockerActivity.class, started).setup().get();
        // A null name keeps the name already in the editor.
        if (name != null)
            ((EditText) editor.findViewById(R.id.et_filter_name)).setText(name);
        // A null phone selects the delete path instead of saving.
        if (phone != null) {
            ((EditText) editor.findViewById(R.id.et_phone)).setText(phone);
            editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        } else {
            // The delete item uses the id action_soundprofile_delete, and the deletion only
            // happens after the dialog's confirm.
            editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_soundprofile_delete));
            ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        }
        assertTrue(editor.isFinishing());
        // RESULT_OK is passed back whatever result the editor set.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
    }

    static String description(ListView list, int position) {
        // A row's description holds the filter's phone number.
        return ((ActionItem) list.getAdapter().getItem(position)).s_description;
    }

    @Test
    public void filterMadeInTheEditorIsListedEditedAndDeleted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS);
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = MainActivityTest.tap(hub, R.id.main_list_view, "SMS Blocker");
        SMSBlockerActivity activity = Robolectric.buildActivity(SMSBlockerActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.sms_blocker_list_view);

        activity.findViewById(R.id.fab).performClick();
        edit(activity, shadowOf(activity).getNextStartedActivity(), "Spam", "5551234");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("5551234", description(list, 0));

        // Tapping the row titled "Spam" reopens the same filter; only the phone changes.
        edit(activity, MainActivityTest.tap(activity, R.id.sms_blocker_list_view, "Spam"), null, "5559999");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("5559999", description(list, 0));

        edit(activity, MainActivityTest.tap(activity, R.id.sms_blocker_list_view, "Spam"), null, null);
        assertEquals(0, list.getAdapter().getCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_smslog));
        assertEquals(ViewSmsLogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void filterEditedAfterARotationReplacesItsLine() throws Exception {
        // The app folder points at the app's files directory, so the editor reads and writes there
        // without the hub.
        utils.s_app_folder_path = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        File filters = new File(utils.s_app_folder_path, "sms_blocker.txt");
        Files.write(filters.toPath(), "Spam::5551234::EMPTY::0::0::false::EMPTY::0::0::false::No LED\r\n".getBytes());
        // "user_name" selects the filter to edit, and recreate() stands in for a rotation before
        // the edit.
        EditSMSBlockerActivity editor = Robolectric.buildActivity(EditSMSBlockerActivity.class,
                new Intent().putExtra("user_name", "Spam")).setup().recreate().get();
        ((EditText) editor.findViewById(R.id.et_phone)).setText("5559999");
        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Exactly one line remains and it holds the new phone, so the edit replaced the old line
        // rather than adding one.
        assertEquals(Arrays.asList("Spam::5559999::EMPTY::0::0::false::EMPTY::0::0::false::No LED"),
                Files.readAllLines(filters.toPath()));
    }
}
