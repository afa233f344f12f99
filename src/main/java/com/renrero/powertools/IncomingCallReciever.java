/*
 * Handles phone-state, outgoing-call and shake broadcasts so it can block, answer or record calls.
 * When a call rings, it mutes the ring stream and reads the incoming number. It then checks the
 * number against text files under utils.s_app_folder_path: a blocker list, a preferences line for
 * unknown, not-in-contacts and do-not-call callers, and a do-not-call list. A match either ends
 * the call through the hidden ITelephony interface or opens AcceptCallActivity after a delay. On
 * off-hook it may start a MediaRecorder, at once or after a dialog; on idle it stops the recording
 * and may post a notification. State that must survive from one broadcast to the next is kept in
 * static fields.
 */
package com.renrero.powertools;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingCallReciever extends BroadcastReceiver {

    /**
     * Blocker entries whose match field is 0 must equal the incoming number exactly.
     */
    static final int ID_MATCH_WHOLE_NUMBER = 0;
    static final int ID_PHONE_DO_NOT_CALL_LIST = 2;
    /**
     * Action codes for do_phone_action: 0 hangs up, 1 answers. Preference values are stored one
     * higher, so 0 there means no action.
     */
    static final int ID_PHONE_HANGUP = 0;
    /**
     * Added to an entry's match count to give the number of trailing digits compared, so a match
     * count of 2 compares the last 6 digits.
     */
    static final int ID_PHONE_MATCH_START_POSITION = 4;
    /**
     * Selectors for get_caller_blocker_prefs; 0, 1 and 2 read fields 1, 2 and 3 of the preferences
     * line.
     */
    static final int ID_PHONE_NO_CALLERID = 0;
    static final int ID_PHONE_NOT_IN_CONTACTS = 1;
    static final int ID_PHONE_PICKUP = 1;

    /**
     * Set once the incoming number has been dealt with, so repeated RINGING broadcasts skip the
     * lookup; it is cleared on idle or off-hook.
     */
    static boolean b_got_number = false;
    static boolean b_call_handled = false;
    static boolean b_is_recording = false;
    static boolean b_was_ringing = false;
    static boolean is_muted = false;
    static boolean b_vibrate = false;
    /**
     * Overwritten by is_blocked from the delay field of the matching entry, and by
     * get_caller_blocker_prefs from field 4 of the preferences line.
     */
    public static int i_hangup_delay = 5;
    /**
     * Filled from the dialled number on outgoing calls or from the digits of the incoming number,
     * then used in recording file names and notifications. It becomes "unknown" when empty at
     * off-hook and is cleared on idle.
     */
    static String s_phone_number = "";
    /**
     * Static, so the idle broadcast, which may reach a different receiver instance, can stop the
     * recorder that the off-hook broadcast started.
     */
    private static MediaRecorder recorder = null;

    /**
     * Context of the most recent broadcast, used by the helpers and by the delayed runnables and
     * timer tasks.
     */
    static Context g_context;
    private static final String TAG = "Phone call";
    private static String mLastState;

    /**
     * Cancelled by Task when it runs, which ends the timer's thread.
     */
    Timer timer =  new Timer();

    static boolean b_speakerphone = false;
    static boolean b_callrecorder_notification = false;
    /**
     * Read from prefs_callrecorder.txt. At off-hook, 1 records at once, 2 asks through the dialog
     * first, and any other value skips recording.
     */
    static int i_callrecorder_mode = 0;
    /**
     * Index into both output_formats and file_exts, so 0 gives THREE_GPP with .3gp and 1 gives
     * MPEG_4 with .mp4.
     */
    static int i_callrecorder_format = 0;
    /**
     * Created on the first off-hook that needs it and reused afterwards, so a dialog already
     * showing is not stacked again.
     */
    static Dialog callrecorder_dialog = null;

    /**
     * Kept in step with file_exts; the same index picks the container and its extension.
     */
    private int[] output_formats = {
            MediaRecorder.OutputFormat.THREE_GPP,
            MediaRecorder.OutputFormat.MPEG_4 };

    /**
     * An instance field, so the static extension constants declared below are already set when
     * this initializer runs.
     */
    private String[] file_exts = {
            AUDIO_RECORDER_FILE_EXT_3GP,
            AUDIO_RECORDER_FILE_EXT_MP4};

    private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
    private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";

    /**
     * Registered on each new recorder; the errors and info events it receives are not acted on.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
        }
    };

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
        }
    };

    @Override
    public void onReceive(Context context, Intent intent)
    {

        // Returns before g_context is touched, so the context from an earlier broadcast stays in
        // place.
        if(intent == null) {
            return;
        }

        // Must be set before any helper runs, because they all read g_context rather than taking a
        // context argument.
        g_context = context;

        try {
            String action = intent.getAction();
            // The shake broadcast stops the LED and hangs up only while the phone is ringing and
            // utils.get_shake_prefs(1) is true. It then returns whatever the call state, so a
            // shake never reaches the phone-state handling. If it throws, the exception is
            // swallowed and handling continues in the block below.
            if(action != null && action.equals("renrero.powertools.event.SHAKED")) {
                utils.stopLED();
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int i_call_state=telephonyManager.getCallState();

                if(i_call_state == TelephonyManager.CALL_STATE_RINGING) {

                    if(utils.get_shake_prefs(1)) {
                        utils.get_pref_record(false, context);
                        utils.write_log("onReceive() shaked: do_phone_action()");
                        do_phone_action(ID_PHONE_HANGUP);
                    }
                }
                return;
            }
        } catch(Exception e){}

        try {
            // Null for broadcasts that carry no state extra; the state check below returns before
            // phone_state is compared.
            String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            utils.get_pref_record(false, context);
            utils.write_log("incoming phone state: " + phone_state);

            // Every later step, outgoing-call capture included, runs only when the default
            // ringtone string starts with utils.s_default_mp3.
            if(!utils.get_default_ringtone(g_context).startsWith(utils.s_default_mp3)) {
                return;
            }

            // The dialled number is saved so that a recording started at off-hook is named after
            // it.
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                s_phone_number = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                return;
            }

            // Shake and outgoing-call broadcasts carry no state; they are handled above.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if(state == null) {
                return;
            }

            // The last state is static because the system creates a new receiver for every broadcast.
            // A broadcast whose state matches the previous one is dropped here.
            if(!state.equals(mLastState)) {
                mLastState = state;
            } else {
                return;
            }

            // Handling continues only when utils.s_temp_v is set and equals utils.s_tag_1.
            if(utils.s_temp_v == null || utils.s_temp_v.isEmpty()) {
                return;
            }

            if(utils.s_temp_v.equals(utils.s_tag_1)) {

                // Only PHONE_STATE broadcasts reach the call logic; the extra state check guards
                // against other actions.
                if(!intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                    return;
                }

                // Idle and off-hook both end the ringing phase, so the ring stream is unmuted and
                // the per-call flags are cleared; the next RINGING starts with a fresh mute and
                // lookup.
                if ((phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) || (phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))) {
                    do_revert_ring_mode();
                    b_call_handled = false;
                    b_vibrate = false;
                    b_got_number = false;

                    if (phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                        // Guards against starting a second recorder on the same call.
                        if (!b_is_recording) {

                            if(callrecorder_dialog == null) {
                                callrecorder_dialog = new Dialog(g_context, R.style.DialogSlideAnim);
                            }

                            // Preferences are reread on every call, so changes apply to the next
                            // call without a restart.
                            get_call_recorder_prefs();

                            if(s_phone_number.isEmpty()) {
                                s_phone_number = "unknown";
                            }

                            // The dialog shows s_phone_number as its description, and its OK
                            // button starts the recorder.
                            if(i_callrecorder_mode == 2) {
                                prompt_user_for_record("Do you wish to record this call?", s_phone_number);
                            } else if(i_callrecorder_mode == 1) {
                                start_voice_recorder();
                            }
                        }
                    } else {
                        // The speakerphone is switched off before the recorder stops, but only if
                        // it was enabled for this recording.
                        if(b_is_recording) {
                            if(b_speakerphone) {
                                turn_on_off_speakerphone(false);
                            }

                            // stop, reset and release must run in this order; the released object
                            // cannot be reused, so start_voice_recorder builds a new one each
                            // time.
                            recorder.stop();
                            recorder.reset();   // You can reuse the object by going back to setAudioSource() step
                            recorder.release(); // Now the object cannot be reused
                            b_is_recording = false;
                            b_was_ringing = false;

                            if (b_callrecorder_notification) {
                                // The notification id is taken from utils.get_random(1000, 2000),
                                // and the text is the caller's number.
                                utils.show_notifiation(g_context, utils.get_random(1000, 2000), "New call recording.", s_phone_number, R.drawable.ic_call_recording_32x32, "call_recording");
                            }
                        }
                        // The call is over, so the next call does not take this caller's number.
                        s_phone_number = "";
                    }
                } else if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                    // Cleared when a recording stops or when an exception is caught below.
                    b_was_ringing = true;

                    // is_muted and b_call_handled make the mute happen once per call. API 23 and
                    // later use adjustStreamVolume with ADJUST_MUTE; older releases use
                    // setStreamMute.
                    if (!is_muted && !b_call_handled) {
                        is_muted = true;
                        b_call_handled = true;
                        AudioManager audio = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                        } else {
                            audio.setStreamMute(AudioManager.STREAM_RING, true);
                        }

                    }

                    if (!b_got_number) {
                        String phoneNumber = intent.getStringExtra("incoming_number");

                        // A missing number reads field 1 of the blocker preferences. A value n
                        // greater than 0 runs action n-1, so 1 hangs up and 2 answers, and the
                        // ring stays muted until idle or off-hook. A value of 0, or -1 when the
                        // file is unreadable, marks the number as handled and unmutes.
                        if(phoneNumber == null || phoneNumber.isEmpty()) {
                            utils.write_log("incoming call: unknown/private call");

                            int i_action = get_caller_blocker_prefs(ID_PHONE_NO_CALLERID);
                            if (i_action > 0) {
                                utils.write_log("incoming call: applying action for unknown/private call. " + (i_action - 1));
                                do_phone_action(i_action - 1);

                            } else {
                                b_got_number = true;
                                do_revert_ring_mode();
                            }

                            return;
                        }

                        utils.write_log("incoming phone number: " + phoneNumber);

                        b_got_number = true;

                        // The number is reduced to digits so it compares directly with the
                        // digit-only entries of the blocker list.
                        s_phone_number = utils.stripNonDigits(phoneNumber);

                        // Returns the action type of the last matching blocker entry, or -1 when
                        // none matches.
                        int i_res = is_blocked(s_phone_number);
                        b_got_number = false;

                        // Unlisted callers are checked against contacts first and the do-not-call
                        // list second; the first rule that fires acts and returns, so the ring
                        // stays muted until idle or off-hook.
                        if(i_res == -1) {
                            utils.write_log("caller is not filtered.  Checking not in contacts.");
                            boolean b_ok = false;
                            int i_action = get_caller_blocker_prefs(ID_PHONE_NOT_IN_CONTACTS);
                            if (i_action > 0) {
                                // The contacts lookup runs only when a not-in-contacts action is
                                // configured.
                                if (utils.is_contact_exist(g_context, utils.stripNonDigits(phoneNumber)) == false) {
                                    b_ok = true;
                                    utils.write_log("incoming phone number: caller not in contacts: action: " + (i_action - 1));
                                    do_phone_action(i_action - 1);
                                    return;
                                }
                            }

                            if (!b_ok) {
                                utils.write_log("Checking do not call list");
                                i_action = get_caller_blocker_prefs(ID_PHONE_DO_NOT_CALL_LIST);
                                if (i_action > 0) {
                                    if (is_do_not_call_list(utils.stripNonDigits(phoneNumber)) == true) {
                                        utils.write_log("incoming phone number: do not call list: action: " + (i_action - 1));
                                        do_phone_action(i_action - 1);
                                        return;
                                    }
                                }
                            }
                        } else {
                            // An entry's type is used as the action code directly, with no
                            // minus-one offset, so type 0 hangs up and type 1 answers.
                            do_phone_action(i_res);
                        }
                        // Reached after a blocker-list action or when no rule fired, so the ring
                        // is restored in both cases.
                        do_revert_ring_mode();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure clears the recording flags; the recorder object itself is left untouched
            // here.
            b_is_recording = false;
            b_was_ringing = false;
            utils.write_log("IncomingCall Receiver: Err: " + e.getMessage());
        }
    }

    /**
     * Codes other than hangup and pickup do nothing. Pickup is delayed 3 seconds through a Handler
     * created on the receiving thread, then starts AcceptCallActivity in a new, cleared task kept
     * out of recents.
     */
    void do_phone_action(int i_action) {
        if(i_action == ID_PHONE_HANGUP){   // Hangup
            utils.write_log("do_phone_action(): hangup");
            hangup_call();
        } else if(i_action == ID_PHONE_PICKUP){   // pickup
            utils.write_log("incoming phone number: pickup caller");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(g_context, AcceptCallActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        g_context.startActivity(intent);
                    } catch(Exception e) {}
                }
            }, 3000);
        }
    }

    /**
     * Cancels its owning timer before hanging up, so the timer's thread ends once the task has
     * run.
     */
    class Task extends TimerTask {
        public void run() {
            timer.cancel();
            utils.write_log("TimerTask(): hangup");
            hangup_call();
        }
    }

    /**
     * Calls the hidden getITelephony method by reflection and then endCall on the result. Any
     * failure is swallowed, so the call keeps ringing and nothing is logged.
     */
    void hangup_call()
    {
        utils.write_log("incoming call: rejecting caller");
        try {
            TelephonyManager telephonyManager = (TelephonyManager) g_context.getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> clazz = Class.forName(telephonyManager.getClass().getName());
            Method method = clazz.getDeclaredMethod("getITelephony");
            method.setAccessible(true);
            ITelephony telephonyService = (ITelephony) method.invoke(telephonyManager);
            telephonyService.endCall();

            // b_vibrate comes from the matching blocker entry and is cleared after one 1-second
            // vibration, so each match vibrates at most once.
            if(b_vibrate) {
                Vibrator v = (Vibrator)g_context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(1000);
                b_vibrate = false;
            }
        } catch (Exception ex) {}
    }

    /**
     * Unmutes only if this class muted the ring, so repeated calls, and calls when nothing was
     * muted, change nothing.
     */
    void do_revert_ring_mode() {
        if (is_muted) {
            utils.write_log("incoming call: unmute audio");
            is_muted = false;
            AudioManager audio = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                audio.setStreamMute(AudioManager.STREAM_RING, false);
            }
        }
    }

    /**
     * Each line of call_blocker.txt is "::"-separated. Field 1 holds space-separated numbers, 2
     * the action type, 3 the hangup delay, 4 the match count, 5 vibrate and 6 a disabled flag.
     * Reading stops at end of file or at the first empty line. A parse error ends the scan, but
     * the action found so far is kept.
     */
    private int is_blocked(String incoming_number) {
        String inName = utils.s_app_folder_path + "/call_blocker.txt";

        int i_action = -1;
        String line;
        String[] items;
        String[] numbers;
        String number;
        String match_number;

        File infile = new File(inName);

        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            line = in.readLine();
            int i_type;
            int i_match;
            int start_pos;

            while ((line != null) && !line.isEmpty()) {
                items = line.split("::");

                if (items.length > 0) {
                    // Entries whose field 6 parses as true are skipped.
                    if (!Boolean.parseBoolean(items[6])) {
                        numbers = items[1].split(" ");
                        i_type = Integer.parseInt(items[2]);
                        i_match = Integer.parseInt(items[4]);

                        // The break below leaves only this entry's numbers, so later lines are
                        // still read and the last matching entry decides the action.
                        int i;
                        for (i = 0; i < numbers.length; i++) {
                            number = numbers[i];
                            // "*123" matches numbers ending in 123, and "555*" matches numbers
                            // starting with 555. Both are compared on their digits only.
                            if (number.startsWith("*")) {
                                number = utils.stripNonDigits(numbers[i]);
                                if (incoming_number.endsWith(number)) {
                                    i_action = i_type;
                                    break;
                                }
                            } else if (number.endsWith("*")) {
                                number = utils.stripNonDigits(numbers[i]);
                                if (incoming_number.startsWith(number)) {
                                    i_action = i_type;
                                    break;
                                }
                            } else if (i_match == ID_MATCH_WHOLE_NUMBER) {
                                number = utils.stripNonDigits(numbers[i]);
                                if (incoming_number.equals(number)) {
                                    i_action = i_type;
                                    break;
                                }
                            } else {
                                number = utils.stripNonDigits(numbers[i]);
                                // For entry 5551234567 with match count 2, start_pos is 10 - 6 =
                                // 4, so any incoming number ending in 234567 matches. An entry
                                // shorter than count + 4 digits is compared whole.
                                start_pos = number.length() - (i_match + ID_PHONE_MATCH_START_POSITION);
                                if (start_pos < 0) {
                                    start_pos = 0;
                                }
                                match_number = number.substring(start_pos);
                                if (incoming_number.endsWith(match_number)) {
                                    i_action = i_type;
                                    break;
                                }
                            }
                        }
                        // Only the matching entry's delay and vibrate apply.
                        if (i < numbers.length) {
                            i_hangup_delay = Integer.parseInt(items[3]);
                            b_vibrate = Boolean.parseBoolean(items[5]);
                        }
                    }
                }

                line = in.readLine();
            }
            in.close();
        } catch (Exception e) {}

        return i_action;
    }

    /**
     * Only the first line of prefs_callblocker.txt is read. As a side effect it sets
     * i_hangup_delay from field 4, whichever selector is passed. It returns -1 when the file is
     * missing, empty or cannot be parsed.
     */
    private int get_caller_blocker_prefs(int i_which) {
        String inName = utils.s_app_folder_path + "/prefs_callblocker.txt";

        File infile;
        InputStream instream;
        BufferedReader in;
        int i_action = -1;
        String line;

        infile = new File(inName);
        try {
            instream = new FileInputStream(infile);

            in = new BufferedReader(new InputStreamReader(instream));
            line = in.readLine();

            String[] items;

            if (line != null) {
                if(!line.isEmpty()) {
                    items = line.split("::");
                    if (items.length > 0) {
                        if (i_which == ID_PHONE_NO_CALLERID) {
                            i_action = Integer.parseInt(items[1]);
                        } else if (i_which == ID_PHONE_NOT_IN_CONTACTS) {
                            i_action = Integer.parseInt(items[2]);
                        } else if (i_which == ID_PHONE_DO_NOT_CALL_LIST) {
                            i_action = Integer.parseInt(items[3]);
                        }

                        i_hangup_delay = Integer.parseInt(items[4]);
                    }
                }
            }
            in.close();
        } catch (Exception e) {}

        return i_action;
    }

    /**
     * Each line of do_not_call_list.txt is a suffix compared against the digit-only number as
     * written, so a line containing non-digits never matches. Reading stops at the first empty
     * line.
     */
    private boolean is_do_not_call_list(String incoming_number) {
        String inName = utils.s_app_folder_path + "/do_not_call_list.txt";

        boolean is_blocked = false;
        String line;

        File infile = new File(inName);
        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            line = in.readLine();

            while ((line != null) && !line.isEmpty()) {
                if(incoming_number.endsWith(line)) {
                    is_blocked = true;
                    break;
                }
                line = in.readLine();
            }
            in.close();
        } catch (Exception e) { }

        return is_blocked;
    }

    /**
     * While ringing, it sends a simulated headset-button release as an ordered broadcast
     * restricted to CALL_PRIVILEGED holders. It then sends a headset-plugged broadcast to
     * registered receivers only. The final log line is written whatever the state.
     */
    public void answerPhoneHeadsethook(Context context, Intent intent) {
        String phoneNumber = "";
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)){
            phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            Log.d(TAG, "Incoming call from: " +phoneNumber);

            //For HeadSetHook
            Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            try {
                context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
                Log.d(TAG, "ACTION_MEDIA_BUTTON broadcasted...");
            } catch (Exception e) {
                Log.d(TAG, "Catch block of ACTION_MEDIA_BUTTON broadcast !");
            }
            Intent headSetPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
            headSetPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetPluggedIntent.putExtra("state", 1);
            headSetPluggedIntent.putExtra("name", "Headset");
            try {
                context.sendOrderedBroadcast(headSetPluggedIntent, null);
                Log.d(TAG, "ACTION_HEADSET_PLUG broadcasted ...");
            } catch (Exception e) {
                Log.d(TAG, "Catch block of ACTION_HEADSET_PLUG broadcast");
                Log.d(TAG, "Call Answered From Catch Block !!");
            }
            Log.d(TAG, "Answered incoming call from: " +phoneNumber);
        }
        Log.d(TAG, "Call Answered using headsethook");
    }

    /**
     * The file goes to VoiceRecordings under the app folder, named number_timestamp plus the
     * extension for i_callrecorder_format.
     */
    void start_voice_recorder() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd_hh-mm-ss");
        String date = sdf.format(new Date());

        String s_filename = utils.s_app_folder_path + "/VoiceRecordings/" + s_phone_number + "_"+ date + file_exts[i_callrecorder_format];

        // The same ringtone condition as in onReceive applies; if it fails, no recorder is created
        // and the flags stay unchanged.
        if(utils.get_default_ringtone(g_context).startsWith(utils.s_default_mp3)) {

            recorder = new MediaRecorder();
                // VOICE_COMMUNICATION is the source and AMR_NB the encoder for both containers;
                // only the container follows the format preference.
                recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                recorder.setOutputFormat(output_formats[i_callrecorder_format]);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(s_filename);
                recorder.setOnErrorListener(errorListener);
                recorder.setOnInfoListener(infoListener);
                b_is_recording = true;

                try {
                    recorder.prepare();
                    recorder.start();   // Recording is now started
                    // The speakerphone is switched on one second after recording starts, by
                    // SpeakPhoneTask on a separate local Timer.
                    if(b_speakerphone) {
                        Timer timer = new Timer();
                        timer.schedule(new SpeakPhoneTask(), 1 * 1000);
                    }
                } catch (IllegalStateException e) {
                    utils.write_log("start voice recorder State ERR: " + e.getMessage());
                } catch (IOException e) {
                    utils.write_log("start voice recorder ERR: " + e.getMessage());
                }
            }
    }

    /**
     * Enabling switches the mode to MODE_IN_CALL around setSpeakerphoneOn and then back to
     * MODE_NORMAL. Disabling only turns the speaker off.
     */
    void turn_on_off_speakerphone(boolean b_enable) {
        AudioManager audio;
        audio = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);
        if(b_enable) {
            audio.setMode(AudioManager.MODE_IN_CALL);
            audio.setSpeakerphoneOn(true);
            audio.setMode(AudioManager.MODE_NORMAL);
        } else {
            audio.setSpeakerphoneOn(false);
        }
    }

    /**
     * Runs on the Timer's thread. It cancels itself first so it cannot run again, then enables the
     * speaker.
     */
    class SpeakPhoneTask extends TimerTask {
        public void run() {
            cancel();
            turn_on_off_speakerphone(true);
        }
    }

    /**
     * Reads the first line of prefs_callrecorder.txt: field 1 is the mode, 2 the format index, 3
     * speakerphone and 4 notification. On a read or parse failure, the static values keep whatever
     * was set before.
     */
    private boolean get_call_recorder_prefs() {
        String inName = utils.s_app_folder_path + "/prefs_callrecorder.txt";

        boolean ret_ok = false;
        String line;

        File infile = new File(inName);

        try
        {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            line = in.readLine();

            String[] items;

            if(line != null) {
                if(!line.isEmpty()) {
                    items = line.split("::");
                    if(items.length > 0) {
                        ret_ok = true;
                        i_callrecorder_mode = Integer.parseInt(items[1]);
                        i_callrecorder_format = Integer.parseInt(items[2]);
                        b_speakerphone = Boolean.parseBoolean(items[3]);
                        b_callrecorder_notification = Boolean.parseBoolean(items[4]);
                    }
                }
            }

            in.close();
        } catch(Exception e){}

        return ret_ok;
    }

    /**
     * Does nothing while the dialog is already showing. Otherwise it fills the title and
     * description, wires OK to dismiss and start recording and Cancel to dismiss only, then shows
     * the dialog.
     */
    void prompt_user_for_record(String title, String descr)
    {
        if(!callrecorder_dialog.isShowing()){
            callrecorder_dialog.setContentView(R.layout.layout_intent_record_call);
            callrecorder_dialog.setTitle("Power Tools");
            // A receiver context has no activity window, so the dialog is given a system-alert
            // window type in order to appear over the call screen.
            callrecorder_dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            TextView text = (TextView)callrecorder_dialog.findViewById(R.id.txt_msg_title);
            text.setText(title);
            TextView desc = (TextView)callrecorder_dialog.findViewById(R.id.txt_msg_descr);
            desc.setText(descr);

            Button dialogButton = (Button) callrecorder_dialog.findViewById(R.id.but_ok);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callrecorder_dialog.dismiss();
                    start_voice_recorder();
                }
            });

            Button dialogCancelButton = (Button) callrecorder_dialog.findViewById(R.id.but_cancel);
            dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callrecorder_dialog.dismiss();
                }
            });

            callrecorder_dialog.show();
        }
    }
}
