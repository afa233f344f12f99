/*
 * Edits one schedule, stored as a single "::"-separated line of 26 fields in schedules.txt under
 * utils.s_app_folder_path. onCreate loads the named record into the fields with get_schedule and
 * sets the widgets from them. A two-second timer then clears b_startup, so listener callbacks
 * fired while those first values are applied neither overwrite fields nor start a preview. The
 * user can preview screen brightness and a tone; undo_previews and save_form_data put back the
 * brightness that was read at start. Saving copies widget values into the fields, serializes them
 * in save_form_data and rewrites or appends the file in save_schedules. When launched with the
 * stop_alarm extra, the activity stops the alarm, saves the record as inactive and finishes before
 * any widget is wired up.
 */
package com.renrero.powertools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnTimeSetListener so that timePickerDialog reports the chosen time back through
 * onTimeSet.
 */
public class EditScheduleActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener
{
    /**
     * Mode IDs equal positions in spinner_mode; OnModeSelected and save_form_data compare the
     * selected position against them.
     */
    private static final int ID_TYPE_ALARM = 0;
    private static final int ID_TYPE_BLUETOOTH = 1;
    private static final int ID_TYPE_LAUNCH_APP = 2;
    private static final int ID_TYPE_BRIGHTNESS = 3;
    private static final int ID_TYPE_WIFI = 4;
    private static final int ID_TYPE_WALLPAPER = 5;
    @State
    boolean b_state_saved;
    @State
    boolean b_disable = false;
    /**
     * Set from the name box at save time; colons are removed before it is written, because "::"
     * separates the fields.
     */
    String s_schedule_name = "";
    /**
     * Always kept in 24-hour "HH:mm" form (for example "13:00") and rewritten by format_time. It
     * starts non-empty, so a new schedule takes the parse branch in onCreate.
     */
    String s_change_time = "13:00";
    /**
     * The name the record was opened with. It is the key save_schedules uses to replace or delete
     * the stored line, even if the user renames the schedule.
     */
    String s_orignal_schedule_name = "";
    /**
     * True only when get_schedule found the record. It chooses between rewrite and append in
     * save_schedules, and it decides whether the delete menu item shows.
     */
    boolean b_edit_schedule = false;
    boolean b_mon = false, b_tue = false, b_wed = false, b_thr = false, b_fri = false, b_sat = false, b_sun = false;
    boolean b_adjust_volume = false;
    boolean b_vibrate = false;
    int i_mode = 0;
    /**
     * Loaded from the record and written back unchanged; nothing in this class changes it.
     */
    int i_running_repeat_count = 0;
    /**
     * While true, seek bar and spinner listeners leave fields untouched and play nothing. It is
     * cleared by Task after two seconds, or by the first onPlayClicked call.
     */
    boolean b_startup = true;
    EditText et_profile_name;
    Spinner spinner_mode;
    CheckBox cb_show_notification, cb_vibrate;
    TimePicker change_time_picker;
    SeekBar repeatMinuteSeek;
    SeekBar repeatSeek;
    SeekBar adjustVolumeSeek, brightnessSeek;
    TextView tv_time;
    CheckBox cb_mon, cb_tue, cb_wed, cb_thu, cb_fri, cb_sat, cb_sun, cb_adjust_volume;
    Switch sw_disable;
    boolean b_mp3_playing = false;
    boolean b_alarm_is_active = false;
    boolean b_show_notification = false;
    MediaPlayer myMediaPlayer = null;
    /**
     * Single-shot timer: Task cancels it after running once.
     */
    Timer timer = new Timer();
    /**
     * -1 means there is no saved music-stream volume for stop_mp3 to restore.
     */
    int currentVolume = -1;
    Spinner ringtone_spinner;
    Spinner wifi_spinner, bluetooth_spinner, launchapp_spinner;
    RelativeLayout layout_alarm, layout_wifi, layout_bluetooth, layout_launchapp,
            layout_brightness, layout_wallpaper;
    int i_ringtone = 0;
    int i_ringtone_repeat = 0;
    int i_repeat_minute = 0;
    int i_adjust_volume = 75;
    int i_wifi_action = 0;
    int i_bluetooth_action = 0;
    int i_brightness = 128;
    /**
     * -1 means the system value could not be read, so undo_previews skips restoring it.
     */
    int curBrightnessValue = -1;
    int curBrightnessMode = -1;
    /**
     * Path chosen through the file picker. Besides a tone, it can also hold the image path for
     * wallpaper mode. "default" means nothing has been picked.
     */
    String s_ringtone = "default";
    String s_app_name = "default";
    String s_app_package = "default";
    /**
     * Filled by getPackages on a background thread. Its order matches launchapp_spinner's adapter,
     * so a spinner position indexes straight into this list.
     */
    ArrayList<PInfo> m_apps = null;
    /**
     * Keeps the installed-app query from running more than once per activity instance.
     */
    boolean b_got_apps = false;
    TimePickerDialog timePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restore save state
        Icepick.restoreInstanceState(this, savedInstanceState);

        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

        setContentView(R.layout.layout_edit_scheduler);

        setupActionBar();

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // An empty or missing name means a new schedule is being created.
            s_orignal_schedule_name = extras.getString("schedule_name", "");

