/*
 * Lets the user set up a timed home-screen wallpaper changer and stores the settings as one
 * "::"-separated line in wallpaper.txt under utils.s_app_folder_path. onCreate loads that line
 * into the fields first, then pushes the fields into the spinners, seek bar and switch. Leaving by
 * Back or the home arrow runs save_form_data, which reads the widgets back into the same fields
 * and rewrites the file. Picking a folder goes through DirectoryChooserActivity and
 * onActivityResult, and scan_folder counts the image files in it to give the stored picture total.
 * The sequence counter is only read and written back; it is never changed here.
 */
package com.renrero.powertools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class WallpaperActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the folder chooser's reply.
     */
    static int REQUEST_DIRECTORY = 123;
    TextView folder_lb;
    TextView picture_count_lb;
    SeekBar seek_interval;
    Button but_refresh;
    Switch switch_screen_size;
    Spinner spinner_mode, spinner_effect;
    /**
     * Selected picture folder; empty means none chosen, which hides the refresh button and blocks
     * saving when any mode other than 0 is set.
     */
    String s_folder = "";
    /**
     * Defaults that stay in use when wallpaper.txt is missing or unreadable; i_interval indexes
     * s_intervals, and i_mode 0 is the spinner position that hides the settings layout.
     */
    int i_mode = 0, i_interval = 2, i_picture_count = 0, i_seq_counter = 0, i_effect = 0;
    boolean b_format_screen_size = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        setContentView(R.layout.layout_wallpaper);
        setupActionBar();
        this.setTitle("Wallpaper Changer");
        // Must run before the widgets are set, so that the restored fields, not the defaults, are
        // applied below.
        read_from_file();
        folder_lb = (TextView) findViewById(R.id.lb_folder_name);
        picture_count_lb = (TextView) findViewById(R.id.lb_picture_count);
        but_refresh = (Button) findViewById(R.id.refreshbutton);
        switch_screen_size = (Switch) findViewById(R.id.cbox_screen_size);
        spinner_effect = (Spinner) findViewById(R.id.spinner_effect);
        spinner_effect.setSelection(i_effect);
        final TextView intervalTxt = (TextView) findViewById(R.id.lb_interval_lb);
        seek_interval = (SeekBar) findViewById(R.id.seekBar_interval);
        // The listener is attached before setMax and setProgress, so a progress change to the
        // restored value updates the interval label at once.
        seek_interval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                intervalTxt.setText(s_intervals[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // A max of 10 gives progress 0 to 10, one step for each entry of the 11-entry s_intervals
        // array.
        seek_interval.setMax(10);
        seek_interval.setProgress(i_interval);

        spinner_mode = (Spinner) findViewById(R.id.spinner_wallpaper_mode);
        if(spinner_mode != null) {
            spinner_mode.setSelection(i_mode);
            // Each selection, including the one made by setSelection above, shows or hides the
            // settings layout through on_off_controls.
            spinner_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    on_off_controls(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        switch_screen_size.setChecked(b_format_screen_size);
        // With a saved folder, this shows the folder and the last stored count without rescanning;
        // with no folder there is nothing to refresh.
        if(!s_folder.isEmpty()) {
            folder_lb.setText(s_folder);
            picture_count_lb.setText("Total Pictures: " + i_picture_count);
        } else
            but_refresh.setVisibility(View.GONE);

        Handler handler = new Handler();
        // Posted so it runs after onCreate returns, which replaces the up indicator with the
        // accept icon once the action bar set up above is in place.
        handler.post(new Runnable() {
            public void run() {
                ActionBar bar = getSupportActionBar();
                if(bar != null)
                    bar.setHomeAsUpIndicator(R.drawable.ic_action_accept);
            }
        });

        // Shown each time the screen opens while utils.b_full_version is false.
        if(!utils.b_full_version)
            utils.show_alert_message(this, "This is a trial version.  Not all pictures are shown.  Please purchase the upgrade.");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sound_profiles, menu);
        return true;
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back always ends in this branch and returns true, so the default back handling never
        // runs. The screen closes only when saving succeeds, or when the user picks Cancel in the
        // warning dialog, which leaves without saving.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            if(save_form_data()) {
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            } else {


                new SweetAlertDialog(WallpaperActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Wallpaper")
                        .setContentText("You need select a picture folder.")
                        .setCancelText("Cancel")
                        .setConfirmText("OK")
                        .showCancelButton(true)
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                                finish();
                                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left); }
                        })
                        .show();

            }
            return result;
        }
        result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean needReturn = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                // If saving fails the activity stays open, and the toast from save_form_data is
                // the only feedback.
                if (save_form_data()) {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
                break;
            }
            case R.id.action_help:
                new AlertDialog.Builder(this)
                        .setTitle("Wallpaper Help")
                        .setMessage("Set to change the HomeScreen wallpaper on a timer.\n\n" +
                                    "► Select Random to randomly select a picture from the folder\n\n" +
                                    "► Select Sequential to change picture in order from the folder\n\n" +
                                    "► Set Format to screen size to disable scrollable wallpaper")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                })
                        .create().show();
                break;
            default:
                needReturn = super.onOptionsItemSelected(item);
                break;
        }
        return needReturn;
    }

    /**
     * Copies the widget state into the fields and writes them out. It returns false without
     * writing only when a non-zero mode has no folder. For example, folder /sdcard/Pics, mode 1,
     * progress 2, 12 pictures, counter 0, switch off and effect 0 give
     * "/sdcard/Pics::1::2::12::0::false::0", the field order that read_from_file expects.
     */
    boolean save_form_data() {
        boolean saved = false;
        i_mode = spinner_mode.getSelectedItemPosition();
        i_interval = seek_interval.getProgress();
        i_effect = spinner_effect.getSelectedItemPosition();
        b_format_screen_size = switch_screen_size.isChecked();

        if(i_mode != 0 && s_folder.isEmpty()) {
            Toast.makeText(getApplicationContext(), "You need to select a picture folder.", Toast.LENGTH_SHORT).show();
        } else {

            // An empty folder only triggers a warning; the settings are still saved.
            if(i_picture_count == 0)
               Toast.makeText(getApplicationContext(), "Warning: There are no pictures in the Picture Folder.", Toast.LENGTH_LONG).show();

            String new_data = s_folder + "::" + i_mode + "::" + i_interval + "::" + i_picture_count + "::" + i_seq_counter + "::" + b_format_screen_size + "::" + i_effect;
            save_to_file(new_data);
            saved = true;
        }

        return saved;
    }

    /**
     * Rescans the saved folder so that pictures added or removed since the last scan are counted.
     */
    public void onRefreshClicked(View view) {
        if(!s_folder.isEmpty()) {
            i_picture_count = scan_folder(s_folder);
            picture_count_lb.setText("Total Pictures: " + i_picture_count);
        }
    }

    public void onSelectFolderClicked(View view) {
        final Intent chooserIntent = new Intent(this, DirectoryChooserActivity.class);
        // The chooser lets the user pick read-only folders and create a new folder whose default
        // name can be edited.
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder().newDirectoryName("DirChooserSample").allowReadOnlyDirectory(true).allowNewDirectoryNameModification(true).build();
        chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
        startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_DIRECTORY) {
            // Any other result, such as the user backing out, leaves the folder and the count
            // unchanged.
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                // i_seq_counter is not reset here, so a new folder keeps the previous counter
                // value.
                s_folder = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
                folder_lb.setText(s_folder);
                i_picture_count = scan_folder(s_folder);
                picture_count_lb.setText("Total Pictures: " + i_picture_count);
                but_refresh.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Counts the entries directly in the folder, not in subfolders, whose lower-cased path ends in
     * .png, .jpg, .bmp or .gif; lower-casing lets IMG_01.JPG match.
     */
    int scan_folder(String path) {
        File dir = new File(path);
        FileFilter filter = new FileFilter() {
            public boolean accept(File file) {
                String path = file.getAbsolutePath().toLowerCase();
                return path.matches(".*\\.png") | path.matches(".*\\.jpg") || path.matches(".*\\.bmp") | path.matches(".*\\.gif");
            }
        };
        File[] images =  dir.listFiles(filter);

        // null when the folder is gone or unreadable: no pictures.
        return images == null ? 0 : images.length;
    }

    /**
     * Spinner position 0 hides the whole settings layout; any other position shows it.
     */
    void on_off_controls(int position) {
        RelativeLayout main_layout = (RelativeLayout) findViewById(R.id.main_layout);
        if(position == 0)
            main_layout.setVisibility(View.GONE);
        else
            main_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the file in overwrite mode, so it holds only the newest line. Any write error is
     * swallowed, and save_form_data returns true either way.
     */
    private synchronized void save_to_file(String new_data) {
        try {
            String inName = utils.s_app_folder_path + "/wallpaper.txt";
            Writer output = new BufferedWriter(new FileWriter(inName, false)); //clears file every time
            output.append(new_data + "\r\n");
            output.close();
        }
        catch (Exception e) { }
    }

    /**
     * Parses only the first line, splitting on "::" into the seven fields in the order
     * save_form_data writes them. A missing or empty file raises an exception that is caught, so
     * every default stays in place. A line with fewer fields stops at the first absent index and
     * keeps the fields already parsed. onCreate ignores the return value.
     */
    private boolean read_from_file() {
        boolean found = false;
        String inName = utils.s_app_folder_path + "/wallpaper.txt";
        File infile =new File(inName);
        InputStream instream = null;
        try {
            instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));

            String[] items = in.readLine().split("::");
            if(items.length > 0) {
                found = true;
                s_folder = items[0];
                i_mode = Integer.parseInt(items[1]);
                i_interval = Integer.parseInt(items[2]);
                i_picture_count = Integer.parseInt(items[3]);
                i_seq_counter = Integer.parseInt(items[4]);
                b_format_screen_size = Boolean.parseBoolean(items[5]);
                i_effect = Integer.parseInt(items[6]);
            }
            in.close();
        } catch (Exception e) { } finally {
            try { if (instream != null) instream.close(); } catch (Exception e) { }
        }

        return found;
    }

    /**
     * Labels for each seek bar position: index 5 reads "1 Hour" and index 10 reads "6 Hours".
     */
    static final String[] s_intervals = new String[] {
            "5 Minutes", "10 Minutes", "15 Minutes", "30 Minutes", "45 Minutes", "1 Hour", "2 Hours", "3 Hours", "4 Hours","5 Hours", "6 Hours"
    };
    /** s_intervals in minutes, for AlarmReceiver. */
    static final int[] i_interval_minutes = {5, 10, 15, 30, 45, 60, 120, 180, 240, 300, 360};

}
