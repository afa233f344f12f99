/*
 * Provides an editor screen for one geofence enter or exit action. It loads the action's settings
 * from intent extras, shows them in switches, checkboxes and spinners, and returns the edited
 * values as the activity result. onCreate fills fields from the extras unless a saved instance is
 * being restored, binds the widgets, and fills the sound-profile spinner from sound_profiles.txt.
 * It also starts a background task that lists launchable apps for the launch-app spinner.
 * save_form_data reads the widgets back, checks the name against geofence_profiles.txt and sets
 * RESULT_OK; the Up button and the back-key dialog's OK both go through it. A MediaPlayer previews
 * ringtones from assets, and b_startup with a two-second timer keeps the initial spinner selection
 * silent.
 */
package com.renrero.powertools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EditGeofenceProfileActivity extends AppCompatActivity
{
    /**
     * Holds launchable apps sorted by label. Launch-app spinner position p maps to m_apps index
     * p-1, because position 0 is "Do nothing".
     */
    ArrayList<PInfo> m_apps            = null;
    /**
     * Holds user sound profiles read from sound_profiles.txt and sorted by name. In the spinner
     * they follow the four built-in entries, so index i shows at position i+4.
     */
    ArrayList<ActionItem> m_sound_profiles = null;
    /**
     * Holds the label of the app to launch. "default" stands for no app: save_form_data writes it
     * when the spinner is at position 0. The app-list task matches this label to pick the spinner
     * position.
     */
    @State
    String s_app_name              = "";
    String s_app_package_name      = "";
    String s_profile_name          = "";
    /**
     * Holds the name received in the extras; it fills the name box in onCreate.
     */
    String s_original_profile_name = "";
    @State
    String s_ringtone              = "default";
    /**
     * Matched by read_sound_profiles to choose the sound spinner position; "Do nothing" maps to
     * position 0.
     */
    String s_sound_profile_name    = "Do nothing";
    @State
    String s_sms_message           = "default";
    @State
    String s_sms_number            = "default";
    @State
    String s_note                  = "default";
    @State
    boolean b_edit_schedule        = false;
    boolean b_mon                  = false;
    boolean b_tue                  = false;
    boolean b_wed                  = false;
    boolean b_thr                  = false;
    boolean b_fri                  = false;
    boolean b_sat                  = false;
    boolean b_sun                  = false;
    boolean b_vibrate              = false;
    boolean b_show_notification    = false;
    @State
    boolean b_send_sms             = false;
    /**
     * Holds the ringtone spinner position, which also indexes utils.s_ringtones. Position 0 never
     * starts playback.
     */
    int i_ringtone                 = 0;
    /**
     * i_wifi and i_bluetooth are raw spinner positions, read from the extras and returned
     * unchanged in meaning.
     */
    int i_wifi                     = 0;
    int i_bluetooth                = 0;
    /**
     * Stays true until the timer fires after 2000 ms or onPlayClicked runs once. While it is true,
     * ringtone selections do not play a sound.
     */
    boolean b_startup              = true;
    /**
     * Tracks whether a preview is playing, so onPlayClicked acts as a play/stop toggle and the
     * back and save paths can stop playback first.
     */
    boolean b_mp3_playing          = false;
    MediaPlayer myMediaPlayer      = null;
    Timer timer                    = new Timer();
    Spinner ringtone_spinner,wifi_spinner,bluetooth_spinner,sound_profile_spinner,launchapp_spinner;

    /**
     * Starts as true, so a launch with no extras shows the switch checked and the options layout
     * hidden. When extras exist, a missing "b_disable" extra makes it false instead.
     */
    @State
    boolean b_disable    = true;
    /**
     * Is false on a fresh start and set to true only in onSaveInstanceState. The restored copy
     * therefore tells onCreate to skip the extras.
     */
    @State
    boolean b_state_saved = false;
    EditText et_profile_name;
    Switch sw_disable,sw_vibrate,sw_show_notification;
    CheckBox cb_mon,cb_tue,cb_wed,cb_thu,cb_fri,cb_sat,cb_sun;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        // Must run before the extras check below. After a recreation it sets b_state_saved to
        // true, so the extras are skipped. The @State fields come back from the bundle, and the
        // views restore their own values.
        Icepick.restoreInstanceState(this, savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
		setContentView(R.layout.layout_edit_geofence_profile);
		setupActionBar();
        utils.get_pref_record(false, this);

        Bundle extras = getIntent().getExtras();

        // Extras are applied only on a fresh start. After recreation they would overwrite the
        // restored fields with the values the screen was first opened with.
        if ( b_state_saved==false && extras != null )
        {
            // Type 1 or a missing type is treated as the enter action; any other value is treated
            // as the exit action.
            int i_type = extras.getInt("type", 1);
            if ( i_type==1 )
                setTitle("Edit Enter Action");
            else
                setTitle("Edit Exit Action");

            // When true, an existing profile is being edited, so save_form_data accepts a name
            // that already appears in geofence_profiles.txt.
            b_edit_schedule = extras.getBoolean("editing",false);
            s_profile_name  = extras.getString("s_profile_name","");
            s_original_profile_name = s_profile_name;

            s_ringtone      = extras.getString("s_ringtone","default");
            i_ringtone      = extras.getInt("i_ringtone",0);

            b_mon           = extras.getBoolean("b_mon",false);
            b_tue           = extras.getBoolean("b_tue",false);
            b_wed           = extras.getBoolean("b_wed",false);
            b_thr           = extras.getBoolean("b_thr",false);
            b_fri           = extras.getBoolean("b_fri",false);
            b_sat           = extras.getBoolean("b_sat",false);
            b_sun           = extras.getBoolean("b_sun",false);
            // A missing extra gives false here, which differs from the field's initial value of
            // true.
            b_disable       = extras.getBoolean("b_disable",false);
            b_show_notification = extras.getBoolean("b_show_notification",false);
            b_vibrate        = extras.getBoolean("b_vibrate",false);

            i_wifi          = extras.getInt("i_wifi",0);
            i_bluetooth     = extras.getInt("i_bluetooth",0);

            s_app_name         = extras.getString("s_app_name","default");
            s_app_package_name = extras.getString("s_app_package_name","default");

            b_send_sms      = extras.getBoolean("b_send_sms",false);
            s_sms_message   = extras.getString("s_sms_message","default");
            s_sms_number    = extras.getString("s_sms_number","default");

            // The extra key "s_sound_profile" differs from the field name; save_form_data writes
            // the value back under the same key.
            s_sound_profile_name = extras.getString("s_sound_profile","Do nothing");

            s_note = extras.getString("s_note","default");
       }

        launchapp_spinner = (Spinner)findViewById(R.id.spinner_launch_app);
        sound_profile_spinner = (Spinner)findViewById(R.id.spinner_geo_sound_profile);
        wifi_spinner = (Spinner)findViewById(R.id.spinner_wifi);
        bluetooth_spinner = (Spinner)findViewById(R.id.spinner_bluetooth);
        sw_disable = (Switch)findViewById(R.id.cbox_disable);
        sw_vibrate = (Switch)findViewById(R.id.cbox_vibrate);
        sw_show_notification = (Switch)findViewById(R.id.cbox_show_notification);

        // These widgets take their values from the fields, which hold either the extras or the
        // initial values.
        sw_disable.setChecked(b_disable);
        sw_show_notification.setChecked(b_show_notification);
        sw_vibrate.setChecked(b_vibrate);
        wifi_spinner.setSelection(i_wifi);
        bluetooth_spinner.setSelection(i_bluetooth);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        et_profile_name = (EditText)findViewById(R.id.et_profile_name);
        et_profile_name.setText(s_original_profile_name);

        // toggle soft keyboard on Enter key click
        et_profile_name.setOnKeyListener(new View.OnKeyListener()
                                         {
                                             @Override
                                             public boolean onKey(View v, int keyCode, KeyEvent event)
                                             {
                                                 // Returning false lets the EditText still handle the
                                                 // key itself after the keyboard is toggled.
                                                 if (keyCode == KeyEvent.KEYCODE_ENTER)
                                                 {
                                                     InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                     imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                                 }
                                                 return false;
                                             }
                                         }
        );

        m_apps = new ArrayList<PInfo>();
        m_sound_profiles = new ArrayList<ActionItem>();

        ringtone_spinner = (Spinner)findViewById(R.id.geo_spinner_ringtone);
        if ( ringtone_spinner != null )
        {
            // The spinner can report an initial selection to this listener once it lays out.
            // b_startup is still true at that point, so no sound plays.
            ringtone_spinner.setSelection(i_ringtone);
            ringtone_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                {
                    // Any running preview is stopped first, so the new selection starts from a
                    // reset player.
                    if ( b_mp3_playing==true )
                        stop_mp3();
                    OnRingtoneSelected(view);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        myMediaPlayer = new MediaPlayer();
        if ( myMediaPlayer != null )
        {
            // When a preview ends, stop_mp3 resets the player and clears b_mp3_playing, so the
            // next play starts from the idle state.
            myMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop_mp3();
                }
            });
        }

        // Must run after sound_profile_spinner is found and s_sound_profile_name is set, because
        // it builds that spinner and selects from the name.
        read_sound_profiles();

        // The Task runs on the timer's own thread after 2000 ms and clears b_startup.
        timer.schedule(new Task(), 2000);
        // Applies the current switch state to the options layout, so the layout starts hidden when
        // the action is disabled. It needs sw_disable bound and set above.
        onDisableClicked(null);

        // init days
        cb_mon = (CheckBox)findViewById(R.id.cbox_mon);
        cb_tue = (CheckBox)findViewById(R.id.cbox_tue);
        cb_wed = (CheckBox)findViewById(R.id.cbox_wed);
        cb_thu = (CheckBox)findViewById(R.id.cbox_thr);
        cb_fri = (CheckBox)findViewById(R.id.cbox_fri);
        cb_sat = (CheckBox)findViewById(R.id.cbox_sat);
        cb_sun = (CheckBox)findViewById(R.id.cbox_sun);

        cb_mon.setChecked(b_mon);
        cb_tue.setChecked(b_tue);
        cb_wed.setChecked(b_wed);
        cb_thu.setChecked(b_thr);
        cb_fri.setChecked(b_fri);
        cb_sat.setChecked(b_sat);
        cb_sun.setChecked(b_sun);

        // The Runnable runs on the main thread after the current message, that is, after onCreate
        // has returned. It then replaces the Up arrow with the accept icon.
        Handler h = new Handler();
        h.post(new Runnable()
        {
            @Override
            public void run()
            {
                // change UP icon to accept
                final ActionBar bar = getSupportActionBar();
                if ( bar != null )
                    bar.setHomeAsUpIndicator(R.drawable.ic_action_accept);
            }
        });

        // get apps in background
        new get_apps_AsyncTask(this).execute("");
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The switch is otherwise read back only in save_form_data, so its current state is copied
        // here. Both fields must be set before Icepick saves them.
        b_disable     = sw_disable.isChecked();
        b_state_saved = true;

        // Save our own state now
        Icepick.saveInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The player cannot be used after release. A later stop_mp3 call would throw and be
        // ignored by its catch.
        myMediaPlayer.release();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_sound_profiles, menu);
		return true;
	}

    /**
     * Set up the action bar.
     */
    private void setupActionBar()
    {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) 
	        actionBar.setDisplayHomeAsUpEnabled(true);
	}

    // capture back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true for Back stops the default finish; the dialog decides whether the screen
        // closes.
        boolean ret = true;

        if ( keyCode==KeyEvent.KEYCODE_BACK )
        {
            if ( b_mp3_playing )
                stop_mp3();

            // Cancel finishes without calling save_form_data, so this visit sets no new result. OK
            // saves and closes only if validation passes.
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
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
                            sDialog.cancel();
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
                            // If save_form_data fails, its toast or alert is shown and the screen
                            // stays open for correction.
                            if ( save_form_data() )
                            {
                                finish();
                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            }
                        }
                    })
                    .show();
        }
        else
            ret = super.onKeyDown(keyCode,event);

        return ret;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.action_help:
                utils.show_alert_message(this,"You must enter a unique name for the Profile.\n\nWhen you enter or leave this location the events that you have set in this screen will be triggered.");
				return true;

			case android.R.id.home:
			    // Up saves and closes. A failed validation keeps the screen open, and the item
			    // counts as handled in both cases.
			    if ( save_form_data() )
                {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                }
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Returns true only when the trimmed name is non-empty and either an existing profile is being
     * edited or no line of geofence_profiles.txt starts with "name::". For example, a new profile
     * "Home" is rejected when the file holds "Home::...". On success it reads every widget back
     * into the fields and puts them in the result intent under the keys onCreate reads, except
     * "type" and "editing". Any exception shows an alert and returns false.
     */
    private boolean save_form_data()
    {
        boolean ok = true;

        try
        {
            // Trimming means "  Home " is checked and stored as "Home".
            s_profile_name = et_profile_name.getText().toString().trim();
            if ( s_profile_name.isEmpty() )
            {
                ok = false;
                Toast.makeText(this, "Please enter a profile name.", Toast.LENGTH_SHORT).show();
                et_profile_name.requestFocus();
            }
            else
            {
                int count = is_profile_exists(s_profile_name);
                if ( b_edit_schedule==false && count>0 )
                {
                    ok = false;
                    Toast.makeText(this,"Profile with this name already exists.",Toast.LENGTH_SHORT).show();
                    et_profile_name.requestFocus();
                }
                else
                {
                    if ( b_mp3_playing )
                        stop_mp3();

                    // The widgets are read back only here, so the fields may differ from the
                    // screen until this point.
                    b_disable = sw_disable.isChecked();
                    b_show_notification = sw_show_notification.isChecked();
                    b_vibrate = sw_vibrate.isChecked();
                    i_ringtone = ringtone_spinner.getSelectedItemPosition();

                    b_mon = cb_mon.isChecked();
                    b_tue = cb_tue.isChecked();
                    b_wed = cb_wed.isChecked();
                    b_thr = cb_thu.isChecked();
                    b_fri = cb_fri.isChecked();
                    b_sat = cb_sat.isChecked();
                    b_sun = cb_sun.isChecked();

                    i_wifi      = wifi_spinner.getSelectedItemPosition();
                    i_bluetooth = bluetooth_spinner.getSelectedItemPosition();

                    // Position 0 is "Do nothing" and maps both names to "default". Any other
                    // position p uses m_apps index p-1; for example, position 3 gives
                    // m_apps.get(2).
                    if ( launchapp_spinner.getSelectedItemPosition() == 0 )
                    {
                        s_app_name         = "default";
                        s_app_package_name = "default";
                    }
                    else
                    {
                        s_app_name         = launchapp_spinner.getSelectedItem().toString();
                        s_app_package_name = m_apps.get(launchapp_spinner.getSelectedItemPosition()-1).pname;
                    }

                    utils.write_log("Edit Geofence. reading UI sound controls");
                    // Stores the visible text, which can be a built-in entry such as "Silent" or a
                    // user profile name. read_sound_profiles matches it back the same way.
                    s_sound_profile_name = sound_profile_spinner.getSelectedItem().toString();


                    utils.write_log("Edit Geofence. creatint intent");

                    Intent intent = new Intent();
                    intent.putExtra("s_profile_name",s_profile_name);

                    intent.putExtra("s_ringtone",s_ringtone);
                    intent.putExtra("i_ringtone",i_ringtone);
                    intent.putExtra("b_mon",b_mon);
                    intent.putExtra("b_tue",b_tue);
                    intent.putExtra("b_wed",b_wed);
                    intent.putExtra("b_thr",b_thr);
                    intent.putExtra("b_fri",b_fri);
                    intent.putExtra("b_sat",b_sat);
                    intent.putExtra("b_sun",b_sun);
                    intent.putExtra("b_disable",b_disable);
                    intent.putExtra("b_show_notification",b_show_notification);
                    intent.putExtra("b_vibrate",b_vibrate);

                    intent.putExtra("i_wifi",i_wifi);
                    intent.putExtra("i_bluetooth",i_bluetooth);
                    intent.putExtra("s_app_name",s_app_name);
                    intent.putExtra("s_app_package_name",s_app_package_name);

                    intent.putExtra("b_send_sms",b_send_sms);
                    intent.putExtra("s_sms_message",s_sms_message);
                    intent.putExtra("s_sms_number",s_sms_number);

                    intent.putExtra("s_sound_profile",s_sound_profile_name);
                    intent.putExtra("s_note",s_note);

                    // Only the result is set here; the callers finish the activity when this
                    // returns true.
                    setResult(RESULT_OK,intent);
                }
            }

        }catch (Exception e)
        {
            utils.write_log("Err: "+e.getMessage());
            utils.show_alert_message(this, "Error saving: \n\n" + e.getMessage());
            ok = false;
        }

        return ok;
    }


    /**
     * Rewrites geofence_profiles.txt when editing and the file exists. Each line whose text before
     * "::" differs from old_data is copied to a .tmp file, then new_data is added unless
     * delete_user is set, and the .tmp file replaces the original. For example, with old_data
     * "Home", the lines "Home::a" and "Work::b" become "Work::b" followed by new_data. Otherwise
     * new_data is appended with CRLF, and the file is created if missing. Reading stops at the
     * first empty line, so later lines are not copied.
     */
    private synchronized void save_profile(String old_data,String new_data,boolean delete_user)
    {
        String inName  = utils.s_app_folder_path+"/geofence_profiles.txt";
        String outName = utils.s_app_folder_path+"/geofence_profiles.tmp";
        File infile    = new File(inName);
        File outfile   = new File(outName);

        if ( b_edit_schedule && infile.exists() )
        {
            try
            {
                // file exists -> replace data, open it
                InputStream instream = new FileInputStream(infile);
                BufferedReader in    = new BufferedReader(new InputStreamReader(instream));
                PrintWriter out      = new PrintWriter(outfile);

                String line          = in.readLine();
                String[] items = null;
                while( line!=null && line.isEmpty() == false )
                {
                    // prof_name::<data>
                    items = line.split("::");
                    if (items.length > 0)
                    {
                        if ( items[0].equals(old_data) == false )
                            out.println(line);
                    }

                    line = in.readLine();
                }

                // add new line and write it to new file
                if ( delete_user==false )
                    out.println(new_data);

                in.close();
                out.flush();
                out.close();

                // delete original file and rename tmp to original
                infile.delete();
                outfile.renameTo(infile);

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            try
            {

                // append data to existing data or create a new file if it doesn't exist
                Writer output = new BufferedWriter(new FileWriter(inName, true));
                output.append(new_data+"\r\n");
                output.close();

            } catch (Exception e) {
            }
        }
    }

    /**
     * Counts lines that start with the name followed by "::", stopping at the end of the file or
     * the first empty line. The match is case-sensitive, so "home" does not count "Home::x". A
     * missing file or read error returns the count reached so far, which is 0 if nothing was read.
     */
    private int is_profile_exists(String profile_name)
    {
        String inName    = utils.s_app_folder_path + "/geofence_profiles.txt";
        File infile      = new File(inName);
        int match    = 0;

        try
        {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in    = new BufferedReader(new InputStreamReader(instream));

            String line          = in.readLine();
            while( line!=null && line.isEmpty()==false )
            {
                // prof_name::<data>
                if ( line.startsWith(profile_name+"::"))
                    match++;
                line = in.readLine();
            }

            in.close();
        } catch (Exception e)
        {
        }

        return match;
    }

    /**
     * Copies the "all" checkbox state onto the seven day boxes. The b_ day fields change only when
     * save_form_data reads the boxes.
     */
    public void onAllClicked(View view)
    {
        CheckBox cb_all = (CheckBox)findViewById(R.id.cbox_all);
        if ( cb_all != null )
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
     * Hides the options layout while the disable switch is checked. The view argument is not used,
     * so onCreate can pass null.
     */
    public void onDisableClicked(View view)
    {
        RelativeLayout rlayout = (RelativeLayout)findViewById(R.id.rlayouts);

        if ( sw_disable.isChecked()==true )
            rlayout.setVisibility(View.GONE);
        else
            rlayout.setVisibility(View.VISIBLE);
    }

    //------------------------
    public void getPackages()
    {
        // This runs on the AsyncTask's background thread. Clearing first keeps a second run from
        // duplicating entries.
        if ( m_apps != null )
            m_apps.clear();

        getInstalledApps(false); /* false = no system packages */
        // The case-insensitive label order set here is the order of the launch-app spinner.
        Collections.sort(m_apps, new AppComparator());
    }

    /**
     * When getSysPackages is false, packages with a null versionName are skipped. Only packages
     * that return a launch intent are added. An exception ends the loop but keeps the apps added
     * so far.
     */
    public void getInstalledApps(boolean getSysPackages) 
    {
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        PackageInfo p = null;
        Intent launch_intent = null;

        try
        {
            for(int i=0;i<packs.size();i++)
            {
                p = packs.get(i);
                if ((!getSysPackages) && (p.versionName == null))
                    continue ;
                
                PInfo newInfo = new PInfo();
                if ( newInfo != null )
                {
                    newInfo.appname   = p.applicationInfo.loadLabel(getPackageManager()).toString();
                    newInfo.pname     = p.packageName;
                    newInfo.icon      = p.applicationInfo.loadIcon(getPackageManager());
                    if ( p.packageName != null && p.packageName.isEmpty()==false )
                    {
                        // get main activity intent for the application (if null application has no interface)
                        launch_intent = getPackageManager().getLaunchIntentForPackage(p.packageName);

                        if ( launch_intent != null )
                            m_apps.add(newInfo);
                    }
                }    
            }
        }catch (Exception e)
        {
        }
    }

    // compare apps by name
    class AppComparator implements Comparator<PInfo>
    {
        @Override
        public int compare(PInfo app1, PInfo app2)
        {
            // Comparison ignores case, so "apple" sorts before "Banana".
            return app1.appname.compareToIgnoreCase(app2.appname);
        }
    }

    class SoundProfileComparator implements Comparator<ActionItem>
    {
        public SoundProfileComparator(){}

        @Override
        public int compare(ActionItem app1, ActionItem app2)
        {
            return app1.s_name.compareToIgnoreCase(app2.s_name);
        }
    }

    //-------------
    private class get_apps_AsyncTask extends AsyncTask<String, Void, String>
    {
        private Context _context;
        ProgressDialog pd;

        public get_apps_AsyncTask (Context context)
        {
            this._context = context;
        }

        @Override protected String doInBackground(String... params)
        {
            getPackages();
            return "ok";
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pd = new ProgressDialog(_context);
            pd.setTitle("Querying Applications");
            pd.setMessage("Please wait...");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        }

        @Override protected void onPostExecute(String result)
        {
            try
            {
                if(pd.isShowing())
                {
                    pd.dismiss();
                }
                ArrayAdapter<String> aArrayAdapter;
                aArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item);
                aArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                // Stays at -1 when no label matches, as with "default", and the spinner keeps its
                // first entry, "Do nothing".
                int position = -1;
                aArrayAdapter.add("Do nothing");

                for(int i=0;i<m_apps.size();i++)
                {
                    aArrayAdapter.add(m_apps.get(i).appname);
                    // The offset of one skips "Do nothing"; for example, a match at m_apps index 4
                    // gives position 5. If two apps share a label, the later one wins.
                    if (!s_app_name.isEmpty() && m_apps.get(i).appname.equals(s_app_name))
                        position=i+1;
                }

                launchapp_spinner.setAdapter(aArrayAdapter);
                if ( position != -1 )
                    launchapp_spinner.setSelection(position);
            }catch(Exception e){}

        }
    }

    /**
     * Reads each line up to the first empty line and uses its text before "::" as a profile name.
     * It returns true if at least one name was read; a missing file leaves the list empty and
     * returns false. It then fills the sound spinner with four built-in entries followed by the
     * sorted names, and selects s_sound_profile_name.
     */
    private boolean read_sound_profiles()
    {
        // get sound profiles file
        String inName    = utils.s_app_folder_path + "/sound_profiles.txt";
        File infile      = new File(inName);
        boolean ret      = false;
        String[] items   = null;
        String line      = null;
        ActionItem action_item = null;

        m_sound_profiles.clear();

        try
        {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in    = new BufferedReader(new InputStreamReader(instream));

            line                 = in.readLine();
            while( line!=null && line.isEmpty() == false )
            {
                items = line.split("::");
                // A line made only of "::" splits into an empty array and is skipped.
                if (items.length > 0)
                {
                    ret = true;
                    action_item = new ActionItem();

                    action_item.s_display_name = items[0];
                    action_item.s_name = items[0];
                    action_item.i_icon = 0;
                    m_sound_profiles.add(action_item);
                }
                line = in.readLine();
            }
            in.close();
        } catch (Exception e) {}

        if ( ret==true )
            Collections.sort(m_sound_profiles, new SoundProfileComparator());

        ArrayAdapter<String> aArrayAdapter;
        aArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item);
        aArrayAdapter.setDropDownViewResource(R.layout.spinner_item);

        int position = -1;
        aArrayAdapter.add("Do nothing");
        aArrayAdapter.add("Normal");
        aArrayAdapter.add("Silent");
        aArrayAdapter.add("Vibrate");

        for(int i=0;i<m_sound_profiles.size();i++)
        {
            aArrayAdapter.add(m_sound_profiles.get(i).s_name);
            if (!s_sound_profile_name.isEmpty() && m_sound_profiles.get(i).s_name.equals(s_sound_profile_name))
                position=i+4; // do nothing,normal,silent,vibrate
        }

        // No user profile matched, so a built-in name selects position 0 to 3, and any other name
        // falls back to 0.
        if ( position == -1 )
        {
            if ( s_sound_profile_name.equals("Do nothing") == true )
                position = 0;
            else if ( s_sound_profile_name.equals("Normal") )
                position = 1;
            else if ( s_sound_profile_name.equals("Silent") )
                position = 2;
            else if ( s_sound_profile_name.equals("Vibrate") )
                position = 3;
            else
                position = 0;
        }

        sound_profile_spinner.setAdapter(aArrayAdapter);
        if (position != -1)
            sound_profile_spinner.setSelection(position);

        return ret;
    }

    //-------------------------
    // ringtones
    //------------------------
    public void OnRingtoneSelected(View view)
    {
        i_ringtone = ringtone_spinner.getSelectedItemPosition();
        if ( i_ringtone != 0 && b_startup == false )
            onPlayClicked(view);
    }

    /**
     * Acts as a toggle. If a preview is playing it stops it; during startup the first call only
     * clears b_startup. Otherwise it plays the asset utils.s_ringtones[position] for any position
     * above 0.
     */
    public void onPlayClicked(View view)
    {
        // play mp3
        if ( b_mp3_playing )
            stop_mp3();
        else if ( b_startup )
            b_startup = false;
        else
            if ( ringtone_spinner.getSelectedItemPosition()>0 )
                try
                {
                    // The player is reset to the idle state first, because a new data source
                    // cannot be set while it still holds the previous one.
                    myMediaPlayer.reset();
                    AssetFileDescriptor descriptor = getAssets().openFd(utils.s_ringtones[ringtone_spinner.getSelectedItemPosition()]);
                    myMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    descriptor.close();

                    myMediaPlayer.prepare();
                    myMediaPlayer.start();
                    b_mp3_playing = true;
                } catch (Exception e)
                {
                    // On failure the exception is ignored and b_mp3_playing stays false.
                    e.getMessage();
                }

    }

    /**
     * Stops playback and resets the player to idle for the next setDataSource. If stop throws, the
     * reset and the flag update are skipped.
     */
    public void  stop_mp3()
    {
        try
        {
            myMediaPlayer.stop();
            myMediaPlayer.reset();
            b_mp3_playing = false;
        } catch (Exception e)
        {
        }
    }

    //-------------------
    class Task extends TimerTask
    {
        @Override
        public void run()
        {
            b_startup = false;
            timer.cancel();
        }
    }

}
