/*
 * Drives ViewSmsLogActivity over a log file of time::number::message lines written into the app
 * folder. A tapped entry is deleted through its dialog's delete button and the confirmation that
 * follows. The first test also clears the whole log with the fab. After each step the list count
 * and the file's lines are checked.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ViewSmsLogActivityTest {

    /**
     * Clicks the confirm button of the most recently shown dialog. It must be called after the
     * click that opens the confirmation, or it would act on the earlier dialog.
     */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    @Test
    public void oneMessageIsDeletedThenClearingEmptiesTheLog() throws Exception {
        // s_app_folder_path is static and outlives a single test, so each test sets it before
        // writing the log and building the activity that reads it.
        utils.s_app_folder_path = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        File log = new File(utils.s_app_folder_path, "sms_blocked_log.txt");
        try (FileWriter out = new FileWriter(log)) {
            // The two entries are a day apart, and each line ends in \r\n.
            out.write("2024-01-01 09:00:00::5551234::Buy now\r\n2024-01-02 09:00:00::5559999::Win\r\n");
        }
        ViewSmsLogActivity activity = Robolectric.buildActivity(ViewSmsLogActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.view_sms_log_list_view);
        // One row is listed per line of the file.
        assertEquals(2, list.getAdapter().getCount());

        // Newest first: the tapped row is the 5559999 message.
        list.performItemClick(null, 0, 0);
        // The item click opened an entry dialog; its delete button in turn opens the confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.but_delete).performClick();
        confirm();
        // Posted main-thread work runs here, before the dialog and list are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, list.getAdapter().getCount());
        // Only the older entry is left, as the file's first line.
        assertEquals("2024-01-01 09:00:00::5551234::Buy now", Files.readAllLines(log.toPath()).get(0));

        // The fab clears the whole log. After confirming, the file no longer exists and the
        // activity is finishing.
        activity.findViewById(R.id.fab).performClick();
        confirm();
        assertFalse(log.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheTappedMessageIsDeletedAndAnEmptyOneIsListed() throws Exception {
        utils.s_app_folder_path = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        File log = new File(utils.s_app_folder_path, "sms_blocked_log.txt");
        try (FileWriter out = new FileWriter(log)) {
            // The first entry's message is empty after its last "::". All three entries share one
            // timestamp, and two of them come from 555.
            out.write("2024-01-01 09:00:00::555::\r\n2024-01-01 09:00:00::5551234::Buy now\r\n2024-01-01 09:00:00::555::Hello\r\n");
        }
        ViewSmsLogActivity activity = Robolectric.buildActivity(ViewSmsLogActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.view_sms_log_list_view);
        assertEquals(3, list.getAdapter().getCount());

        // Same time: file order, so the tapped row is the empty message from 555.
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.but_delete).performClick();
        confirm();
        // The other 555 entry ("Hello") survives, so the delete removed that single entry and not
        // every message from the number; the rest keep their file order.
        assertEquals(Arrays.asList("2024-01-01 09:00:00::5551234::Buy now", "2024-01-01 09:00:00::555::Hello"),
                Files.readAllLines(log.toPath()));
    }
}
