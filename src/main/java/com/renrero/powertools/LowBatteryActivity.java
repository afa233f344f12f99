/*
 * Edits and stores the low-battery settings: a threshold percentage, an enable flag and three
 * resource options. It also restores device settings when saving mode ends. The values live in
 * static fields shared by the screen and the static helpers, so read_pref, save_pref and
 * turn_off_battery_saving_mode work without an open activity. onCreate loads the file and then
 * lets any Icepick-saved state override it, so a recreated screen keeps unsaved edits. Leaving by
 * Back or Up copies the widgets into the statics and rewrites the one-line file.
 */
package com.renrero.powertools;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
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
import android.widget.TextView;

import icepick.Icepick;
import icepick.State;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

public class LowBatteryActivity extends AppCompatActivity {

    SeekBar seek_battery;
    Switch sw_enable;
    Switch sw_wifi;
    Switch sw_bluetooth;
    Switch sw_ringtone;


	/**
	 * These settings are shared by the screen and the static helpers. They start at 20 percent and
	 * false, and keep whatever was last read or assigned when read_pref fails.
	 */
	static int i_battery = 20;
	static boolean b_enabled = false;
	static boolean b_wifi = false;
	static boolean b_bluetooth = false;
	static boolean b_ringtone = false;

	/**
	 * turn_off_battery_saving_mode re-enables a radio only when both its option flag and this
	 * matching flag are true.
	 */
	static boolean b_wifi_orginal = false;
	static boolean b_bluetooth_original = false;

	/**
	 * Set to false by turn_off_battery_saving_mode just before the file is rewritten.
	 */
	static boolean b_in_saving_mode = false;

	/**
	 * Ringer mode, brightness level and brightness mode, each stored as an integer in the file.
	 * turn_off_battery_saving_mode writes them back to the system.
	 */
	static int i_sound_mode = 0;
	static int i_lcd_level = 0;
	static int i_lcd_mode = 0;

