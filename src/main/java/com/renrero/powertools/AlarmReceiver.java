package com.renrero.powertools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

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
        check_schedules_and_profiles(context);
        good_morning(context);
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
}
