package com.renrero.powertools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Receives com.renrero.powertools.goodmorning (Good Morning's Test, and AlarmReceiver at the set
 * time) and speaks the greeting from prefs_goodmorning.txt through SpeechService: the time, the
 * date and the city. Weather, calendar and email items have no source in the app and are left out.
 */
public class GoodMorningReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        utils.get_pref_record(false, context);
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(utils.s_app_folder_path + "/prefs_goodmorning.txt"));
            String[] items = in.readLine().split("::");
            in.close();

            String text = "Good morning.  It is " + new SimpleDateFormat("h:mm a, EEEE, MMMM d", Locale.US).format(new Date()) + ".";
            if (!items[1].isEmpty())
                text += "  You are in " + items[1] + ".";

            Intent speech = new Intent(context, SpeechService.class);
            speech.putExtra("speak_text", text);
            context.startService(speech);
        }
        catch (Exception e)
        {
        }
    }
}
