/*
 * Tests ptService's two start paths. A start intent with "screen_on" adds a single window overlay
 * that is gone again after a second, and no alarm is scheduled. start_triggers schedules a
 * repeating AlarmReceiver alarm every minute, starts AppMonitorService, registers for Bluetooth
 * ACL connections, and arms a proximity alert for each saved geofence. It also starts
 * accelerometer listening and, on screen off, starts both ptService and AppMonitorService with
 * "screen_off". Proximity alerts are recorded by the GeofenceTest.ProximityAlerts shadow instead
 * of reaching the platform.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeofenceTest.ProximityAlerts.class)
public class PtServiceTest {

    Application app;
    ptService service;

    @Before
    public void setUp() {
        app = AppLockTest.reset();
        // The shadow's alert list is static, so it is cleared to make index 0 this test's alert.
        GeofenceTest.ProximityAlerts.alerts.clear();
        // Only create() runs here; each test drives onStartCommand or start_triggers itself.
        service = Robolectric.buildService(ptService.class).create().get();
    }

    /** start_triggers() marks the start-up phase for 30 s and listens; later tests must not inherit either. */
    @After
    public void tearDown() {
        utils.b_starting_up = false;
        AccelerometerManager.stopListening();
    }

    @Test
    public void theRefusedCheckLeavesOnlyTheScreenOnOverlay() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Creating the service alone schedules no alarm.
        assertNull(alarms.peekNextScheduledAlarm());

        service.onStartCommand(new Intent(app, ptService.class).putExtra("screen_on", true), 0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windows.getViews().size());
        // After one second of main-looper time the overlay has been removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, windows.getViews().size());
    }

    @Test
    public void pastTheCheckItArmsTheTickListensRegistersArmsTheGeofencesAndStartsTheMonitor() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // A geofence line has 48 "::"-separated fields. The assertions below show that index 44 is
        // the radius, 45 the latitude and 46 the longitude.
        String[] fence = new String[48];
        Arrays.fill(fence, "false");
        fence[0] = "Home";
        fence[44] = "150";
        fence[45] = "51.5";
        fence[46] = "-0.12";
        fence[47] = "3";
        try (FileWriter fw = new FileWriter(utils.s_app_folder_path + "/geofence_profiles.txt")) {
            fw.write(String.join("::", fence) + "\r\n");
        }

        service.start_triggers();

        ShadowAlarmManager.ScheduledAlarm tick = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 60 * 1000 = 60000 ms between ticks.
        assertEquals(60 * 1000, tick.interval);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(tick.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(AppMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)));
        Object[] alert = GeofenceTest.ProximityAlerts.alerts.get(0);
        // The radius "150" arrives as the float 150f, after latitude and longitude as doubles.
        assertEquals(Arrays.asList(51.5, -0.12, 150f), Arrays.asList(alert[0], alert[1], alert[2]));
        assertTrue(AccelerometerManager.isListening());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Delivers the screen-off broadcast. The overlay start for ptService comes before the
        // AppMonitorService start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent overlay = shadowOf(app).getNextStartedService();
        assertEquals(ptService.class.getName(), overlay.getComponent().getClassName());
        assertTrue(overlay.getBooleanExtra("screen_off", false));
        Intent monitor = shadowOf(app).getNextStartedService();
        assertEquals(AppMonitorService.class.getName(), monitor.getComponent().getClassName());
        assertTrue(monitor.getBooleanExtra("screen_off", false));
    }
}
