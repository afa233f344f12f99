/*
 * Lets the user edit the settings for spoken messages and keeps them as one "::"-separated line in
 * prefs_speech.txt under utils.s_app_folder_path. onCreate loads that line into the static fields
 * through get_prefs. It then copies those fields into the spinners, check boxes, seek bar and time
 * labels, and sets which schedule controls show by calling onEnableClicked. Back, the action-bar
 * Up button and Test each run save_form_data first; it reads the widgets back into the static
 * fields and rewrites the file, but does nothing while the API key is empty. The start and end
 * time buttons share one picker dialog, and b_is_starttime tells format_time which field and label
 * a picked time goes to.
 */
package com.renrero.powertools;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

/**
 * Implements OnTimeSetListener so that the activity itself receives each time picked in
 * timePickerDialog, through onTimeSet.
 */
public class SpeechSettingsActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener
{
    /**
     * The language, audio format and speed values are spinner positions. These defaults hold until
     * get_prefs reads a saved record. Because the fields are static, they outlive any one instance
     * of the activity within the process.
     */
    static int i_speech_language = 10;
    static int i_audio_format = 23;
    static int i_speech_speed = 2;
    static int i_volume = 100;
    static  String s_api_key = "";
    /**
     * Times are kept as 24-hour "HH:mm" text, for example "09:30" or "14:05"; an empty string
     * means no time has been stored yet.
     */
    static  String s_start_time = "";
    static  String s_end_time = "";
    static boolean b_speak_whitelist = false;
    static boolean b_speak_on_normal_mode = false;
    static boolean b_enable_speaksms = true;
    static boolean b_speak_if_known = false;
    static boolean b_mon = true;
    static boolean b_tue = true;
    static boolean b_wed = true;
    static boolean b_thu = true;
    static boolean b_fri = true;
    static boolean b_sat = true;
    static boolean b_sun = true;
    static boolean b_activate_247 = true;

    TimePickerDialog timePickerDialog;

    boolean show_help =false;
    /**
     * Routing flag for format_time: true sends the time to s_start_time and tv_starttime, false
     * sends it to s_end_time and tv_endtime.
     */
    boolean b_is_starttime = false;
    TextView tv_starttime;
    TextView tv_endtime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        setContentView(R.layout.layout_speech_prefs);

        setupActionBar();
        utils.get_pref_record(false, this);
        // Must run before the widgets are filled below, because every widget takes its initial
        // state from the static fields that this call loads.
        get_prefs();
        setTitle("Speech Settings");

        Calendar mcurrentTime = Calendar.getInstance();
        // An empty s_start_time splits to a single empty element; that array goes unused, because
        // the isEmpty branch below is taken instead.
        String[] time = s_start_time.split(":");

