/*
 * Edits one app's lock entry: whether it is locked, whether a per-app screen brightness applies,
 * and that brightness level. onCreate fills the fields from restored state, or else from the
 * intent extras and the matching line of applock.txt through get_filter, and records the system
 * brightness in effect. The seek bar writes brightness to system settings live, but only after a
 * two-second Task clears b_startup. On back, the up button or unlock, save_form_data puts the
 * recorded brightness back, and save_filter rewrites or appends the file line, with the outcome
 * reported to the caller through the result intent.
 */
package com.renrero.powertools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import icepick.Icepick;
import icepick.State;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Timer;
import java.util.TimerTask;

//*******************************************************************************************
public class EditAppLockActivity extends AppCompatActivity {
    /**
     * Lock switch state, loaded from the entry's third field and written back there by
     * save_form_data.
     */
    @State
    boolean b_lock;
    @State
    boolean b_lcd;
    /**
     * Becomes true only in onSaveInstanceState, so after recreation onCreate skips the extras, the
     * file lookup and the brightness capture and trusts the restored fields instead.
     */
    @State
    boolean b_state_saved;
    @State
    String s_app_name;
    @State
    String s_package_name;
    /**
     * -1 marks that no brightness was captured, for example when the settings lookup threw;
     * save_form_data restores system settings only when this differs from -1.
     */
    @State
    int curBrightnessValue = -1;
    @State
    int curBrightnessMode = -1;
    /**
     * Brightness chosen for this app, stored as the entry's fourth field; it starts at 128 from
     * the constructor and follows the seek bar afterwards.
     */
    @State
    int i_brightness;

//*******************************************************************************************
    @State
    boolean b_edit_user = false;
    /**
     * Stays true for the first two seconds so that setProgress in onCreate, and any early seek bar
     * movement, does not write to system settings; Task clears it.
     */
    boolean b_startup = true;
    /**
     * Used for a single run: Task cancels it after firing once, which also ends its background
     * thread.
     */
    Timer timer = new Timer();
    SeekBar brightnessSeek;
    Switch sw_disable;
    Switch sw_lcd;

    //Constructor
    public EditAppLockActivity() {
        // These defaults hold when neither restored state nor a file entry supplies values, and
        // keep both strings non-null for the isEmpty check and the concatenation in
        // save_form_data.
        i_brightness = 128;
        s_app_name = "";
        s_package_name = "";
    }

    //*******************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring before reading extras lets b_state_saved decide below whether the extras and
        // the file are consulted.
        Icepick.restoreInstanceState(this, savedInstanceState);
        setContentView(R.layout.layout_edit_app_lock);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        utils.get_pref_record(false, this);
        setupActionBar();
        Bundle extras = getIntent().getExtras();
        //Check if we have a saved state before we getextras
        if (!b_state_saved && (extras != null)) {
            // Extras are used only on first creation; get_filter then overwrites these fields from
            // applock.txt, and b_edit_user records whether an entry for this package already
            // existed.
            s_app_name = extras.getString("app_name", "");
            s_package_name = extras.getString("package_name", "");
            if (!s_package_name.isEmpty()) {
                b_edit_user = get_filter(s_package_name);
            }
        }
        setTitle(s_app_name);

