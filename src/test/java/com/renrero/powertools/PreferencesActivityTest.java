/*
 * Tests the preferences screen reached through the hub's "Preferences" row. The backup test writes
 * two list files and two other files into the app folder. It backs up into the app folder itself
 * and then into a Backup folder, picking each folder through DirectoryChooserActivity, then
 * empties the app folder and restores from Backup. It checks that only the .txt lists travel, byte
 * for byte, that ptService is stopped and started again, and that the restored lists show up in
 * their screens. Other tests check that every row opens a declared activity, that call rows only
 * show an alert on a device without telephony, and that a font change reloads the rows.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        utils.s_app_folder_path = "";
    }

    /** Picks the folder of this name under the storage root (where the chooser opens) and hands the choice back. */
    static void choose(BackupRestoreActivity screen, String name) {
        // The chooser is the activity started by the preceding backup or restore click, and the
        // picker is built from that same intent.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        DirectoryChooserActivity picker = Robolectric.buildActivity(DirectoryChooserActivity.class, chooser).setup().get();
        ListView folders = picker.findViewById(net.rdrei.android.dirchooser.R.id.directoryList);
        // Clicks the entry whose name matches. If none matches, nothing is clicked before
        // confirming.
        for (int i = 0; i < folders.getAdapter().getCount(); i++)
            if (name.equals(folders.getAdapter().getItem(i)))
                folders.performItemClick(null, i, i);
        picker.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        // Hands the picker's result back to the screen, completing the backup or restore.
        shadowOf(screen).receiveResult(chooser, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static PreferencesActivity open() {
        MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent start = MainActivityTest.tap(hub, R.id.main_list_view, "Preferences");
        return Robolectric.buildActivity(PreferencesActivity.class, start).setup().get();
    }

    static String[] names(File folder) {
        // Sorts because File.list order is unspecified. list returns null for a path that is not a
        // directory, and sorting would then throw.
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void backupThenRestoreIntoAnEmptiedFolderBringsTheListsBack() throws Exception {
        PreferencesActivity prefs = open();
        File app = new File(utils.s_app_folder_path);
        // Both lines end in CRLF and are later compared byte for byte after copying.
        String profile = "Quiet::2::22:00::75::75::75::75::true::true::true::true::true::true::true::false::false::false::false::false\r\n";
        String filter = "Spammer::spammer@example.com::EMPTY::0::0::false::EMPTY::0::0::false::File to Spam\r\n";
        Files.write(new File(app, "sound_profiles.txt").toPath(), profile.getBytes());
        Files.write(new File(app, "gmail_filters.txt").toPath(), filter.getBytes());
        // The .tmp and .mp3 files must not appear in the backup, which the assertion on the Backup
        // folder checks.
        new File(app, "gmail_filters.tmp").createNewFile();
        new File(app, "test.mp3").createNewFile();
        File backup = new File(Environment.getExternalStorageDirectory(), "Backup");
        backup.mkdirs();

        Intent start = MainActivityTest.tap(prefs, R.id.preferences_list_view, "Backup and Restore");
        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class, start).setup().get();
        // Backing up into the app folder itself must leave the filter file's content intact.
        screen.onBackupClicked(null);
        choose(screen, "PowerTools");
        assertEquals(filter, new String(Files.readAllBytes(new File(app, "gmail_filters.txt").toPath())));
        screen.onBackupClicked(null);
        choose(screen, "Backup");
        // Only the two .txt lists are copied; the .tmp and .mp3 files are left behind.
        assertArrayEquals(new String[]{"gmail_filters.txt", "sound_profiles.txt"}, names(backup));

        // Empties the app folder, so whatever is there afterwards can only come from the restore.
        for (File file : app.listFiles())
            file.delete();
        screen.onRestoreClicked(null);
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Clears the earlier started services, so the next assertions see only what the restore
        // did.
        shadowApp.clearStartedServices();
        choose(screen, "Backup");
        // The restore stops ptService and then starts it again.
        assertEquals(ptService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(ptService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertArrayEquals(new String[]{"gmail_filters.txt", "sound_profiles.txt"}, names(app));
        assertEquals(profile, new String(Files.readAllBytes(new File(app, "sound_profiles.txt").toPath())));
        assertEquals(filter, new String(Files.readAllBytes(new File(app, "gmail_filters.txt").toPath())));

        SoundProfileActivity profiles = Robolectric.buildActivity(SoundProfileActivity.class).setup().get();
        // The restored profile appears as its name followed by its time field in brackets.
        assertEquals("Quiet (22:00)", MainActivityTest.rowTitle((ListView) profiles.findViewById(R.id.sound_profile_list_view), 0));
        GMailActivity filters = Robolectric.buildActivity(GMailActivity.class).setup().get();
        assertEquals("Spammer", MainActivityTest.rowTitle((ListView) filters.findViewById(R.id.gmail_list_view), 0));
    }

    @Test
    public void eachRowOpensItsScreen() {
        PreferencesActivity prefs = open();
        Class<?>[] screens = {BackupRestoreActivity.class, PrefsCallBlockerActivity.class, PrefsCallRecorderActivity.class,
                LEDActivity.class, PrefsGoodMorningActivity.class, EmailAccountsActivity.class, ShakeActivity.class,
                PasswordActivity.class, SpeechSettingsActivity.class, PrefsPowerToolsActivity.class};
        ListView list = prefs.findViewById(R.id.preferences_list_view);
        // The row count must equal the number of expected screens, so adding a row also requires
        // updating this array.
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            Intent started = MainActivityTest.tap(prefs, R.id.preferences_list_view, MainActivityTest.rowTitle(list, i));
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // A non-null resolve shows the target activity is declared in the manifest.
            assertNotNull(prefs.getPackageManager().resolveActivity(started, 0));
        }
    }

    @Test
    public void callRowsWithoutTelephonyOnlyAlert() {
        PreferencesActivity prefs = open();
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (String row : new String[]{"Call Blocker", "Call Recorder"}) {
            // On a device without a phone, tapping the row starts no activity.
            assertNull(MainActivityTest.tap(prefs, R.id.preferences_list_view, row));
            TextView text = ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.content_text);
            assertEquals("This is feature is not available on this device.  The device does not have phone compatibility.", text.getText().toString());
            // Closes this alert before the next row is tapped.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void fontChangedInPowerToolsReloadsTheRows() {
        PreferencesActivity prefs = open();
        Intent start = MainActivityTest.tap(prefs, R.id.preferences_list_view, "Power Tools");
        PrefsPowerToolsActivity font = Robolectric.buildActivity(PrefsPowerToolsActivity.class, start).setup().get();
        ((Spinner) font.findViewById(R.id.spinner_font)).setSelection(9);
        ((Spinner) font.findViewById(R.id.spinner_font_type)).setSelection(3);
        // Runs the spinners' posted selection callbacks before the screen is left.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        font.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The result is RESULT_CANCELED, so the rows reload whatever result code comes back.
        shadowOf(prefs).receiveResult(start, Activity.RESULT_CANCELED, null);
        ListView list = prefs.findViewById(R.id.preferences_list_view);
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.title);
        // 22 sp is converted to pixels with the same display metrics, within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, prefs.getResources().getDisplayMetrics()), title.getTextSize(), 0.01);
        assertEquals(3, ((ActionItem) list.getAdapter().getItem(0)).font_type);
    }
}
