package com.renrero.powertools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;

import com.sun.mail.imap.IMAPStore;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Calendar;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Receives com.renrero.powertools.goodmorning (Good Morning's Test, and AlarmReceiver at the set
 * time) and speaks the greeting from prefs_goodmorning.txt through SpeechService: the time, the
 * date, the city and, off the main thread, the items whose switches are on: the current weather
 * for the WOEID (field 6), today's and tomorrow's calendar appointments (field 7) and the number of
 * unread INBOX messages of the enabled accounts of email_accounts.txt (field 8).
 */
public class GoodMorningReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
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

            final boolean b_weather = Boolean.parseBoolean(items[6]);
            final boolean b_calendar = Boolean.parseBoolean(items[7]);
            final boolean b_gmail = Boolean.parseBoolean(items[8]);
            if (!b_weather && !b_calendar && !b_gmail)
            {
                speak(context, text);
                return;
            }
            String s_city = intent.getStringExtra("speak_city");
            final String s_woeid = s_city != null && !s_city.isEmpty() ? s_city : items[2];
            final int i_measurement = Integer.parseInt(items[3]);
            new AsyncTask<String, Void, String>()
            {
                @Override
                protected String doInBackground(String... text)
                {
                    String result = text[0];
                    if (b_weather)
                        result += get_weather(s_woeid, i_measurement);
                    if (b_calendar)
                        result += get_appointments(context, 0, "today") + get_appointments(context, 1, "tomorrow");
                    if (!b_gmail)
                        return result;
                    int count = 0;
                    for (String line : AlarmReceiver.read_lines("email_accounts.txt"))
                        count += count_unread(line.split("::"));
                    return result + "  You have " + count + " unread emails.";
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

    /**
     * "  The current temperature is 18 degrees Celsius, Partly Cloudy." from the temp and text attributes of the
     * yweather:condition element of Yahoo's YQL weather.forecast for the WOEID, asked in Celsius
     * (utils.ID_MEASUREMENT_UNIT_METRIC) or Fahrenheit; "" when the fetch or the parse fails.
     */
    static String get_weather(String s_woeid, int i_measurement)
    {
        boolean b_metric = i_measurement == utils.ID_MEASUREMENT_UNIT_METRIC;
        try
        {
            URL url = new URL("http://query.yahooapis.com/v1/public/yql?q=" + Uri.encode("select * from weather.forecast where woeid="
                    + s_woeid + " and u='" + (b_metric ? "c" : "f") + "'") + "&format=xml");
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new InputStreamReader(httpConn.getInputStream()));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG && "yweather:condition".equals(parser.getName()))
                {
                    httpConn.disconnect();
                    return "  The current temperature is " + parser.getAttributeValue(null, "temp") + " degrees " + (b_metric ? "Celsius" : "Fahrenheit")
                            + ", " + parser.getAttributeValue(null, "text") + ".";
                }
            }
            httpConn.disconnect();
        }
        catch (Exception e)
        {
        }
        return "";
    }

    /**
     * The titles and start times of the phone calendar's appointments on the day i_days after
     * today, or a short sentence when there are none; "" when the calendar can't be read.
     */
    static String get_appointments(Context context, int i_days, String s_day)
    {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, i_days);
        long begin = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, 1);
        try
        {
            Cursor cursor = CalendarContract.Instances.query(context.getContentResolver(),
                    new String[] {CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN}, begin, day.getTimeInMillis());
            String text = "";
            while (cursor.moveToNext())
                text += (text.isEmpty() ? "  Your appointments " + s_day + ": " : ", ") + cursor.getString(0) + " at "
                        + new SimpleDateFormat("h:mm a", Locale.US).format(new Date(cursor.getLong(1)));
            cursor.close();
            return text.isEmpty() ? "  You have no appointments " + s_day + "." : text + ".";
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
