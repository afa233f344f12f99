/*
 * Edits the call-recorder settings: two spinner positions and two switch states kept as one line
 * in prefs_callrecorder.txt. onCreate reads the file through get_prefs into the fields, then
 * applies them to the widgets. The back key or Up runs save_form_data, which reads the widgets
 * back and writes the line through save_prefs before finishing. Opening uses the slide-right
 * animation pair and closing uses the slide-left pair. On Android 6 and later the screen asks for
 * READ_PHONE_STATE.
 */
package com.renrero.powertools;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PrefsCallRecorderActivity extends AppCompatActivity {
    Spinner spinner_mode, spinner_format;
    Switch sw_speakerphone, sw_notification;
    /**
     * Defaults used when the file is missing or unreadable. The ints are spinner positions.
     */
    boolean b_speakerphone      = false;
    boolean b_notification      = false;
    int i_mode                  = 0;
    int i_format                = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

        setContentView(R.layout.layout_call_recorder_prefs);
        setTitle("Call Recorder Preference");
        setupActionBar();

        // Runs before get_prefs, which builds its file path from utils.s_app_folder_path.
        utils.get_pref_record(false, getApplicationContext());

        get_prefs();

        spinner_mode = (Spinner) findViewById(R.id.spinner_record_mode);
        spinner_format      = (Spinner) findViewById(R.id.spinner_record_format);
        sw_speakerphone     = (Switch) findViewById(R.id.cbox_speakerphone);
        sw_notification     = (Switch) findViewById(R.id.cbox_notification);

        spinner_mode.setSelection( i_mode);
        spinner_format.setSelection( i_format);
        sw_speakerphone.setChecked( b_speakerphone);
        sw_notification.setChecked( b_notification);

        // Deferred by posting to the handler, so the icon is set after the action bar setup has
        // run. The Up button then shows the accept drawable.
        Handler h = new Handler();
        h.post( new Runnable()
        {
            public void run()
            {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                {
                    actionBar.setHomeAsUpIndicator( R.drawable.ic_action_accept);
                }
            }
        });
        // The returned value is ignored, so the screen works whether or not the permission is
        // granted.
        check_permissions( Manifest.permission.READ_PHONE_STATE, 1003);
    }

    /**
     * Returns true only when the permission is already held or the device is older than Android 6.
     * Otherwise it asks asynchronously and returns false.
     */
    private boolean check_permissions(final String perm, final int code)
    {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int i_permission_state = checkSelfPermission( perm);
            if (i_permission_state != PackageManager.PERMISSION_GRANTED)
            {
                // With no rationale needed, the screen shows its own dialog whose Yes button
                // requests the permission. With a rationale needed, it requests directly.
                if (!shouldShowRequestPermissionRationale(perm))
                {
                    new AlertDialog.Builder(this)
                            .setTitle("Power Tools")
                            .setMessage("You need to allow access to: " + perm + ".  Call Recorder feature will not work if permission is not granted.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{perm}, code);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
                else
                {
                    requestPermissions(new String[] {perm}, code);
                }
            }
            else
                result = true;
        }
        else
            result = true;

        return result;
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    private void setupActionBar() {
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Unlike the call blocker screen, result is true even if the save reports false,
                // so the back key is consumed either way.
                if( save_form_data() == true)
                {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
                result = true;
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so the handled cases report the item as consumed.
        boolean result = true;

        switch (item.getItemId()) {

            case R.id.action_help:
                new AlertDialog.Builder(this)
                        .setTitle("Call Blocker Help")
                        .setMessage("This is the Caller Block Preferences.\n\n" +
                                "► No Caller ID means the incoming call has no caller ID.  The caller ID is Unknown or Private\n\n" +
                                "► Caller Not In Contacts means the caller is not in your Contacts application\n\n" +
                                "► Do Not Call List is the Do Not Call List database for United States.  Phone numbers in the list are marketing and robo calls.  This should only be for North America users.\n\n" +
                                "► Hangup Delay is the delay time between answering the call and hanging up.  If the delay is set to short it may not have time to answer before hanging up.\n\n" )
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .create().show();
                break;

            case android.R.id.home:
                // Up saves and closes the same way as back, with the same animation.
                if( save_form_data() == true)
                {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private boolean save_form_data()
    {
        boolean result = true;

        // Spinner positions and switch states are read back into the fields before saving.
        i_mode          = spinner_mode.getSelectedItemPosition();
        i_format        = spinner_format.getSelectedItemPosition();
        b_speakerphone  = sw_speakerphone.isChecked();
        b_notification  = sw_notification.isChecked();

        String new_data;

        // Booleans are written as "true" or "false". Example: mode 1, format 0, speakerphone on,
        // notification off gives "prefs::1::0::true::false".
        new_data = "prefs::"+ i_mode + "::" + i_format + "::" + b_speakerphone + "::" + b_notification;
        save_prefs(new_data);

        return result;
    }


    public void onEditClicked(View view)
    {
        // Shows the do_not_call_list.txt path under the app folder; OK only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Call Recorder Help")
                .setMessage("To view or add phone numbers to the database use a file manager or a text editor and open from this path:\n\n" + utils.s_app_folder_path + "/do_not_call_list.txt")
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create().show();
    }





    /**
     * Overwrites the file with one line each time. An IOException is ignored, so a failed save is
     * silent and the screen still closes.
     */
    public void save_prefs(String data_str)
    {
        FileWriter fw;

        try {
            String s_file = utils.s_app_folder_path + "/prefs_callrecorder.txt";
            fw = new FileWriter(s_file, false);
            fw.write(data_str + "\r\n");
            fw.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Reads the first line, splits it on "::" and skips the "prefs" token at index 0. Any
     * exception is swallowed and leaves the fields not yet set at their defaults.
     */
    private boolean get_prefs()
    {
        boolean result = false;

        String line, inName;
        inName = utils.s_app_folder_path +"/prefs_callrecorder.txt";

        File infile = new File( inName);
        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            line = in.readLine();

            if (line != null && !line.isEmpty()) {
                String[] items = line.split("::");

                // split always returns at least one element, so this test passes for any non-empty
                // line. Lines with too few parts end in the catch.
                if (items.length > 0) {
                    result = true;
                    i_mode              = Integer.parseInt(items[1]);
                    i_format            = Integer.parseInt(items[2]);
                    // Boolean.parseBoolean returns true only for "true" in any letter case. Any
                    // other text, such as "yes", reads as false.
                    b_speakerphone      = Boolean.parseBoolean(items[3]);
                    b_notification      = Boolean.parseBoolean(items[4]);
                }
            }
            in.close();
        } catch (Exception ex) {
        }

        return result;
    }
}
