/*
 * Edits the call-blocking settings: four spinner positions kept as one line in
 * prefs_callblocker.txt in the app folder. onCreate reads the file through get_prefs into the int
 * fields, then applies those fields to the spinners. The back key or Up runs save_form_data, which
 * reads the spinners back and writes a "prefs::a::b::c::d" line through save_prefs, then finishes.
 * On Android 6 and later the screen also asks for READ_PHONE_STATE. It offers a help dialog and
 * opens the do-not-call list in an external editor.
 */
package com.renrero.powertools;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PrefsCallBlockerActivity extends AppCompatActivity {
    Spinner spinner_nocallerid, spinner_notincontacts, spinner_donotcall, spinner_hangup_delay;
    /**
     * Defaults used when the file is missing or can't be parsed. These values are spinner
     * positions, not literal settings; for example, i_hangup_delay 5 selects the sixth entry.
     */
    int i_nocallerid     = 0;
    int i_notincontacts   = 0;
    int i_donotcall      = 0;
    int i_hangup_delay   = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        setContentView(R.layout.layout_call_blocker_prefs);
        setTitle("Call Blocker Preference");
        setupActionBar();

        // Runs before get_prefs, which builds its file path from utils.s_app_folder_path.
        utils.get_pref_record(false, getApplicationContext());

        get_prefs();

        // The spinners are looked up only after get_prefs has set the fields, so the setSelection
        // calls below apply the loaded values.
        spinner_nocallerid      = (Spinner) findViewById(R.id.spinner_no_callerid);
        spinner_notincontacts       = (Spinner) findViewById(R.id.spinner_not_in_contacts);
        spinner_donotcall       = (Spinner) findViewById(R.id.spinner_do_not_call);
        spinner_hangup_delay    = (Spinner) findViewById(R.id.spinner_hangup_delay);

        spinner_nocallerid.setSelection( i_nocallerid);
        spinner_notincontacts.setSelection( i_notincontacts);
        spinner_donotcall.setSelection( i_donotcall);
        spinner_hangup_delay.setSelection( i_hangup_delay);

        // Posting the runnable defers the icon change until after the current message. By then the
        // action bar setup has run, and the Up button shows the accept drawable because Up saves
        // before closing.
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
        // The returned value is ignored, so the screen stays usable whether or not the permission
        // is granted.
        check_permissions( Manifest.permission.READ_PHONE_STATE, 1003);
    }

    /**
     * Returns true only when the permission is already granted or the device is older than Android
     * 6. Otherwise it starts an asynchronous request and returns false.
     */
    private boolean check_permissions(final String perm, final int code)
    {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int i_permission_state = checkSelfPermission( perm);
            if (i_permission_state != PackageManager.PERMISSION_GRANTED)
            {
                // When the system says no rationale is needed, this screen shows its own dialog
                // first: Yes requests the permission and No does nothing. When a rationale is
                // needed, the permission is requested directly.
                if (!shouldShowRequestPermissionRationale(perm))
                {
                    new AlertDialog.Builder(this)
                            .setTitle("Power Tools")
                            .setMessage("You need to allow access to: " + perm + ".  Call Block feature will not work if permission is not granted.")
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the action_help item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_sound_profiles, menu);
        return true;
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
                // save_form_data returns true on every path, so back always saves and closes. The
                // false branch would leave the key for the system to handle.
                if( save_form_data() == true)
                {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                    result = true;
                }
                else
                    result = false;
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so both the help and home cases report the item as handled.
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
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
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

        // Spinner positions are stored rather than labels. Reordering a spinner's entries
        // therefore changes what existing saved files mean.
        i_nocallerid       = spinner_nocallerid.getSelectedItemPosition();
        i_notincontacts     = spinner_notincontacts.getSelectedItemPosition();
        i_donotcall        = spinner_donotcall.getSelectedItemPosition();
        i_hangup_delay     = spinner_hangup_delay.getSelectedItemPosition();

        String new_data;

        // Example: positions 1, 0, 2 and 5 give "prefs::1::0::2::5". The leading "prefs" token
        // takes index 0, which get_prefs skips.
        new_data = "prefs::"+ i_nocallerid + "::" + i_notincontacts + "::" + i_donotcall + "::" + i_hangup_delay;
        save_prefs(new_data);

        return result;
    }


    public void onEditClicked(View view)
    {
        new AlertDialog.Builder(this)
                .setTitle("Call Blocker Help")
                .setMessage("The Do Not Call database contains 1000s of North America phone numbers.  In order to edit the database you need a text file editor installed.")
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_EDIT);

                            // The file is handed to any app that accepts ACTION_EDIT for text. Any
                            // exception, including no matching app, ends in the toast below.
                            File file = new File( utils.s_app_folder_path +"/do_not_call_list.txt");
                            intent.setDataAndType(Uri.fromFile(file), "text/*");
                            startActivity(intent);
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "There is no text editor found. Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .create().show();
    }





    /**
     * Passing false to FileWriter overwrites the file, so it always holds a single line. An
     * IOException is ignored, so a failed save is silent and the screen still closes.
     */
    public void save_prefs(String data_str)
    {
        FileWriter fw;

        try {
            String s_file = utils.s_app_folder_path + "/prefs_callblocker.txt";
            fw = new FileWriter(s_file, false);
            fw.write(data_str + "\r\n");
            fw.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Reads only the first line and splits it on "::", with index 0 holding "prefs". Any exception
     * is swallowed, such as a missing file, a short line or a non-number. Fields assigned before
     * the failure keep their new values and later fields keep their defaults. For example,
     * "prefs::1::0" sets the first two fields, then items[3] throws, and the method still returns
     * true.
     */
    private boolean get_prefs()
    {
        boolean result = false;

        String line, inName;
        inName = utils.s_app_folder_path +"/prefs_callblocker.txt";

        File infile = new File( inName);
        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            line = in.readLine();

            if (line != null && !line.isEmpty()) {
                String[] items = line.split("::");

                // split always returns at least one element, so this test passes for any non-empty
                // line. Lines with too few parts are left to the catch.
                if (items.length > 0) {
                    result = true;
                    i_nocallerid     = Integer.parseInt(items[1]);
                    i_notincontacts   = Integer.parseInt(items[2]);
                    i_donotcall      = Integer.parseInt(items[3]);
                    i_hangup_delay   = Integer.parseInt(items[4]);
                }
            }
            in.close();
        } catch (Exception ex) {
        }

        return result;
    }
}