            if (!s_orignal_schedule_name.isEmpty())
            {
                // Fills the fields from the file. A false result leaves the defaults in place, and
                // a later save then appends instead of replacing.
                b_edit_schedule = get_schedule(s_orignal_schedule_name);

                // Stop-alarm path: the record is rewritten exactly as loaded, except that
                // b_alarm_is_active is false.
                if (extras.getBoolean("stop_alarm"))
                {
                    // Mark the alarm inactive, save it and exit.
                    b_alarm_is_active = false;
                    AlarmReceiver.stop_alarm();

                    // Field order must match the indices read in get_schedule, from 0 (name)
                    // through 25 (brightness).
                    String new_data = s_orignal_schedule_name + "::" + i_mode + "::" + s_change_time + "::" +
                            s_ringtone + "::" + i_ringtone + "::" + i_ringtone_repeat + "::" +
                            i_repeat_minute + "::" + b_adjust_volume + "::" + i_adjust_volume + "::" +
                            b_mon + "::" + b_tue + "::" + b_wed + "::" + b_thr + "::" +
                            b_fri + "::" + b_sat + "::" + b_sun + "::" + b_disable + "::" +
                            i_running_repeat_count + "::" + b_alarm_is_active + "::" +
                            b_show_notification + "::" +b_vibrate + "::" +
                            i_wifi_action + "::" + i_bluetooth_action + "::" +
                            s_app_name + "::" + s_app_package + "::" + i_brightness;

                    save_schedules(s_orignal_schedule_name, new_data, false);

                    // finish is posted so it runs after onCreate returns.
                    Handler h = new Handler();
                    h.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finish();
                        }
                    });
                    // Returning here skips all widget setup, since the activity is closing.
                    return;
                }
            }
        }

        Calendar calendar = Calendar.getInstance();
        // For example, "13:00" splits into ["13", "00"], which give the hour and minute.
        String time[] = s_change_time.split(":");

        tv_time = (TextView) findViewById(R.id.tv_time);

        // In this branch the dialog opens at the current time, while format_time(11, 12) sets
        // s_change_time to "11:12" and the label to "11:12 AM".
        if (s_change_time.isEmpty())
        {
            timePickerDialog = new TimePickerDialog(this, this,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), false);

            format_time(11, 12);
        } else
        {
            // The false argument makes the dialog use a 12-hour clock; format_time still stores
            // 24-hour text.
            timePickerDialog = new TimePickerDialog(this, this,
                    Integer.parseInt(time[0]),
                    Integer.parseInt(time[1]), false);

            // For example, "13:05" becomes format_time(13, 5), which shows "1:05 PM".
            format_time(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
        }

        try
        {
            // The current level and mode are captured before any preview changes them, so
            // undo_previews and save_form_data can put them back.
            curBrightnessValue = android.provider.Settings.System.getInt(
                    getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);

            curBrightnessMode = android.provider.Settings.System.getInt(
                    getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);

            // A stored brightness schedule is applied right away as a preview. Manual mode is set
            // first so that the stored level is the one in force.
            if (i_mode == ID_TYPE_BRIGHTNESS)
            {
                //Set the system brightness mode to Manual
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS,
                        i_brightness);
            }
        } catch (Settings.SettingNotFoundException | SecurityException e)
        {
            utils.show_alert_message(this, "android.permission.WRITE_SETTINGS is not granted for Power Tools.  Run the Settings application and then give the permission to Power Tools.");
        }

        // When a tone finishes on its own, stop_mp3 resets the player, the button text and the
        // music volume.
        myMediaPlayer  = new MediaPlayer();
        if (myMediaPlayer != null)
        {
            myMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    stop_mp3();
                }
            });
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setTitle("Edit Schedule");

        utils.get_pref_record(false, this);

        layout_alarm = (RelativeLayout) findViewById(R.id.rlayout_alarm);
        layout_wifi = (RelativeLayout) findViewById(R.id.rlayout_wifi);
        layout_bluetooth = (RelativeLayout) findViewById(R.id.rlayout_bluetooth);
        layout_launchapp = (RelativeLayout) findViewById(R.id.rlayout_launch_apps);
        layout_brightness = (RelativeLayout) findViewById(R.id.rlayout_screen_brightness);
        layout_wallpaper = (RelativeLayout) findViewById(R.id.rlayout_wallpaper);

        cb_adjust_volume = (CheckBox) findViewById(R.id.cb_adjust_volume);

        cb_show_notification = (CheckBox) findViewById(R.id.cb_show_notification);

        cb_vibrate = (CheckBox) findViewById(R.id.cb_vibrate);

        wifi_spinner = (Spinner) findViewById(R.id.spinner_wifi);
        bluetooth_spinner = (Spinner) findViewById(R.id.spinner_bluetooth);
        launchapp_spinner = (Spinner) findViewById(R.id.spinner_launch_app);

        sw_disable = (Switch) findViewById(R.id.cbox_disable);

        change_time_picker = (TimePicker) findViewById(R.id.time_picker);

        // Widgets take the loaded values here. Spinner selections can still fire their listeners
        // later, and b_startup guards against that.
        sw_disable.setChecked(b_disable);
        cb_adjust_volume.setChecked(b_adjust_volume);
        cb_show_notification.setChecked(b_show_notification);
        cb_vibrate.setChecked(b_vibrate);
        wifi_spinner.setSelection(i_wifi_action);
        bluetooth_spinner.setSelection(i_bluetooth_action);

        et_profile_name = (EditText) findViewById(R.id.et_profile_name);
        // Enter toggles the soft keyboard. Returning false lets the EditText still handle the key
        // itself.
        et_profile_name.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                }
                return false;
            }
        });

        ringtone_spinner = (Spinner) findViewById(R.id.spinner_ringtone);
        if (ringtone_spinner != null)
        {
            // The saved position is set before the listener is attached. Android still reports the
            // selection once the spinner is laid out; during startup, that call only updates
            // i_ringtone and the layout.
            ringtone_spinner.setSelection(i_ringtone);
            ringtone_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id)
                {
                    // Need to stop mp3 if it is playing
                    if (b_mp3_playing) stop_mp3();
                    OnRingtoneSelected(view);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0)
                {
                }
            });
        }

        spinner_mode = (Spinner) findViewById(R.id.spinner_type);
        if (spinner_mode != null)
        {
            // The listener calls OnModeSelected for this position, which shows the matching
            // settings layout.
            spinner_mode.setSelection(i_mode);
            spinner_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id)
                {
                    OnModeSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0)
                {
                }
            });
        }

        final TextView repeatMinuteTxt =(TextView) findViewById(R.id.settings_repeat_minute);
        repeatMinuteSeek = (SeekBar) findViewById(R.id.seek_repeat_minute);
        repeatMinuteSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The progress indexes utils.s_repeat_minutes, so that array needs an entry for
                // every value from 0 to the max of 9.
                repeatMinuteTxt.setText(utils.s_repeat_minutes[progress]);
                // User moves are only recorded after startup, so the initial setProgress never
                // writes the field.
                if (!b_startup) i_repeat_minute = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        // The max is set before the saved progress; otherwise a value above the default max would
        // be clamped.
        repeatMinuteSeek.setMax(9);

        // Update saved values
        repeatMinuteSeek.setProgress(i_repeat_minute);

        // Progress is read in onPlayClicked as a percentage of the maximum volume.
        adjustVolumeSeek = (SeekBar) findViewById(R.id.seekBar_adjust_volume);
        adjustVolumeSeek.setProgress(i_adjust_volume);
        adjustVolumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            // Replays the preview at the new volume when the finger lifts, but only if volume
            // adjustment is on and a tone is chosen: either a bundled one (position other than 0)
            // or a picked file.
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if (!b_startup)
                {
                    if (cb_adjust_volume.isChecked())
                    {
                        if ((ringtone_spinner.getSelectedItemPosition() != 0) ||
                                (s_ringtone != null && !s_ringtone.equals("default")))
                        {
                            if (b_mp3_playing) stop_mp3();
                            onPlayClicked(null);
                        }
                    }
                }
            }
        });

        // The value is written straight to the system SCREEN_BRIGHTNESS setting; the default is
        // 128.
        brightnessSeek = (SeekBar) findViewById(R.id.seekBar_brightness);
        brightnessSeek.setProgress(i_brightness);
        brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // A live preview that changes the real screen brightness. undo_previews or
                // save_form_data later puts back curBrightnessValue.
                if (!b_startup)
                {
                    i_brightness = progress;

                    try
                    {
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS,
                                i_brightness);
                    } catch (Exception ex)
                    {
                        utils.show_alert_message(EditScheduleActivity.this, "android.permission.WRITE_SETTINGS is not granted for Power Tools.  Run the Settings application and then give the permission to Power Tools.");
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar){}
            public void onStopTrackingTouch(SeekBar seekBar){}
        });

        final TextView repeatTxt = (TextView) findViewById(R.id.settings_repeat_txt);
        repeatSeek = (SeekBar) findViewById(R.id.settings_repeat_seek);
        repeatSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The progress indexes utils.s_repeat_times for every value from 0 to the max of
                // 15.
                repeatTxt.setText(utils.s_repeat_times[progress]);
                if (!b_startup) i_ringtone_repeat = progress;

                // With zero repeats there is no interval to choose, so the minute control is
                // hidden.
                if (progress == 0)
                {
                    repeatMinuteSeek.setVisibility(View.GONE);
                    repeatMinuteTxt.setVisibility(View.GONE);
                }
                else
                {
                    repeatMinuteSeek.setVisibility(View.VISIBLE);
                    repeatMinuteTxt.setVisibility(View.VISIBLE);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        repeatSeek.setMax(15);

        // Set previous values on screen
        repeatSeek.setProgress(i_ringtone_repeat);

        cb_mon = (CheckBox) findViewById(R.id.cbox_mon);
        cb_tue = (CheckBox) findViewById(R.id.cbox_tue);
        cb_wed = (CheckBox) findViewById(R.id.cbox_wed);
        cb_thu = (CheckBox) findViewById(R.id.cbox_thr);
        cb_fri = (CheckBox) findViewById(R.id.cbox_fri);
        cb_sat = (CheckBox) findViewById(R.id.cbox_sat);
        cb_sun = (CheckBox) findViewById(R.id.cbox_sun);

        // Restore saved state
        cb_mon.setChecked(b_mon);
        cb_tue.setChecked(b_tue);
        cb_wed.setChecked(b_wed);
        cb_thu.setChecked(b_thr);
        cb_fri.setChecked(b_fri);
        cb_sat.setChecked(b_sat);
        cb_sun.setChecked(b_sun);

        // Shows the original name, or an empty box for a new schedule.
        et_profile_name.setText(s_orignal_schedule_name);

        // Called with null to sync the visibility of dependent layouts with the restored check
        // states.
        onDisableClicked(null);
        onAdjustVolClicked(null);

        // Posted so that it runs after onCreate. It swaps the up arrow for an accept icon, since
        // the home item saves the form.
        Handler h = new Handler();
        h.post(new Runnable()
        {
            public void run()
            {
                ActionBar bar = getSupportActionBar();
                if (bar != null)
                    bar.setHomeAsUpIndicator(R.drawable.ic_action_accept);
            }
        });

        // After 2000 ms, Task clears b_startup. Later listener events are treated as user input.
        timer.schedule(new Task(), 2000);

        // Created here, before the mode listener can start get_apps_AsyncTask, which fills it.
        m_apps = new ArrayList<PInfo>();
    }

    // Save state to be restored when the activity is recreated.
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        b_state_saved = true;
        b_disable = sw_disable.isChecked();
        b_adjust_volume = cb_adjust_volume.isChecked();
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Sorts apps by name, ignoring case.
     */
    class AppComparator implements Comparator<PInfo>
    {
        public int compare(PInfo app1, PInfo app2)
        {
            return app1.appname.compareToIgnoreCase(app2.appname);
        }
    }

    /**
     * Each branch makes exactly one of the six settings layouts visible. A position outside 0 to 5
     * changes nothing.
     */
    void OnModeSelected(int position)
    {
        if (position == ID_TYPE_ALARM)
        {
            layout_alarm.setVisibility(View.VISIBLE);
            layout_wifi.setVisibility(View.GONE);
            layout_bluetooth.setVisibility(View.GONE);
            layout_launchapp.setVisibility(View.GONE);
            layout_brightness.setVisibility(View.GONE);
            layout_wallpaper.setVisibility(View.GONE);
        } else if (position == ID_TYPE_BLUETOOTH)
        {
            layout_bluetooth.setVisibility(View.VISIBLE);
            layout_wifi.setVisibility(View.GONE);
            layout_alarm.setVisibility(View.GONE);
            layout_launchapp.setVisibility(View.GONE);
            layout_brightness.setVisibility(View.GONE);
            layout_wallpaper.setVisibility(View.GONE);
        } else if (position == ID_TYPE_WIFI)
        {
            layout_wifi.setVisibility(View.VISIBLE);
            layout_alarm.setVisibility(View.GONE);
            layout_bluetooth.setVisibility(View.GONE);
            layout_launchapp.setVisibility(View.GONE);
            layout_brightness.setVisibility(View.GONE);
            layout_wallpaper.setVisibility(View.GONE);
        } else    if (position == ID_TYPE_LAUNCH_APP)
        {
            layout_launchapp.setVisibility(View.VISIBLE);
            layout_wifi.setVisibility(View.GONE);
            layout_alarm.setVisibility(View.GONE);
            layout_bluetooth.setVisibility(View.GONE);
            layout_brightness.setVisibility(View.GONE);
            layout_wallpaper.setVisibility(View.GONE);

            // The flag is set as soon as the task starts, so choosing this mode again doesn't
            // start a second query.
            if (!b_got_apps)
            {
                new get_apps_AsyncTask(this).execute("");
            }
            b_got_apps = true;
        }  else if (position == ID_TYPE_BRIGHTNESS)
        {
            layout_brightness.setVisibility(View.VISIBLE);
            layout_wifi.setVisibility(View.GONE);
            layout_alarm.setVisibility(View.GONE);
            layout_bluetooth.setVisibility(View.GONE);
            layout_launchapp.setVisibility(View.GONE);
            layout_wallpaper.setVisibility(View.GONE);

            // Picking brightness mode previews the stored level right away, in the same way as
            // onCreate.
            try
            {
                //Set the system brightness mode to Manual
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS,
                        i_brightness);
            } catch (Exception ex)
            {
                utils.show_alert_message(this, "android.permission.WRITE_SETTINGS is not granted for Power Tools.  Run the Settings application and then give the permission to Power Tools.");
            }
        }  else if (position == ID_TYPE_WALLPAPER)
        {
            layout_brightness.setVisibility(View.GONE);
            layout_wifi.setVisibility(View.GONE);
            layout_alarm.setVisibility(View.GONE);
            layout_bluetooth.setVisibility(View.GONE);
            layout_launchapp.setVisibility(View.GONE);
            layout_wallpaper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background task that loads the launchable installed apps
     * and fills the launch app spinner.
     * */
    private class get_apps_AsyncTask extends AsyncTask<String, Void, String>
    {
        ProgressDialog pd;
        private Context _context = null;

        public get_apps_AsyncTask(Context context)
        {
            // The dialog is built from this context, so it must be an activity.
            _context = context;
        }

        protected String doInBackground(String... urls)
        {
            getPackages();

            // The result string is not used by onPostExecute.
            return "ok";
        }



        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            pd = new ProgressDialog(_context);
            if (pd != null)
            {
                pd.setTitle("Querying Applications");
                pd.setMessage("Please wait...");
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            }
        }

        // Runs on the UI thread after the background work is done
        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                if (pd != null && pd.isShowing()) pd.dismiss();

                ArrayAdapter<String> aArrayAdapter = new ArrayAdapter<String>(
                        getApplicationContext(),
                        R.layout.spinner_item);
                aArrayAdapter.setDropDownViewResource(R.layout.spinner_item);

                // Stays -1 when no name matches, which leaves the spinner on its first entry. If
                // names repeat, the last match wins.
                int selected = -1;
                for(int i=0; i<m_apps.size(); i++)
                {
                    aArrayAdapter.add(m_apps.get(i).appname);
                    if (!s_app_name.isEmpty())
                    {
                        if (m_apps.get(i).appname.equals(s_app_name))
                        {
                            selected = i;
                        }
                    }
                }
                launchapp_spinner.setAdapter(aArrayAdapter);
                if (selected != -1) launchapp_spinner.setSelection(selected);
            } catch (Exception e)
            {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.soundprofile_menu, menu);

        // A new schedule has no stored line to delete, so the delete item is hidden.
        if (!b_edit_schedule)
        {
            MenuItem delete_menu =
                    menu.findItem(R.id.action_soundprofile_delete);
            if (delete_menu != null)
            {
                delete_menu.setVisible(false);
            }
        }
        return true;
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back always asks first. Cancel discards changes but still undoes previews. OK saves, and
        // leaves the screen open if validation fails. Returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Power Tools")
                    .setContentText("Save changes before close screen?")
                    .setCancelText("Cancel")
                    .setConfirmText("OK")
                    .showCancelButton(true)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
                    {
                        @Override
                        public void onClick(SweetAlertDialog sDialog)
                        {
                            // Cancel leaves without saving anything, but undoes the previews.
                            sDialog.cancel();
                            undo_previews();
                            finish();

                            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                    {
                        @Override
                        public void onClick(SweetAlertDialog sDialog)
                        {
                            sDialog.cancel();
                            undo_previews();
                            if (save_form_data())
                            {
                                finish();
                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            }
                        }
                    });

            sDialog.show();

            return true;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home item acts as the accept button: the screen closes only when save_form_data
        // succeeds.
        boolean retVal = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                if (save_form_data())
                {
                    finish();

                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
                break;
            case R.id.action_soundprofile_delete:
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Edit Schedule")
                        .setContentText("Delete schedule" + s_orignal_schedule_name + "?")
                        .setConfirmText("OK")
                        .setCancelText("Cancel")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                        {
                            @Override
                            public void onClick(SweetAlertDialog sDialog)
                            {
                                if (b_mp3_playing) stop_mp3();
                                // An empty new_data with delete_user true copies every other line
                                // and writes nothing in place of the removed one.
                                save_schedules(s_orignal_schedule_name, "", true);
                                finish();
                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            }
                        })
                        .show();
                // Runs as soon as the dialog is shown, not after the user confirms.
                retVal = super.onOptionsItemSelected(item);
                break;
            case R.id.action_soundprofile_info:
                AlertDialog helpdlg = new AlertDialog.Builder(this)
                        .setTitle("Schedule Help")
                        .setMessage(
                                "Select the type of schedule to set.  Every schedule requires a schedule name.\n\n\u25ba Set the time " +
                                        "for the schedule in 24 hour clock format\n\n\u25ba Set the days you want the schedule to be " +
                                        "active\n\n\u25ba Do not set the schedule time the same as others.  Set them at least one " +
                                        "minute apart to avoid problems." +
                                        "\n\n\u25ba To save changes select the Circle Check mark\n\n\u25ba To cancel changes press the back arrow key")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }).create();
                helpdlg.show();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Puts back the brightness and mode read at start and stops the tone, so no preview stays after
     * the back prompt closes the editor.
     */
    private void undo_previews()
    {
        try
        {
            // Each value is restored on its own, and only if onCreate managed to read it. Write
            // failures are ignored.
            if (curBrightnessValue != -1)
            {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS,
                        curBrightnessValue);
            }

            if (curBrightnessMode != -1)
            {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        curBrightnessMode);
            }
        } catch (Exception ex)
        {
            // Do nothing
        }
        // Also stops any tone preview, which puts back the saved music volume.
        if (b_mp3_playing) stop_mp3();
    }

    /**
     * Validates the form and saves it. Returns false and keeps the screen open when the name is
     * empty, when the name is already used by another schedule, or when the file is not written.
     */
    private boolean save_form_data()
    {
        boolean save_form_complete = true;

        // Trimmed first, so a name of only spaces counts as empty.
        s_schedule_name = et_profile_name.getText().toString().trim();

        // Check Data
        if (s_schedule_name.isEmpty())
        {
            Toast.makeText(this, "Please enter a schedule name.",
                    Toast.LENGTH_SHORT).show();
            et_profile_name.requestFocus();
            save_form_complete = false;
        } else
        {
            // Counts stored lines that start with this name followed by "::".
            int count = is_schedule_exists(et_profile_name.getText().toString().trim());

            // Saving is allowed when the name is unused, or when an edited record keeps its
            // original name. For example, renaming "Morning" to an existing "Evening" gives a
            // count of 1 and is rejected.
            if (count == 0 || (b_edit_schedule && s_schedule_name.equals(s_orignal_schedule_name)))
            {
                b_disable = sw_disable.isChecked();

                b_show_notification = cb_show_notification.isChecked();
                b_vibrate = cb_vibrate.isChecked();

                // Every setting is read from its widget here, so the fields match what the user
                // sees at save time.
                i_mode = spinner_mode.getSelectedItemPosition();

                i_ringtone = ringtone_spinner.getSelectedItemPosition();

                i_ringtone_repeat = repeatSeek.getProgress();
                i_repeat_minute = repeatMinuteSeek.getProgress();

                b_mon = cb_mon.isChecked();
                b_tue = cb_tue.isChecked();
                b_wed = cb_wed.isChecked();
                b_thr = cb_thu.isChecked();
                b_fri = cb_fri.isChecked();
                b_sat = cb_sat.isChecked();
                b_sun = cb_sun.isChecked();
                b_adjust_volume = cb_adjust_volume.isChecked();
                i_adjust_volume = adjustVolumeSeek.getProgress();

                i_wifi_action = wifi_spinner.getSelectedItemPosition();
                i_bluetooth_action = bluetooth_spinner.getSelectedItemPosition();

                if (i_mode == ID_TYPE_LAUNCH_APP)
                {
                    // The spinner's position indexes m_apps, because the adapter was filled in the
                    // same order.
                    s_app_name = launchapp_spinner.getSelectedItem().toString();
                    s_app_package = m_apps.get(launchapp_spinner.getSelectedItemPosition()).pname;
                }

                // For example, "Wake:up" is stored as "Wakeup", so the name never breaks the "::"
                // field split.
                s_schedule_name = s_schedule_name.replaceAll(":", "");

                // Same 26-field order as the stop-alarm record in onCreate and the reader in
                // get_schedule.
                String new_data = s_schedule_name + "::" + i_mode + "::" + s_change_time + "::" +
                        s_ringtone + "::" + i_ringtone + "::" + i_ringtone_repeat + "::" +
                        i_repeat_minute + "::" + b_adjust_volume + "::" + i_adjust_volume + "::" +
                        b_mon + "::" + b_tue + "::" + b_wed + "::" + b_thr + "::" +
                        b_fri + "::" + b_sat + "::" + b_sun + "::" + b_disable + "::" +
                        i_running_repeat_count + "::" + b_alarm_is_active + "::" +
                        b_show_notification + "::" + b_vibrate + "::" +
                        i_wifi_action + "::" + i_bluetooth_action + "::" +
                        s_app_name + "::" + s_app_package + "::" + i_brightness;

                save_form_complete = save_schedules(s_orignal_schedule_name, new_data, false);

                // After saving, the screen goes back to its brightness from before editing; the
                // chosen level is kept only in the record.
                try
                {
                    if (curBrightnessValue != -1)
                    {
                        Settings.System.putInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS,
                                curBrightnessValue);

                        Settings.System.putInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                curBrightnessMode);
                    }
                } catch (Exception ex)
                {
                    utils.show_alert_message(this, "android.permission.WRITE_SETTINGS is not granted for Power Tools.  Run the Settings application and then give the permission to Power Tools.");
                }

                if (b_mp3_playing) stop_mp3();

            } else
            {
                Toast.makeText(this, "Schedule with this name already exists.",
                        Toast.LENGTH_SHORT).show();
                et_profile_name.requestFocus();
                save_form_complete = false;
            }
        }
        return save_form_complete;
    }

    /**
     * Rewrites schedules.txt, replacing or deleting the schedule named old_data.
     * When not editing, new_data is appended to the file.
     */
    synchronized private boolean save_schedules(String old_data, String new_data, boolean delete_user)
    {
        // Edits go through a temporary file that then replaces schedules.txt.
        String inName = utils.s_app_folder_path + "/schedules.txt";
        String outName = utils.s_app_folder_path + "/schedules.tmp";
        File infile = new File(inName);
        File outfile = new File(outName);

        // Rewrite path: every line whose first field differs from old_data is copied. Reading
        // stops at end of file or at the first empty line. The new record, unless deleting, is
        // added at the end, so an edited schedule moves to the bottom.
        if (b_edit_schedule && infile.exists())
        {
            try
            {
                InputStream instream = new FileInputStream(infile);

                BufferedReader in = new BufferedReader(new InputStreamReader(instream));

                PrintWriter out = new PrintWriter(outfile);

                String line = in.readLine();
                while (line != null && !line.isEmpty())
                {
                    String items[] = line.split("::");
                    if (items.length > 0)
                    {
                        if (!items[0].equals(old_data)) out.println(line);
                    }
                    line = in.readLine();
                }

                // Save schedule
                if (!delete_user)
                {
                    out.println(new_data);
                }

                in.close();

                out.flush();
                out.close();

                // The original is deleted before the temporary file is renamed onto its path.
                infile.delete();
                outfile.renameTo(infile);
            } catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                return false;
            }

        } else
        {
            // Append path, used for a new schedule or when the file is missing. Records end in
            // "\r\n", and delete_user has no effect here.
            try
            {
                Writer output = new BufferedWriter(new FileWriter(inName, true));
                output.append(new_data + "\r\n");
                output.close();
            } catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the record named schedule_name into the fields. A missing file, or any error, leaves
     * the remaining fields unchanged.
     */
    private boolean get_schedule(String schedule_name)
    {
        // A missing file or a read error jumps to the catch, which leaves found false and the
        // fields at their defaults.
        boolean found = false;
        String inName = utils.s_app_folder_path + "/schedules.txt";

        File infile = new File(inName);

        try
        {
            InputStream instream = new FileInputStream(infile);

            BufferedReader in = new BufferedReader(new InputStreamReader(instream));

            String line = in.readLine();
            while (line != null && !line.isEmpty())
            {
                // Matching on name plus "::" keeps "Work" from matching a line for "Workday".
                if (line.startsWith(schedule_name + "::"))
                {
                    String items[] = line.split("::");
                    if (items.length > 0)
                    {
                        // found is set before the fields are parsed. If a line has fewer than 26
                        // fields or a field isn't a number, the exception stops assignment
                        // partway, the fields set so far stay, and true is still returned.
                        found = true;
                        s_orignal_schedule_name = items[0];
                        i_mode = Integer.parseInt(items[1]);
                        s_change_time = items[2];
                        s_ringtone = items[3];
                        i_ringtone = Integer.parseInt(items[4]);
                        i_ringtone_repeat = Integer.parseInt(items[5]);
                        i_repeat_minute = Integer.parseInt(items[6]);
                        b_adjust_volume = Boolean.parseBoolean(items[7]);
                        i_adjust_volume = Integer.parseInt(items[8]);
                        b_mon = Boolean.parseBoolean(items[9]);
                        b_tue = Boolean.parseBoolean(items[10]);
                        b_wed = Boolean.parseBoolean(items[11]);
                        b_thr = Boolean.parseBoolean(items[12]);
                        b_fri = Boolean.parseBoolean(items[13]);
                        b_sat = Boolean.parseBoolean(items[14]);
                        b_sun = Boolean.parseBoolean(items[15]);
                        b_disable = Boolean.parseBoolean(items[16]);
                        i_running_repeat_count = Integer.parseInt(items[17]);
                        b_alarm_is_active = Boolean.parseBoolean(items[18]);
                        b_show_notification = Boolean.parseBoolean(items[19]);
                        b_vibrate = Boolean.parseBoolean(items[20]);
                        i_wifi_action = Integer.parseInt(items[21]);
                        i_bluetooth_action = Integer.parseInt(items[22]);
                        s_app_name = items[23];
                        s_app_package = items[24];
                        i_brightness = Integer.parseInt(items[25]);

                        // Only the first matching line is loaded.
                        break;
                    }
                }
                line = in.readLine();
            }

            in.close();
        } catch (Exception e)
        {
        }

        return found;
    }

    /**
     * Counts lines whose name field equals schedule_name. Returns 0 when the file does not exist.
     */
    private int is_schedule_exists(String schedule_name)
    {
        int match = 0;
        String inName = utils.s_app_folder_path + "/schedules.txt";

        File infile = new File(inName);

        try
        {
            InputStream instream = new FileInputStream(infile);

            BufferedReader in = new BufferedReader(new InputStreamReader(instream));

            String line = in.readLine();
            // Like the other readers, it stops at the first empty line, so lines after it are not
            // counted.
            while (line != null && !line.isEmpty())
            {
                if (line.startsWith(schedule_name + "::"))
                {
                    match++;
                }
                line = in.readLine();
            }

            in.close();
        } catch (Exception e)
        {
        }

        return match;
    }

    // ********************************************************************
    // This routine handles when the disable check box is checked
    // ********************************************************************
    public void onDisableClicked(View view)
    {
        // Hides the whole settings group while the schedule is disabled, and shows it otherwise.
        final RelativeLayout rlayout;

        rlayout = (RelativeLayout) findViewById(R.id.rlayouts);

        if (sw_disable.isChecked())
        {
            rlayout.setVisibility(View.GONE);
        } else
        {
            rlayout.setVisibility(View.VISIBLE);
        }
    }

    // ********************************************************************
    // This routine handles when the all days check box is checked
    // ********************************************************************
    public void onAllClicked(View view)
    {
        // Copies the all-days box's state into each of the seven day boxes, checked or unchecked
        // alike.
        final CheckBox cb_all = (CheckBox) findViewById(R.id.cbox_all);

        if (cb_all != null)
        {
            cb_mon.setChecked(cb_all.isChecked());
            cb_tue.setChecked(cb_all.isChecked());
            cb_wed.setChecked(cb_all.isChecked());
            cb_thu.setChecked(cb_all.isChecked());
            cb_fri.setChecked(cb_all.isChecked());
            cb_sat.setChecked(cb_all.isChecked());
            cb_sun.setChecked(cb_all.isChecked());
        }
    }

    /**
     * stop followed by reset puts the player back in its idle state, ready for a new data source
     * on the next preview.
     */
    public void stop_mp3()
    {
        if (myMediaPlayer != null)
        {
            myMediaPlayer.stop();
            myMediaPlayer.reset();
            b_mp3_playing = false;

            final Button play_but = (Button) findViewById(R.id.settings_playbutton);

            // Set to play when done
            if (play_but != null) play_but.setText("Play");

            // Restores the music volume saved by onPlayClicked, then marks it as restored.
            if (currentVolume != -1)
            {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                currentVolume = -1;
            }
        }
    }

    // ********************************************************************
    // This handles playing sound or tone
    // ********************************************************************
    public void onPlayClicked(View view)
    {
        // The button toggles: when a preview is playing, it stops it.
        if (b_mp3_playing)
        {
            stop_mp3();
        } else
        {
            // The first call during startup is ignored.
            if (b_startup) b_startup = false;
            else
            {
                // Position 0 stands for a picked file. With nothing picked, there is nothing to
                // play.
                if ((ringtone_spinner.getSelectedItemPosition() == 0) &&
                        (s_ringtone == null || s_ringtone.equals("default")))
                {
                    Toast.makeText(this,
                            "Select a ringtone first.", Toast.LENGTH_SHORT).show();
                } else
                {
                    // For example, progress 75 gives vol 0.75. With a stream maximum of 15,
                    // newVolume is (int) 11.25 = 11.
                    float vol = (float) adjustVolumeSeek.getProgress() / 100;

                    currentVolume = -1;
                    if (cb_adjust_volume.isChecked())
                    {
                        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                        // Save the current music volume
                        currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        int newVolume = (int) (maxVolume * vol);

                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                    }

                    final Button play_but = (Button) findViewById(R.id.settings_playbutton);

                    // Position 0 plays the picked file at s_ringtone. Any other position plays the
                    // bundled asset named at that index of utils.s_alarm_tones.
                    if (ringtone_spinner.getSelectedItemPosition() == 0)
                    {
                        try
                        {
                            myMediaPlayer.stop();
                            myMediaPlayer.reset();
                            myMediaPlayer.setDataSource(s_ringtone);

                            if (cb_adjust_volume.isChecked())
                            {
                                // Scales the player as well as the stream, so the preview uses
                                // both settings.
                                myMediaPlayer.setVolume(vol, vol);
                            }

                            myMediaPlayer.prepare();
                            myMediaPlayer.start();
                            b_mp3_playing = true;

                            // Set to stop when playing
                            if (play_but != null) play_but.setText("Stop");
                        } catch (Exception e)
                        {
                            e.getMessage();
                        }
                    } else
                    {
                        try
                        {
                            myMediaPlayer.reset();

                            AssetFileDescriptor descriptor =
                                    getAssets().openFd(utils.s_alarm_tones[ringtone_spinner.getSelectedItemPosition()]);
                            myMediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                                    descriptor.getStartOffset(),
                                    descriptor.getLength());

                            // Closing the descriptor after setDataSource is allowed, because the
                            // player holds its own reference to the file.
                            descriptor.close();

                            if (cb_adjust_volume.isChecked())
                            {
                                myMediaPlayer.setVolume(vol, vol);
                            }

                            myMediaPlayer.prepare();
                            myMediaPlayer.start();
                            b_mp3_playing = true;

                            // Set to stop when playing
                            if (play_but != null) play_but.setText("Stop");
                        } catch (Exception e)
                        {
                            e.getMessage();
                        }
                    }
                }
            }
        }
    }

    // ********************************************************************
    // This handles when ringtone clicked
    // ********************************************************************
    public void OnRingtoneSelected(View view)
    {
        // Position 0 shows the layout holding the file-picker button; bundled tones hide it and,
        // after startup, play a preview.
        LinearLayout layout = (LinearLayout) findViewById(R.id.settings_LinearLayout01);

        i_ringtone = ringtone_spinner.getSelectedItemPosition();

        if (i_ringtone != 0)
        {
            layout.setVisibility(View.GONE);

            if (!b_startup) onPlayClicked(view);
        } else
        {
            layout.setVisibility(View.VISIBLE);
        }
    }

    // ********************************************************************
    // This handles when ringtone Button is clicked
    // ********************************************************************
    // Handle select Ringtone
    public void onSelectRingtoneClicked(View view)
    {
        showFileChooser();
    }

    /**
     * Opens any audio picker; the result arrives in onActivityResult under FILE_SELECT_CODE.
     */
    private void showFileChooser()
    {
        Intent intent_upload = new Intent();
        intent_upload.setType("audio/*");
        intent_upload.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent_upload, FILE_SELECT_CODE);
    }


    public void onViewWallpaperClicked(View v)
    {
        // s_ringtone is only treated as an image when it is set, not "default", and lacks one of
        // the four audio extensions checked here.
        if (!s_ringtone.isEmpty() &&
                !s_ringtone.endsWith(".mp3") &&
                !s_ringtone.endsWith(".m4a") &&
                !s_ringtone.endsWith(".ogg") &&
                !s_ringtone.endsWith(".wav") &&
                !s_ringtone.equals("default"))
        {
            try
            {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // The stored path is turned into a file URI and given to any app that can show
                // images.
                intent.setDataAndType(Uri.parse("file://" + s_ringtone), "image/*");
                startActivity(intent);

            } catch (Exception e)
            {
                // Do nothing
            }
        } else
        {
            Toast.makeText(this, "You need to select a wallpaper first.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same request code as the tone picker, so the chosen image path is also stored in
     * s_ringtone.
     */
    public void onSelectWallpaperClicked(View view)
    {
        Intent intent_upload = new Intent();
        intent_upload.setType("image/*");
        intent_upload.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent_upload, FILE_SELECT_CODE);
    }

    private static final int FILE_SELECT_CODE = 10;
    private static final int FILE_SELECT_IMAGE = 11;

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode)
        {
            case FILE_SELECT_CODE:
                // A cancelled pick leaves s_ringtone unchanged. Any other request code is ignored.
                if (resultCode == RESULT_OK)
                {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();

                    // The content URI is turned into a file path by FileUtils. A null or empty
                    // result is stored as-is, and the user is warned.
                    s_ringtone = FileUtils.getPath(this, uri);

                    if (s_ringtone == null || s_ringtone.isEmpty())
                    {
                        Toast.makeText(this, "Unable to get the filepath.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    // ********************************************************************
    // Handle when adjust volume is clicked
    // ********************************************************************
    public void onAdjustVolClicked(View view)
    {
        // Shows the volume controls only while the adjust-volume box is checked.
        final CheckBox cb = (CheckBox) findViewById(R.id.cb_adjust_volume);
        final RelativeLayout rlayout;

        rlayout = (RelativeLayout) findViewById(R.id.rlayout_adjust_volume);

        if (cb.isChecked())
        {
            rlayout.setVisibility(View.VISIBLE);
        } else
        {
            rlayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the background thread of get_apps_AsyncTask. It clears, refills and sorts m_apps in
     * place.
     */
    public void getPackages()
    {
        if (m_apps != null) m_apps.clear();

        getInstalledApps(false); /* false = no system packages */

        // SORT HERE
        Collections.sort(m_apps, new AppComparator());
    }

    public void getInstalledApps(boolean getSysPackages)
    {
        // Flag 0 asks for basic package info only.
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);

        try
        {
            for (int i = 0; i < packs.size(); i++)
            {
                PackageInfo p = packs.get(i);
                // With getSysPackages false, packages without a versionName are skipped.
                if ((!getSysPackages) && (p.versionName == null))
                {
                    continue;
                }

                PInfo newInfo = new PInfo();
                if (newInfo != null)
                {
                    newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
                    newInfo.pname = p.packageName;
                    newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());

                    // Only packages that have a launch intent are kept, so each entry can be
                    // started.
                    if ((p.packageName != null) && !p.packageName.isEmpty())
                    {
                        Intent app = getPackageManager().getLaunchIntentForPackage(p.packageName);
                        if (app != null)
                        {
                            m_apps.add(newInfo);
                        }
                    }
                }
            }
        } catch (Exception e)
        {
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        format_time(hourOfDay, minute);
    }

    /**
     * Stores zero-padded 24-hour text and shows 12-hour text. For example, (13, 30) stores "13:30"
     * and shows "1:30 PM", (0, 5) stores "00:05" and shows "0:05 AM", and (12, 0) shows "12:00
     * PM".
     */
    void format_time(int hourOfDay, int minute)
    {
        boolean pm;
        // Hours 12 to 23 are PM.
        if (hourOfDay > 11) pm = true;
        else pm = false;

        String disp_time = "" + hourOfDay;
        s_change_time = "";

        if (hourOfDay < 10)
        {
            s_change_time = "0" + hourOfDay;
        } else
        {
            s_change_time = "" + hourOfDay;

            if (hourOfDay == 12)
            {
                disp_time = "12";
            } else if (hourOfDay > 12)
            {
                disp_time = "" + (hourOfDay - 12);
            }
        }

        if (minute < 10)
        {
            s_change_time += ":0" + minute;
            disp_time += ":0" + minute;

        } else
        {
            s_change_time += ":" + minute;
            disp_time += ":" + minute;
        }

        if (pm) disp_time += " PM";
        else disp_time += " AM";

        tv_time.setText(disp_time);
    }

    /**
     * Shows the dialog built in onCreate; its result goes to onTimeSet.
     */
    public void setTimeClicked(View view)
    {
        try
        {
            timePickerDialog.show();
        } catch (Exception e)
        {
            e.getMessage();
        }
    }

    /**
     * Runs once on the timer's own thread, two seconds after onCreate scheduled it.
     */
    class Task extends java.util.TimerTask
    {
        public void run()
        {
            b_startup = false;

            // Cancelling the timer ends its thread, since no more tasks are scheduled on it.
            timer.cancel(); //Terminate the timer thread
        }
    }
}
