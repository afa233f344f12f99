/*
 * Tests the call blocker and call recorder screens by driving their views and the Up button. It
 * then checks call_blocker.txt and what IncomingCallReciever reads from the saved preferences. The
 * main test walks one filter from MainActivity through add, edit, disable and delete. After each
 * edit it hands the editor's result back to the list with receiveResult so the list reloads. The
 * other tests cover an editor rotated before saving and the two preference screens.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CallBlockerActivityTest {

    File folder;

    @Before
    public void setUp() {
        folder = RuntimeEnvironment.getApplication().getFilesDir();
        utils.s_app_folder_path = folder.getAbsolutePath();
        // Phone state and storage permissions are granted before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    String filters() throws Exception {
        // Reads the whole file and trims it, so a single line compares without its \r\n and an
        // emptied file reads as "".
        return new String(Files.readAllBytes(new File(folder, "call_blocker.txt").toPath())).trim();
    }

    static void up(Activity activity) {
        // Sends the Up item straight to onOptionsItemSelected; in these screens that saves and
        // finishes.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    }

    @Test
    public void filterIsAddedListedEditedAndDeleted() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent opened = MainActivityTest.tap(main, R.id.main_list_view, "Call Blocker");
        CallBlockerActivity list = Robolectric.buildActivity(CallBlockerActivity.class, opened).setup().get();
        // Taken again from utils.s_app_folder_path once the activities are set up, so filters()
        // reads the folder they use.
        folder = new File(utils.s_app_folder_path);

        // The add button starts EditCallBlockerActivity; its intent is taken from the shadow and
        // the editor is built by hand.
        list.findViewById(R.id.fab).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        EditCallBlockerActivity editor = Robolectric.buildActivity(EditCallBlockerActivity.class, started).setup().get();
        ((EditText) editor.findViewById(R.id.et_filter_name)).setText("Spam");
        ((EditText) editor.findViewById(R.id.et_phone)).setText("*456 1800*");
        ((Spinner) editor.findViewById(R.id.spinner_sms_block_type)).setSelection(1);
        ((Spinner) editor.findViewById(R.id.spinner_hangup_delay)).setSelection(2);
        ((Spinner) editor.findViewById(R.id.spinner_match_number)).setSelection(6);
        ((Switch) editor.findViewById(R.id.cbox_vibrate)).setChecked(true);
        up(editor);
        assertTrue(editor.isFinishing());
        // The fields run in order: name, number pattern, the three spinner positions, vibrate,
        // then disabled.
        assertEquals("Spam::*456 1800*::1::2::6::true::false", filters());
        // The list reloads its rows only when it is handed the editor's result.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);

        ListView rows = list.findViewById(R.id.call_blocker_list_view);
        assertEquals(1, rows.getAdapter().getCount());
        // A row's description is the filter's number pattern.
        assertEquals("*456 1800*", ((ActionItem) rows.getAdapter().getItem(0)).s_description);

        started = MainActivityTest.tap(list, R.id.call_blocker_list_view, "Spam");
        editor = Robolectric.buildActivity(EditCallBlockerActivity.class, started).setup().get();
        assertEquals("*456 1800*", ((EditText) editor.findViewById(R.id.et_phone)).getText().toString());
        assertEquals(2, ((Spinner) editor.findViewById(R.id.spinner_hangup_delay)).getSelectedItemPosition());
        ((EditText) editor.findViewById(R.id.et_filter_name)).setText("Robo");
        ((Switch) editor.findViewById(R.id.cbox_disable)).performClick();
        // Disabling the filter hides the block of options.
        assertEquals(View.GONE, editor.findViewById(R.id.rlayouts).getVisibility());
        up(editor);
        // Only the name and the last field change, and the line is replaced rather than added.
        assertEquals("Robo::*456 1800*::1::2::6::true::true", filters());
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
        // A disabled filter's row shows *disabled* instead of its pattern.
        assertEquals("*disabled*", ((ActionItem) rows.getAdapter().getItem(0)).s_description);

        started = MainActivityTest.tap(list, R.id.call_blocker_list_view, "Robo");
        editor = Robolectric.buildActivity(EditCallBlockerActivity.class, started).setup().get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_soundprofile_delete));
        // Delete asks through a SweetAlert dialog; its confirm button removes the line and leaves
        // the file empty.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals("", filters());
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void filterEditedAfterARotationReplacesItsLine() throws Exception {
        Files.write(new File(folder, "call_blocker.txt").toPath(), "Spam::5551234::0::5::0::false::false\r\n".getBytes());
        // Opened by name through the filter_name extra and rotated before editing, so the saved
        // line must still replace Spam's and not add a second one.
        EditCallBlockerActivity editor = Robolectric.buildActivity(EditCallBlockerActivity.class,
                new Intent().putExtra("filter_name", "Spam")).setup().recreate().get();
        ((EditText) editor.findViewById(R.id.et_phone)).setText("5559999");
        up(editor);
        assertEquals("Spam::5559999::0::5::0::false::false", filters());
    }

    @Test
    public void blockerPreferencesAreReadByTheReceiver() throws Exception {
        PrefsCallBlockerActivity prefs = Robolectric.buildActivity(PrefsCallBlockerActivity.class).setup().get();
        // With no hangup delay saved yet, the spinner shows position 5.
        assertEquals(5, ((Spinner) prefs.findViewById(R.id.spinner_hangup_delay)).getSelectedItemPosition());
        ((Spinner) prefs.findViewById(R.id.spinner_no_callerid)).setSelection(1);
        ((Spinner) prefs.findViewById(R.id.spinner_not_in_contacts)).setSelection(2);
        ((Spinner) prefs.findViewById(R.id.spinner_hangup_delay)).setSelection(3);
        up(prefs);
        // Read back by method name through IncomingCallRecieverTest.call with an ID constant. The
        // do-not-call-list entry was never set and reads 0.
        assertEquals(1, IncomingCallRecieverTest.call("get_caller_blocker_prefs", IncomingCallReciever.ID_PHONE_NO_CALLERID));
        assertEquals(2, IncomingCallRecieverTest.call("get_caller_blocker_prefs", IncomingCallReciever.ID_PHONE_NOT_IN_CONTACTS));
        assertEquals(0, IncomingCallRecieverTest.call("get_caller_blocker_prefs", IncomingCallReciever.ID_PHONE_DO_NOT_CALL_LIST));
        // The saved delay reaches the static as the spinner position, 3.
        assertEquals(3, IncomingCallReciever.i_hangup_delay);

        // A new screen must show the saved choices again.
        prefs = Robolectric.buildActivity(PrefsCallBlockerActivity.class).setup().get();
        assertEquals(2, ((Spinner) prefs.findViewById(R.id.spinner_not_in_contacts)).getSelectedItemPosition());
        // The edit button asks first. Confirming starts an ACTION_EDIT intent whose data path is
        // do_not_call_list.txt in the app folder.
        prefs.onEditClicked(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent editor = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, editor.getAction());
        assertEquals(new File(folder, "do_not_call_list.txt").getAbsolutePath(), editor.getData().getPath());
    }

    @Test
    public void recorderPreferencesAreReadByTheReceiver() throws Exception {
        PrefsCallRecorderActivity prefs = Robolectric.buildActivity(PrefsCallRecorderActivity.class).setup().get();
        ((Spinner) prefs.findViewById(R.id.spinner_record_mode)).setSelection(2);
        ((Spinner) prefs.findViewById(R.id.spinner_record_format)).setSelection(1);
        ((Switch) prefs.findViewById(R.id.cbox_notification)).setChecked(true);
        up(prefs);
        // The call must return true. The statics must then hold the chosen mode and format
        // positions and the notification switch, with speakerphone false because it was never
        // touched.
        assertEquals(true, IncomingCallRecieverTest.call("get_call_recorder_prefs"));
        assertEquals(2, IncomingCallReciever.i_callrecorder_mode);
        assertEquals(1, IncomingCallReciever.i_callrecorder_format);
        assertEquals(false, IncomingCallReciever.b_speakerphone);
        assertEquals(true, IncomingCallReciever.b_callrecorder_notification);
    }
}
