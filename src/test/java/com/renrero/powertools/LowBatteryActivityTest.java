/*
 * Runs the battery-saving feature end to end under Robolectric. The LowBatteryActivity screen is
 * opened from the hub's "Battery Saving" row and set to switch off Wi-Fi, Bluetooth and the ringer
 * at 15%. Each battery check is simulated by posting a sticky ACTION_BATTERY_CHANGED broadcast and
 * then calling AlarmReceiver directly. The test then checks two things: dropping to the threshold
 * applies the savings, and plugging in restores the state the device had before, even after the
 * in-memory copy of that state is wiped.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LowBatteryActivityTest {

    /**
     * Posts the battery state first and only then runs the receiver. The receiver is handed a bare
     * intent with no battery extras, so the level it acts on has to come from the sticky
     * broadcast. A scale of 100 makes level a plain percentage, and a plugged value of 0 means on
     * battery.
     */
    static void tick(Application app, int level, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
    }

    @Test
    public void lowBatteryTurnsTheChosenItemsOffAndChargingRestoresThem() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        LowBatteryActivity screen = Robolectric.buildActivity(LowBatteryActivity.class,
                MainActivityTest.tap(hub, R.id.main_list_view, "Battery Saving")).setup().get();
        ((Switch) screen.findViewById(R.id.cbox_enable)).setChecked(true);
        ((Switch) screen.findViewById(R.id.cbox_wifi)).setChecked(true);
        ((Switch) screen.findViewById(R.id.cbox_bluetooth)).setChecked(true);
        ((Switch) screen.findViewById(R.id.cbox_silent_ringtone)).setChecked(true);
        ((SeekBar) screen.findViewById(R.id.seekBar_battery)).setProgress(15);
        // Leaves the screen by Up, so the chosen settings are in force before the first tick.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        WifiManager wifi = app.getSystemService(WifiManager.class);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Sets the starting state that must come back later. Vibrate is used rather than normal,
        // so the restore has to return the exact earlier ringer mode.
        wifi.setWifiEnabled(true);
        bluetooth.enable();
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        // At 16 the level is still above the threshold, so nothing is switched off yet.
        tick(app, 16, 0);
        assertTrue(wifi.isWifiEnabled());
        // At exactly 15 saving kicks in, so the threshold counts as reached when the level equals
        // it.
        tick(app, 15, 0);
        assertFalse(wifi.isWifiEnabled());
        assertFalse(bluetooth.isEnabled());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // As in a new process: the original state comes back from pref_lowbattery.txt.
        LowBatteryActivity.b_wifi_orginal = LowBatteryActivity.b_bluetooth_original = false;
        LowBatteryActivity.i_sound_mode = 0;
        // The level stays at 15 and only the plugged value changes to AC, so charging alone is
        // what triggers the restore.
        tick(app, 15, BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(bluetooth.isEnabled());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // The saving-mode flag is cleared again once the original state has been put back.
        assertFalse(LowBatteryActivity.b_in_saving_mode);
    }
}
