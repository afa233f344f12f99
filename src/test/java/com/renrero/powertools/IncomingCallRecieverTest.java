/*
 * Tests the incoming-call receiver: its ringing-call path, call rejection on shake, matching of
 * numbers against the blocker and do-not-call files, contact lookup, answering then hanging up,
 * and the call-recording prompt. A custom runner is used, and a TelephonyManager shadow replaces
 * the telephony interface so that each ended call only increments a counter. The receiver keeps
 * its state in static fields, so setUp resets them and points the files folder at the
 * application's before each test. Private reader methods are reached by reflection through call().
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

@RunWith(PhoneTestRunner.class)
@Config(shadows = IncomingCallRecieverTest.ShadowPhone.class)
public class IncomingCallRecieverTest {

    /**
     * Shared by every ITelephony the shadow returns and reset to zero in setUp, so it counts calls
     * ended within one test.
     */
    static int ended;

    /** The phone service: counts the calls it ends. */
    @Implements(TelephonyManager.class)
    public static class ShadowPhone extends ShadowTelephonyManager {
        @Implementation
        protected static ITelephony getITelephony() {
            // A new object is returned on each lookup, but all of them increment the same counter.
            return new ITelephony() {
                public boolean endCall() {
                    ended++;
                    return true;
                }
            };
        }
    }

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        utils.s_app_folder_path = app.getFilesDir().getAbsolutePath();
        // The receiver's static fields keep their values between tests in the same JVM, so context
        // and flags are reset here.
        IncomingCallReciever.g_context = app;
        IncomingCallReciever.is_muted = false;
        IncomingCallReciever.b_call_handled = false;
        ended = 0;
    }

    /**
     * Writes under s_app_folder_path, so it must run after setUp has set that folder.
     */
    static void write(String name, String text) throws Exception {
        try (FileWriter w = new FileWriter(new File(utils.s_app_folder_path, name))) {
            w.write(text);
        }
    }

    /** Calls one of the receiver's private readers (String or int argument, or none). */
    static Object call(String method, Object... args) throws Exception {
        // Parameter types are inferred from the arguments: a String maps to String.class and
        // anything else to int.class, so an Integer argument finds an int parameter and is unboxed
        // by invoke.
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++)
            types[i] = args[i] instanceof String ? String.class : int.class;
        Method m = IncomingCallReciever.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        // Each call uses a fresh receiver; side effects land in static fields such as
        // i_hangup_delay and b_vibrate, which the tests read afterwards.
        return m.invoke(new IncomingCallReciever(), args);
    }

    @Test
    public void ringingCallStopsAtTheLicenceCheck() throws Exception {
        write("call_blocker.txt", "Spam::5551234::0::5::0::false::false\r\n");
        utils.load_default_mp3(app);
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING).putExtra("incoming_number", "5551234");
        // Exactly one receiver must be registered for the phone-state broadcast, or the send below
        // would not reach it.
        assertEquals(1, shadowOf(app).getReceiversForIntent(ringing).size());
        app.sendBroadcast(ringing);   // the signature and installer checks end it
        // Five seconds of main-looper time pass so that any delayed muting, hang-up or activity
        // start would have run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(IncomingCallReciever.is_muted);
        assertEquals(0, ended);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shakeRejectsARingingCall() throws Exception {
        write("prefs_shake.txt", "prefs::false::true\r\n");
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // With the phone idle, a shake ends no call.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(new Intent("renrero.powertools.event.SHAKED"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, ended);

        // Once the phone is ringing, the same shake ends exactly one call.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent("renrero.powertools.event.SHAKED"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ended);
    }

    @Test
    public void filtersPickTheActionAndTheMatchingEntrysDelay() throws Exception {
        // Across these entries, is_blocked returns the third field and stores the fourth in
        // i_hangup_delay: 5551234567 matches Whole exactly (0), a leading 1 breaks that match
        // (-1), 1800* matches by prefix (0), 61295551111 and 0295551111 share the trailing digits
        // 295551111 (1, delay 4), the entry whose last field is true is not matched (-1), and *999
        // matches by suffix (1, delay 3) with its sixth field true setting b_vibrate.
        write("call_blocker.txt", "Whole::5551234567::0::2::0::false::false\r\n"
                + "Suffix::*999::1::3::0::true::false\r\n"
                + "Prefix::1800*::0::1::0::false::false\r\n"
                + "Last7::0295551111::1::4::3::false::false\r\n"
                + "Off::4440000::1::0::0::false::true\r\n");
        assertEquals(0, call("is_blocked", "5551234567"));
        assertEquals(-1, call("is_blocked", "15551234567"));
        assertEquals(0, call("is_blocked", "18005550000"));
        assertEquals(1, call("is_blocked", "61295551111"));
        assertEquals(4, IncomingCallReciever.i_hangup_delay);
        assertEquals(-1, call("is_blocked", "4440000"));
        assertEquals(1, call("is_blocked", "0123999"));
        assertEquals(3, IncomingCallReciever.i_hangup_delay);
        assertTrue(IncomingCallReciever.b_vibrate);
    }

    @Test
    public void doNotCallListAndContactsRules() throws Exception {
        // Stored numbers match dialled numbers with extra leading digits (1 before 8885550000, 555
        // before 7770001), yet 1234 does not match 991234, and the blank line matches nothing.
        write("do_not_call_list.txt", "8885550000\r\n7770001\r\n\r\n1234\r\n");
        assertEquals(true, call("is_do_not_call_list", "18885550000"));
        assertEquals(true, call("is_do_not_call_list", "5557770001"));
        assertEquals(false, call("is_do_not_call_list", "991234"));

        // A cursor that reports one row named Alice is set only for the phone-lookup URI of
        // 5551234; the other number gets no cursor, so it is not a contact.
        BaseCursor alice = new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return "Alice"; }
            public void close() { }
        };
        shadowOf(app.getContentResolver()).setCursor(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("5551234")), alice);
        assertTrue(utils.is_contact_exist(app, "5551234"));
        assertFalse(utils.is_contact_exist(app, "5559999"));
    }

    @Test
    public void pickupAnswersThenHangsUpAfterTheDelay() {
        // Pickup starts AcceptCallActivity within three seconds of looper time.
        new IncomingCallReciever().do_phone_action(IncomingCallReciever.ID_PHONE_PICKUP);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AcceptCallActivity.class.getName(), started.getComponent().getClassName());

        IncomingCallReciever.i_hangup_delay = 2;   // "3 seconds"
        // Hang-up comes i_hangup_delay + 1 seconds after the activity starts, so a delay of 2
        // gives 3000 ms.
        AcceptCallActivity activity = Robolectric.buildActivity(AcceptCallActivity.class, started).setup().get();
        // Answering is done by a media-button broadcast, the first broadcast the activity sends.
        assertEquals(Intent.ACTION_MEDIA_BUTTON, shadowOf(app).getBroadcastIntents().get(0).getAction());
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(0, ended);
        // Reaching exactly 3000 ms ends the call once and finishes the activity.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, ended);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordingPromptShowsTheCallerAndCancelCloses() {
        // prompt_user_for_record fills in the static dialog, so it is created here with the
        // slide-animation style.
        IncomingCallReciever.callrecorder_dialog = new Dialog(app, R.style.DialogSlideAnim);
        new IncomingCallReciever().prompt_user_for_record("Do you wish to record this call?", "5551234");
        Dialog dialog = IncomingCallReciever.callrecorder_dialog;
        assertTrue(dialog.isShowing());
        // The second argument, the caller's number, appears in the description text.
        assertEquals("5551234", ((TextView) dialog.findViewById(R.id.txt_msg_descr)).getText().toString());
        // Cancel dismisses the dialog and leaves b_is_recording false.
        dialog.findViewById(R.id.but_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(IncomingCallReciever.b_is_recording);
    }
}