        if (!b_state_saved) {
            try {
                // Captures the brightness and mode in effect when the screen opened, so
                // save_form_data can put them back on exit; a recreated screen keeps the restored
                // ones.
                curBrightnessValue = android.provider.Settings.System.getInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS
                );
                curBrightnessMode = android.provider.Settings.System.getInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE
                );
            } catch (Settings.SettingNotFoundException ignored) {
            }
        }

        //Controls
        sw_disable = (Switch) findViewById(R.id.cbox_lock);
        sw_lcd = (Switch) findViewById(R.id.cbox_lcd);
        // The switches take the loaded flags before the two handlers run, so each dependent
        // layout's visibility matches the stored state.
        sw_disable.setChecked(b_lock);
        sw_lcd.setChecked(b_lcd);
        // Called with null to apply visibility from the switches' current state; both handlers
        // ignore the view argument.
        onLockClicked(null);
        onLCDClicked(null);

        brightnessSeek = (SeekBar) findViewById(R.id.seekBar_brightness);
        // This triggers onProgressChanged while b_startup is still true, so the loaded value is
        // shown but not pushed to system settings.
        brightnessSeek.setProgress(i_brightness);
        brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Each change after startup updates both the field and the live system brightness,
                // so the user previews the level directly.
                if (!b_startup) {
                    i_brightness = progress;
                    try {
                        // Requires the write-settings grant; when the write fails the error is
                        // logged and shown as a toast rather than rethrown.
                        android.provider.Settings.System.putInt(
                                getContentResolver(),
                                android.provider.Settings.System.SCREEN_BRIGHTNESS,
                                i_brightness
                        );
                    } catch (Exception e) {
                        utils.write_log("Set LCD Err: " + e.toString());
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //Set the up indicator once the action bar is ready
        Handler h = new Handler();
        // Posted to the main thread's queue so it runs after onCreate returns, when the support
        // action bar is available.
        h.post(new Runnable() {
            @Override
            public void run() {
                ActionBar bar = getSupportActionBar();
                if (bar != null) //Check for null actionbar to avoid potential crashes
                {
                    bar.setHomeAsUpIndicator(R.drawable.ic_action_accept);
                }
            }

        });
        // After 2000 ms Task clears b_startup on the timer's own thread.
        timer.schedule(new Task(), 2000);

        //We must have permissions to change the brightness
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.System.canWrite(this)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            startActivity(intent);
        }
    }

    //*******************************************************************************************
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // If we don't call through to the super class implementation, we break
        // state saving and restoration.
        super.onSaveInstanceState(outState);
        // Switch states are copied into fields because only annotated fields are saved; setting
        // b_state_saved tells the next onCreate to trust the bundle.
        b_lock = sw_disable.isChecked();
        b_lcd = sw_lcd.isChecked();
        b_state_saved = true;
        Icepick.saveInstanceState(this, outState);
    }

    //*******************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_app, menu);
        //Hide the unlock item if the app is not already in the list
        if (!b_edit_user) {
            // The unlock item only makes sense for an entry that already exists in the file.
            MenuItem delete_menu = menu.findItem(R.id.action_editapp_unlock);
            if (delete_menu != null)
                delete_menu.setVisible(false);
        }

        return true;
    }

    //*******************************************************************************************
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    //*******************************************************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves and finishes here without calling super, so the result intent is set before
        // the activity closes.
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //Save the data when the user presses the back button
            save_form_data(true);
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    //*******************************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                //Save the data when the user presses the checkmark button
                if (save_form_data(true)) {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
                break;
            case R.id.action_editapp_info:
                new AlertDialog.Builder(this)
                        .setTitle("AppLock Help")
                        .setMessage("This screen lets you lock and unlock an application.\n\n► Select the Lock button to lock and unlock.\n\n► You can also set the screen brightness for the application.  When you close or switch to another application Power Tools will readjust the screen brightness.\n\n► You must set your passcode in the Password Preference screen.\n\n► Note: There will be a slight delay in prompting for the passcode.")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create()
                        .show();
                break;
            case R.id.action_editapp_unlock:
                // On confirm the entry is removed from the file, the caller is told it was
                // removed, and brightness is restored; save_form_data(false) skips its own
                // setResult so the removed result stays in place.
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("AppLock")
                        .setContentText("Unlock " + s_app_name + "?")
                        .setConfirmText("OK")
                        .setCancelText("Cancel")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                save_filter(s_package_name, "", true);
                                Intent intent = new Intent();
                                intent.putExtra("removed", true);
                                setResult(Activity.RESULT_OK, intent);
                                save_form_data(false);
                                finish();
                            }
                        })
                        .show();
                // falls through
            default:
                // The unlock case also reaches this line right after showing its dialog, so that
                // item's return value comes from super.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    //*******************************************************************************************
    private boolean save_form_data(boolean save) {
        if (curBrightnessValue != -1) {
            try {
                android.provider.Settings.System.putInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS,
                        curBrightnessValue
                );
                android.provider.Settings.System.putInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        curBrightnessMode
                );
            } catch (Exception ignored) {
            }
        }

        //Save the user prefs
        if (save) {
            b_lock = sw_disable.isChecked();
            b_lcd = sw_lcd.isChecked();
            // Field order must match what get_filter parses: package, name, lock flag, brightness,
            // LCD flag.
            String new_data = s_package_name + "::" + s_app_name + "::" + b_lock + "::" + i_brightness + "::" + b_lcd;
            save_filter(s_package_name, new_data, false); //Save the user data
            Intent intent = new Intent();
            if (b_lock) {
                intent.putExtra("new", true);
                intent.putExtra("lcd", b_lcd);
                intent.putExtra("lcd_brightness", i_brightness);
            } else {
                intent.putExtra("removed", true);
            }
            setResult(Activity.RESULT_OK, intent);
        }
        return true;
    }

    //***********************************************************************************************
    @SuppressWarnings("SameParameterValue")
    private boolean get_filter(String filter_name) {
        String inName = utils.s_app_folder_path + "/applock.txt";
        File infile = new File(inName);
        String[] items;
        boolean found = false;
        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            String line;
            line = in.readLine();
            while (line != null && !line.isEmpty()) {
                if (line.startsWith(filter_name + "::")) {
                    items = line.split("::");
                    if (items.length > 0) {
                        found = true;
                        s_package_name = items[0];
                        s_app_name = items[1];
                        b_lock = Boolean.parseBoolean(items[2]);
                        i_brightness = Integer.parseInt(items[3]);
                        if (items.length > 4)
                            b_lcd = Boolean.parseBoolean(items[4]);
                        break;
                    }
                }
                line = in.readLine();
            }
            in.close();
            return found;
        } catch (Exception ignored) {
        }
        return found;
    }

    //***********************************************************************************************
    private synchronized void save_filter(String old_data, String new_data, boolean delete_user) {
        String inName = utils.s_app_folder_path + "/applock.txt";
        String outName = utils.s_app_folder_path + "/applock.tmp";
        File infile = new File(inName);
        File outfile = new File(outName);

        //Only rewrite the file if we are editing an existing app
        if (b_edit_user && infile.exists()) {
            try {
                InputStream instream = new FileInputStream(infile);
                BufferedReader in = new BufferedReader(new InputStreamReader(instream));
                PrintWriter out = new PrintWriter(outfile);
                String line = in.readLine();

                String[] items;
                // Copying ends at the first empty line, so any lines after it do not reach the
                // rewritten file.
                while (line != null && !line.isEmpty()) {
                    items = line.split("::");
                    if (items.length > 0) {
                        if (!items[0].equals(old_data)) //Keep every entry except the one being replaced
                        {
                            out.println(line);
                        }
                    }
                    line = in.readLine();
                }
                // The replacement line goes at the end, so an edited entry moves to the bottom of
                // the file.
                if (!delete_user) {  //Insert the new data
                    out.println(new_data);
                }
                in.close();
                out.flush();
                out.close();

                // The temp file already holds the complete new contents when the original is
                // deleted and the temp file renamed into its place.
                infile.delete();
                //noinspection ResultOfMethodCallIgnored
                outfile.renameTo(infile);
            } catch (Exception e) {
                Toast toast = Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            try {
                Writer output = new BufferedWriter(new FileWriter(inName, true));
                output.append(new_data + "\r\n");
                output.close();
            } catch (Exception ignored) {
            }
        }
    }

    //***********************************************************************************************
    public void onLockClicked(View view) {
        try {
            RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.rlayout_lcd);
            if (sw_disable.isChecked()) {
                rlayout.setVisibility(View.VISIBLE);
            } else {
                rlayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            utils.write_log("onLockClicked: " + e.getMessage());
        }
    }

    //***********************************************************************************************
    public void onLCDClicked(View view) {
        try {
            RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.rlayout);
            if (sw_lcd.isChecked()) {
                rlayout.setVisibility(View.VISIBLE);
            } else {
                rlayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            utils.write_log("onLCDClicked: " + e.getMessage());
        }
    }

    //***********************************************************************************************
    class Task extends TimerTask {
        public void run() {
            b_startup = false;
            timer.cancel();
        }
    }
}
