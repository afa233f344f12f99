/*
 * Drives AlarmReceiver one tick at a time against sound_profiles.txt and schedules.txt written
 * into the app files folder. It then checks the audio streams, the shadow media player, the
 * vibrator, the notification, Wi-Fi and the rewritten schedule fields. Each test writes its lines
 * with times from at(), calls tick() as the alarm broadcast would, and reads the result back
 * through fields(). setUp clears AlarmReceiver's statics first, because they outlive a single
 * test.
 */
package com.renrero.powertools;

import static com.renrero.powertools.SoundProfileActivityTest.DAYS;
import static com.renrero.powertools.SoundProfileActivityTest.read;
import static com.renrero.powertools.SoundProfileActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow AudioManager; tests set its ringer mode and stream volumes before a tick and read
     * them after it.
     */
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void setUp() throws Exception {
        utils.s_app_folder_path = app.getFilesDir().getAbsolutePath();
        // Static, so it carries over between tests; -1 keeps a minute recorded by an earlier test
        // from making this test's first tick look like a repeat.
        AlarmReceiver.l_last_minute = -1;
        // Also static; tests read it to see whether a tone is playing, so a player left by an
        // earlier test must not be seen here.
        AlarmReceiver.m_alarm_player = null;
        // Gives every data source a 1000 ms length with no preparation delay, so the shadow player
        // can be prepared and reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The lines below are written for this minute: keep clear of its end.
        while (Calendar.getInstance().get(Calendar.SECOND) > 55)
            Thread.sleep(500);
    }

    /** "HH:mm", minutes from now. */
    static String at(int minutes) {
        Calendar c = Calendar.getInstance();
        // Calendar rolls the hour and day over: at 23:59, at(1) gives "00:00", and at 00:00,
        // at(-1) gives "23:59".
        c.add(Calendar.MINUTE, minutes);
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** A schedules.txt line: type, time, tone, repeat times and minutes (indexes), running count, active. */
    static String schedule(String name, int type, String time, int tone, int times, int every, int count, boolean active) {
        // tone, times and every are indexes, not minutes. Per the tests, fields(line)[17] and [18]
        // read back count and active, which sit after the fields DAYS spans.
        return name + "::" + type + "::" + time + "::default::" + tone + "::" + times + "::" + every + "::false::75::" + DAYS
                + "::false::" + count + "::" + active + "::true::true::1::0::default::default::128";
    }

    void tick() {
        // Calls onReceive on a fresh receiver, so each tick acts on the current wall-clock minute.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
    }

    String[] fields(int line) throws Exception {
        // Trimming drops the \r of a \r\n ending, so it doesn't cling to the last field.
        return read("schedules.txt").split("\n")[line].trim().split("::");
    }

    @Test
    public void tickAtAProfilesTimeSwitchesItAndNoOtherProfile() throws Exception {
        // Full and Off both fall on this minute and Later on the next. The ringer must stay normal
        // afterwards, so Off must not be applied.
        write("sound_profiles.txt",
                "Full::0::" + at(0) + "::100::0::75::75::" + DAYS + "::false::true::true::false::false",
                "Later::2::" + at(1) + "::75::75::75::75::" + DAYS + "::false::false::false::false::false",
                "Off::3::" + at(0) + "::75::75::75::75::" + DAYS + "::true::false::false::false::false");
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);

        tick();
        // Full's 100 and 0 give music its maximum and alarm zero.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // once a minute
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // Same minute again: the music volume set back to 1 must stay, because a minute is acted
        // on only once.
        tick();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void alarmPlaysItsToneAndItsNotificationStopsIt() throws Exception {
        // Type 0, count 5, inactive. Ringing is expected to reset the count to "0" and mark the
        // line active.
        write("schedules.txt", schedule("Wake", 0, at(0), 1, 1, 0, 5, false));

        tick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AlarmReceiver.m_alarm_player).getState());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals("0", fields(0)[17]);
        assertEquals("true", fields(0)[18]);

        // The notification's content intent opens EditScheduleActivity. Opening it must finish at
        // once, set active back to false and release the player.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        EditScheduleActivity edit = Robolectric.buildActivity(EditScheduleActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(edit.isFinishing());
        assertEquals("false", fields(0)[18]);
        assertEquals(null, AlarmReceiver.m_alarm_player);
    }

    @Test
    public void shakeStopsThePlayingAlarmOnlyWhenShakeSaysSo() throws Exception {
        write("schedules.txt", schedule("Wake", 0, at(0), 1, 1, 0, 5, false));
        tick();
        // After the first write a shake must leave the tone playing; after the second, the shake
        // releases the player.
        write("prefs_shake.txt", "shake::false::true");
        app.sendBroadcast(new Intent("renrero.powertools.event.SHAKED"));
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AlarmReceiver.m_alarm_player).getState());

        write("prefs_shake.txt", "shake::true::false");
        app.sendBroadcast(new Intent("renrero.powertools.event.SHAKED"));
        ShadowLooper.idleMainLooper();
        assertEquals(null, AlarmReceiver.m_alarm_player);
    }

    @Test
    public void activeAlarmRepeatsEveryIntervalUntilItsCount() throws Exception {
        // Due is a minute past with count 0, so it rings and counts 1. Done has already rung once
        // and must end inactive. NotDue's interval index 1 keeps it waiting at count 0.
        write("schedules.txt",
                schedule("Due", 0, at(-1), 1, 1, 0, 0, true),
                schedule("Done", 0, at(-2), 1, 1, 0, 1, true),
                schedule("NotDue", 0, at(-1), 1, 1, 1, 0, true));

        tick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AlarmReceiver.m_alarm_player).getState());
        assertEquals("1", fields(0)[17]);
        assertEquals("true", fields(0)[18]);
        assertEquals("false", fields(1)[18]);
        assertEquals("0", fields(2)[17]);
        assertEquals("true", fields(2)[18]);
    }

    @Test
    public void wifiScheduleTurnsWifiAsSet() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Wi-Fi starts on; this type 4 line is expected to switch it off on the tick.
        write("schedules.txt", schedule("WifiOff", 4, at(0), 0, 0, 0, 0, false));

        tick();
        assertEquals(false, wifi.isWifiEnabled());
    }
}
