/*
 * Tests the good-morning greeting end to end: the preferences screen's city search and test
 * button, the alarm tick that speaks once a day, and the broadcast that builds the spoken text
 * from saved preferences, weather and calendar appointments. Each test reads and writes
 * prefs_goodmorning.txt in the application's files folder, which setUp makes the folder the code
 * under test uses. An HttpServer is started through SpeechTest before each test and stopped after
 * it. Results are checked through the last broadcast sent and the speak_text extra of the started
 * service intent.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import services.SpeechServer;

@RunWith(RobolectricTestRunner.class)
public class GoodMorningTest {

    Application app;
    File folder;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        folder = app.getFilesDir();
        // utils.s_app_folder_path is static, so it is pointed at this application's files folder
        // before every test.
        utils.s_app_folder_path = folder.getAbsolutePath();
        server = SpeechTest.startStandIns(new SpeechServer());
    }

    @After
    public void tearDown() {
        SpeechTest.stopStandIns(server);
    }

    /**
     * Returns only the first line of the preferences file; an empty file makes get(0) throw
     * IndexOutOfBoundsException.
     */
    String prefsLine() throws Exception {
        return Files.readAllLines(new File(folder, "prefs_goodmorning.txt").toPath()).get(0);
    }

    @Test
    public void typedCityListsPlacesAndTestSpeaksTheGreeting() throws Exception {
        SpeechTest.writeSpeechPrefs(folder, true, "09:00", "16:00");
        PrefsGoodMorningActivity activity = Robolectric.buildActivity(PrefsGoodMorningActivity.class).setup().get();
        // Ticking the weather box must make its options layout visible before the city field can
        // be used.
        activity.findViewById(R.id.cbox_speak_weather).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlayout_speak_weather).getVisibility());

        final AutoCompleteTextView city = activity.findViewById(R.id.edittext_city);
        city.setText("par");
        // Suggestions for the typed text arrive asynchronously, so the test polls until the
        // adapter has at least one entry.
        SpeechTest.waitFor(() -> city.getAdapter().getCount() > 0);
        // A throwaway parent lets getView inflate rows with layout parameters; rows show the place
        // followed by its WOEID.
        FrameLayout parent = new FrameLayout(activity);
        assertEquals("Paris,Ile-de-France,France WOEID 615702", ((TextView) city.getAdapter().getView(0, null, parent).findViewById(R.id.txtCityName)).getText().toString());
        assertEquals("Paris,Texas,United States WOEID 2473642", ((TextView) city.getAdapter().getView(1, null, parent).findViewById(R.id.txtCityName)).getText().toString());
        city.showDropDown();
        // Running the main looper lets the drop-down show before a row is selected from it.
        ShadowLooper.idleMainLooper();
        city.setListSelection(0);
        city.performCompletion();
        // Completing the first suggestion fills in the place name without the WOEID suffix.
        assertEquals("Paris,Ile-de-France,France", city.getText().toString());

        activity.onTestClicked(null);
        // The saved line starts with the place, its WOEID 615702 and unit 0; only this prefix is
        // checked.
        assertTrue(prefsLine(), prefsLine().startsWith("prefs::Paris,Ile-de-France,France::615702::0::"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The test click's broadcast is the most recent one sent, so the last element is taken.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("com.renrero.powertools.goodmorning", broadcast.getAction());
        assertEquals("615702", broadcast.getStringExtra("speak_city"));

        // The speech service is started off the test thread, so the test waits until one has been
        // queued.
        SpeechTest.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent speech = shadowOf(app).getNextStartedService();
        assertEquals(SpeechService.class.getName(), speech.getComponent().getClassName());
        String text = speech.getStringExtra("speak_text");
        // The clock and weekday parts are matched by pattern because they depend on the current
        // time; the weather part is exact.
        assertTrue(text, text.matches("Good morning\\.  It is \\d+:\\d\\d [AP]M, \\w+day, \\w+ \\d+\\.  You are in Paris,Ile-de-France,France\\."
                + "  The current temperature is 14 degrees Celsius, Partly Cloudy\\."));
    }

    @Test
    public void tickPastTheSetTimeSaysGoodMorningOnce() throws Exception {
        // A due time one minute in the past makes the next alarm tick overdue.
        long due = System.currentTimeMillis() - 60000;
        FileWriter fw = new FileWriter(new File(folder, "prefs_goodmorning.txt"));
        // The last field of the preference line is the due time in epoch milliseconds.
        fw.write("prefs::Rome::721943::0::07:00::false::false::false::false::" + due + "\r\n");
        fw.close();

        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        Intent speech = shadowOf(app).getNextStartedService();
        assertTrue(speech.getStringExtra("speak_text").endsWith("You are in Rome."));
        // After speaking, the due time moves forward by exactly one day (due + 86,400,000 ms), not
        // to one day after now.
        assertEquals("prefs::Rome::721943::0::07:00::false::false::false::false::" + (due + TimeUnit.DAYS.toMillis(1)), prefsLine());

        // The second tick finds the due time in the future, so no further speech service is
        // started.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The phone's calendar: instances of the day before, today and tomorrow, queried by their begin time. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Rows pair begins[i] with titles[i], so begins is set per test before registration and
         * may hold at most three times.
         */
        static long[] begins;
        static String[] titles = {"Yesterday's call", "Dentist", "Lunch with Anna"};

        @Override public boolean onCreate() { return true; }
        /**
         * Path segments 2 and 3 are the start and end of the queried range in milliseconds; a
         * begin time is kept when start <= begin < end, and each row fills the two projection
         * columns with title and begin time.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> range = uri.getPathSegments();
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < begins.length; i++)
                if (begins[i] >= Long.parseLong(range.get(2)) && begins[i] < Long.parseLong(range.get(3)))
                    cursor.addRow(new Object[] {titles[i], begins[i]});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Registers the calendar under the "com.android.calendar" authority, saves Paris with imperial
     * units and calendar fields switched on, then sends the greeting broadcast with the given
     * WOEID. The spoken place comes from the saved line, while the weather follows the WOEID in
     * the broadcast.
     */
    String greetingFor(String woeid, long... begins) throws Exception {
        CalendarProvider.begins = begins;
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        FileWriter fw = new FileWriter(new File(folder, "prefs_goodmorning.txt"));
        fw.write("prefs::Paris::615702::" + utils.ID_MEASUREMENT_UNIT_IMPERIAL + "::07:00::false::true::true::false::0\r\n");
        fw.close();
        app.sendBroadcast(new Intent("com.renrero.powertools.goodmorning").putExtra("speak_city", woeid));
        SpeechTest.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService().getStringExtra("speak_text");
    }

    @Test
    public void greetingSpeaksTheWeatherInTheSavedUnitAndTodaysAndTomorrowsAppointments() throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 0);
        long nine = day.getTimeInMillis();
        // Begin times: yesterday 9:00 falls outside both days, today 9:00 is today's appointment,
        // and 9:00 plus 28 h 30 min is tomorrow at 1:30 PM.
        String text = greetingFor("615702", nine - TimeUnit.DAYS.toMillis(1), nine, nine + TimeUnit.MINUTES.toMillis(28 * 60 + 30));
        // 57 °F matches the 14 °C spoken for the same WOEID in the metric test (14 × 9/5 + 32 =
        // 57.2).
        assertTrue(text, text.endsWith("You are in Paris.  The current temperature is 57 degrees Fahrenheit, Partly Cloudy."
                + "  Your appointments today: Dentist at 9:00 AM.  Your appointments tomorrow: Lunch with Anna at 1:30 PM."));
    }

    @Test
    public void weatherOfAnUnknownPlaceIsLeftOutOfTheGreeting() throws Exception {
        // With no begin times, both calendar queries return empty cursors; the unknown WOEID drops
        // the temperature sentence entirely.
        String text = greetingFor("999999");
        assertTrue(text, text.matches("Good morning\\.  It is [^.]+\\.  You are in Paris\\."
                + "  You have no appointments today\\.  You have no appointments tomorrow\\."));
    }
}
