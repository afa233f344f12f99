package com.renrero.powertools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.sun.mail.imap.IMAPStore;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Receives com.renrero.powertools.goodmorning (Good Morning's Test, and AlarmReceiver at the set
 * time) and speaks the greeting from prefs_goodmorning.txt through SpeechService: the time, the
 * date, the city and, when its email switch (field 8) is on, the number of unread INBOX messages of
 * the enabled accounts of email_accounts.txt, counted off the main thread. Weather and calendar
 * items have no source in the app and are left out.
 */
public class GoodMorningReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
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

            if (!Boolean.parseBoolean(items[8]))
            {
                speak(context, text);
                return;
            }
            new AsyncTask<String, Void, String>()
            {
                @Override
                protected String doInBackground(String... text)
                {
                    int count = 0;
                    for (String line : AlarmReceiver.read_lines("email_accounts.txt"))
                        count += count_unread(line.split("::"));
                    return text[0] + "  You have " + count + " unread emails.";
                }

                @Override
                protected void onPostExecute(String result)
                {
                    speak(context, result);
                }
            }.execute(text);
        }
        catch (Exception e)
        {
        }
    }

    static void speak(Context context, String text)
    {
        Intent speech = new Intent(context, SpeechService.class);
        speech.putExtra("speak_text", text);
        context.startService(speech);
    }

    /**
     * The unread INBOX messages of an enabled account (fields as in AlarmReceiver.check_mail_account),
     * logging in as it does; 0 when disabled or when the login fails.
     */
    static int count_unread(String[] account)
    {
        try
        {
            if (Boolean.parseBoolean(account[6]))
                return 0;
            IMAPStore imapStore = AlarmReceiver.connect_mail(account);
            int count = imapStore.getFolder("INBOX").getUnreadMessageCount();
            imapStore.close();
            return count;
        }
        catch (Exception e)
        {
            return 0;
        }
    }
}
