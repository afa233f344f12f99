/*
 * Tests setting and checking the app-lock passcode. setPasscode drives PasswordActivity to open
 * its entry screen with "new_passcode": KeypadActivity for type 1, PromptPasswordActivity
 * otherwise. It enters the code twice, hands the result back, leaves by Up, then wipes the static
 * passcode fields and reloads them with get_prefs. The later tests write saved prefs directly and
 * check several flows: verifying a password before a locked app is launched, the "pt_startup" lock
 * waiting on the overlay-permission settings screen, and MainActivity closing when the start-up
 * lock is refused or cancelled.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    Application app;

    @Before
    public void setUp() {
        app = AppLockTest.reset();
    }

    /**
     * Indexed by digit value; for example '7' - '0' = 7 picks R.id.but_7.
     */
    static final int[] KEYS = {R.id.but_0, R.id.but_1, R.id.but_2, R.id.but_3, R.id.but_4,
            R.id.but_5, R.id.but_6, R.id.but_7, R.id.but_8, R.id.but_9};

    /**
     * Accepts only the characters 0 to 9; any other character gives an index outside KEYS and
     * throws.
     */
    static void press(KeypadActivity pad, String digits) {
        for (char c : digits.toCharArray()) {
            pad.findViewById(KEYS[c - '0']).performClick();
            // Runs whatever the pad posted to the main looper within 100 ms before the next key is
            // pressed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void type(PromptPasswordActivity prompt, String password) {
        ((EditText) prompt.findViewById(R.id.et_password)).setText(password);
        // Calls the OK handler directly with a null view, as a button click would.
        prompt.DoOkClick(null);
    }

    /** Opens PasswordActivity, picks the type, sets the passcode in the screen it opens, and leaves by Up. */
    PasswordActivity setPasscode(int type, String code) {
        PasswordActivity prefs = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        ((Spinner) prefs.findViewById(R.id.spinner_type)).setSelection(type);
        prefs.findViewById(R.id.but_set_passcode).performClick();
        // The entry screen is started for a result, and its intent must carry "new_passcode".
        ShadowActivity.IntentForResult asked = shadowOf(prefs).getNextStartedActivityForResult();
        assertTrue(asked.intent.getBooleanExtra("new_passcode", false));

        Activity entry;
        if (type == 1) {
            KeypadActivity pad = Robolectric.buildActivity(KeypadActivity.class, asked.intent).setup().get();
            // The code is entered twice, and the pad is only expected to finish after the second
            // entry.
            press(pad, code);
            press(pad, code);
            entry = pad;
        } else {
            PromptPasswordActivity prompt = Robolectric.buildActivity(PromptPasswordActivity.class, asked.intent).setup().get();
            type(prompt, code);
            type(prompt, code);
            entry = prompt;
        }
        assertTrue(entry.isFinishing());
        // Delivers the entry screen's own result code and data to PasswordActivity, as
        // onActivityResult would receive them.
        shadowOf(prefs).receiveResult(asked.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        // Once a passcode exists, the button label switches to "Change Passcode".
        assertEquals("Change Passcode", ((Button) prefs.findViewById(R.id.but_set_passcode)).getText().toString());
        shadowOf(prefs).clickMenuItem(android.R.id.home);

        // Wipes the in-memory passcode and type, so the values asserted by the callers can only
        // have come from the saved prefs.
        utils.s_passcode = "";
        PasswordActivity.i_passcode_type = -1;
        assertTrue(PasswordActivity.get_prefs(true));
        return prefs;
    }

    @Test
    public void pinSetThroughThePadIsSavedAndReadBack() {
        setPasscode(1, "4721");
        assertEquals("4721", utils.s_passcode);
        assertEquals(1, PasswordActivity.i_passcode_type);
    }

    @Test
    public void passwordSetThroughThePromptIsSavedAndReadBack() {
        setPasscode(0, "open sesame");
        assertEquals("open sesame", utils.s_passcode);
        assertEquals(0, PasswordActivity.i_passcode_type);
    }

    @Test
    public void wrongPasscodeIsRefusedAndTheRightOneLaunchesTheLockedApp() throws Exception {
        // Saved prefs hold the password type with "secret" as the passcode. The fields are joined
        // by "::" in the same layout the start-up tests use for a keypad PIN.
        AppLockTest.writePasscodePrefs("true::false::0::secret");
        Intent intent = new Intent(app, PromptPasswordActivity.class)
                .putExtra("verify_passcode", true).putExtra("app_name", "com.example.notes");
        PromptPasswordActivity prompt = Robolectric.buildActivity(PromptPasswordActivity.class, intent).setup().get();

        // A wrong password leaves the prompt open and launches nothing.
        type(prompt, "guess");
        assertFalse(prompt.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        type(prompt, "secret");
        assertTrue(prompt.isFinishing());
        // After the right password, the locked package is launched and AppMonitorService is
        // started.
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(AppMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theStartUpPadWaitsOnTheOverlaySettingsAndSetsUpTheOverlayWhenGranted() throws Exception {
        // Overlay permission is denied and the rationale flag is set. The pad first shows a
        // dialog, and its confirm button leads to the overlay settings screen.
        shadowOf(app).denyPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SYSTEM_ALERT_WINDOW, true);
        ActivityController<KeypadActivity> pad = Robolectric.buildActivity(KeypadActivity.class,
                new Intent(app, KeypadActivity.class).putExtra("pt_startup", true)).setup();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(pad.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());

        // Pausing stands in for leaving to the settings screen, and the pad must not finish on
        // that pause.
        pad.pause();
        assertFalse(pad.get().isFinishing());
        ShadowSettings.setCanDrawOverlays(true);
        // The result is RESULT_CANCELED even though permission was granted. The pad decides from
        // canDrawOverlays, not from the settings screen's result code.
        shadowOf(pad.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        pad.resume();
        assertFalse(pad.get().isFinishing());
        // A parent on custom_view shows that the overlay view was attached.
        assertNotNull(pad.get().custom_view.getParent());
    }

    @Test
    public void theStartUpPasswordPromptWaitsOnTheOverlaySettingsAndSetsUpTheOverlayWhenGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        ActivityController<PromptPasswordActivity> prompt = Robolectric.buildActivity(PromptPasswordActivity.class,
                new Intent(app, PromptPasswordActivity.class).putExtra("pt_startup", true)).setup();
        // Unlike the pad, the prompt opens the overlay settings straight away, with no dialog
        // first.
        ShadowActivity.IntentForResult settings = shadowOf(prompt.get()).getNextStartedActivityForResult();

        prompt.pause();
        assertFalse(prompt.get().isFinishing());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(prompt.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        prompt.resume();
        assertFalse(prompt.get().isFinishing());
        assertNotNull(prompt.get().custom_view.getParent());
    }

    @Test
    public void theStartUpPadDeniedOnTheOverlaySettingsClosesMainActivity() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        // The saved prefs ask for a keypad lock at start-up with PIN 1234, so MainActivity starts
        // KeypadActivity for a result.
        AppLockTest.writePasscodePrefs("false::true::1::1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<KeypadActivity> pad = Robolectric.buildActivity(KeypadActivity.class, asked.intent).setup();
        ShadowActivity.IntentForResult settings = shadowOf(pad.get()).getNextStartedActivityForResult();

        pad.pause();
        assertFalse(pad.get().isFinishing());
        // Permission is still not granted when the settings screen returns. The pad's resulting
        // answer is passed on to MainActivity, which must then close.
        shadowOf(pad.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(main).receiveResult(asked.intent, shadowOf(pad.get()).getResultCode(), shadowOf(pad.get()).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void cancellingTheStartUpPromptClosesMainActivity() throws Exception {
        AppLockTest.writePasscodePrefs("false::true::1::1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(KeypadActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertTrue(asked.intent.getBooleanExtra("pt_startup", false));

        KeypadActivity pad = Robolectric.buildActivity(KeypadActivity.class, asked.intent).setup().get();
        // Cancel is called with a null view, and the result it sets is what makes MainActivity
        // finish.
        pad.DoCancelClick(null);
        shadowOf(main).receiveResult(asked.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        assertTrue(main.isFinishing());
    }
}
