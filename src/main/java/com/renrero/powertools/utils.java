/*
 * Keeps app-wide settings in static fields and provides helpers for an Android app: settings are
 * loaded from "::"-delimited text files under s_app_folder_path (two of them Base64-encoded and
 * DES-encrypted) and from the default SharedPreferences, and the rest covers contacts,
 * connectivity, notifications, storage paths, sound profiles and LEDs. The file readers resolve
 * their paths against s_app_folder_path, so it must be filled first, by get_pref_record (read
 * mode) or get_powertools_prefs. g_context is set by get_pref_record, delay_geofence_update and
 * is_getting_speech, and save_uri, get_uri, change_custom_sound_profile and stopLED later use it.
 * Most readers swallow exceptions, leaving fields at their earlier values.
 */
package com.renrero.powertools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class utils{
    static final int ID_MEASUREMENT_UNIT_IMPERIAL = 1;
    static final int ID_MEASUREMENT_UNIT_METRIC = 0;
    /**
     * Values of the mode field in sound_profiles.txt as switched on by
     * change_custom_sound_profile: CUSTOM sets per-stream volumes, while NORMAL, SILENT and
     * VIBRATE set the ringer mode.
     */
    static final int ID_SOUND_PROFILE_NORMAL = 1;
    static final int ID_SOUND_PROFILE_SILENT = 2;
    static final int ID_SOUND_PROFILE_VIBRATE = 3;
    static final int ID_SOUND_PROFILE_CUSTOM = 0;
    public static final String PROX_ALERT_INTENT = "com.renrero.powertools.prox";

    /**
     * Speech defaults, kept until get_speech_prefs overwrites them from prefs_speech.txt.
     */
    static int i_speech_language = 10;
    static int i_audio_format = 23;
    static int i_speech_speed = 2;
    static int i_volume = 100;
    static String s_api_key="";
    static String s_start_time = "9:00";
    static String s_end_time = "16:00";
    static String s_default_mp3="";
    static String s_temp_v="";
    static String s_connected_wifi_bssid = "";
    static boolean b_speak_whitelist = false;
    static boolean b_speak_on_normal_mode = false;
    static boolean b_enable_speaksms = true;
    static boolean b_speak_if_known = false;
    static boolean b_mon = true;
    static boolean b_tue = true;
    static boolean b_wed = true;
    static boolean b_thu = true;
    static boolean b_fri = true;
    static boolean b_sat = true;
    static boolean b_sun = true;
    static boolean b_activate_247 = true;
    /**
     * Guard used only by get_powertools_prefs: while it is set, a second call returns false
     * without reading the file.
     */
    static boolean b_busy = false;
    static boolean b_full_version = false;
    /**
     * Filled by get_gmail_prefs from fields 1 to 3 of the decrypted prefs_gmail.txt line.
     */
    static String s_gmail_email="";
    static String s_gmail_password="";
    static String s_gmail_server="";
    static String s_gmail_spam_folder="";
    static int i_gmail_interval=5;
    /**
     * Base directory for every text file this class reads or writes. It is loaded as field 0 of
     * the SharedPreferences record in get_pref_record, or of powertools_prefs.txt in
     * get_powertools_prefs.
     */
    static String s_app_folder_path="";
    static String s_passcode="";
    static String s_tag_1="";
    /**
     * Stored as field 1 both in the SharedPreferences record and in powertools_prefs.txt.
     */
    static int i_prox_id_counter=1;
    /**
     * Loaded by get_power_tools_prefs from fields 1 and 2 of prefs_powertools.txt.
     */
    static int i_font_size = 5;
    static int i_font_type = 0;
    /**
     * Set to true by delay_geofence_update and back to false by Task ten seconds later, and saved
     * as field 2 of the SharedPreferences record each time.
     */
    static boolean b_starting_up = false;
    static boolean b_authenticated = false;
    /**
     * Read from field 7 of powertools_prefs.txt only when the line has more than seven fields.
     * Otherwise it keeps its current value.
     */
    static boolean b_v1_data_copied = false;
    static boolean b_os6_permissions_warned = false;

    /**
     * Last Context handed to get_pref_record, delay_geofence_update or is_getting_speech. It is
     * null until one of them runs, so save_uri, get_uri and change_custom_sound_profile need one
     * of those calls first, and stopLED tests it for null.
     */
    static Context g_context=null;

    static final int[] i_fontsize = {10, 11, 12, 13, 14, 15, 16, 18, 20, 22};

    /**
     * Reads or writes one "::"-joined record under key id_powertools_prefs2 in the default
     * SharedPreferences. When reading, it returns true only if a non-empty record was found, and
     * it sets the four fields in order. For example, "/sdcard/pt::3::false::true" gives path
     * "/sdcard/pt", counter 3, starting-up false and full-version true. When writing, it returns
     * true once an editor is obtained. Any exception, such as a record with fewer than four fields
     * or a non-numeric counter, returns false, and fields parsed before the failure keep their new
     * values.
     */
    public static boolean get_pref_record(boolean save, Context context)
    {
        g_context = context;
        s_tag_1 = decode_base64("");
        g_context = context;
        boolean ret = false;
        try
        {
            SharedPreferences prefs;
            String KEY = "id_powertools_prefs2";

            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if(prefs != null)
            {
                if(!save)
                {
                    String data="";
                    data = prefs.getString(KEY, "");
                    if(!data.isEmpty())
                    {
                        ret = true;
                        String[] items;

                        // The field order here must match the order the save branch builds below.
                        items = data.split("::");
                        s_app_folder_path = items[0];
                        i_prox_id_counter = Integer.parseInt(items[1]);
                        b_starting_up = Boolean.parseBoolean(items[2]);
                        b_full_version = Boolean.parseBoolean(items[3]);
                    }
                }
                else
                {
                    SharedPreferences.Editor mEdit;

                    mEdit = prefs.edit();
                    if(mEdit != null)
                    {
                        ret = true;
                        mEdit.remove(KEY);

                        // Side effect of saving: an empty s_passcode becomes "default" in memory
                        // only, because the passcode is not part of the record written below.
                        if(s_passcode.isEmpty())
                            s_passcode = "default";

                        String data = s_app_folder_path + "::" +
                                i_prox_id_counter + "::" +
                                b_starting_up + "::" +
                                b_full_version;

                        mEdit.putString(KEY, data);
                        // commit writes synchronously. ret was already set to true above, so the
                        // return value does not reflect commit's own result.
                        mEdit.commit();
                    }
                }
            }
        }
        catch(Exception e)
        {
            ret = false;
        }
        return ret;
    }
    /**
     * Parallel to s_repeat_times, with 26 entries each. The same index gives the count and its
     * label, e.g. index 11 gives 15 and "15 Times", and index 0 gives 0 and "No Repeat".
     */
    static final int[] i_ringtone_repeat_times = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 25, 30, 50,
                                                100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    static final String[] s_repeat_times = {"No Repeat", "Once", "Twice", "Three Times", "Four Times", "Five Times", "Six Times", "Seven Times",
                                            "Eight Times", "Nine Times", "10 Times", "15 Times", "20 Times", "25 Times", "30 Times", "50 Times",
                                            "100 Times", "200 Times", "300 Times", "400 Times", "500 Times", "600 Times", "700 Times", "800 Times",
                                            "900 Times", "1000 Times"};

    /**
     * Parallel to i_repeat_minutes (10 entries each), e.g. index 5 gives "Every 10 minutes" and
     * 10.
     */
    static final String[] s_repeat_minutes = {"Every minute", "Every 2 minutes", "Every 3 minutes", "Every 4 minutes",  "Every 5 minutes", "Every 10 minutes", "Every 15 minutes",
                                            "Every 30 minutes", "Every 45 minutes", "Every hour"};

    static final int[] i_colors={};
    static final int[] i_repeat_minutes={1, 2, 3, 4, 5, 10, 15, 30, 45, 60};
    /**
     * Parallel to s_font_type_bold: the same index gives the regular and the bold asset path.
     * Index 0 of both arrays holds "Default" rather than a path.
     */
    static final String[] s_font_type = {"Default", "fonts/CaviarDreams.ttf", "fonts/DancingScript.ttf",
                                                    "fonts/IDroid.otf", "fonts/Ostrich.ttf", "fonts/Quicksand.otf",
                                                    "fonts/Raleway.ttf", "fonts/Roboto.ttf", "fonts/SFCollegiate.ttf", "fonts/Titillium.otf"};
    static final String[] s_font_type_bold = {"Default", "fonts/CaviarDreams_Bold.ttf", "fonts/DancingScript_Bold.ttf",
                                                        "fonts/IDroid_Bold.otf", "fonts/Ostrich_Bold.otf", "fonts/Quicksand_Bold.otf",
                                                        "fonts/Raleway_Bold.ttf", "fonts/Roboto_Bold.ttf", "fonts/SFCollegiate_Bold.ttf", "fonts/Titillium_Bold.otf"};

    static final String[] s_alarm_tones =                          { "Tone_Silent.mp3",
                                                                    "Alarm_Antelope.m4a",
                                                                    "Alarm_Bbproalarm.m4a",
                                                                    "Alarm_Buzz.mp3",
                                                                    "Alarm_BuzzLow.mp3",
                                                                    "Alarm_Chimes.mp3",
                                                                    "",
                                                                    "Alarm_Earlyriser.m4a",
                                                                    "Alarm_Electronic.m4a",
                                                                    "Alarm_Highalert.m4a",
                                                                    "Alarm_Morning.mp3",
                                                                    "Alarm_Raining.mp3",
                                                                    "Alarm_Soft_Bells.mp3",
                                                                    "Alarm_Super.mp3",
                                                                    "Alarm_Sweet.mp3",
                                                                    "Alarm_Vintagealarm.m4a",
                                                                    "Alarm_Violin.mp3",
                                                                    "Alarm_WakeUp.mp3"
                                                                    };

    static final String[] s_ringtones =                        { "none.mp3",
                                                                    "MsgTone_bb.mp3",
                                                                    "",
                                                                    "MsgTone_best_notification.mp3",
                                                                    "MsgTone_book.mp3",
                                                                    "MsgTone_car_lock_.mp3",
                                                                    "MsgTone_echo.mp3",
                                                                    "MsgTone_haha.mp3",
                                                                    "MsgTone_horn.mp3",
                                                                    "MsgTone_kimmunicator.mp3",
                                                                    "MsgTone_message.mp3",
                                                                    "MsgTone_ping.mp3",
                                                                    "MsgTone_pop.mp3",
                                                                    "MsgTone_pranger.mp3",
                                                                    "",
                                                                    "MsgTone_spice_whistle.mp3",
                                                                    "MsgTone_tone2.mp3",
                                                                    "MsgTone_whistle2.mp3",
                                                                    "MsgTone_window.mp3",
                                                                    "Tone_birds.mp3",
                                                                    "Tone_CandyDrop.mp3",
                                                                    "Tone_cobalt.mp3",
                                                                    "Tone_cola.mp3",
                                                                    "Tone_creative.mp3",
                                                                    "Tone_Cute_sms.mp3",
                                                                    "",
                                                                    "Tone_fantastic.mp3",
                                                                    "Tone_fifaworld.mp3",
                                                                    "Tone_galaxys5.mp3",
                                                                    "",
                                                                    "Tone_lightsaber.mp3",
                                                                    "Tone_lightspeed.mp3",
                                                                    "Tone_mario_coin.mp3",
                                                                    "Tone_metalalert.mp3",
                                                                    "Tone_moonbean.mp3",
                                                                    "Tone_naruto.mp3",
                                                                    "Tone_nexun.mp3",
                                                                    "Tone_notify.mp3",
                                                                    "Tone_nudge.mp3",
                                                                    "Tone_oink_oink.mp3",
                                                                    "Tone_onthehunt.mp3",
                                                                    "Tone_Perfect.mp3",
                                                                    "Tone_pixie.mp3",
                                                                    "Tone_pizzicato.mp3",
                                                                    "Tone_sirius.mp3",
                                                                    "Tone_slove.mp3",
                                                                    "Tone_SoftDing.mp3",
                                                                    "Tone_sonar.mp3",
                                                                    "Tone_spirit.mp3",
                                                                    "Tone_sweet.mp3",
                                                                    "Tone_sword.mp3",
                                                                    "",
                                                                    "Tone_tokyodrift.mp3",
                                                                    "Tone_tweeter.mp3",
                                                                    "Tone_Twitter.mp3",
                                                                    "Tone_undertakerbell.mp3",
                                                                    "Tone_vespa_horn.mp3",
                                                                    "Tone_walle.mp3",
                                                                    "",
                                                                    "Tone_xenon.mp3",
                                                                    "",
                                                                    "",
                                                                    "Action.m4a",
                                                                    "Balance.m4a",
                                                                    "Considerate.m4a",
                                                                    "Prompt.m4a",
                                                                    "Urgent1.m4a",
                                                                    "Tone_Silent.mp3"};

    static String[] g_speech_lang = { "","","","","","","","","","","",  "","","","","","","","","","", "","","","","" };

    static String[] _audio_format = { "","","","","","","","","","","", "","","","","","","","","","", "","","","","", "","","","","", "","","","","", "","","","","", "","","","",""};

    /**
     * The body is empty, so every write_log call in this class has no effect beyond building its
     * message string.
     */
    public static void write_log(String msg)
    {
    }
    /**
     * Keeps only characters with codes 48 to 57, that is '0' to '9', in their original order. For
     * example, "+1 (555) 010-0199" becomes "15550100199". The builder is sized to the input
     * length, since the output can never be longer. A null input throws NullPointerException.
     */
    public static String stripNonDigits(
            final CharSequence input){
        final StringBuilder sb = new StringBuilder(
                input.length() /* maximum possible length */);
        for(int i = 0; i < input.length(); i++){
            final char c = input.charAt(i);
            if(c > 47 && c < 58){
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Looks the number up through the contacts PhoneLookup filter URI, with the number URI-encoded
     * so that characters such as '+' or '#' survive. It returns true only when the first matching
     * row has a non-empty display name. The cursor is closed whenever the query returns one.
     */
    public static boolean is_contact_exist(Context context, String number)
    {
          /// number is the phone number
        boolean exist = false;
        String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup.DISPLAY_NAME, "" };
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                 Uri.encode(number));
        Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
        if (cur != null) {
            if (cur.moveToFirst() && !cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)).isEmpty()) {
                exist = true;
            }
            cur.close();
        }
        return exist;
    }

    /**
     * Parses the first line of prefs_shake.txt. get_type 0 reads field 1, get_type 1 reads field
     * 2, and any other value returns false. A missing file, an empty line or too few fields also
     * gives false. Boolean.parseBoolean is true only for "true" in any letter case.
     */
    public static boolean get_shake_prefs(int get_type)
    {
        boolean ret=false;

        String inName = utils.s_app_folder_path + "/prefs_shake.txt";
        File infile = new File(inName);

        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));

            String line = in.readLine();

            if(line!=null)
            {
                if(!line.isEmpty())
                {
                    String[] items;

                    items = line.split("::");
                    if(items.length>0)
                    {

                        if(get_type == 0)
                            ret = Boolean.parseBoolean(items[1]);
                        else if(get_type == 1)
                            ret = Boolean.parseBoolean(items[2]);
                    }
                }
            }
            in.close();
        }
        catch(Exception e) {
        }
        return ret;
    }

    /**
     * Shows a warning-style dialog whose cancel button just cancels it. Any exception thrown while
     * building or showing it is swallowed, so the caller gets no sign that it failed.
     */
    public static void show_alert_message(Context context, String msg)
    {
        try {

            new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Power Tools")
                    .setContentText(msg)
                    .setConfirmText("")
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                    .show();

        }
        catch(Exception e)
        {

        }
    }

    /**
     * Reads all of powertools_prefs.txt, Base64-decodes and DES-decrypts it through des_decrypt,
     * and takes field 0 as the new s_app_folder_path and field 1 as the counter. The file is found
     * through the current s_app_folder_path, which the read may then replace. It returns false
     * only when b_busy was already set. Otherwise it returns true, even if the file is missing or
     * decryption fails; des_decrypt returns an empty string on failure, so the isEmpty check skips
     * parsing.
     */
    public static boolean get_powertools_prefs()
    {
        boolean ret= false;

        String inName = utils.s_app_folder_path + "/powertools_prefs.txt";

        if(!b_busy) {
            b_busy = true;
            try {
                File file = new File(inName);
                FileInputStream fis = new FileInputStream(file);
                // The buffer is sized from the file length and filled by one read call, so the
                // whole small file is expected to arrive in a single read.
                byte[] data = new byte[(int) file.length()];
                fis.read(data);
                fis.close();
                String line = new String(data, "UTF-8");
                line = des_decrypt(line);
                write_log("get_powertools_prefs() READ: " + line);
                if(!line.isEmpty())
                {
                    String[] items;
                    items = line.split("::");
                    if(items.length>0)
                    {
                        utils.s_app_folder_path = items[0];
                        utils.i_prox_id_counter = Integer.parseInt(items[1]);
                        if(items.length>7) {
                            b_v1_data_copied = Boolean.parseBoolean(items[7]);
                        }
                    }
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                write_log("get_pref_record() READ ERR: " + msg);
            }
            // b_busy is cleared after the catch, so an exception while reading does not leave
            // later calls locked out.
            b_busy = false;
            ret = true;
        }

        return ret;
    }
    /**
     * Posts a notification that opens MainActivity with encrypted_text in the extra "extra_tag",
     * and it is removed when tapped. Because every call uses request code 0 and
     * FLAG_UPDATE_CURRENT for the same component, all these notifications share one PendingIntent,
     * and each call replaces its extra; tapping an older notification therefore delivers the
     * newest text. Reusing an id replaces the earlier notification that has the same id.
     */
    public static void show_notifiation(Context context, int id, String title, String desc, int icon, String encrypted_text) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("extra_tag", encrypted_text);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new NotificationCompat.Builder(context)
                .setTicker("Power Tools")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(desc)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id, n);

    }
    /**
     * Saves b_starting_up as true right away, then schedules Task for 10000 ms later to clear the
     * flag and save again. Each call creates its own Timer with a background thread.
     */
    public static void delay_geofence_update(Context context)
    {
        g_context = context;
        utils.b_starting_up = true;
        get_pref_record(true, g_context);
        Timer timer = new Timer();
        timer.schedule(new Task(), 10000);
    }
    /**
     * Runs once on the Timer thread. It saves through g_context as it is at run time, which may be
     * a Context from a later call rather than the one given to delay_geofence_update.
     */
    static class Task extends TimerTask
    {
        @Override
        public void run()
        {
            cancel();
            utils.b_starting_up = false;
            get_pref_record(true, g_context);

        }
    }
    /**
     * Only PHONE_TYPE_NONE counts as "not a phone". GSM, CDMA, SIP and any other type return true.
     * An exception, such as a null TelephonyManager, returns false.
     */
    public static boolean  is_device_phone(Context context)
    {
        boolean retvalue = false;

        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int phoneType = telephonyManager.getPhoneType();

            switch (phoneType)
            {
                case (TelephonyManager.PHONE_TYPE_NONE):
                    // yes this is a pad, tablet or something like this
                    retvalue = false;
                    break;
                default:
                    // unmatched must be phone as well
                    retvalue = true;
                    break;
            }
        }
        catch(Exception e)
        {
            String msg = e.getMessage();
        }

        return retvalue;
    }
    /**
     * Reads prefs_powertools.txt, a different and plain-text file from the encrypted one read by
     * get_powertools_prefs. Field 0 is skipped. ret is set before parsing, so a bad number in
     * field 2 still returns true, with i_font_size already updated.
     */
    public static boolean get_power_tools_prefs()
    {

        boolean ret=false;
        String inName = utils.s_app_folder_path + "/prefs_powertools.txt";

        File infile = new File(inName);

        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));

            String line = in.readLine();

            if(line!=null) {
                if(!line.isEmpty())
                {
                    String[] items;

                    items = line.split("::");
                    if(items.length>0)
                    {
                        ret = true;
                        utils.i_font_size = Integer.parseInt(items[1]);
                        utils.i_font_type = Integer.parseInt(items[2]);
                    }
                }
            }
            in.close();
        }
        catch(Exception e) {
        }
        return ret;
    }
    /**
     * Both bounds are inclusive. For (5, 10), nextInt(6) yields 0 to 5, and adding 5 gives 5 to
     * 10. Equal bounds always return lowerBound. If upperBound is below lowerBound, nextInt
     * receives a value of zero or less and throws IllegalArgumentException. A new Random is
     * created on every call.
     */
    static int get_random(int lowerBound, int upperBound)
    {
        Random r = new Random();
        int i = r.nextInt((upperBound- lowerBound) + 1) + lowerBound;
        return i;
    }
    /**
     * Counts a network that is still connecting as connected. It returns false when there is no
     * active network, so getActiveNetworkInfo gives null, or when any exception occurs.
     */
    public static boolean is_internet_connected(Context context)
    {
        try
        {
            ConnectivityManager connectivityManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting())
                return true;
        }
        catch(Exception e)
        {
        }
        return false;
    }
    /**
     * Encrypts the UTF-8 bytes with DES and returns them Base64-encoded with Base64.DEFAULT, which
     * adds line breaks to the output. DESKeySpec uses the first 8 bytes of the key array. The key
     * string must match the one in des_decrypt, or decryption returns an empty string. Any failure
     * returns an empty string.
     */
    static String des_encrypt(String data)
    {
        String encryptedStr = "";

        try {
            String key = "PLACEHOLDER_DES_KEY";
            DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key2 = keyFactory.generateSecret(keySpec);

            byte[] cleartext = data.getBytes("UTF8");

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key2);
            encryptedStr = Base64.encodeToString(cipher.doFinal(cleartext), Base64.DEFAULT);

        } catch (Exception e) {
            write_log("des_encrypt() encrypting error");
        }

        return encryptedStr;
    }
    /**
     * Reverses des_encrypt. The Base64 decode runs outside the try, so malformed Base64 throws
     * IllegalArgumentException to the caller; get_powertools_prefs and get_gmail_prefs catch it in
     * their own try blocks. Key, padding or cipher errors instead return an empty string.
     */
    static String des_decrypt(String text)
    {
        String decryptedStr = "";

        byte[] data1  = Base64.decode(text, Base64.DEFAULT);


        try {
            String key = "PLACEHOLDER_DES_KEY";

            DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key2 = keyFactory.generateSecret(keySpec);

            Cipher cipher1 = Cipher.getInstance("DES");
            cipher1.init(Cipher.DECRYPT_MODE, key2);
            byte[] plainTextPwdBytes = (cipher1.doFinal(data1));
            decryptedStr = new String(plainTextPwdBytes, "UTF-8");

        } catch (Exception e) {
            String msg = e.getMessage();

        }
        return decryptedStr;
    }
    /**
     * Builds the String from the decoded bytes with the platform default charset. Malformed Base64
     * throws IllegalArgumentException.
     */
    public static String decode_base64(String data)
    {
        byte[] byteValue  = Base64.decode(data, Base64.DEFAULT);
        return new String( byteValue );
    }
    /**
     * Queries usage stats for the last 1,000,000 ms, about 16.7 minutes. An empty list is taken to
     * mean the app lacks usage-access permission, so the method returns true exactly when nothing
     * came back.
     */
    public static boolean needPermissionForBlocking(Context context){
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,  time - 1000*1000, time);
        return appList.size() <= 0;
    }
    /**
     * Returns 40 lowercase hex digits. Adding 0x100 and then dropping the first digit zero-pads
     * each byte: 0x0a becomes 0x10a, "10a" and then "0a", and 0xff becomes "1ff" and then "ff".
     */
    public static String sha1_hex(String data) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        String str = "";

        md.reset();
        byte[] buffer = data.getBytes("UTF-8");
        md.update(buffer);
        byte[] digest = md.digest();

        for (int i = 0; i < digest.length; i++) {
            str = str +
                    Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return str;
    }

    /**
     * Sets s_default_mp3 to the SHA-1 hex of the app's first signing signature in character form.
     * Any failure sets it to an empty string instead.
     */
    public static void load_default_mp3(Context context)
    {
        PackageManager pm = context.getPackageManager();

        try {
            final PackageInfo info1 = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature packageSignature = info1.signatures[0];

            s_default_mp3 = sha1_hex(packageSignature.toCharsString());
        } catch (Exception e) {
            s_default_mp3 = "";
        }
    }

    /**
     * Opens the asset whose name is Base64-decoded above and reads at most 2048 bytes in one read.
     * If at least one byte arrives, the String is built from the buffer. If the asset cannot be
     * opened, throws IOException or is empty, the decoded name itself is returned.
     */
    public static String get_default_ringtone(Context context)
    {
        AssetManager assets;
        byte[] byteValue  = Base64.decode("", Base64.DEFAULT);
        String name = new String( byteValue );

        try
        {
            assets = context.getAssets();
            InputStream myInput = assets.open(name);

            byte[] buffer = new byte[2048];

            int length = myInput.read(buffer);

            myInput.close();

            if(length > 0)
                name = new String(buffer);
        }
        catch (IOException e)
        {
        }
        return name;
    }

    /**
     * Creates a one-byte file called name inside folder. It returns true only when the file did
     * not exist and was written. An existing file or any failure gives false.
     */
    static boolean hide_folder(String folder, String name)
    {
        boolean result = false;

        try {

            File noMedia = new File(folder, name);
            if (!noMedia.exists()){
                FileOutputStream noMediaOutStream = new FileOutputStream(noMedia);
                noMediaOutStream.write(0);
                noMediaOutStream.close();
                result = true;
            }
        }
        catch(Exception e)
        {

        }
        return result;
    }
    /**
     * Stores the URI string under key "uri" through g_context, so g_context must already be set. A
     * null uri throws NullPointerException, which is not caught here.
     */
    static void save_uri(Uri uri)
    {
        SharedPreferences.Editor mEdit;
        SharedPreferences prefs;
        String KEY = "uri";

        prefs = PreferenceManager.getDefaultSharedPreferences(g_context);
        mEdit = prefs.edit();
        if(mEdit != null)
        {
            mEdit.remove(KEY);
            mEdit.putString(KEY, uri.toString());
            mEdit.commit();
        }
    }
    /**
     * Parses whatever is stored under "uri". Any exception, for example one raised through a null
     * g_context, makes it return null.
     */
    static Uri get_uri()
    {
        Uri result=null;
        try {
            String imageUriString = PreferenceManager.getDefaultSharedPreferences(g_context).getString("uri", "");
            result = Uri.parse(imageUriString);
        }
        catch(Exception e)
        {

        }
        return result;
    }
    private static final Pattern DIR_SEPORATOR = Pattern.compile("/");
    /**
     * Collects likely storage roots from the EXTERNAL_STORAGE, SECONDARY_STORAGE and
     * EMULATED_STORAGE_TARGET environment variables. A HashSet removes duplicates, so the order of
     * the returned array is not defined.
     */
    public static String[] getStorageDirectories() {
        // Final set of paths
        final Set<String> rv = new HashSet<String>();

        // Primary physical SD-CARD (not emulated)
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");

        // All Secondary SD-CARDs (all exclude primary) separated by ":"
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");

        // All Emulated SD-CARDs
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            // Device has physical external storage; use plain paths.
            if (TextUtils.isEmpty(rawExternalStorage)) {
                rv.add("/storage/sdcard0");
            } else {
                rv.add(rawExternalStorage);
            }
        } else {
            // Device has emulated storage; external storage paths should have
            // user ID in them.
            String rawUserId;
            // Before API 17 there is no per-user segment, so the emulated target is used as it is.
            if (Build.VERSION.SDK_INT < 17) {
                rawUserId = "";
            } else {
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                // For "/storage/emulated/0" the last segment is "0", which is numeric, so the path
                // added becomes EMULATED_STORAGE_TARGET + "/0". A non-numeric last segment adds
                // the bare target.
                final String[] folders = DIR_SEPORATOR.split(path);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    // The parsed value is discarded; the call only tests whether the segment is an
                    // integer.
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException e) {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            // /storage/emulated/0[1,2,...]
            if (TextUtils.isEmpty(rawUserId)) {
                rv.add(rawEmulatedStorageTarget);
            } else {
                rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }
        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // All Secondary SD-CARDs split into array
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            Collections.addAll(rv, rawSecondaryStorages);
        }

        return rv.toArray(new String[rv.size()]);
    }

    /**
     * Scales by powers of 1024 and formats the result with nf_2, returning only the number without
     * a unit. For example, 1536 gives "1.5", 500 gives "500" and 3 * 1024 * 1024 gives "3".
     * Negative input falls to the last branch and gets " Bytes" appended, e.g. -5 gives "-5
     * Bytes".
     */
    static String bytesIntoHumanReadable(float bytes) {
        float kilobyte = 1024;
        float megabyte = kilobyte * 1024;
        float gigabyte = megabyte * 1024;
        float terabyte = gigabyte * 1024;

        if ((bytes >= 0) && (bytes < kilobyte)) {
            return (int)bytes + "";

        } else if ((bytes >= kilobyte) && (bytes < megabyte)) {
            return nf_2.format(bytes / kilobyte) + "";

        } else if ((bytes >= megabyte) && (bytes < gigabyte)) {
            return nf_2.format(bytes / megabyte) + "";

        } else if ((bytes >= gigabyte) && (bytes < terabyte)) {
            return nf_2.format(bytes / gigabyte) + "";

        } else if (bytes >= terabyte) {
            return nf_2.format(bytes / terabyte) + "";

        } else {
            return (int)bytes + " Bytes";
        }
    }

    /**
     * Prints at most two fraction digits, with no grouping and no trailing zeros: 1.50 prints as
     * "1.5" and 2.0 as "2". It is static and initialized when the class loads, before any call to
     * bytesIntoHumanReadable.
     */
    private static final NumberFormat nf_2 = new DecimalFormat("###.##");

    /**
     * Parses the first line of prefs_speech.txt into the speech and schedule fields, using fields
     * 0 to 19 and skipping field 6. ret is set before parsing, so a line with fewer than 20 fields
     * returns true after updating the fields before the first missing index; the rest keep their
     * old values.
     */
    static boolean get_speech_prefs()
    {
        boolean ret=false;

        String inName = utils.s_app_folder_path + "/prefs_speech.txt";
        File infile = new File(inName);

        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));

            String line = in.readLine();

            if(line!=null) {
                if(!line.isEmpty())
                {
                    String[] items;

                    items = line.split("::");
                    if(items.length>0)
                    {
                        ret = true;
                        utils.i_speech_language = Integer.parseInt(items[0]);
                        utils.i_audio_format = Integer.parseInt(items[1]);
                        utils.i_speech_speed = Integer.parseInt(items[2]);
                        utils.b_speak_on_normal_mode = Boolean.parseBoolean(items[3]);
                        utils.b_speak_whitelist = Boolean.parseBoolean(items[4]);
                        // The literal "EMPTY" in field 5 stands for no API key.
                        if(items[5].equals("EMPTY"))
                            utils.s_api_key = "";
                        else
                            utils.s_api_key = items[5];

                        utils.b_enable_speaksms = Boolean.parseBoolean(items[7]);
                        utils.i_volume = Integer.parseInt(items[8]);
                        utils.b_mon = Boolean.parseBoolean(items[9]);
                        utils.b_tue = Boolean.parseBoolean(items[10]);
                        utils.b_wed = Boolean.parseBoolean(items[11]);
                        utils.b_thu = Boolean.parseBoolean(items[12]);
                        utils.b_fri = Boolean.parseBoolean(items[13]);
                        utils.b_sat = Boolean.parseBoolean(items[14]);
                        utils.b_sun = Boolean.parseBoolean(items[15]);
                        utils.b_speak_if_known = Boolean.parseBoolean(items[16]);
                        utils.b_activate_247 = Boolean.parseBoolean(items[17]);
                        utils.s_start_time = items[18];
                        utils.s_end_time = items[19];
                    }
                }
            }
            in.close();
        }
        catch(Exception e) {

        }
        return ret;
    }

    /**
     * Reads or writes one boolean under pt_is_getting_speech. Reading returns the stored value, or
     * false when none is stored. Writing stores is_getting_speech and returns true once an editor
     * is obtained. Any exception returns false. Both modes also set g_context.
     */
    public static boolean is_getting_speech(boolean save, boolean is_getting_speech, Context context)
    {
        g_context = context;
        boolean ret = false;
        try
        {
            SharedPreferences prefs;
            String KEY = "pt_is_getting_speech";

            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if(prefs != null)
            {
                if(!save)
                {
                    ret = prefs.getBoolean(KEY, false);
                }
                else
                {
                    SharedPreferences.Editor mEdit;

                    mEdit = prefs.edit();
                    if(mEdit != null)
                    {
                        ret = true;
                        mEdit.remove(KEY);
                        mEdit.putBoolean(KEY, is_getting_speech);
                        mEdit.commit();
                    }
                }
            }
        }
        catch(Exception e)
        {
            ret = false;
        }
        return ret;
    }
    /**
     * Appends data to sms.txt as a single line: CR and LF become spaces and CRLF is added at the
     * end. It returns true when the file did not exist or had not been modified for more than five
     * whole minutes. The age check runs before the append, because the write itself updates the
     * modification time. Only IOException is caught, so a null data throws.
     */
    public static boolean save_sms(String data)
    {
        boolean result = false;
        try {

            String file = utils.s_app_folder_path + "/sms.txt";
            File f = new File(file);
            if(f!=null)
            {
                if(!f.exists())
                {
                    result = true;
                    write_log("save_sms: new file");
                }
                else
                {
                    long system_time = System.currentTimeMillis();
                    long file_time = 0;

                    Date lastModified = new Date(f.lastModified());
                    file_time =  lastModified.getTime();

                    write_log("current time: " + system_time + " file time: " + file_time + " diff: " + (system_time - file_time));
                    // Integer division truncates to whole minutes. A gap of 5 minutes 59 seconds
                    // gives 5, which is not above 5, so false; a gap of 6 minutes gives 6, so
                    // true.
                    if(((system_time - file_time) / (60*1000)) > 5)
                    {
                        result = true;
                        write_log("save_sms: file is old. Speaking all now");
                    }
                }
                String s = data.replaceAll("\r", " ").replaceAll("\n", " ");

                FileWriter fw = new FileWriter(file, true);
                fw.write(s + "\r\n");
                fw.close();
            }
        }
        catch (IOException ioe)
        {
            String err = ioe.getMessage();
        }
        return result;
    }
    /**
     * Reads and decrypts prefs_gmail.txt and assigns fields 1 to 3, leaving field 0 unused. It
     * returns true on every path, including when reading, decrypting or parsing throws. Fields
     * assigned before an exception keep their new values.
     */
    public static boolean get_gmail_prefs()
    {
        boolean b_return = true;

        String inName = utils.s_app_folder_path + "/prefs_gmail.txt";

        try
        {
            File file = new File(inName);
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            fis.close();
            String line = new String(data, "UTF-8");
            line = utils.des_decrypt(line);
            if(!line.isEmpty())
            {
                String[] items;

                items = line.split("::");
                if(items.length>1)
                {
                    utils.s_gmail_email = items[1];
                    utils.s_gmail_password = items[2];
                    utils.i_gmail_interval = Integer.parseInt(items[3]);
                }
            }
        }
        catch(Exception e) {
            b_return = true;
        }
        return b_return;
    }

    /**
     * Formats the instant in the default time zone and locale with the given SimpleDateFormat
     * pattern, e.g. "HH:mm" for hours and minutes. An invalid pattern throws
     * IllegalArgumentException.
     */
    static String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }
    /**
     * Returns false at the first permission that is not granted. An empty list returns true.
     * Context.checkSelfPermission exists only from API 23.
     */
    public static boolean hasPermissions( Context context, @NonNull String... permissions) {
        for (String permission : permissions)
        {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones an implicit
     * startActivity could launch.
     */
    public static boolean isAppAvailable(Context ctx, Intent appIntent)
    {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> appList = packageManager.queryIntentActivities(appIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return appList.size() > 0;
    }

    /**
     * Scans sound_profiles.txt until end of file or the first blank line. The first line that
     * starts with the name plus "::" and whose day flags include today is applied, and the scan
     * stops there with true. A matching line for another day is passed over, so a later line with
     * the same name can still apply. Fields 2 and 14 are not read. Any exception, including a null
     * g_context, gives false.
     */
    public static boolean change_custom_sound_profile(String _name)
    {
        boolean ret = false;

        String inName = utils.s_app_folder_path + "/sound_profiles.txt";

        File infile = new File(inName);

        write_log("in change_sound_profile() ");

        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));

            String line = in.readLine();
            String[] items;

            while(line != null)
            {
                if(line.isEmpty())
                    break;
                else
                {
                    // The "::" suffix stops "Work" from matching a line that begins "Workday::".
                    if(line.startsWith(_name + "::"))
                    {
                        items = line.split("::");
                        int i_profile_mode = Integer.parseInt(items[1]);
                        int i_media_vol = Integer.parseInt(items[3]);
                        int i_alarm_vol = Integer.parseInt(items[4]);
                        int i_ring_vol = Integer.parseInt(items[5]);
                        int i_notification_vol = Integer.parseInt(items[6]);
                        boolean b_mon = Boolean.parseBoolean(items[7]);
                        boolean b_tue = Boolean.parseBoolean(items[8]);
                        boolean b_wed = Boolean.parseBoolean(items[9]);
                        boolean b_thr = Boolean.parseBoolean(items[10]);
                        boolean b_fri = Boolean.parseBoolean(items[11]);
                        boolean b_sat = Boolean.parseBoolean(items[12]);
                        boolean b_sun = Boolean.parseBoolean(items[13]);

                        boolean b_media = Boolean.parseBoolean(items[15]);
                        boolean b_alarm = Boolean.parseBoolean(items[16]);
                        boolean b_ringtone = Boolean.parseBoolean(items[17]);
                        boolean b_notification = Boolean.parseBoolean(items[18]);

                        Calendar c = Calendar.getInstance();
                        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                        boolean b_today = false;
                        if(b_mon && dayOfWeek == Calendar.MONDAY)
                            b_today=true;
                        else if(b_tue && dayOfWeek == Calendar.TUESDAY)
                            b_today=true;
                        else if(b_wed && dayOfWeek == Calendar.WEDNESDAY)
                            b_today=true;
                        else if(b_thr && dayOfWeek == Calendar.THURSDAY)
                            b_today=true;
                        else if(b_fri && dayOfWeek == Calendar.FRIDAY)
                            b_today=true;
                        else if(b_sat && dayOfWeek == Calendar.SATURDAY)
                            b_today=true;
                        else if(b_sun && dayOfWeek == Calendar.SUNDAY)
                            b_today=true;

                        if(b_today)
                        {
                            write_log("in change_sound_profile() change mode to: " + i_profile_mode);
                            float vol;

                            // g_context must be set. A null value throws here and the method
                            // returns false through the catch.
                            AudioManager audio = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);
                            switch(i_profile_mode)
                            {
                                case ID_SOUND_PROFILE_CUSTOM:
                                    int i_max_vol;
                                    if(b_media) {
                                        // The stored volume is a percentage of the stream maximum,
                                        // and the cast truncates. For example, 50 with a maximum
                                        // of 15 gives 7.5, so the volume is set to 7. Each stream
                                        // is changed only when its own flag is set.
                                        vol = i_media_vol / 100.0f;
                                        i_max_vol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (i_max_vol * vol), 0);
                                    }
                                    if(b_alarm) {
                                        vol = i_alarm_vol / 100.0f;
                                        i_max_vol = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                                        audio.setStreamVolume(AudioManager.STREAM_ALARM, (int) (i_max_vol * vol), 0);
                                    }
                                    if(b_ringtone) {
                                        vol = i_ring_vol / 100.0f;
                                        i_max_vol = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
                                        audio.setStreamVolume(AudioManager.STREAM_RING, (int) (i_max_vol * vol), 0);
                                    }
                                    if(b_notification) {
                                        vol = i_notification_vol / 100.0f;
                                        i_max_vol = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                                        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, (int) (i_max_vol * vol), 0);
                                    }
                                    break;
                                case ID_SOUND_PROFILE_NORMAL:
                                    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                    break;
                                case ID_SOUND_PROFILE_SILENT:
                                    audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                    break;
                                case ID_SOUND_PROFILE_VIBRATE:
                                    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                                    break;
                            }
                            // This break leaves the while loop, so the reader is still closed
                            // below.
                            ret = true;
                            break;
                        }
                    }
                }
                line = in.readLine();
            }

            in.close();
        }
        catch(Exception e) {

        }
        return ret;
    }

    /**
     * Returns a LEDModel for the first line of leds.txt that starts with the name plus "::",
     * filling name, color, delay, repeat and, when present, the custom field 4. It returns null
     * when no line matches before end of file or a blank line, or when the file is missing or a
     * number fails to parse.
     */
    public static LEDModel getLED(String _name)
    {
        String inName = utils.s_app_folder_path + "/leds.txt";

        LEDModel ledPrefs = new LEDModel();

        File infile = new File(inName);

        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));

            String line = in.readLine();
            String[] items;
            while(line != null)
            {
                if(line.isEmpty())
                    break;
                else
                {
                    if(line.startsWith(_name + "::"))
                    {
                        items = line.split("::");
                        if(items.length>0)
                        {
                            ledPrefs.mName = items[0];
                            ledPrefs.mColor = Integer.parseInt( items[1]);
                            ledPrefs.mDelay = Integer.parseInt( items[2]);
                            ledPrefs.mRepeat = Integer.parseInt( items[3]);
                            if(items.length>4)
                            {
                                ledPrefs.mCustomLed = items[4];
                            }

                            // The reader is closed here because this early return skips the close
                            // after the loop.
                            in.close();
                            return ledPrefs;
                        }
                    }
                }
                line = in.readLine();
            }

            in.close();
        }
        catch(Exception e){

        }
        return null;
    }
    /**
     * Does nothing until g_context has been set. Otherwise it calls LEDStop on the instance that
     * LEDManager.getInstance returns for g_context.
     */
    public static void stopLED()
    {
        if(g_context != null) {
            LEDManager ledManager1 = LEDManager.getInstance(g_context);
            ledManager1.LEDStop();
        }
    }
}
