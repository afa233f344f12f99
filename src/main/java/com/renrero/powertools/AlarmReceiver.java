package com.renrero.powertools;

import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;

/**
 * The minute tick: ptService arms a repeating one-minute alarm to this receiver (explicit intent,
 * no extras), and the app's timed work runs here.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        utils.g_context = context;
        utils.get_pref_record(false, context);
        check_battery_saving(context);
        change_wallpaper(context);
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
            // The trial version uses only the first pictures ("Not all pictures are shown").
            if (!utils.b_full_version && count > 5)
                count = 5;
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
