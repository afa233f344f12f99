/*
 * Screen that edits two shake preferences, stopping the alarm ringtone and rejecting an incoming
 * call, each shown as a switch. On a fresh start the values come from the first line of
 * prefs_shake.txt in the app folder. After recreation they come from the saved bundle instead, and
 * b_state_saved chooses between the two. Back and the Up button both copy the switches into the
 * fields and overwrite the file with a line such as shake::true::false before finishing with a
 * slide animation.
 */
package com.renrero.powertools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Switch;

import icepick.Icepick;
import icepick.State;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShakeActivity extends AppCompatActivity
{
    /**
     * Both flags default to false and keep that value when the preferences file is missing or
     * cannot be read.
     */
    @State
    boolean b_alarm = false;
    @State
    boolean b_incoming_call = false;


    /**
     * This is set true only just before state is saved, so a restored instance sees true, skips
     * re-reading the file and keeps the bundled values.
     */
    @State
    boolean b_state_saved;

    Switch sw_alarm;
    Switch sw_incoming_call;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restore must run before the b_state_saved check below, because that flag only comes back
        // through the bundle.
        Icepick.restoreInstanceState(this, savedInstanceState);

        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        setContentView(R.layout.layout_shake);
        setTitle("Shake Preference");

        setupActionBar();
        utils.get_pref_record(false, getApplicationContext());

        if (!b_state_saved)
            get_prefs();


        sw_alarm = (Switch) findViewById(R.id.cbox_ringtone_alarm);
        sw_incoming_call = (Switch) findViewById(R.id.cbox_incoming_call);

        sw_alarm.setChecked(b_alarm);
        sw_incoming_call.setChecked(b_incoming_call);

        // Posted to the main thread's queue so it runs after onCreate returns. It swaps the Up
        // arrow for the accept icon, and pressing that icon saves the switches and closes the
        // screen.
        Handler h = new Handler();
        h.post(new Runnable()
        {
            public void run()
            {
                ActionBar bar = getSupportActionBar();
                if (bar != null)
                {
                    bar.setHomeAsUpIndicator(R.drawable.ic_action_accept);
                }
            }
        });
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The flag is set before Icepick copies the fields so that the true value goes into the
        // saved bundle.
        b_state_saved = true;

        Icepick.saveInstanceState(this, outState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sound_profiles, menu);

        return true;
    }


    /**
     * Set up the {@link ActionBar}, if one is present.
     */
    private void setupActionBar()
    {
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean b_return = false;

        // Back is always consumed and returns true. Because save_form_data always returns true,
        // Back also always saves and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            boolean b_ok = save_form_data();

            if (b_ok)
            {
                this.finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
            b_return = true;
        }
        else
            b_return = super.onKeyDown(keyCode, event);

        return b_return;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean b_finished = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                boolean b_ok = save_form_data();

                if (b_ok)
                {
                    this.finish();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                }
                break;

            // The help dialog can only be closed with its OK button, and that button's listener
            // does nothing beyond the default dismiss.
            case R.id.action_help:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ShakeActivity.this);
                alertDialog.setTitle("Shake Help")
                        .setMessage("This is the Shake Preference.\n" +
                                "\n\u25BA Stop ringtone and alarm - Shake to stop alarm ringtone" +
                                "\n\n\u25BA Incoming Call - Shake to reject the incoming call and put the caller in voice mail")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, final int id)
                            {
                            }
                        });

                AlertDialog alert = alertDialog.create();
                alert.show();
                break;

            default:
                b_finished = super.onOptionsItemSelected(item);
                break;
        }

        return b_finished;
    }


    /**
     * Copies the switch states into the fields and stores them in the shake::<alarm>::<call>
     * format that get_prefs parses. For example, with both switches on the stored line is
     * shake::true::true. It reports success even if the write fails.
     */
    private boolean save_form_data()
    {
        boolean b_finished = true;

        b_alarm = sw_alarm.isChecked();
        b_incoming_call = sw_incoming_call.isChecked();

        String new_data = "shake::" + b_alarm + "::" + b_incoming_call;

        save_prefs(new_data);

        return b_finished;
    }


    public void save_prefs(String new_data)
    {
        try
        {
            String folder_name = utils.s_app_folder_path;
            String outName = folder_name + "/prefs_shake.txt";

            // Append is false, so each save replaces the whole file with the single current line.
            FileWriter fstream = new FileWriter(outName, false);

            fstream.write(new_data + "\r\n");

            fstream.close();
        }
        catch (IOException e1)
        { }
    }


    /**
     * Reads only the first line. For example, shake::true::false splits into three parts, where
     * part 1 is the alarm flag and part 2 is the incoming-call flag. Returns whether a line was
     * found. A missing file or an empty first line leaves the fields unchanged, and any exception
     * is caught.
     */
    private boolean get_prefs()
    {
        String inName = utils.s_app_folder_path + "/prefs_shake.txt";
        String[] items;
        boolean b_found = false;

        File infile = new File(inName);
        try
        {
            InputStream instream = new FileInputStream(infile);

            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            String line = in.readLine();

            while (line != null && !line.isEmpty())
            {
                items = line.split("::");

                if (items.length > 0)
                {
                    b_found = true;

                    // Boolean.parseBoolean returns true only for the text true in any letter case,
                    // so any other text reads as false.
                    b_alarm = Boolean.parseBoolean(items[1]);
                    b_incoming_call = Boolean.parseBoolean(items[2]);
                }

                // Only the first line holds the preferences
                line = "";
            }

            //Close the input stream
            in.close();
        }
        catch (Exception e)
        { }  // Catch any exceptions here

        return b_found;
    }

}
