package com.renrero.powertools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.sun.mail.imap.IMAPStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.search.FlagTerm;

/**
 * The minute tick: ptService arms a repeating one-minute alarm to this receiver (explicit intent,
 * no extras), and the app's timed work runs here.
 */
public class AlarmReceiver extends BroadcastReceiver {

    static long l_last_minute = -1;
    /**
     * The alarm tone that is playing; stop_alarm stops it.
     */
    static MediaPlayer m_alarm_player = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        utils.g_context = context;
        utils.get_pref_record(false, context);

        // A shake (ptService's broadcast) stops the playing alarm when Shake's setting says so.
        if ("renrero.powertools.event.SHAKED".equals(intent.getAction()))
        {
            if (utils.get_shake_prefs(0))
                stop_alarm();
            return;
        }
        check_schedules_and_profiles(context);
        good_morning(context);
        check_mail(context);
        check_battery_saving(context);
        change_wallpaper(context);
    }

    /**
     * Once Good Morning's next activation (field 9 of prefs_goodmorning.txt, in ms) has passed,
     * sends the greeting broadcast and moves the activation on by whole days.
     */
    void good_morning(Context context)
    {
        String name = utils.s_app_folder_path + "/prefs_goodmorning.txt";
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(name));
            String[] items = in.readLine().split("::");
            in.close();
            long next = Long.parseLong(items[9]);
            long now = System.currentTimeMillis();
            if (Boolean.parseBoolean(items[5]) || next > now)
                return;
            while (next <= now)
                next += TimeUnit.DAYS.toMillis(1);
            items[9] = Long.toString(next);
            FileWriter fw = new FileWriter(name, false);
            fw.write(TextUtils.join("::", items) + "\r\n");
            fw.close();

            Intent intent = new Intent("com.renrero.powertools.goodmorning");
            intent.putExtra("speak_city", items[2]);
            context.sendBroadcast(intent);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Runs the sound profiles and schedules set for this minute, and the repeats of the alarms
     * still active. A second tick in the same minute does nothing.
     */
    void check_schedules_and_profiles(Context context)
    {
        Calendar c = Calendar.getInstance();
        long l_minute = c.getTimeInMillis() / 60000;

        if (l_minute == l_last_minute)
            return;
        l_last_minute = l_minute;

        String s_now = String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        check_sound_profiles(s_now);
        check_schedules(context, c, s_now);
    }

    /**
     * Field 2 of a sound_profiles.txt line is its time, 14 its disabled flag;
     * change_custom_sound_profile checks the days.
     */
    void check_sound_profiles(String s_now)
    {
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(utils.s_app_folder_path + "/sound_profiles.txt"));
            String line = in.readLine();

            while (line != null && !line.isEmpty())
            {
                String[] items = line.split("::");

                if (items[2].equals(s_now) && !Boolean.parseBoolean(items[14]))
                    utils.change_custom_sound_profile(items[0]);

                line = in.readLine();
            }
            in.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Runs the schedules due now (field 2 the time, 9 to 15 the days Mon to Sun, 16 disabled) and
     * repeats the active alarms (18) every i_repeat_minutes[6] minutes after their time until
     * their count (17) reaches i_ringtone_repeat_times[5]. The file is rewritten when 17 or 18
     * changed.
     */
    void check_schedules(Context context, Calendar c, String s_now)
    {
        String inName = utils.s_app_folder_path + "/schedules.txt";
        ArrayList<String> lines = new ArrayList<String>();
        boolean b_changed = false;
        int i_now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // DAY_OF_WEEK runs from Sunday (1) to Saturday (7).
        int i_day = 9 + (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;

        try
        {
            BufferedReader in = new BufferedReader(new FileReader(inName));
            String line = in.readLine();

            while (line != null && !line.isEmpty())
            {
                String[] items = line.split("::");
                int i_repeat_times = utils.i_ringtone_repeat_times[Integer.parseInt(items[5])];

                if (!Boolean.parseBoolean(items[16]))
                {
                    if (items[2].equals(s_now) && Boolean.parseBoolean(items[i_day]))
                    {
                        run_schedule(context, items);

                        if (items[1].equals("0"))
                        {
                            items[17] = "0";
                            items[18] = "" + (i_repeat_times > 0);
                            b_changed = true;
                        }
                    }
                    else if (Boolean.parseBoolean(items[18]))
                    {
                        String[] time = items[2].split(":");
                        int i_elapsed = (i_now - Integer.parseInt(time[0]) * 60 - Integer.parseInt(time[1]) + 1440) % 1440;

                        if (i_elapsed % utils.i_repeat_minutes[Integer.parseInt(items[6])] == 0)
                        {
                            int i_count = Integer.parseInt(items[17]);

                            if (i_count < i_repeat_times)
                            {
                                ring_alarm(context, items);
                                items[17] = "" + (i_count + 1);
                            }
                            else
                                items[18] = "false";
                            b_changed = true;
                        }
                    }
                }
                lines.add(TextUtils.join("::", items));
                line = in.readLine();
            }
            in.close();

            if (b_changed)
            {
                PrintWriter out = new PrintWriter(new File(inName));
                for (String s : lines)
                    out.println(s);
                out.close();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Field 1 is the type, in the order of EditScheduleActivity's ID_TYPE_ values.
     */
    void run_schedule(Context context, String[] items)
    {
        try
        {
            switch (Integer.parseInt(items[1]))
            {
                case 0:
                    ring_alarm(context, items);
                    break;

                case 1:
                    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                    if (bt != null)
                    {
                        if (items[22].equals("0"))
                            bt.enable();
                        else
                            bt.disable();
                    }
                    break;

                case 2:
                    Intent app = context.getPackageManager().getLaunchIntentForPackage(items[24]);
                    if (app != null)
                        context.startActivity(app);
                    break;

                case 3:
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                            Integer.parseInt(items[25]));
                    break;

                case 4:
                    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifi.setWifiEnabled(items[21].equals("0"));
                    break;

                case 5:
                    // A wallpaper schedule keeps its picture's path in field 3.
                    WallpaperManager.getInstance(context).setBitmap(BitmapFactory.decodeFile(items[3]));
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Plays the alarm's tone (field 4: 0 the picked file in field 3, else utils.s_alarm_tones),
     * at the volume in field 8 when 7 is set, vibrates when 20 is set and, when 19 is set, shows
     * a notification that opens EditScheduleActivity to stop the alarm.
     */
    static void ring_alarm(Context context, String[] items)
    {
        stop_alarm();

        try
        {
            if (Boolean.parseBoolean(items[7]))
            {
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int max_vol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, max_vol * Integer.parseInt(items[8]) / 100, 0);
            }

            if (Boolean.parseBoolean(items[20]))
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);

            if (Boolean.parseBoolean(items[19]))
            {
                Intent intent = new Intent(context, EditScheduleActivity.class);
                intent.putExtra("schedule_name", items[0]);
                intent.putExtra("stop_alarm", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent contentIntent = PendingIntent.getActivity(context, items[0].hashCode(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                Notification n = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_alarm_clock)
                        .setContentTitle(items[0])
                        .setContentText("Tap to stop the alarm")
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .build();
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(items[0].hashCode(), n);
            }

            int i_ringtone = Integer.parseInt(items[4]);
            m_alarm_player = new MediaPlayer();
            if (i_ringtone == 0)
                m_alarm_player.setDataSource(items[3]);
            else
            {
                AssetFileDescriptor descriptor = context.getAssets().openFd(utils.s_alarm_tones[i_ringtone]);
                m_alarm_player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            m_alarm_player.prepare();
            m_alarm_player.start();
        }
        catch (Exception e)
        {
        }
    }

    static void stop_alarm()
    {
        if (m_alarm_player != null)
        {
            m_alarm_player.release();
            m_alarm_player = null;
        }
    }

    /** The minute (since the epoch) each account of email_accounts.txt was last checked, by name. */
    static HashMap<String, Long> m_last_mail_check = new HashMap<String, Long>();
    /** The UID of the newest message each account's check has seen, by name. */
    static HashMap<String, Long> m_last_mail_uid = new HashMap<String, Long>();
    static MediaPlayer m_mail_player = null;

    /**
     * The mail check runs off the main thread: each enabled account whose interval has passed
     * since its last check logs in as PrefsGMailActivity's Test does and filters its unread INBOX
     * messages.
     */
    void check_mail(final Context context)
    {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (String line : read_lines("email_accounts.txt")) {
                    check_mail_account(context, line.split("::"));
                }
                return null;
            }
        }.execute();
    }

    /**
     * Account fields: 1 name, 2 server, 3 email, 4 DES-encrypted password, 5 interval (an index of
     * utils.i_repeat_minutes), 6 disabled, 8 spam folder. A sender listed in email_exceptions.txt
     * is never filtered; otherwise the first matching filter acts on the message.
     */
    void check_mail_account(Context context, String[] account)
    {
        IMAPStore imapStore = null;
        try {
            long minute = System.currentTimeMillis() / 60000;
            Long last = m_last_mail_check.get(account[1]);
            if (Boolean.parseBoolean(account[6]) ||
                    (last != null && minute - last < utils.i_repeat_minutes[Integer.parseInt(account[5])])) {
                return;
            }
            m_last_mail_check.put(account[1], minute);

            imapStore = connect_mail(account);

            List<String> exceptions = read_lines("email_exceptions.txt");
            List<String> filters = read_lines("gmail_filters.txt");
            Folder inbox = imapStore.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            // Only the messages that came since the account's last check are new.
            Long last_uid = m_last_mail_uid.get(account[1]);
            for (Message message : inbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false))) {
                long uid = ((UIDFolder) inbox).getUID(message);
                if (last_uid != null && uid <= last_uid) {
                    continue;
                }
                m_last_mail_uid.put(account[1], uid);
                String sender = ((InternetAddress) message.getFrom()[0]).getAddress().toLowerCase();
                String subject = message.getSubject() == null ? "" : message.getSubject().toLowerCase();
                boolean b_excepted = false;
                for (String exception : exceptions) {
                    b_excepted |= Arrays.asList(exception.split("::")[1].split(",")).contains(sender);
                }
                String[] filter = b_excepted ? null : find_mail_filter(filters, sender, subject);
                if (filter == null) {
                    continue;
                }
                // Filter fields: 3 type (0 sender, 1 keyword, 2 ringtone), 5 vibrate, 6 ringtone
                // file, 7 ringtone index, 8 repeat index, 10 "Delete message" or "File to Spam".
                if (filter[3].equals("2")) {
                    play_mail_ringtone(context, filter);
                } else {
                    if (filter[10].equals("File to Spam")) {
                        inbox.copyMessages(new Message[]{message}, imapStore.getFolder(account[8]));
                    }
                    message.setFlag(Flags.Flag.DELETED, true);
                }
            }
            inbox.close(true);
        } catch (Exception e) {
        }

        try {
            if (imapStore != null) {
                imapStore.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Logs in to an email_accounts.txt line (2 server, 3 email, 4 DES-encrypted password) over
     * IMAPS, as PrefsGMailActivity's Test does.
     */
    static IMAPStore connect_mail(String[] account) throws MessagingException
    {
        Properties props = new Properties();
        props.setProperty("mail.store.protocol", "imaps");
        IMAPStore imapStore = (IMAPStore) Session.getDefaultInstance(props, null).getStore("imaps");
        imapStore.connect(account[2], account[3], utils.des_decrypt(account[4]));
        return imapStore;
    }

    /**
     * The first enabled filter of gmail_filters.txt whose senders (field 1, comma-separated)
     * include the sender, or whose keywords (field 2) appear in the subject as a whole word (field
     * 4 is 0) or anywhere; null when none does.
     */
    static String[] find_mail_filter(List<String> filters, String sender, String subject)
    {
        for (String line : filters) {
            String[] items = line.split("::");
            if (Boolean.parseBoolean(items[9])) {
                continue;
            }
            boolean b_match = false;
            if (!items[3].equals("1")) {
                for (String email : items[1].toLowerCase().split(",")) {
                    b_match |= email.trim().equals(sender);
                }
            }
            if (!items[3].equals("0") && !items[2].equals("EMPTY")) {
                for (String word : items[2].replaceAll("&#58", ":").toLowerCase().split(",")) {
                    word = word.trim();
                    if (!word.isEmpty()) {
                        b_match |= items[4].equals("0") ?
                                Pattern.compile("\\b" + Pattern.quote(word) + "\\b").matcher(subject).find() :
                                subject.contains(word);
                    }
                }
            }
            if (b_match) {
                return items;
            }
        }
        return null;
    }

    /** Plays the filter's tone, repeated utils.i_ringtone_repeat_times times, and vibrates if set. */
    static void play_mail_ringtone(Context context, String[] filter)
    {
        try {
            if (m_mail_player == null) {
                m_mail_player = new MediaPlayer();
            }
            m_mail_player.reset();
            int i_ringtone = Integer.parseInt(filter[7]);
            if (i_ringtone == 0) {
                m_mail_player.setDataSource(filter[6]);
            } else {
                AssetFileDescriptor descriptor = context.getAssets().openFd(utils.s_ringtones[i_ringtone]);
                m_mail_player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            final int[] repeats = {utils.i_ringtone_repeat_times[Integer.parseInt(filter[8])]};
            m_mail_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (repeats[0]-- > 0) {
                        mp.start();
                    }
                }
            });
            m_mail_player.prepare();
            m_mail_player.start();
        } catch (Exception e) {
        }

        if (Boolean.parseBoolean(filter[5])) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
        }
    }

    /** The lines of a file in the app folder, up to the first empty line. */
    static List<String> read_lines(String file_name)
    {
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(utils.s_app_folder_path + "/" + file_name)));
            String line = in.readLine();
            while (line != null && !line.isEmpty()) {
                lines.add(line);
                line = in.readLine();
            }
            in.close();
        } catch (Exception e) {
        }
        return lines;
    }

    /**
     * Battery saving mode: below the level and not charging, the original state goes into
     * pref_lowbattery.txt and the chosen items are turned off; on charging they are restored.
     */
    void check_battery_saving(Context context)
    {
        LowBatteryActivity.read_pref();
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
            return;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        boolean charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;

        if (charging)
        {
            if (LowBatteryActivity.b_in_saving_mode)
                LowBatteryActivity.turn_off_battery_saving_mode(context);
        }
        else if (LowBatteryActivity.b_enabled && !LowBatteryActivity.b_in_saving_mode && level <= LowBatteryActivity.i_battery)
        {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            LowBatteryActivity.b_wifi_orginal = wifi.isWifiEnabled();
            LowBatteryActivity.b_bluetooth_original = adapter != null && adapter.isEnabled();
            LowBatteryActivity.i_sound_mode = audio.getRingerMode();
            // turn_off_battery_saving_mode writes the brightness back, so it is kept as it is now.
            LowBatteryActivity.i_lcd_mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
            LowBatteryActivity.i_lcd_level = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);

            if (LowBatteryActivity.b_wifi)
                wifi.setWifiEnabled(false);
            if (LowBatteryActivity.b_bluetooth && adapter != null)
                adapter.disable();
            if (LowBatteryActivity.b_ringtone)
                audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

            LowBatteryActivity.b_in_saving_mode = true;
            LowBatteryActivity.save_pref();
        }
    }

    /**
     * Wallpaper changer: once the interval has passed since wallpaper.txt was last written, the
     * next picture of the folder becomes the wallpaper and the file is written again.
     */
    void change_wallpaper(Context context)
    {
        File file = new File(utils.s_app_folder_path + "/wallpaper.txt");
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(file));
            String[] items = in.readLine().split("::");
            in.close();
            int i_mode = Integer.parseInt(items[1]);
            int i_seq_counter = Integer.parseInt(items[4]);
            long interval = WallpaperActivity.i_interval_minutes[Integer.parseInt(items[2])] * 60000L;
            if (i_mode == 0 || System.currentTimeMillis() - file.lastModified() < interval)
                return;

            File[] pictures = new File(items[0]).listFiles(new FileFilter()
            {
                public boolean accept(File picture)
                {
                    return picture.getName().toLowerCase().matches(".*\\.(png|jpg|bmp|gif)");
                }
            });
            Arrays.sort(pictures);
            int count = pictures.length;
            if (count == 0)
                return;

            int index;
            if (i_mode == 1)
                index = utils.get_random(0, count - 1);
            else
            {
                index = i_seq_counter < count ? i_seq_counter : 0;
                i_seq_counter = index + 1;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(pictures[index].getAbsolutePath());
            WallpaperManager manager = WallpaperManager.getInstance(context);
            if (Boolean.parseBoolean(items[5]))
            {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                bitmap = Bitmap.createScaledBitmap(bitmap, metrics.widthPixels, metrics.heightPixels, true);
                manager.suggestDesiredDimensions(metrics.widthPixels, metrics.heightPixels);
            }
            manager.setBitmap(bitmap);

            items[4] = String.valueOf(i_seq_counter);
            FileWriter out = new FileWriter(file, false);
            out.write(TextUtils.join("::", items) + "\r\n");
            out.close();
        }
        catch (Exception e)
        { }
    }
}
