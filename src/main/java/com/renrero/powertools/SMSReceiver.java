/*
 * Checks each incoming SMS against the filters in sms_blocker.txt. A matching block filter logs
 * the text and deletes it from the inbox. A matching ringtone filter plays its tone with repeats,
 * optional vibration and an optional LED profile. Unblocked texts can be queued for SpeechService.
 * check_sms_db leaves the matched filter's settings in static fields, and start_player and the
 * player's completion listener read them later. The MediaPlayer and the context are static so they
 * are still there after onReceive returns.
 */
package com.renrero.powertools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SMSReceiver extends BroadcastReceiver implements AccelerometerListener {

    static Vibrator myVibrator;
    /**
     * Context of the latest broadcast, used later by start_player, check_sms_db's LED step and
     * onShake.
     */
    static Context g_context;

    /**
     * Values of a filter's type field (field 3).
     */
    static final int ID_SMS_BLOCK_NUMBER = 0;
    static final int ID_SMS_BLOCK_KEYWORD = 1;
    static final int ID_SMS_RINGTONE = 2;

    /**
     * Values of a filter's match field (field 4) for keyword checks.
     */
    static final int ID_MATCH_WHOLE_WORD = 0;
    static final int ID_MATCH_OCCURENCE = 1;

    /**
     * check_sms_db overwrites these for each enabled filter it reads and stops at a match, so
     * afterwards they hold the matching filter's values.
     */
    static String s_orignal_name = "";
    static String s_keyword = "";
    static String s_phone = "";
    static String s_filter_name = "";

    static String s_ringtone = "default";
    static String s_led_profile = "";
    static int i_type = 0;
    static int i_match = 0;
    static int i_ringtone_type = 0;
    static int i_ringtone_repeat = 0;
    /**
     * Counts repeats already played for the current message; reset to 0 per message and by
     * done_ringtone.
     */
    static int i_ringtone_repeat_counter = 0;
    static boolean b_vibrate = false;
    static boolean b_disable = false;
    static boolean b_play_ringtone = false;
    static boolean b_playing_ringtone = false;

    static AsyncTask ledTask = null;

    /**
     * One player shared by all broadcasts. It is created on the first ringtone match, and its
     * completion listener is attached only then.
     */
    static MediaPlayer myMediaPlayer = null;
    static int i_ringtone_mode;
    static Sensor myProximitySensor;
    static SensorManager mySensorManager = null;

    public void onReceive(Context context, Intent intent) {

        g_context = context;
        utils.get_pref_record(false, context);

        // A long text arrives in parts: their bodies are joined, the sender is the first part's.
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // With no decoded parts there is nothing to check, delete or speak.
        if (messages == null || messages.length == 0)
            return;
        String s_phone_number = messages[0].getOriginatingAddress();
        String s_message = "";
        for (SmsMessage message : messages)
            s_message += message.getMessageBody();

        // Filter numbers are compared as digits and keywords in lower case.
        if (check_sms_db(utils.stripNonDigits(s_phone_number), s_message.toLowerCase())) {
            // A match from a number or keyword block filter is logged and deleted, and the speech
            // step below is skipped.
            if (!b_play_ringtone) {
                delete_sms(context, s_phone_number, s_message);
                return;
            }
            if (myMediaPlayer == null) {
                myMediaPlayer = new MediaPlayer();
                myMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Repeat "Once" plays the tone twice.
                        if (i_ringtone_repeat_counter < utils.i_ringtone_repeat_times[i_ringtone_repeat]) {
                            // With a repeat count of 2 the tone plays three times: the counter
                            // goes 0 to 1 to 2, and the third completion calls done_ringtone.
                            i_ringtone_repeat_counter++;
                            start_player();
                        } else {
                            done_ringtone();
                        }
                    }
                });
            }
            // The ringer mode is read once per message, so every repeat follows the mode at
            // arrival.
            i_ringtone_mode = get_ringtone_mode();
            // Restarting at 0 here means a new matching message restarts the repeat count, even if
            // a tone is still playing.
            i_ringtone_repeat_counter = 0;
            start_player();
        }

        // The line is spoken by SpeechService, which reads sms.txt as phone:z:message. A running
        // service goes on to the next line itself, so it is started only for a new or old file.
        if (utils.get_speech_prefs() && utils.b_enable_speaksms)
            if (utils.save_sms(s_phone_number + ":z:" + s_message))
                context.startService(new Intent(context, SpeechService.class));
    }

    /**
     * Scans the filters in file order and returns true at the first enabled one that matches the
     * digits-only sender or the lower-cased text. As side effects it sets the static filter
     * fields, sets b_play_ringtone for a ringtone match, and adds that filter's LED profile.
     */
    private boolean check_sms_db(String s_phone_number, String s_message) {

        String inName = utils.s_app_folder_path + "/sms_blocker.txt";
        String[] items;
        String[] entries;
        boolean b_ret = false;

        File infile = new File(inName);
        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));

            String line = in.readLine();

            // Cleared before the scan so a previous message's ringtone match does not carry over.
            b_play_ringtone = false;

            while (line != null && !line.isEmpty()) {
                items = line.split("::");
                if (items.length > 0) {

                    // Disabled filters are skipped before their other fields are read.
                    b_disable = Boolean.parseBoolean(items[9]);
                    if (!b_disable) {
                        s_orignal_name = items[0];
                        s_phone = items[1];
                        s_keyword = items[2];
                        i_type = Integer.parseInt(items[3]);
                        i_match = Integer.parseInt(items[4]);
                        b_vibrate = Boolean.parseBoolean(items[5]);
                        s_ringtone = items[6];
                        i_ringtone_type = Integer.parseInt(items[7]);
                        i_ringtone_repeat = Integer.parseInt(items[8]);
                        // Restores colons, which are stored as &#58 because "::" separates fields.
                        s_keyword = s_keyword.replaceAll("&#58", ":");

                        if (i_type == ID_SMS_BLOCK_NUMBER || ID_SMS_RINGTONE == i_type) {

                            // Entries are separated by spaces. "*4567" matches any sender ending
                            // in 4567, "555*" any sender starting with 555, and any other entry
                            // must equal the sender once reduced to digits, so "555-1234" matches
                            // 5551234.
                            entries = s_phone.split(" ");
                            for (int i = 0; i < entries.length; i++) {
                                String s_numbers = utils.stripNonDigits(entries[i]);                                 // strip everything except digits

                                if (entries[i].startsWith("*")) {
                                    if (s_phone_number.endsWith(s_numbers)) {
                                        b_ret = true;
                                        break;
                                    }
                                } else if (entries[i].endsWith("*")) {
                                    if (s_phone_number.startsWith(s_numbers)) {
                                        b_ret = true;
                                    }
                                } else if (s_phone_number.equals(s_numbers)) {
                                    b_ret = true;
                                    break;
                                }
                            }
                        }

                        // Keywords are checked only when no number matched. Type 2 filters are
                        // tested on both numbers and keywords.
                        if (!b_ret && (ID_SMS_BLOCK_KEYWORD == i_type || ID_SMS_RINGTONE == i_type)) {

                            // Comma-separated keywords are trimmed and lower-cased to compare with
                            // the lower-cased text.
                            entries = s_keyword.split(",");
                            for (int i = 0; i < entries.length; i++) {
                                String word = entries[i].trim().toLowerCase();
                                // In whole-word mode "win" matches "win big", "you win" and "you
                                // win!" but not "winter". In occurrence mode "winter" matches too.
                                if (i_match == ID_MATCH_WHOLE_WORD) {
                                    if (s_message.startsWith(word + " ") ||
                                            s_message.endsWith(" " + word) ||
                                            (s_message.indexOf(" " + word + " ") != -1) ||
                                            (s_message.indexOf(" " + word + ".") != -1) ||
                                            (s_message.indexOf(" " + word + ",") != -1) ||
                                            (s_message.indexOf(" " + word + ";") != -1) ||
                                            (s_message.indexOf(" " + word + "!") != -1) ||
                                            (s_message.indexOf(" " + word + "?") != -1)) {
                                        b_ret = true;
                                        break;
                                    }
                                } else if ((s_message.indexOf(word) != -1)) {
                                    b_ret = true;
                                    break;
                                }
                            }
                        }

                        if (b_ret) {
                            if (ID_SMS_RINGTONE == i_type) {
                                b_play_ringtone = true;
                                // The LED profile is an optional eleventh field, so older lines
                                // without it still work.
                                if (items.length > 10) {
                                    s_led_profile = items[10];
                                    LEDModel ledModel = utils.getLED(s_led_profile);
                                    if (ledModel != null) {
                                        LEDManager led = LEDManager.getInstance(g_context);
                                        led.addLED(ledModel);
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                line = in.readLine();
            }
            in.close();
        } catch (Exception e) {
        }
        // A missing file, a short line or a non-numeric field ends the scan, and whatever match
        // was already found is returned.
        return b_ret;
    }

    boolean delete_sms(Context context, String phone_number, String message) {

        boolean b_deleted = false;

        // The log entry is written before the inbox search, so it is kept even when no row is
        // deleted. Each "::" in the text becomes a space because "::" separates log fields.
        log_sms(phone_number + "::" + message.replace("::", " "));

        try {
            Uri uriSms = Uri.parse("content://sms/inbox");
            Cursor c = context.getContentResolver().query(uriSms,
                    new String[]{"_id", "thread_id", "address", "person", "date", "body"}, null, null, null);
            if (c != null && c.moveToFirst()) {
                do {
                    long id = c.getLong(0);
                    String address = c.getString(2);
                    String body = c.getString(5);
                    // Only the first inbox row whose address and body equal the sender and the
                    // joined text exactly is deleted.
                    if (address.equals(phone_number) && body.equals(message)) {
                        utils.write_log("onReceive SMS: message deleted ");
                        context.getContentResolver().delete(Uri.parse("content://sms"), "_id=?", new String[]{""+id});
                        b_deleted = true;
                        break;
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
        }
        return b_deleted;
    }

    /**
     * Plays the matched filter's tone once; the completion listener calls it again for repeats.
     */
    public void start_player() {

        // Silent and vibrate ringer modes skip the sound, and then no completion follows.
        // Vibration is still applied below.
        if (i_ringtone_mode == AudioManager.RINGER_MODE_NORMAL) {
            // Reset is needed before a new data source, since each repeat reuses the same player.
            myMediaPlayer.reset();
            // Ringtone type 0 plays the file path stored in the filter. Other types play the asset
            // named in utils.s_ringtones at that index.
            if (i_ringtone_type == 0) {
                try {
                    myMediaPlayer.setDataSource(s_ringtone);
                    myMediaPlayer.prepare();
                    myMediaPlayer.start();
                    b_playing_ringtone = true;
                } catch (Exception e) {
                }
            } else {
                try {
                    AssetFileDescriptor descriptor = g_context.getAssets().openFd(utils.s_ringtones[i_ringtone_type]);
                    myMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    descriptor.close();
                    myMediaPlayer.prepare();
                    myMediaPlayer.start();
                    b_playing_ringtone = true;
                } catch (Exception e) {
                }
            }
        }

        // Vibrates for one second at each start, including each repeat.
        if (b_vibrate) {
            myVibrator = (Vibrator) g_context.getSystemService(Context.VIBRATOR_SERVICE);
            myVibrator.vibrate(1000);
        }

    }

    private int get_ringtone_mode() {

        AudioManager myAudioManager = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);
        if (myAudioManager != null) {
            return myAudioManager.getRingerMode();
        }
        // Falls back to normal mode when no AudioManager is returned, so the tone still plays.
        return AudioManager.RINGER_MODE_NORMAL;
    }


    SensorEventListener proximitySensorEventListener
            = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
        }
    };




    /**
     * Ends a repeat series and frees the player's source for the next message.
     */
    private void done_ringtone() {
        i_ringtone_repeat_counter = 0;
        myMediaPlayer.reset();
        b_playing_ringtone = false;
    }

    private void log_sms(String line) {
        try {
            String s_file = utils.s_app_folder_path + "/sms_blocked_log.txt";
            // Each log line reads time::phone::text followed by CRLF.
            String time = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date());
            FileWriter fw = new FileWriter(s_file, true);
            fw.write(time + "::" + line + "\r\n");
            fw.close();
        } catch (IOException ioe) {
            ioe.getMessage();
        }
    }

    @Override
    public void onAccelerationChanged(float x, float y, float z) {
    }

    @Override
    public void onShake(float force) {
        // Uses the context saved by the latest onReceive.
        Intent intent = new Intent("renrero.powertools.event.SHAKED");
        g_context.sendBroadcast(intent);
    }

    @Override
    public void onFlip(int direction) {
    }

}
