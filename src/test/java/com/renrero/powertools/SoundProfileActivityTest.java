/*
 * Exercises the sound-profile screens and holds the file and dialog helpers the scheduler tests
 * share. Profiles are '::'-separated lines in sound_profiles.txt: the list screen shows them, its
 * floating button or a row tap starts EditSoundProfileActivity, Up saves, a confirmed delete
 * removes a line, and results are passed back so the list reloads. A failed write must keep the
 * editor open, and PopupActvity must list the saved profiles and apply the tapped one to the
 * ringer.
 */
package com.renrero.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SoundProfileActivityTest {

    /**
     * Seven day flags, all set, as a saved line holds them.
     */
    static final String DAYS = "true::true::true::true::true::true::true";

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Default folder for read() and write(); tests that need the app to find its folder itself
        // clear it.
        utils.s_app_folder_path = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
    }

    /**
     * Whole file from the current app folder, or '' when missing, so a deleted file and an emptied
     * one look alike.
     */
    static String read(String name) throws Exception {
        File f = new File(utils.s_app_folder_path, name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    /**
     * Overwrites the file with the lines joined by LF plus a final LF, e.g. 'a', 'b' gives
     * 'a\nb\n'; the editors end their lines in CRLF.
     */
    static void write(String name, String... lines) throws Exception {
        Files.write(new File(utils.s_app_folder_path, name).toPath(), (String.join("\n", lines) + "\n").getBytes());
    }

    /** Presses OK in the SweetAlertDialog shown last. */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Runs what the click posted to the main looper, so the save or delete is done when this
        // returns.
        ShadowLooper.idleMainLooper();
    }

    static void up(Activity activity) {
        // android.R.id.home is the toolbar's Up button, which the editors take as save and close.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    }

    @Test
    public void profileMadeInTheEditorIsListedEditedAndDeleted() throws Exception {
        // Cleared so the folder comes from the app's start-up through MainActivity.
        utils.s_app_folder_path = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent start = MainActivityTest.tap(main, R.id.main_list_view, "Sound Profiles");
        SoundProfileActivity list = Robolectric.buildActivity(SoundProfileActivity.class, start).setup().get();
        ListView rows = list.findViewById(R.id.sound_profile_list_view);

        list.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        EditSoundProfileActivity edit = Robolectric.buildActivity(EditSoundProfileActivity.class, add).setup().get();
        ((EditText) edit.findViewById(R.id.et_profile_name)).setText("Night");
        ((Spinner) edit.findViewById(R.id.spinner_sound_profile_mode)).setSelection(2);
        // 22:30 goes in through the time-picker callback, without the dialog.
        edit.onTimeSet(null, 22, 30);
        edit.findViewById(R.id.cbox_all).performClick();
        up(edit);
        assertTrue(edit.isFinishing());
        // Mode 2, the time, four levels of 75, all days and five false flags, ended by CRLF.
        assertEquals("Night::2::22:30::75::75::75::75::" + DAYS + "::false::false::false::false::false\r\n",
                read("sound_profiles.txt"));
        // Handing the result back makes the list reload from the file.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Night (22:30)", MainActivityTest.rowTitle(rows, 0));

        rows.performItemClick(null, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        edit = Robolectric.buildActivity(EditSoundProfileActivity.class, open).setup().get();
        ((Spinner) edit.findViewById(R.id.spinner_sound_profile_mode)).setSelection(3);
        up(edit);
        assertTrue(read("sound_profiles.txt").startsWith("Night::3::22:30::"));
        // Mode now 3 and still one line: saving an opened profile replaces it.
        assertEquals(1, read("sound_profiles.txt").split("\n").length);

        edit = Robolectric.buildActivity(EditSoundProfileActivity.class, open).setup().get();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_soundprofile_delete));
        confirm();
        assertEquals("", read("sound_profiles.txt"));
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void profileThatCannotBeWrittenKeepsTheEditorOpen() throws Exception {
        // The missing 'gone' subfolder makes the save fail.
        utils.s_app_folder_path = new File(utils.s_app_folder_path, "gone").getAbsolutePath();
        SoundProfileActivity list = Robolectric.buildActivity(SoundProfileActivity.class).setup().get();
        list.findViewById(R.id.fab).performClick();
        EditSoundProfileActivity edit = Robolectric.buildActivity(EditSoundProfileActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.et_profile_name)).setText("Night");
        up(edit);
        assertFalse(edit.isFinishing());
    }

    @Test
    public void popupListsTheProfilesAndAppliesThePickedOne() throws Exception {
        write("sound_profiles.txt",
                "Loud::1::08:00::75::75::75::75::" + DAYS + "::false::false::false::false::false",
                "Quiet::2::22:00::75::75::75::75::" + DAYS + "::false::false::false::false::false");
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Normal ringer first, so silent after the tap can only come from applying 'Quiet'.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // Started from its own launcher entry in a new process: only the saved record names the folder.
        utils.get_pref_record(true, RuntimeEnvironment.getApplication());
        utils.s_app_folder_path = "";
        PopupActvity popup = Robolectric.buildActivity(PopupActvity.class).setup().get();
        ListView rows = popup.findViewById(R.id.widget_list_view);
        assertEquals(2, rows.getAdapter().getCount());
        // Items keep file order, so position 1 is Quiet.
        assertEquals("Quiet", ((ActionItem) rows.getAdapter().getItem(1)).s_name);
        rows.performItemClick(null, 1, 1);

        // Quiet's mode 2 puts the ringer on silent, and the popup closes once it is applied.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(popup.isFinishing());
    }
}
