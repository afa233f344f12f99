package com.renrero.powertools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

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
}
