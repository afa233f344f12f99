package com.renrero.powertools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        DirectoryChooserActivity picker = Robolectric.buildActivity(DirectoryChooserActivity.class, chooser).setup().get();
        ListView folders = picker.findViewById(net.rdrei.android.dirchooser.R.id.directoryList);
        for (int i = 0; i < folders.getAdapter().getCount(); i++)
            if (name.equals(folders.getAdapter().getItem(i)))
                folders.performItemClick(null, i, i);
        picker.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        shadowOf(screen).receiveResult(chooser, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static String[] names(File folder) {
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void backupThenRestoreIntoAnEmptiedFolderBringsTheListsBack() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        File app = new File(utils.s_app_folder_path);
        String profile = "Quiet::2::22:00::75::75::75::75::true::true::true::true::true::true::true::false::false::false::false::false\r\n";
        String filter = "Spammer::spammer@example.com::EMPTY::0::0::false::EMPTY::0::0::false::File to Spam\r\n";
        Files.write(new File(app, "sound_profiles.txt").toPath(), profile.getBytes());
        Files.write(new File(app, "gmail_filters.txt").toPath(), filter.getBytes());
        new File(app, "gmail_filters.tmp").createNewFile();
        new File(app, "test.mp3").createNewFile();
        File backup = new File(Environment.getExternalStorageDirectory(), "Backup");
        backup.mkdirs();

        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        screen.onBackupClicked(null);
        choose(screen, "Backup");
        assertArrayEquals(new String[]{"gmail_filters.txt", "sound_profiles.txt"}, names(backup));

        for (File file : app.listFiles())
            file.delete();
        screen.onRestoreClicked(null);
        choose(screen, "Backup");
        assertArrayEquals(new String[]{"gmail_filters.txt", "sound_profiles.txt"}, names(app));
        assertEquals(profile, new String(Files.readAllBytes(new File(app, "sound_profiles.txt").toPath())));
        assertEquals(filter, new String(Files.readAllBytes(new File(app, "gmail_filters.txt").toPath())));

        SoundProfileActivity profiles = Robolectric.buildActivity(SoundProfileActivity.class).setup().get();
        assertEquals("Quiet (22:00)", MainActivityTest.rowTitle((ListView) profiles.findViewById(R.id.sound_profile_list_view), 0));
        GMailActivity filters = Robolectric.buildActivity(GMailActivity.class).setup().get();
        assertEquals("Spammer", MainActivityTest.rowTitle((ListView) filters.findViewById(R.id.gmail_list_view), 0));
    }
}
