/*
 * Both buttons go through choose_folder with their own request code, and the chooser's answer
 * comes back to onActivityResult. That method picks the copy direction from the code and calls
 * copy_files, which copies the files and returns a count. After a restore it reloads the
 * preferences and restarts ptService.
 */
package com.renrero.powertools;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

/**
 * Backs up the data files of the app folder (its *.txt files) into a folder picked with the
 * directory chooser, and restores them from such a folder.
 */
public class BackupRestoreActivity extends AppCompatActivity {

    /**
     * The request code is the only thing that tells onActivityResult whether the chosen folder is
     * a backup target or a restore source.
     */
    static final int REQUEST_BACKUP = 1;
    static final int REQUEST_RESTORE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slide-in here matches the slide-out used when leaving through Back or Up.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.activity_backup_restore);
        setTitle("Backup and Restore");
        setupActionBar();
        utils.get_pref_record(false, this);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onBackupClicked(View view) {
        choose_folder(REQUEST_BACKUP);
    }

    public void onRestoreClicked(View view) {
        choose_folder(REQUEST_RESTORE);
    }

    void choose_folder(int request_code) {
        final Intent chooserIntent = new Intent(this, DirectoryChooserActivity.class);
        // The chooser suggests a new folder named PowerToolsBackup, lets the user rename it, and
        // refuses read-only folders, because a backup must write there.
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder().newDirectoryName("PowerToolsBackup").allowReadOnlyDirectory(false).allowNewDirectoryNameModification(true).build();
        chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
        startActivityForResult(chooserIntent, request_code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelling the chooser returns any other code, so nothing is copied.
        if (resultCode != DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED)
            return;
        String folder = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);

        if (requestCode == REQUEST_BACKUP) {
            // A backup copies from the app folder to the chosen folder, and a restore copies the
            // other way.
            int count = copy_files(utils.s_app_folder_path, folder);
            Toast.makeText(getApplicationContext(), count + " files backed up.", Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_RESTORE) {
            int count = copy_files(folder, utils.s_app_folder_path);
            utils.get_pref_record(false, this);
            // A new ptService arms the alarm and the geofences from the restored files.
            stopService(new Intent(getApplicationContext(), ptService.class));
            startService(new Intent(getApplicationContext(), ptService.class));
            Toast.makeText(getApplicationContext(), count + " files restored.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies every *.txt file of one folder into the other, overwriting files of the same name.
     * The .tmp files, test.mp3 and VoiceRecordings are left out. Returns how many were copied.
     * A folder copied onto itself would be emptied, so nothing is copied then.
     */
    int copy_files(String from, String to) {
        int count = 0;
        if (new File(from).getAbsoluteFile().equals(new File(to).getAbsoluteFile()))
            return 0;
        // Only regular files whose names end in lowercase ".txt" pass, so folders and other files
        // are skipped.
        File[] files = new File(from).listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".txt");
            }
        });
        // listFiles returns null when the source is missing or can't be read, which counts as zero
        // copied.
        if (files == null)
            return 0;

        for (File file : files) {
            try {
                InputStream in = new FileInputStream(file);
                // Opening with append false truncates an existing file of the same name before it
                // is written.
                OutputStream out = new FileOutputStream(new File(to, file.getName()), false);
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at end of file, which ends the loop.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
                out.close();
                in.close();
                // A file counts only after both streams close without an exception; a file that
                // fails is skipped and the loop goes on to the next.
                count++;
            } catch (Exception e) { }
        }
        return count;
    }
}
