/*
 * Tests the LED profile list and its setup screen: adding, renaming and deleting a profile through
 * LEDSetupActivity, confirming unsaved changes on the back key, and blinking the notification LED
 * from the test button. Profiles are stored in leds.txt in the application's files folder, set in
 * setUp. setup() runs a setup screen from the intent the list started, then returns RESULT_OK for
 * that same intent so that the list reloads its rows.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LEDActivityTest {

    @Before
    public void setUp() {
        utils.s_app_folder_path = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
    }

    /** Opens LEDSetupActivity as the list does, lets it act, and hands its result back to the list. */
    interface Edit { void on(LEDSetupActivity setup); }

    /**
     * The intent must be the one the list actually started, because receiveResult finds the
     * request by it. The looper is run after the edit so the save or delete finishes the screen
     * before the result is delivered.
     */
    static void setup(LEDActivity list, Intent intent, Edit edit) {
        LEDSetupActivity setup = Robolectric.buildActivity(LEDSetupActivity.class, intent).setup().get();
        edit.on(setup);
        ShadowLooper.idleMainLooper();
        assertTrue(setup.isFinishing());
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
    }

    @Test
    public void profileIsAddedEditedAndDeleted() {
        final LEDActivity activity = Robolectric.buildActivity(LEDActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);

        // The floating button starts a setup screen for a new profile.
        activity.findViewById(R.id.fab).performClick();
        setup(activity, shadowOf(activity).getNextStartedActivity(), new Edit() {
            public void on(LEDSetupActivity setup) {
                ((EditText) setup.findViewById(R.id.et_led_name)).setText("Night");
                ((Spinner) setup.findViewById(R.id.spinner_ledcolor)).setSelection(1);
                // The looper runs the spinner's selection handling before the colour buttons are
                // pressed.
                ShadowLooper.idleMainLooper();
                // Pressing blue then green records the custom sequence described as "B-G".
                setup.buttonBlueSelected(null);
                setup.buttonGreenSelected(null);
                // Home saves the profile and finishes the screen.
                setup.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            }
        });
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Night", MainActivityTest.rowTitle(list, 0));
        assertEquals("B-G", activity.m_actions.get(0).s_description);

        // tap opens the row titled Night and returns the intent it started, which becomes the
        // setup screen's intent.
        Intent edit = MainActivityTest.tap(activity, R.id.list_view, "Night");
        setup(activity, edit, new Edit() {
            public void on(LEDSetupActivity setup) {
                // The custom sequence it was saved with stays.
                ShadowLooper.idleMainLooper();
                ((EditText) setup.findViewById(R.id.et_led_name)).setText("Party");
                setup.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            }
        });
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Party", MainActivityTest.rowTitle(list, 0));
        assertEquals("B-G", activity.m_actions.get(0).s_description);

        setup(activity, MainActivityTest.tap(activity, R.id.list_view, "Party"), new Edit() {
            public void on(LEDSetupActivity setup) {
                // Delete asks for confirmation first; only the confirm button removes the profile.
                setup.onOptionsItemSelected(new RoboMenuItem(R.id.action_soundprofile_delete));
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
            }
        });
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void backKeyAsksAndOkSavesTheLoadedCustomSequence() throws Exception {
        // One saved profile whose last field is the custom sequence B-G.
        Files.write(new File(utils.s_app_folder_path, "leds.txt").toPath(),
                "Night::1::4::2::B-G\r\n".getBytes());
        // Only created at first; starting and resuming come after the wait below.
        ActivityController<LEDSetupActivity> controller = Robolectric.buildActivity(LEDSetupActivity.class,
                new Intent().putExtra("new_led", false).putExtra("led_name", "Night")).create();
        Thread.sleep(2100);     // the screen is first laid out after its 2 s start-up
        LEDSetupActivity setup = controller.start().resume().visible().get();
        ShadowLooper.idleMainLooper();

        // Back is sent as a key down and key up pair, as a real key press would arrive.
        setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        // With a confirmation dialog showing, the screen stays open until it is confirmed.
        assertFalse(setup.isFinishing());
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(setup.isFinishing());
        // Confirming rewrites leds.txt; after trimming the trailing line break, it must equal the
        // loaded line unchanged.
        assertEquals("Night::1::4::2::B-G", new String(Files.readAllBytes(
                new File(utils.s_app_folder_path, "leds.txt").toPath())).trim());
    }

    @Test
    public void testButtonBlinksTheNotificationLed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LEDManager.notificationManager = null;      // built for an earlier test's application
        LEDManager.getInstance(app).initNotification();     // as MainActivity does at start
        LEDSetupActivity setup = Robolectric.buildActivity(LEDSetupActivity.class,
                new Intent().putExtra("new_led", true)).setup().get();
        ((Spinner) setup.findViewById(R.id.spinner_ledcolor)).setSelection(4);
        // Spinner position 4 is the colour the assertion below expects as Color.GREEN.
        ShadowLooper.idleMainLooper();

        LEDManager.getInstance(app).LEDStop();     // a stop while nothing blinks leaves the next blink alone
        setup.onTestClicked(null);
        // Three seconds of looper time pass before the notification is sought.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Notification lit = null;
        // The notification with id 88 may be posted off the main thread, so it is polled up to 300
        // times, 10 ms apart, about 3 s in all.
        for (int i = 0; i < 300 && lit == null; i++) {
            lit = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(88);
            Thread.sleep(10);
        }
        // Blinking is stopped before the asserts, so a failing assert still leaves no blink
        // running.
        setup.onStopClicked(null);
        assertNotNull(lit);
        assertEquals(Color.GREEN, lit.ledARGB);
        assertTrue((lit.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        // The notification's sound is the raw led_tone resource addressed through the
        // application's package name.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.led_tone), lit.sound);
    }
}