        b_is_starttime = true;
        tv_starttime = (TextView)findViewById(R.id.tv_starttime);
        // With no stored start time, the dialog opens at the current time, and format_time(11, 12)
        // sets s_start_time to "11:12" and the label to "11:12 AM". This means a later save always
        // writes a time.
        if(s_start_time.isEmpty()) {
            timePickerDialog = new TimePickerDialog(this, this, mcurrentTime.get(mcurrentTime.HOUR_OF_DAY), mcurrentTime.get(mcurrentTime.MINUTE), false);
            format_time(11, 12);
        }
        else
        {
            // A stored "14:05" seeds the dialog with 14 and 5, and format_time turns the label
            // into "2:05 PM".
            timePickerDialog = new TimePickerDialog(this, this, Integer.parseInt(time[0]), Integer.parseInt(time[1]), false);
            format_time(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
        }

        // Clearing the flag makes the format_time calls below fill the end-time field and label.
        // timePickerDialog is assigned again here, so the one dialog both buttons show is the one
        // seeded from the end time.
        b_is_starttime = false;
        time = s_end_time.split(":");
        tv_endtime = (TextView)findViewById(R.id.tv_endtime);
        if(s_end_time.isEmpty()) {
            timePickerDialog = new TimePickerDialog(this, this, mcurrentTime.get(mcurrentTime.HOUR_OF_DAY), mcurrentTime.get(mcurrentTime.MINUTE), false);
            format_time(11, 12);
        }
        else
        {
            timePickerDialog = new TimePickerDialog(this, this, Integer.parseInt(time[0]), Integer.parseInt(time[1]), false);
            format_time(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
        }

        // Keeps the soft keyboard closed when the screen opens, even though it holds the API key
        // text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Spinner lang_spinner = (Spinner)findViewById(R.id.spinner_language);
        Spinner audio_spinner = (Spinner)findViewById(R.id.spinner_audio_format);
        Spinner speed_spinner = (Spinner)findViewById(R.id.spinner_speech_speed);
        EditText txt_apikey = (EditText)findViewById(R.id.edittext_apikey);

        CheckBox cb_activate_247 = (CheckBox)findViewById(R.id.cbox_activate_time);
        if(cb_activate_247 != null)
            cb_activate_247.setChecked(b_activate_247);

        CheckBox cb_speak_known = (CheckBox)findViewById(R.id.cbox_speak_known_sender);
        if(cb_speak_known != null)
            cb_speak_known.setChecked(b_speak_if_known);

        CheckBox cb_speak_whitelist = (CheckBox)findViewById(R.id.cbox_speak_whitelist);
        if(cb_speak_whitelist != null)
            cb_speak_whitelist.setChecked(b_speak_whitelist);

        CheckBox cb_speak_normal_mode = (CheckBox)findViewById(R.id.cbox_speak_mode_normal);
        if(cb_speak_normal_mode != null)
            cb_speak_normal_mode.setChecked(b_speak_on_normal_mode);

        CheckBox cb_enable = (CheckBox)findViewById(R.id.cbox_enable);
        if(cb_enable != null)
            cb_enable.setChecked(b_enable_speaksms);

        lang_spinner.setSelection(i_speech_language);
        audio_spinner.setSelection(i_audio_format);
        speed_spinner.setSelection(i_speech_speed);
        txt_apikey.setText(s_api_key);

        // LinkMovementMethod makes any links in this label respond to taps.
        TextView tv_get_apikey = (TextView)findViewById(R.id.text_get_apikey);
        tv_get_apikey.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView levelTxt = (TextView) findViewById(R.id.level_txt);
        SeekBar levelSeek = (SeekBar) findViewById(R.id.level_seek);
        // The listener is attached before setProgress below, so that initial call updates the
        // percentage label. i_volume changes on every drag, before any save.
        levelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                levelTxt.setText(Integer.toString(progress)+"%");
                i_volume = progress;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        levelSeek.setMax(100);
        levelSeek.setProgress(i_volume);

        CheckBox cb_mon = (CheckBox)findViewById(R.id.cbox_mon);
        CheckBox cb_tue = (CheckBox)findViewById(R.id.cbox_tue);
        CheckBox cb_wed = (CheckBox)findViewById(R.id.cbox_wed);
        CheckBox cb_thu = (CheckBox)findViewById(R.id.cbox_thr);
        CheckBox cb_fri = (CheckBox)findViewById(R.id.cbox_fri);
        CheckBox cb_sat = (CheckBox)findViewById(R.id.cbox_sat);
        CheckBox cb_sun = (CheckBox)findViewById(R.id.cbox_sun);

        cb_mon.setChecked(b_mon);
        cb_tue.setChecked(b_tue);
        cb_wed.setChecked(b_wed);
        cb_thu.setChecked(b_thu);
        cb_fri.setChecked(b_fri);
        cb_sat.setChecked(b_sat);
        cb_sun.setChecked(b_sun);

        // Runs after every check box has been restored, so the schedule controls show or hide to
        // match the loaded state; the null view is never read.
        onEnableClicked(null);

        // Posting defers the icon change to a later message on the main thread's queue, after
        // onCreate returns. The Up arrow then shows an accept icon, which fits Up also saving.
        Handler h = new Handler();
        h.post(new Runnable()
        {
            @Override
            public void run()
            {
                ActionBar actionBar = getSupportActionBar();
                if(actionBar != null)
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_action_accept);
            }
        });

        if(show_help)
        {

        }

        // Only warns here; save_form_data is what forces the language index in the trial.
        if(!utils.b_full_version)
            utils.show_alert_message(this, "This is a trial version.  The default language will be set to English.  Please purchase the upgrade.");

    }

    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Handles Back by trying to save. On success the screen closes with the slide-right animation.
     * If the API key is empty, a warning dialog appears instead.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(save_form_data())
            {
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
            else
            {
                // The dialog's Cancel button closes the screen without saving; the only listener
                // set is on Cancel.
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Power Tools")
                        .setContentText("You need to enter the API key.")
                        .setCancelText("Cancel")
                        .setConfirmText("OK")
                        .showCancelButton(true)
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                                SpeechSettingsActivity.this.finish();
                                SpeechSettingsActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            }
                        })
                        .show();

            }
            // Returns true for Back in both outcomes, so the default Back handling never runs and
            // the screen closes only through finish().
            result = true;
        }
        else
            result = super.onKeyDown(keyCode, event);

        return result;
    }


    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // If the save is refused, the screen stays open and the toast from save_form_data
                // explains why.
                if(save_form_data())
                {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Copies every widget into the static fields and writes the record, returning true. If the API
     * key text is empty, it returns false, and the other widgets are not read and no file is
     * written.
     */
    private boolean save_form_data()
    {
        EditText txt_apikey = (EditText)findViewById(R.id.edittext_apikey);

        boolean result = false;
        // s_api_key is overwritten even when the save goes on to fail, so an empty entry also
        // clears the value held in memory.
        if(txt_apikey != null)
            s_api_key = txt_apikey.getText().toString();

        if(s_api_key.isEmpty())
        {
            Toast.makeText(getApplicationContext(), "Please enter your API key.", Toast.LENGTH_SHORT).show();
            txt_apikey.requestFocus();
        }
        else
        {
            Spinner lang_spinner = (Spinner)findViewById(R.id.spinner_language);
            if(lang_spinner != null)
                i_speech_language = lang_spinner.getSelectedItemPosition();

            Spinner audio_spinner = (Spinner)findViewById(R.id.spinner_audio_format);
            if(audio_spinner != null)
                i_audio_format = audio_spinner.getSelectedItemPosition();

            Spinner speed_spinner = (Spinner)findViewById(R.id.spinner_speech_speed);
            if(speed_spinner != null)
                i_speech_speed = speed_spinner.getSelectedItemPosition();

            CheckBox cb_activate_247 = (CheckBox)findViewById(R.id.cbox_activate_time);
            if(cb_activate_247 != null)
                b_activate_247 = cb_activate_247.isChecked();

            CheckBox cb_speak_known = (CheckBox)findViewById(R.id.cbox_speak_known_sender);
            if(cb_speak_known != null)
                b_speak_if_known = cb_speak_known.isChecked();

            CheckBox cb_speak_whitelist = (CheckBox)findViewById(R.id.cbox_speak_whitelist);
            if(cb_speak_whitelist != null)
                b_speak_whitelist = cb_speak_whitelist.isChecked();

            CheckBox cb_speak_normal_mode = (CheckBox)findViewById(R.id.cbox_speak_mode_normal);
            if(cb_speak_normal_mode != null)
                b_speak_on_normal_mode = cb_speak_normal_mode.isChecked();

            CheckBox cb_enable = (CheckBox)findViewById(R.id.cbox_enable);
            if(cb_enable != null)
                b_enable_speaksms = cb_enable.isChecked();

            CheckBox cb_mon = (CheckBox)findViewById(R.id.cbox_mon);
            CheckBox cb_tue = (CheckBox)findViewById(R.id.cbox_tue);
            CheckBox cb_wed = (CheckBox)findViewById(R.id.cbox_wed);
            CheckBox cb_thu = (CheckBox)findViewById(R.id.cbox_thr);
            CheckBox cb_fri = (CheckBox)findViewById(R.id.cbox_fri);
            CheckBox cb_sat = (CheckBox)findViewById(R.id.cbox_sat);
            CheckBox cb_sun = (CheckBox)findViewById(R.id.cbox_sun);

            b_mon = cb_mon.isChecked();
            b_tue = cb_tue.isChecked();
            b_wed = cb_wed.isChecked();
            b_thu = cb_thu.isChecked();
            b_fri = cb_fri.isChecked();
            b_sat = cb_sat.isChecked();
            b_sun = cb_sun.isChecked();



            SeekBar levelSeek = (SeekBar) findViewById(R.id.level_seek);
            if(levelSeek != null)
                i_volume = levelSeek.getProgress();

            // In the trial version, language index 7 is written whatever the spinner shows.
            if(!utils.b_full_version)
                i_speech_language = 7;

            // The field order must match the indexes in get_prefs. Index 6 holds the literal
            // "default", and times go last. For example,
            // "10::23::2::false::false::abc::default::true::100::true::…::true::false::true::11:12::18:00"
            // has twenty fields.
            String record =  i_speech_language + "::" + i_audio_format + "::" + i_speech_speed + "::" + b_speak_on_normal_mode + "::" + b_speak_whitelist + "::" + s_api_key + "::default::" + b_enable_speaksms + "::"
                    + i_volume + "::" + b_mon + "::" + b_tue + "::" + b_wed + "::" + b_thu + "::" + b_fri + "::" + b_sat + "::" + b_sun + "::" + b_speak_if_known + "::" + b_activate_247 + "::" + s_start_time + "::" + s_end_time;

            save_prefs(record);
            result = true;
        }

        return result;
    }

    /**
     * Saves first, so the spoken test uses the settings just entered. If the save succeeds and
     * utils reports a connection, it passes a fixed sentence to SpeechService under the
     * "speak_text" extra.
     */
    public void onTestClicked(View view)
    {
        if(save_form_data()) {
            utils.write_log("in onTestClicked()");

            if (utils.is_internet_connected(this)) {
                Toast.makeText(getApplicationContext(), "Please wait...", Toast.LENGTH_LONG).show();

                Intent serviceLauncher = new Intent(this, SpeechService.class);
                String msg = "You have a new message from Northwind Support.  This is a test message from Power Tools.";
                serviceLauncher.putExtra("speak_text", msg);
                startService(serviceLauncher);
            } else
                Toast.makeText(getApplicationContext(), "Internet is not available.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the day label, day row, 24/7 box and time label when the enable box is checked, and
     * hides them otherwise. It then picks the visibility of the start and end rows. This method is
     * wired from the layout and also called by onCreate.
     */
    public void onEnableClicked(View view)
    {
        CheckBox cb_enable = (CheckBox)findViewById(R.id.cbox_enable);
        TextView text_label = (TextView)findViewById(R.id.txt_activate_days);

        if(text_label != null)
        {
            if (cb_enable.isChecked())
                text_label.setVisibility(View.VISIBLE);
            else
                text_label.setVisibility(View.GONE);
        }


        if(cb_enable != null)
        {
            LinearLayout cb_layout = (LinearLayout)findViewById(R.id.layout_days);
            if(cb_layout != null)
            {
                if (cb_enable.isChecked())
                    cb_layout.setVisibility(View.VISIBLE);
                else
                    cb_layout.setVisibility(View.GONE);
            }

            CheckBox cb_activate_time = (CheckBox)findViewById(R.id.cbox_activate_time);
            if(cb_activate_time != null)
            {
                if (cb_enable.isChecked())
                    cb_activate_time.setVisibility(View.VISIBLE);
                else
                    cb_activate_time.setVisibility(View.GONE);
            }

            TextView tv_time = (TextView)findViewById(R.id.txt_activate_time);
            if(tv_time != null)
            {
                if (cb_enable.isChecked())
                    tv_time.setVisibility(View.VISIBLE);
                else
                    tv_time.setVisibility(View.GONE);
            }

            // The ternaries evaluate to !isChecked(). Disabled passes true, which hides the rows.
            // Enabled with 24/7 checked hides them. Enabled without 24/7 passes false, which shows
            // them.
            if(!cb_enable.isChecked())
                hide_time_controls(cb_enable.isChecked() == true ? false : true);
            else
            {
                if (cb_activate_time.isChecked())
                    hide_time_controls(true);
                else
                    hide_time_controls(cb_enable.isChecked() == true ? false : true);
            }

        }
    }

    /**
     * Copies the state of the "all" box onto the seven day boxes. The b_mon to b_sun fields change
     * only when save_form_data runs.
     */
    public void onAllClicked(View view)
    {
        CheckBox cb_all = (CheckBox)findViewById(R.id.cbox_all);
        if(cb_all != null)
        {
            CheckBox cb_mon = (CheckBox)findViewById(R.id.cbox_mon);
            CheckBox cb_tue = (CheckBox)findViewById(R.id.cbox_tue);
            CheckBox cb_wed = (CheckBox)findViewById(R.id.cbox_wed);
            CheckBox cb_thu = (CheckBox)findViewById(R.id.cbox_thr);
            CheckBox cb_fri = (CheckBox)findViewById(R.id.cbox_fri);
            CheckBox cb_sat = (CheckBox)findViewById(R.id.cbox_sat);
            CheckBox cb_sun = (CheckBox)findViewById(R.id.cbox_sun);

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
     * When the 24/7 box is checked, the start and end time rows are hidden, since a time window
     * does not apply.
     */
    public void onActviateTimeClicked(View view)
    {
        CheckBox cb_activate_time = (CheckBox)findViewById(R.id.cbox_activate_time);
        if(cb_activate_time != null)
            hide_time_controls(cb_activate_time.isChecked());
    }

    /**
     * true sets both time rows to GONE, which also frees their space in the layout; false makes
     * them visible.
     */
    void hide_time_controls(boolean hide)
    {
        RelativeLayout start = (RelativeLayout)findViewById(R.id.txt_start_time);
        RelativeLayout end = (RelativeLayout)findViewById(R.id.txt_endtime);

        if(!hide) {
            start.setVisibility(View.VISIBLE);
            end.setVisibility(View.VISIBLE);
        }
        else
        {
            start.setVisibility(View.GONE);
            end.setVisibility(View.GONE);
        }
    }

    /**
     * Overwrites prefs_speech.txt (append is false) with the record and a CRLF line end. An
     * IOException is discarded, so callers never learn whether the write worked.
     */
    public void save_prefs(String new_data)
    {
        try
        {
            String outName =  utils.s_app_folder_path + "/prefs_speech.txt";
            FileWriter fw = new FileWriter(outName, false);
            fw.write(new_data + "\r\n");
            fw.close();

        }
        catch (IOException e)
        {
        }
    }

    /**
     * Parses only the first line of the file into the static fields. A missing file, unreadable
     * numbers or too few fields throw; the catch discards the exception, fields parsed before it
     * keep their new values and the rest keep their old ones.
     */
    private boolean get_prefs()
    {
        boolean result = false;

        String inName = utils.s_app_folder_path + "/prefs_speech.txt";

        InputStream instream = null;
        File infile = new File(inName);
        try {
            instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            String line = in.readLine();

            if (line != null) {
                if (!line.isEmpty()) {
                    String[] items = line.split("::");
                    // result is set before parsing, so it stays true even when a later field
                    // throws.
                    if (items.length > 0) {
                        result = true;
                        i_speech_language = Integer.parseInt(items[0]);
                        i_audio_format = Integer.parseInt(items[1]);
                        i_speech_speed = Integer.parseInt(items[2]);
                        b_speak_on_normal_mode = Boolean.parseBoolean(items[3]);
                        b_speak_whitelist = Boolean.parseBoolean(items[4]);
                        // "EMPTY" in the key field stands for no key and is read back as an empty
                        // string.
                        if(items[5].equals("EMPTY"))
                            s_api_key = "";
                        else
                            s_api_key = items[5];
                        // Index 6, the "default" field written by save_form_data, is skipped.
                        b_enable_speaksms = Boolean.parseBoolean(items[7]);
                        i_volume = Integer.parseInt(items[8]);
                        b_mon = Boolean.parseBoolean(items[9]);
                        b_tue = Boolean.parseBoolean(items[10]);
                        b_wed = Boolean.parseBoolean(items[11]);
                        b_thu = Boolean.parseBoolean(items[12]);
                        b_fri = Boolean.parseBoolean(items[13]);
                        b_sat = Boolean.parseBoolean(items[14]);
                        b_sun = Boolean.parseBoolean(items[15]);
                        b_speak_if_known = Boolean.parseBoolean(items[16]);
                        b_activate_247 = Boolean.parseBoolean(items[17]);
                        // String.split drops trailing empty fields. A record saved with both times
                        // empty therefore has 18 items, so items[18] throws and both times keep
                        // their prior values.
                        s_start_time = items[18];
                        s_end_time = items[19];
                    }
                }
            }
            in.close();
        }
        catch (Exception e)
        {
        }

        return result;

    }

    /**
     * Called when the user confirms the dialog. Where the time lands depends on b_is_starttime,
     * which the button handler set before showing the dialog.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        format_time(hourOfDay, minute);
    }

    /**
     * Builds the stored 24-hour text and the displayed 12-hour text from the same hour and minute.
     * For example, (14, 5) gives "14:05" and "2:05 PM", (9, 30) gives "09:30" and "9:30 AM", and
     * (12, 0) gives "12:00" and "12:00 PM".
     */
    void format_time(int hourOfDay, int minute)
    {
        // Hours 12 to 23 count as PM; 0 to 11 count as AM.
        boolean pm = hourOfDay > 11 ? true : false;

        String display = ""+hourOfDay;
        String s_time = "";
        if(hourOfDay < 10)
            s_time = "0"+hourOfDay;
        else
        {
            s_time = ""+hourOfDay;
            if(hourOfDay == 12)
                display = "12";
            else
            if(hourOfDay > 12)
                display=""+(hourOfDay-12);
        }

        if (minute < 10) {
            s_time += ":0" + minute;
            display += ":0" + minute;
        } else {
            s_time += ":" + minute;
            display += ":" + minute;
        }

        if (pm)
            display += " PM";
        else
            display += " AM";

        // The pair is written to the start or end fields according to the current value of
        // b_is_starttime.
        if(b_is_starttime) {
            s_start_time = s_time;
            tv_starttime.setText(display);
        }
        else {
            s_end_time = s_time;
            tv_endtime.setText(display);
        }
    }

    /**
     * Sets the flag before showing the dialog so the picked time goes to the start fields.
     * Exceptions from show() are read and then discarded.
     */
    public void setStartTimeClicked(View v) {
        b_is_starttime = true;
        try {
            timePickerDialog.show();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Same as setStartTimeClicked, except it routes the picked time to the end fields.
     */
    public void setEndTimeClicked(View v) {
        b_is_starttime = false;
        try {
            timePickerDialog.show();
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
