package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import services.PlaceServer;
import services.Serve;
import services.SpeechServer;

/**
 * Conscrypt is off so HTTPS uses the JVM's own TLS provider, whose default socket factory
 * startStandIns swaps.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SpeechTest {

    HttpServer server;
    /**
     * Records each request URL, which the tests decode and inspect.
     */
    SpeechServer speech;
    File folder;

    /**
     * Static so the static stop helper can close it.
     */
    static ServerSocket tunnel;
    /**
     * The JVM's default HTTPS socket factory from before the swap, put back in stopStandIns.
     */
    static SSLSocketFactory jvmTls;

    /** Starts the web-service stand-ins and points the JVM proxy (so the app's fixed URLs) and trust at them. */
    static HttpServer startStandIns(SpeechServer speech) throws Exception {
        // Port 0 lets the system pick a free port, read back from the server for the proxy
        // settings.
        HttpServer server = Serve.start(0, speech, new PlaceServer("stubs/services/cities.txt"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        // HTTPS is proxied separately, so a second listener, also serving SpeechServer, takes that
        // traffic.
        tunnel = Serve.startTls(0, speech);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(tunnel.getLocalPort()));
        jvmTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection now uses Serve.tls's factory, so connections through the tunnel
        // complete their TLS handshake.
        HttpsURLConnection.setDefaultSSLSocketFactory(Serve.tls.getSocketFactory());
        return server;
    }

    static void stopStandIns(HttpServer server) {
        server.stop(0);
        // A close failure is ignored so the property and factory resets below still run.
        try {
            tunnel.close();
        } catch (IOException e) {
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(jvmTls);
    }

    /**
     * Polls up to 400 times with 50 ms sleeps, about 20 seconds, idling the main looper each turn
     * so callbacks posted from worker threads run; the final assert fails the test if the
     * condition never held.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** A prefs_speech.txt line as the settings screen writes it, with API key KEY1. */
    static void writeSpeechPrefs(File folder, boolean always, String start, String end) throws Exception {
        FileWriter fw = new FileWriter(new File(folder, "prefs_speech.txt"));
        // always is field 17 and start and end fields 18 and 19, counted from 0, as HH:mm.
        fw.write("10::23::2::false::false::KEY1::default::true::100::true::true::true::true::true::true::true::false::"
                + always + "::" + start + "::" + end + "\r\n");
        fw.close();
    }

    @Before
    public void setUp() throws Exception {
        folder = RuntimeEnvironment.getApplication().getFilesDir();
        utils.s_app_folder_path = folder.getAbsolutePath();
        speech = new SpeechServer();
        server = startStandIns(speech);
    }

    @After
    public void tearDown() {
        stopStandIns(server);
    }

    SpeechService startService(Intent intent) {
        // create() then onStartCommand with flags 0 and start id 1, returning the service so its
        // fields and shadow can be checked.
        return Robolectric.buildService(SpeechService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void settingsAreSavedAndReadBack() throws Exception {
        SpeechSettingsActivity activity = Robolectric.buildActivity(SpeechSettingsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_apikey)).setText("");
        // An empty API key blocks saving: Up leaves the screen open and no prefs file is written.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(activity.isFinishing());
        assertFalse(new File(folder, "prefs_speech.txt").exists());

        ((EditText) activity.findViewById(R.id.edittext_apikey)).setText("KEY1");
        ((Spinner) activity.findViewById(R.id.spinner_language)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.spinner_audio_format)).setSelection(40);
        ((Spinner) activity.findViewById(R.id.spinner_speech_speed)).setSelection(4);
        ((CheckBox) activity.findViewById(R.id.cbox_activate_time)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.cbox_sun)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.cbox_speak_known_sender)).setChecked(true);
        ((SeekBar) activity.findViewById(R.id.level_seek)).setProgress(60);
        // The start time is set through the real picker dialog and confirmed with its positive
        // button.
        activity.findViewById(R.id.txt_start_time).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(22, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());

        // get_speech_prefs reloads the file into utils' static fields, which the asserts below
        // read.
        assertTrue(utils.get_speech_prefs());
        assertEquals("KEY1", utils.s_api_key);
        assertEquals(7, utils.i_speech_language); // a trial build keeps its language
        assertEquals(40, utils.i_audio_format);
        assertEquals(4, utils.i_speech_speed);
        assertEquals(60, utils.i_volume);
        assertFalse(utils.b_activate_247);
        assertFalse(utils.b_sun);
        assertTrue(utils.b_speak_if_known);
        assertEquals("22:05", utils.s_start_time);
    }

    @Test
    public void testSpeaksThroughTheSpeechServiceAndAShakeStopsIt() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Adds an accelerometer so the service can find one for its shake listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        File mp3 = new File(folder, "test.mp3");
        // The service stores the speech audio as test.mp3; giving that path a 5000 ms duration
        // lets the shadow MediaPlayer prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));

        SpeechSettingsActivity activity = Robolectric.buildActivity(SpeechSettingsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_apikey)).setText("KEY1");
        // onTestClicked starts SpeechService; its intent is taken from the shadow and the service
        // is run by hand.
        activity.onTestClicked(null);
        final SpeechService service = startService(shadowOf(activity).getNextStartedService());
        waitFor(() -> service.b_is_speaking);

        String request = URLDecoder.decode(speech.requests.get(0), "UTF-8");
        // The decoded request shows the key and the text sent: a lead-in, the sender and the
        // message.
        assertTrue(request, request.startsWith("https://api.voicerss.org/?key=KEY1&src=You have a new message from Northwind Support.  This is a test message"));
        byte[] audio = Files.readAllBytes(mp3.toPath());
        assertEquals("RIFF", new String(audio, 0, 4, "US-ASCII"));
        assertTrue(audio.length > 10000);

        // One accelerometer reading well above gravity counts as a shake: speech stops, the audio
        // file is deleted and the service stops itself.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{35f, 10f, 9.8f}).build());
        assertFalse(service.b_is_speaking);
        assertFalse(mp3.exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Local time the given hours from now as HH:mm; the long constant keeps the product from
     * overflowing int. At 13:20, inHours(1) is 14:20 and inHours(2) 15:20.
     */
    static String inHours(int hours) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + hours * 3600000L));
    }

    void queueSms() throws Exception {
        FileWriter fw = new FileWriter(new File(folder, "sms.txt"));
        // One queued message in sender:z:body form.
        fw.write("555-1234:z:Running late\r\n");
        fw.close();
    }

    @Test
    public void queuedSmsIsSpokenOnlyInItsHours() throws Exception {
        Intent incoming = new Intent(RuntimeEnvironment.getApplication(), SpeechService.class);
        // hours that begin in an hour: refused now
        writeSpeechPrefs(folder, false, inHours(1), inHours(2));
        queueSms();
        SpeechService service = startService(incoming);
        // Outside its hours the service stops itself, sends no request and still removes sms.txt,
        // so the queued message is dropped.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(speech.requests.isEmpty());
        assertFalse(new File(folder, "sms.txt").exists());

        // hours from 2h ahead to 1h ahead, over midnight: now is in them
        writeSpeechPrefs(folder, false, inHours(2), inHours(1));
        // At 13:20 the window runs from 15:20 past midnight to 14:20, which holds 13:20.
        queueSms();
        startService(incoming);
        waitFor(() -> !speech.requests.isEmpty());
        String request = URLDecoder.decode(speech.requests.get(0), "UTF-8");
        // The trial notice comes first, and the sender 555-1234 is spoken without its dash.
        assertTrue(request, request.contains("&src=This is a trial version.  You have a new message from 5551234.  Running late&"));
    }

    @Test
    public void hoursOverMidnightThatStartAndEndInOneHourTakeNow() throws Exception {
        // from the next hour's :50 to its :10 a day later: now is in them
        String next = inHours(1).substring(0, 3);
        // At 13:20, next is '14:', so the window starts at 14:50 and ends at 14:10 the next day,
        // leaving out only part of that one hour, which holds the current time.
        writeSpeechPrefs(folder, false, next + "50", next + "10");
        queueSms();
        startService(new Intent(RuntimeEnvironment.getApplication(), SpeechService.class));
        waitFor(() -> !speech.requests.isEmpty());
    }

    @Test
    public void refusedRingtoneCheckStopsTheService() throws Exception {
        writeSpeechPrefs(folder, true, "09:00", "16:00");
        queueSms();
        // s_default_mp3 is static, so it is saved here and put back in finally for the tests that
        // run after this one.
        String signature = utils.s_default_mp3;
        utils.s_default_mp3 = "0"; // the app's sound is not the default ringtone
        try {
            SpeechService service = startService(new Intent(RuntimeEnvironment.getApplication(), SpeechService.class));
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            utils.s_default_mp3 = signature;
        }
        assertTrue(speech.requests.isEmpty());
    }
}
