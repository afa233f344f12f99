/*
 * Robolectric tests for geofences. Each record in geofence_profiles.txt is one ::-separated line
 * of 48 fields: an enter half (0-21), an exit half (22-43), then radius, latitude, longitude and
 * an id. The ProximityAlerts shadow takes over LocationManager's proximity methods and keeps the
 * alerts the app arms in a static list, so tests can check where, and under which name, a fence is
 * armed. Editors are driven through GeoFenceActivity, EditGeofenceActivity and, for each half,
 * EditGeofenceProfileActivity via editHalf(). proximity() replays the alert broadcast so that the
 * last test can check the ringer and the notifications each half sets.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeofenceTest.ProximityAlerts.class)
public class GeofenceTest {

    /** Keeps the proximity alerts the app arms (the platform keeps them in the location service). */
    @Implements(LocationManager.class)
    public static class ProximityAlerts extends ShadowLocationManager {
        /**
         * Static so that every shadow instance adds to the one list the tests read; setUp clears
         * it because it outlives a test.
         */
        static final List<Object[]> alerts = new ArrayList<>();

        @Implementation
        protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
            // The expiration is dropped; the PendingIntent at index 3 is what removal matches on
            // and where tests read the fired intent from.
            alerts.add(new Object[]{latitude, longitude, radius, intent});
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent intent) {
            // Removes every entry whose PendingIntent equals the given one, so a fence that is
            // disarmed and armed again leaves a single entry.
            alerts.removeIf(a -> a[3].equals(intent));
        }
    }

    Application app;
    File file;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        utils.s_app_folder_path = app.getFilesDir().getAbsolutePath();
        // Default path of the record file; a test that builds the hub first resolves it again from
        // the folder path as it then stands.
        file = new File(app.getFilesDir(), "geofence_profiles.txt");
        ProximityAlerts.alerts.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Idling runs what the confirm posts, such as the save or delete and the finish.
        idle();
    }

    static GoogleMap map(Activity editor) {
        // The map comes from the editor's MapFragment with id map, so tests can click it as a user
        // would.
        return ((MapFragment) editor.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** Opens the enter (or exit) action of the editor, lets fill() set it, saves it and hands it back. */
    static void editHalf(EditGeofenceActivity editor, int menuId, java.util.function.Consumer<EditGeofenceProfileActivity> fill) {
        editor.onOptionsItemSelected(new RoboMenuItem(menuId));
        // The action editor is started for a result, and its request intent is both what the half
        // is built from and what the answer is matched to.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        EditGeofenceProfileActivity half = Robolectric.buildActivity(EditGeofenceProfileActivity.class, request).setup().get();
        idle();
        fill.accept(half);
        half.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(half.isFinishing());
        // Hands the half's own result intent back, as the platform does when an activity returns.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(half).getResultIntent());
    }

    static EditGeofenceActivity openEditor(Intent request) {
        // Fails early if the tapped row or button started some other screen.
        assertEquals(EditGeofenceActivity.class.getName(), request.getComponent().getClassName());
        EditGeofenceActivity editor = Robolectric.buildActivity(EditGeofenceActivity.class, request).setup().get();
        idle();
        return editor;
    }

    static Object[] onlyAlert() {
        // Exactly one alert must be armed; an old alert left behind after an edit would make the
        // size 2.
        assertEquals(1, ProximityAlerts.alerts.size());
        return ProximityAlerts.alerts.get(0);
    }

    @Test
    public void geofenceIsAddedInTheEditorListedArmedEditedAndDeleted() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        file = new File(utils.s_app_folder_path, "geofence_profiles.txt");
        Intent listIntent = MainActivityTest.tap(main, R.id.main_list_view, "Geofence");
        GeoFenceActivity list = Robolectric.buildActivity(GeoFenceActivity.class, listIntent).setup().get();

        list.findViewById(R.id.fab).performClick();
        Intent addIntent = shadowOf(list).getNextStartedActivity();
        EditGeofenceActivity editor = openEditor(addIntent);

        // the first fix centres a new fence; a tap on the map moves it
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A GPS fix at 48.1, 11.5 centres the new circle, and the map tap then moves it to 48.2,
        // 11.6.
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals(48.1, editor.myCircle.getCenter().latitude, 1e-9);
        map(editor).click(new LatLng(48.2, 11.6));
        ((SeekBar) editor.findViewById(R.id.seekBar_radius)).setProgress(300);
        // Starting from progress 300, one zoom-out leaves a radius of 305, the value that is saved
        // and armed below.
        editor.onMapZoomOut(null);
        assertEquals(305, editor.myCircle.getRadius(), 0);

        editHalf(editor, R.id.action_enter_profile, half -> {
            ((EditText) half.findViewById(R.id.et_profile_name)).setText("Home");
            ((Switch) half.findViewById(R.id.cbox_disable)).setChecked(false);
            // cbox_all is clicked so that every day is ticked; for the enter half the disable
            // switch is off and the notify switch is on.
            half.findViewById(R.id.cbox_all).performClick();
            ((Switch) half.findViewById(R.id.cbox_show_notification)).setChecked(true);
            ((Spinner) half.findViewById(R.id.spinner_geo_sound_profile)).setSelection(2);
        });
        // The exit half opens with the enter half's name already filled in, and it is saved
        // without changes.
        editHalf(editor, R.id.action_exit_profile, half ->
            assertEquals("Home", ((EditText) half.findViewById(R.id.et_profile_name)).getText().toString()));

        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Home brings up a SweetAlert, and confirming it saves the fence and finishes the editor.
        confirmDialog();
        assertTrue(editor.isFinishing());

        String[] f = Files.readAllLines(file.toPath()).get(0).split("::");
        assertEquals(48, f.length);
        // In the enter half, field 9 is the last day flag, 10 is disabled, 11 is notify, and 20 is
        // the sound profile, Silent from position 2.
        assertEquals(Arrays.asList("Home", "true", "false", "true", "Silent"),
                Arrays.asList(f[0], f[9], f[10], f[11], f[20]));
        // The exit half at 22 is named Home and disabled at 32; the tail holds radius 305, the
        // tapped centre and the id that utils.i_prox_id_counter has after the save.
        assertEquals(Arrays.asList("Home", "true", "305", "48.2", "11.6", String.valueOf(utils.i_prox_id_counter)),
                Arrays.asList(f[22], f[32], f[44], f[45], f[46], f[47]));
        Object[] alert = onlyAlert();
        // The alert is armed at the tapped centre, with the radius as a float.
        assertEquals(Arrays.asList(48.2, 11.6, 305f), Arrays.asList(alert[0], alert[1], alert[2]));
        // The saved intent behind the PendingIntent carries PROX_ALERT_INTENT and the fence name,
        // the same extras that proximity() sends.
        Intent fired = shadowOf((PendingIntent) alert[3]).getSavedIntent();
        assertEquals(utils.PROX_ALERT_INTENT, fired.getAction());
        assertEquals("Home", fired.getStringExtra("location_name"));

        // receiveResult reloads the list, and a fence with every day ticked shows Daily.
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, null);
        ListView rows = list.findViewById(R.id.geofence_list_view);
        assertEquals("Daily", ((ActionItem) rows.getAdapter().getItem(0)).s_description);

        // edit: the row opens the saved fence; a new tap moves it and the alert is armed again
        editor = openEditor(MainActivityTest.tap(list, R.id.geofence_list_view, "Home (Enter)"));
        // Reopening restores radius 305 in the seek bar.
        assertEquals(305, ((SeekBar) editor.findViewById(R.id.seekBar_radius)).getProgress());
        map(editor).click(new LatLng(47.0, 11.0));
        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        confirmDialog();
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(1, lines.size());
        // Still one line; its tail shows the new centre written as 47 and 11 with the same id, so
        // the edit kept the record rather than adding another.
        assertTrue(lines.get(0).endsWith("::305::47::11::" + f[47]));
        alert = onlyAlert();
        // Still one alert, now at the new centre.
        assertEquals(Arrays.asList(47.0, 11.0), Arrays.asList(alert[0], alert[1]));

        // delete
        editor = openEditor(MainActivityTest.tap(list, R.id.geofence_list_view, "Home (Enter)"));
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_geo_delete));
        confirmDialog();
        assertTrue(Files.readAllLines(file.toPath()).isEmpty());
        // Deleting removes the line and disarms the alert.
        assertTrue(ProximityAlerts.alerts.isEmpty());
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, null);
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void renamingAnEditedGeofenceReplacesItsLineAndRearmsItUnderTheNewName() throws Exception {
        // A stored Gym fence with radius 100, centre 1, 2 and id 7, which the service's
        // set_geofence_locations arms before the list opens.
        Files.write(file.toPath(), Arrays.asList(half("Gym", false, true, "Normal") + "::" + half("Gym", false, true, "Normal") + "::100::1::2::7"));
        Robolectric.buildService(ptService.class).create().get().set_geofence_locations();
        GeoFenceActivity list = Robolectric.buildActivity(GeoFenceActivity.class).setup().get();
        EditGeofenceActivity editor = openEditor(MainActivityTest.tap(list, R.id.geofence_list_view, "Gym"));
        // Only the enter half is renamed; the line must then start with Fitness, and the one alert
        // must carry Fitness, not Gym.
        editHalf(editor, R.id.action_enter_profile, half -> ((EditText) half.findViewById(R.id.et_profile_name)).setText("Fitness"));
        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        confirmDialog();
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("Fitness::"));
        assertEquals("Fitness", shadowOf((PendingIntent) onlyAlert()[3]).getSavedIntent().getStringExtra("location_name"));
    }

    @Test
    public void rotatedEditorKeepsTheFenceItSavesOnBack() throws Exception {
        // The two halves differ only in their sound profile, so a save that mixed them up would
        // change the line.
        String line = half("Gym", false, true, "Normal") + "::" + half("Gym", false, true, "Silent") + "::100::1::2::7";
        Files.write(file.toPath(), Arrays.asList(line));
        ActivityController<EditGeofenceActivity> controller = Robolectric.buildActivity(EditGeofenceActivity.class,
                new Intent(app, EditGeofenceActivity.class).putExtra("profile_name", "Gym")).setup();
        idle();
        // recreate() rebuilds the editor as a rotation does, before any change is made.
        controller.recreate();
        idle();
        EditGeofenceActivity editor = controller.get();
        // Back brings up a first confirm that leaves the editor open and a second that saves and
        // finishes; the file must hold the line unchanged, and the alert must be armed from it.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        confirmDialog();
        assertFalse(editor.isFinishing());
        confirmDialog();
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList(line), Files.readAllLines(file.toPath()));
        Object[] alert = onlyAlert();
        assertEquals(Arrays.asList(1.0, 2.0, 100f), Arrays.asList(alert[0], alert[1], alert[2]));
        assertEquals("Gym", shadowOf((PendingIntent) alert[3]).getSavedIntent().getStringExtra("location_name"));
    }

    @Test
    public void rotatedActionEditorReturnsTheActionItWasGiven() throws Exception {
        // replace turns every default in the enter half into kept, so the ringtone, SMS and note
        // fields carry values that the half editor must return as given.
        Files.write(file.toPath(), Arrays.asList(half("Gym", false, true, "Normal").replace("default", "kept") + "::" + half("Gym", false, true, "Normal") + "::100::1::2::7"));
        EditGeofenceActivity editor = openEditor(new Intent(app, EditGeofenceActivity.class).putExtra("profile_name", "Gym"));
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_enter_profile));
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        ActivityController<EditGeofenceProfileActivity> controller = Robolectric.buildActivity(EditGeofenceProfileActivity.class, request).setup();
        idle();
        // Recreated before saving; the returned extras must still be the given values.
        controller.recreate();
        idle();
        EditGeofenceProfileActivity half = controller.get();
        half.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(half.isFinishing());
        Intent result = shadowOf(half).getResultIntent();
        assertEquals(Arrays.asList("Gym", "kept", "kept", "kept", "kept"), Arrays.asList(result.getStringExtra("s_profile_name"),
                result.getStringExtra("s_ringtone"), result.getStringExtra("s_sms_message"), result.getStringExtra("s_sms_number"), result.getStringExtra("s_note")));
    }

    @Test
    public void deletingAnUnsavedFenceLeavesTheSavedOnes() throws Exception {
        List<String> lines = Arrays.asList(half("Gym", false, true, "Normal") + "::" + half("Gym", false, true, "Normal") + "::100::1::2::7");
        Files.write(file.toPath(), lines);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the location permissions denied, the editor opens a new fence under an empty
        // profile name.
        EditGeofenceActivity editor = openEditor(new Intent(app, EditGeofenceActivity.class).putExtra("profile_name", ""));
        RoboMenu menu = new RoboMenu(editor);
        editor.onCreateOptionsMenu(menu);
        // Delete is offered even for an unsaved fence, and confirming it must leave the stored Gym
        // line as written.
        assertTrue(menu.findItem(R.id.action_geo_delete).isVisible());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_geo_delete));
        confirmDialog();
        assertEquals(lines, Files.readAllLines(file.toPath()));
    }

    /** One half of a record: enter (fields 0-21) or exit (22-43), every day. */
    static String half(String name, boolean disabled, boolean notify, String soundProfile) {
        // Fields 3 to 9 are the seven day flags, 10 is disabled, 11 is notify and 20 is the sound
        // profile, as the first test reads them.
        return name + "::default::0::true::true::true::true::true::true::true::" + disabled + "::" + notify
                + "::false::0::0::default::default::false::default::default::" + soundProfile + "::default";
    }

    static void proximity(String name, boolean entering) {
        // Sends the broadcast a fired alert would send, with the fence name and LocationManager's
        // entering flag.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(utils.PROX_ALERT_INTENT)
                .putExtra("location_name", name).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
        idle();
    }

    @Test
    public void proximityBroadcastAppliesTheHalfOfItsEvent() throws Exception {
        // Work is disabled in both halves; Home enters with Silent and a notification, and it
        // exits with Vibrate and none.
        Files.write(file.toPath(), Arrays.asList(
                half("Work", true, true, "Normal") + "::" + half("Work", true, true, "Normal") + "::100::1::2::3",
                half("Home", false, true, "Silent") + "::" + half("Home", false, false, "Vibrate") + "::100::1::2::4"));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting from vibrate shows which ringer changes come from the fences.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        proximity("Work", true);
        proximity("Work", false);
        // The disabled Work fence changes nothing and posts nothing.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(0, shadowOf(notifications).size());

        proximity("Home", true);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        // Entering Home sets silent mode and posts a notification whose text is the fence name.
        assertEquals("Home", shadowOf(n).getContentText());

        proximity("Home", false);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Leaving Home restores vibrate, and with notify off in the exit half, no notification is
        // added.
        assertEquals(1, shadowOf(notifications).size());

        // the notification opens the geofence list through the hub
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        // The notification's content intent opens the hub, which then starts GeoFenceActivity.
        assertEquals(GeoFenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a later call recording notification, as IncomingCallReciever shows it, opens the recorder preferences
        utils.show_notifiation(app, 1500, "New call recording.", "5551234", R.drawable.ic_call_recording_32x32, "call_recording");
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(shadowOf(notifications).getNotification(1500).contentIntent).getSavedIntent()).setup().get();
        // Its content intent also goes through the hub, which this time starts
        // PrefsCallRecorderActivity.
        assertEquals(PrefsCallRecorderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
