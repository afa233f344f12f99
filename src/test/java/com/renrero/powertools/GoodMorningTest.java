package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;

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
        utils.s_app_folder_path = folder.getAbsolutePath();
        server = SpeechTest.startStandIns(new SpeechServer());
    }

    @After
    public void tearDown() {
        SpeechTest.stopStandIns(server);
    }

    String prefsLine() throws Exception {
        return Files.readAllLines(new File(folder, "prefs_goodmorning.txt").toPath()).get(0);
    }

    @Test
    public void typedCityListsPlacesAndTestSpeaksTheGreeting() throws Exception {
        SpeechTest.writeSpeechPrefs(folder, true, "09:00", "16:00");
        PrefsGoodMorningActivity activity = Robolectric.buildActivity(PrefsGoodMorningActivity.class).setup().get();
        activity.findViewById(R.id.cbox_speak_weather).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlayout_speak_weather).getVisibility());

        final AutoCompleteTextView city = activity.findViewById(R.id.edittext_city);
        city.setText("par");
        SpeechTest.waitFor(() -> city.getAdapter().getCount() == 2);
        assertEquals("Paris,Ile-de-France,France WOEID 615702", city.getAdapter().getItem(0).toString());
        assertEquals("Paris,Texas,United States WOEID 2473642", city.getAdapter().getItem(1).toString());
        city.showDropDown();
        ShadowLooper.idleMainLooper();
        city.setListSelection(0);
        city.performCompletion();
        assertEquals("Paris,Ile-de-France,France", city.getText().toString());

        activity.onTestClicked(null);
        assertTrue(prefsLine(), prefsLine().startsWith("prefs::Paris,Ile-de-France,France::615702::0::"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("com.renrero.powertools.goodmorning", broadcast.getAction());
        assertEquals("615702", broadcast.getStringExtra("speak_city"));

        ShadowLooper.idleMainLooper();
        Intent speech = shadowOf(app).getNextStartedService();
        assertEquals(SpeechService.class.getName(), speech.getComponent().getClassName());
        String text = speech.getStringExtra("speak_text");
        assertTrue(text, text.matches("Good morning\\.  It is \\d+:\\d\\d [AP]M, \\w+day, \\w+ \\d+\\.  You are in Paris,Ile-de-France,France\\."));
    }

    @Test
    public void tickPastTheSetTimeSaysGoodMorningOnce() throws Exception {
        long due = System.currentTimeMillis() - 60000;
        FileWriter fw = new FileWriter(new File(folder, "prefs_goodmorning.txt"));
        fw.write("prefs::Rome::721943::0::07:00::false::false::false::false::" + due + "\r\n");
        fw.close();

        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        Intent speech = shadowOf(app).getNextStartedService();
        assertTrue(speech.getStringExtra("speak_text").endsWith("You are in Rome."));
        assertEquals("prefs::Rome::721943::0::07:00::false::false::false::false::" + (due + TimeUnit.DAYS.toMillis(1)), prefsLine());

        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
