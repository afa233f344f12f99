/*
 * Exercises the app lock end to end. An app is chosen in AppLockActivity and saved from
 * EditAppLockActivity into applock.txt. AppMonitorService then reads that file and an encrypted
 * prefs_applock.txt to decide whether the app in front gets a passcode prompt. reset() puts the
 * lock statics, the files folder and one launchable fake app into a known state before each test.
 * The monitor runs one tick at a time through monitorTick(), with usage stats faked so a chosen
 * package looks foremost. Results are read from applock.txt, the brightness settings and the next
 * started activity.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    Application app;

    @Before
    public void setUp() {
        app = reset();
    }

    /** The app folder in the files dir, a launchable "Notes" app, the lock statics cleared. */
    static Application reset() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage and overlay permissions are granted up front so the activities and the service
        // find them already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SYSTEM_ALERT_WINDOW);
        utils.s_app_folder_path = app.getFilesDir().getPath();
        // Runs after s_app_folder_path is set, so it reads from this test's folder.
        utils.get_pref_record(true, app);
        // Each of these is static and would survive from the last test. Each is set to its empty
        // or off value so no passcode, lock or pause carries over.
        utils.s_passcode = "";
        utils.b_authenticated = false;
        PasswordActivity.b_enable_app_lock = false;
        PasswordActivity.b_prompt_on_startup = false;
        PasswordActivity.i_passcode_type = 0;
        AppMonitorService.b_paused = false;
        AppMonitorService.s_last_running_app = "";
        // AsyncTasks then run inline on the calling thread rather than on a background pool, so
        // the app list is built synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        installApp("com.example.notes", "Notes");
        return app;
    }

    /** An installed app with a launcher activity, as AppLockActivity lists them. */
    static void installApp(String pkg, String label) {
        // A package alone is not enough: its .Main activity also needs a MAIN/LAUNCHER filter for
        // the list to show it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** prefs_applock.txt as PasswordActivity writes it: enable::startup::type::passcode, DES-encrypted. */
    static void writePasscodePrefs(String fields) throws Exception {
        // Overwrites the file with one encrypted line ending in \r\n. Tests call
        // PasswordActivity.get_prefs(true) after each write to load it into the statics.
        try (FileWriter fw = new FileWriter(utils.s_app_folder_path + "/prefs_applock.txt")) {
            fw.write(utils.des_encrypt(fields) + "\r\n");
        }
    }

    static void idle() {
        // Runs the work the activities posted to the main looper, so the list is filled before a
        // row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lockingAnAppWritesApplockAndTheListMarksIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // tap returns the intent the tapped row started, and the next activity is built from it by
        // hand.
        Intent open = MainActivityTest.tap(main, R.id.main_list_view, "App Lock");
        AppLockActivity list = Robolectric.buildActivity(AppLockActivity.class, open).setup().get();
        idle();

        Intent edit = MainActivityTest.tap(list, R.id.apps_list_view, "Notes");
        EditAppLockActivity editor = Robolectric.buildActivity(EditAppLockActivity.class, edit).setup().get();
        editor.findViewById(R.id.cbox_lock).performClick();
        // Up saves: the editor must be finishing, and applock.txt must hold the lock flag,
        // brightness 128 and a false last field.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertTrue(editor.isFinishing());
        assertEquals("com.example.notes::Notes::true::128::false",
                Files.readAllLines(new File(utils.s_app_folder_path, "applock.txt").toPath()).get(0));

        // A fresh list reads applock.txt again. The Notes row must come back checked, and its icon
        // view must carry a drawable.
        list = Robolectric.buildActivity(AppLockActivity.class, open).setup().get();
        idle();
        ListView rows = list.findViewById(R.id.apps_list_view);
        int row = MainActivityTest.rowOf(rows, "Notes");
        assertTrue(list.m_apps.get(row).checked);
        assertNotNull(((ImageView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.img1)).getDrawable());
    }

    @Test
    public void draggingTheBarOfALockedAppAcrossARotationRewritesItsLineAndPutsTheBrightnessBack() throws Exception {
        // Notes starts locked with 128 and a true last field, and the system brightness is 200 in
        // manual mode.
        try (FileWriter fw = new FileWriter(utils.s_app_folder_path + "/applock.txt")) {
            fw.write("com.example.notes::Notes::true::128::true\r\n");
        }
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        AppLockActivity list = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        idle();
        Intent edit = MainActivityTest.tap(list, R.id.apps_list_view, "Notes");
        ActivityController<EditAppLockActivity> editor = Robolectric.buildActivity(EditAppLockActivity.class, edit).setup();
        Thread.sleep(2500);
        ((SeekBar) editor.get().findViewById(R.id.seekBar_brightness)).setProgress(40);
        // Dragging the bar writes the system setting at once, 40 here.
        assertEquals(40, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        // After a rotation the recreated editor must still save the dragged value. The file must
        // hold a single line with 40, no duplicate, and the brightness must be back at 200.
        editor.recreate();
        shadowOf(editor.get()).clickMenuItem(android.R.id.home);
        assertEquals(Arrays.asList("com.example.notes::Notes::true::40::true"),
                Files.readAllLines(new File(utils.s_app_folder_path, "applock.txt").toPath()));
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    /** Starts AppMonitorService as PasswordActivity does and runs one tick of its watch. */
    Intent monitorTick() {
        // The service is built and started as in normal use, then its static timer is cancelled so
        // only the Task run here decides. The next started activity is returned, or null when
        // nothing prompted.
        AppMonitorService service = Robolectric.buildService(AppMonitorService.class, new Intent()).create().startCommand(0, 1).get();
        AppMonitorService.timer.cancel();
        service.new Task().run();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Notes locked in applock.txt and last used a second ago, so in front. */
    ShadowUsageStatsManager notesLockedInFront() throws Exception {
        // Used one second ago within a daily bucket that began a minute back, so Notes is the most
        // recent package the monitor sees.
        try (FileWriter fw = new FileWriter(utils.s_app_folder_path + "/applock.txt")) {
            fw.write("com.example.notes::Notes::true::128::false\r\n");
        }
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.notes").setFirstTimeStamp(now - 60000).setLastTimeStamp(now - 1000).setLastTimeUsed(now - 1000).build());
        return usage;
    }

    @Test
    public void monitorPromptsForALockedAppInFrontAndLeavesOthersAlone() throws Exception {
        ShadowUsageStatsManager usage = notesLockedInFront();
        long now = System.currentTimeMillis();

        // Type 1 with 1234 must start KeypadActivity, asked to verify and given the package in
        // app_name.
        writePasscodePrefs("true::false::1::1234");
        PasswordActivity.get_prefs(true);
        Intent prompt = monitorTick();
        assertEquals(KeypadActivity.class.getName(), prompt.getComponent().getClassName());
        assertTrue(prompt.getBooleanExtra("verify_passcode", false));
        assertEquals("com.example.notes", prompt.getStringExtra("app_name"));

        // Type 0 with a text passcode must start PromptPasswordActivity instead.
        writePasscodePrefs("true::false::0::secret");
        PasswordActivity.get_prefs(true);
        // Cleared before each later tick, back to the value reset() gives it.
        AppMonitorService.b_paused = false;
        assertEquals(PromptPasswordActivity.class.getName(), monitorTick().getComponent().getClassName());

        // Maps, used 500 ms ago, is now in front and is absent from applock.txt, so no activity
        // may start.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.maps").setFirstTimeStamp(now - 60000).setLastTimeStamp(now - 500).setLastTimeUsed(now - 500).build());
        AppMonitorService.b_paused = false;
        assertNull(monitorTick());
    }

    @Test
    public void aLockedAppWithoutTheLcdFieldAfterOneWithItLeavesTheBrightnessAlone() throws Exception {
        // Maps has a true fifth field with brightness 30; Notes's line stops after its brightness.
        try (FileWriter fw = new FileWriter(utils.s_app_folder_path + "/applock.txt")) {
            fw.write("com.example.maps::Maps::true::30::true\r\ncom.example.notes::Notes::true::128\r\n");
        }
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        writePasscodePrefs("true::false::1::1234");
        PasswordActivity.get_prefs(true);
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.maps").setFirstTimeStamp(now - 60000).setLastTimeStamp(now - 1000).setLastTimeUsed(now - 1000).build());
        assertEquals("com.example.maps", monitorTick().getStringExtra("app_name"));
        // With Maps in front, its 30 replaces the 200 set above.
        assertEquals(30, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.notes").setFirstTimeStamp(now - 60000).setLastTimeStamp(now - 500).setLastTimeUsed(now - 500).build());
        AppMonitorService.b_paused = false;
        assertEquals("com.example.notes", monitorTick().getStringExtra("app_name"));
        // Notes still prompts, but the brightness must read 200 again rather than Notes's 128.
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void withAppLockOffTheScreenComingOnPromptsForNoLockedApp() throws Exception {
        notesLockedInFront();
        // The first field false turns app lock off, even though Notes is locked and in front.
        writePasscodePrefs("false::false::1::1234");
        PasswordActivity.get_prefs(true);
        AppMonitorService service = Robolectric.buildService(AppMonitorService.class, new Intent()).create().startCommand(0, 1).get();
        // ScreenReceiver starts ptService first and the monitor second. The first queued start is
        // dropped, and the second, carrying screen_on, is handed to the service as start id 2.
        new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(app).getNextStartedService();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Two seconds of real time so a timer started by the screen-on start could fire; still no
        // activity may be started.
        Thread.sleep(2000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