    /**
     * Icepick saves these copies across recreation. b_ice_saved stays false until save_layout_data
     * runs, which tells onCreate whether the other five hold real values.
     */
    @State boolean b_ice_saved;
    @State boolean b_ice_enabled;
    @State boolean b_ice_wifi;
    @State boolean b_ice_bluetooth;
    @State boolean b_ice_ringtone;
    @State int i_ice_battery;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.layout_low_battery);
        setTitle("Battery Saving Mode");
        setupActionBar();

		// The file is read first and the saved instance state is applied after it, so edits made
		// before a rotation win over what is on disk.
		utils.get_pref_record(false, this);
		read_pref();
		
        if (b_ice_saved)
        {
            i_battery = i_ice_battery;
            b_enabled = b_ice_enabled;
            b_wifi = b_ice_wifi;
            b_bluetooth = b_ice_bluetooth;
            b_ringtone = b_ice_ringtone;
        }
		
		sw_enable = (Switch) findViewById(R.id.cbox_enable);
		sw_wifi = (Switch) findViewById(R.id.cbox_wifi);
		sw_bluetooth = (Switch) findViewById(R.id.cbox_bluetooth);
		sw_ringtone = (Switch) findViewById(R.id.cbox_silent_ringtone);

        sw_enable.setChecked(b_enabled);
        sw_wifi.setChecked(b_wifi);
        sw_bluetooth.setChecked(b_bluetooth);
        sw_ringtone.setChecked(b_ringtone);

		final TextView batteryLevelTxt = (TextView) findViewById(R.id.lb_battery_level);
		seek_battery = (SeekBar) findViewById(R.id.seekBar_battery);
		// Only the label follows the slider. The value reaches i_battery when save_layout_data
		// calls getProgress.
		seek_battery.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				batteryLevelTxt.setText("Battery saving mode is turned on when the battery power level is at " + progress + "%");
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// With max 100 the progress is a percentage. setProgress fires the listener when the value
		// changes, so the label shows the loaded threshold.
		seek_battery.setMax(100);
		seek_battery.setProgress(i_battery);
		// Called with a null view to match the options block to the loaded enable switch, since
		// the handler ignores its argument.
		onEnabledClicked(null);

        // The icon change is posted, so it runs on a later pass of the main thread's loop rather
        // than during onCreate. It replaces the Up arrow with the accept icon.
        Handler h = new Handler();
        h.post(new Runnable() {
            public void run() {
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    bar.setHomeAsUpIndicator(R.drawable.ic_action_accept);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This must run before Icepick saves, because it fills the @State copies and sets
        // b_ice_saved.
        save_layout_data();
        Icepick.saveInstanceState(this, outState);
    }

    void save_layout_data() {

        i_battery = seek_battery.getProgress();
        b_enabled = sw_enable.isChecked();
        b_wifi = sw_wifi.isChecked();
        b_bluetooth = sw_bluetooth.isChecked();
        b_ringtone = sw_ringtone.isChecked();


        i_ice_battery = i_battery;
        b_ice_enabled = b_enabled;
        b_ice_wifi = b_wifi;
        b_ice_bluetooth = b_bluetooth;
        b_ice_ringtone = b_ringtone;
        b_ice_saved = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sound_profiles, menu);
        return true;
    }

    /**
     * Set up the support action bar, if one is present.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Back saves and closes whatever save_form_data returns. It returns true so the default back
     * handling does not also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (save_form_data()) ;
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes only when saving returns true, which save_form_data always does as
                // written.
                if (save_form_data()) {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                }
                return true;
            case R.id.action_help:
                new AlertDialog.Builder(this)
                        .setTitle("Battery Saving Help")
                        .setMessage("Use Battery Saving Mode is turn off resources and save battery life.\n\n\u25BA When the battery level reaches the threshold Power Tools will turn off the resources that have you selected.\n\n\u25BA When the battery is charging Power Tools will reset the values to the original.\n\n\u25BA Note:  The change is not instant.  It will take up to 1 minute to change.")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        })
                        .create()
                        .show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * The widgets are copied into the statics before the file is written, so the file holds the
	 * on-screen values.
	 */
	boolean save_form_data() {
        save_layout_data();
        save_pref();

        return true;
    }
	
	/**
	 * Writes all eleven settings as one line joined by "::", in the order read_pref parses them,
	 * e.g. 20::true::false::false::true::false::false::2::false::100::0. Changing the order or
	 * count here needs the same change in read_pref.
	 */
	public static void save_pref() {
		
		String new_data = i_battery + "::" + b_enabled
								+ "::" + b_wifi
								+ "::" + b_bluetooth
								+ "::" + b_ringtone
								+ "::" + b_wifi_orginal
								+ "::" + b_bluetooth_original
								+ "::" + i_sound_mode
								+ "::" + b_in_saving_mode
								+ "::" + i_lcd_level
								+ "::" + i_lcd_mode;
					
		save_to_file(new_data);		
	}
			
	/**
	 * Called from onCreate and as a click handler. It shows the options layout only while the
	 * enable switch is on, and uses GONE so the hidden block takes no space.
	 */
	public void onEnabledClicked(View view) {
	
		RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.layout_main);
		if (sw_enable.isChecked())
			rlayout.setVisibility(View.VISIBLE);
		else
			rlayout.setVisibility(View.GONE);
	}
	
	
	/**
	 * Synchronized, so concurrent saves from the static helpers write one at a time. FileWriter
	 * opens with append false, so the file keeps only the latest line. Write errors are dropped
	 * silently.
	 */
	private static synchronized void save_to_file(String new_data) {
		
		String inName = utils.s_app_folder_path + "/pref_lowbattery.txt";
		try {
			Writer output = null;
			output = new BufferedWriter(new FileWriter(inName, false));
			output.append(new_data + "\r\n");
			output.close();

		} catch (Exception e) {
		}
	}

	/**
	 * Parses the first line of the file into the statics and returns true once a line was split. A
	 * missing file, a short line or a bad number ends in the catch. Fields assigned before the
	 * failure keep their new values and the rest keep the old ones; for example, a nine-field line
	 * sets nine fields and still returns true.
	 */
	static boolean read_pref() {
	
		String inName = utils.s_app_folder_path + "/pref_lowbattery.txt";
		boolean found = false;
		File infile = new File(inName);
		InputStream instream = null;
		try {
			instream = new FileInputStream(infile);
			BufferedReader in = new BufferedReader(new InputStreamReader(instream));

			//read line as string
			String[] items = in.readLine().split("::");
			
			if (items.length > 0) {
				found = true;
				
				i_battery = Integer.parseInt(items[0]);
				b_enabled = Boolean.parseBoolean(items[1]);
				b_wifi = Boolean.parseBoolean(items[2]);
				b_bluetooth = Boolean.parseBoolean(items[3]);
				b_ringtone = Boolean.parseBoolean(items[4]);
				
				b_wifi_orginal = Boolean.parseBoolean(items[5]);
				b_bluetooth_original = Boolean.parseBoolean(items[6]);
				
				i_sound_mode = Integer.parseInt(items[7]);
				b_in_saving_mode = Boolean.parseBoolean(items[8]);
				
				i_lcd_level = Integer.parseInt(items[9]);
				i_lcd_mode = Integer.parseInt(items[10]);

			}
			//close file
			in.close();
		} catch (Exception e1) {
		} finally {
			// Closes the raw stream even when parsing threw before in.close ran.
			try { if (instream != null) instream.close(); } catch (Exception e2) { }
		}
		
		return found;
	}
		
	/**
	 * Reloads the file, then restores each resource only where its option is on. Brightness mode
	 * and level are written back unconditionally. Last, the saving-mode flag is cleared and the
	 * file rewritten.
	 */
	public static void turn_off_battery_saving_mode(Context context) {
	
		//When power saving mode changes back to normal reset values back to normal.
		
		utils.write_log("turn_off_battery_saving_mode()");
		
		//Check preferences
		read_pref();
		
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		
		if (b_wifi && b_wifi_orginal) {
			wifi.setWifiEnabled(true);
		}
		
		// getDefaultAdapter returns null on devices without Bluetooth, so the adapter is checked
		// before use.
		if (adapter != null) {
			if (b_bluetooth && b_bluetooth_original) {
				adapter.enable();
			}
		}
		
		if (b_ringtone) {
			((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(i_sound_mode);
		}

		// Writing system settings can throw, for example without permission to change them. The
		// catch lets the flag reset and save below still run.
		try {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					i_lcd_mode);
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS,
					i_lcd_level);
		}
		catch (Exception exception) { }
		
		b_in_saving_mode = false;
		save_pref();
	}


}
