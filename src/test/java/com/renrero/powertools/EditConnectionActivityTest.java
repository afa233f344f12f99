/*
 * Robolectric tests for editing connection profiles, the records of connection_profiles.txt that
 * tie a Bluetooth device or a Wi-Fi network to a sound profile. Each test reaches
 * EditConnectionActivity through the hub's Connections row, changes the name or a spinner, and
 * saves with up(). It then reads the file back and, for Bluetooth, replays an ACL-connected
 * broadcast into BluetoothReceiver to check the ringer. setUp pairs one audio/video device named
 * Car and sets the ringer to normal, so any change of ringer mode comes from the profile that was
 * applied. File helpers, confirm() and the day string come from SoundProfileActivityTest.
 */
package com.renrero.powertools;

import static com.renrero.powertools.SoundProfileActivityTest.DAYS;
import static com.renrero.powertools.SoundProfileActivityTest.confirm;
import static com.renrero.powertools.SoundProfileActivityTest.read;
import static com.renrero.powertools.SoundProfileActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EditConnectionActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    /**
     * The ringer read after each connect broadcast comes from this AudioManager, which setUp
     * resets to normal mode.
     */
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * The one paired device that every Bluetooth test connects; setUp builds it.
     */
    BluetoothDevice car;

    @Before
    public void setUp() throws Exception {
        // Grants these permissions before any activity is built, so the screens can read paired
        // devices, Wi-Fi scans and files.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        // Runs AsyncTask work inline on the calling thread, so loads and saves are done when a
        // call returns and the assertions need no waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        // BluetoothClass has no public constructor, so reflection builds one with the audio/video
        // major class.
        shadowOf(car).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.Major.AUDIO_VIDEO)));
        // Makes Car the only bonded device, so it is the one device the editor's device list can
        // offer.
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    EditConnectionActivity open(Intent intent) {
        // setup() runs create, start and resume, and idling the main looper then runs the tasks
        // those posted, so the spinners are filled before the test touches them.
        EditConnectionActivity edit = Robolectric.buildActivity(EditConnectionActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return edit;
    }

    static boolean deleteShown(EditConnectionActivity edit) {
        // The activity's own onCreateOptionsMenu fills a fresh RoboMenu, so the delete item's
        // visibility is the one the activity sets for the intent it was opened with.
        RoboMenu menu = new RoboMenu(edit);
        edit.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_soundprofile_delete).isVisible();
    }

    @Test
    public void profileSavedForADeviceIsAppliedWhenItConnects() throws Exception {
        utils.s_app_folder_path = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Writing one sound profile named Quiet gives the profile spinner an entry to pick; the
        // rotation test below asserts that position 4 is Quiet.
        write("sound_profiles.txt", "Quiet::2::22:00::75::75::75::75::" + DAYS + "::false::false::false::false::false");
        EditConnectionActivity edit = open(MainActivityTest.tap(main, R.id.main_list_view, "Connections"));
        ((EditText) edit.findViewById(R.id.et_profile_name)).setText("In the car");
        ((Spinner) edit.findViewById(R.id.spinner_sound_profile)).setSelection(4);
        // up() saves and leaves. The line written carries the typed name, Car's name and address,
        // and Quiet as the sound profile, and ends with CRLF.
        SoundProfileActivityTest.up(edit);
        assertTrue(edit.isFinishing());
        assertEquals("false::In the car::0::0::0::0::0::Car::00:11:22:33:44:55::None::Quiet::none::none\r\n",
                read("connection_profiles.txt"));

        // Replays the connect broadcast straight into a new receiver; the Quiet profile is
        // expected to put the ringer into silent mode.
        new BluetoothReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void storedProfileIsEditedAndDeleted() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        write("connection_profiles.txt", "false::Car::0::0::0::0::0::Car::00:11:22:33:44:55::None::Silent::none::none");
        // The hub's Connections row lists the saved profiles to pick from.
        MainActivityTest.tap(main, R.id.main_list_view, "Connections");
        // Position 1 of the pick dialog's list is clicked, not position 0, and it starts the
        // editor for the stored Car profile.
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        pick.getListView().performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();

        EditConnectionActivity edit = open(intent);
        ((Spinner) edit.findViewById(R.id.spinner_state)).setSelection(1);
        // Choosing position 1 of spinner_state turns the fourth field from 0 to 1, and the rest of
        // the record stays as written.
        SoundProfileActivityTest.up(edit);
        assertEquals("false::Car::0::1::0::0::0::Car::00:11:22:33:44:55::None::Silent::none::none",
                read("connection_profiles.txt").trim());
        // After that change the same connect leaves the ringer at normal, even though the record
        // still names Silent.
        new BluetoothReceiver().onReceive(app, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // Reopening with the same intent shows the stored profile, so delete is visible; confirm()
        // accepts the delete dialog, and the file is left empty.
        edit = open(intent);
        assertTrue(deleteShown(edit));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_soundprofile_delete));
        confirm();
        assertEquals("", read("connection_profiles.txt"));
        // A bare intent opens a new profile, and for that the delete item is hidden.
        assertFalse(deleteShown(open(new Intent(app, EditConnectionActivity.class))));
    }

    @Test
    public void soundProfileFromTheFileStaysPickedAfterRotation() throws Exception {
        utils.s_app_folder_path = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        write("sound_profiles.txt", "Quiet::2::22:00::75::75::75::75::" + DAYS + "::false::false::false::false::false");
        ActivityController<EditConnectionActivity> controller = Robolectric.buildActivity(EditConnectionActivity.class,
                MainActivityTest.tap(main, R.id.main_list_view, "Connections")).setup();
        ShadowLooper.idleMainLooper();
        ((Spinner) controller.get().findViewById(R.id.spinner_sound_profile)).setSelection(4);
        // recreate() destroys and rebuilds the activity as a rotation does; the rebuilt spinner
        // must still have Quiet selected.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals("Quiet", ((Spinner) controller.get().findViewById(R.id.spinner_sound_profile)).getSelectedItem());
    }

    static ScanResult network(String ssid, String bssid) {
        // Builds a scan entry by hand; "[ESS]" lists no security, as for an open network.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = "[ESS]";
        return result;
    }

    @Test
    public void networkPickedBeforeARescanIsSaved() throws Exception {
        utils.s_app_folder_path = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two scan results, Home then Office, while the stored Work profile names Home.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(
                Arrays.asList(network("Home", "aa:aa:aa:aa:aa:01"), network("Office", "aa:aa:aa:aa:aa:02")));
        write("connection_profiles.txt", "false::Work::1::0::0::0::0::Home::aa:aa:aa:aa:aa:01::None::Do nothing::none::none");
        MainActivityTest.tap(main, R.id.main_list_view, "Connections");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        EditConnectionActivity edit = open(shadowOf(main).getNextStartedActivity());
        ((Spinner) edit.findViewById(R.id.spinner_device)).setSelection(1);
        // The scan-results broadcast makes the editor refill its network list after Office was
        // picked at position 1; the save must keep Office and its BSSID rather than the stored
        // Home.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        SoundProfileActivityTest.up(edit);
        assertEquals("false::Work::1::0::0::0::0::Office::aa:aa:aa:aa:aa:02::None::Do nothing::none::none",
                read("connection_profiles.txt").trim());
    }
}
