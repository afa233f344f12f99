/*
 * Screen for the app-lock settings: an enable switch, a prompt-on-startup switch and a
 * passcode-type spinner, whose values are held in static fields. On a fresh start it loads them
 * from prefs_applock.txt through get_prefs; after recreation it takes the enable state from the
 * Icepick-saved fields instead. Leaving by Back or the home arrow calls save_form, which writes
 * the settings and passcode as one encrypted '::'-joined line and starts AppMonitorService. The
 * set-passcode button saves first, then opens a password or keypad screen whose result relabels
 * the button.
 */
package com.renrero.powertools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import icepick.Icepick;
import icepick.State;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

public class PasswordActivity extends AppCompatActivity 
{
	/**
	 * Static, so the settings outlive any single instance; onCreate reassigns the view references
	 * on each creation.
	 */
	static Switch sw_enable;
	static Switch sw_startup;
	static Spinner sp_type;
	static RelativeLayout rlayout;
	static boolean b_enable_app_lock = false;
	static boolean b_prompt_on_startup = false;
	static int i_passcode_type = 0;
	/**
	 * Written only in onSaveInstanceState, so b_state_saved is false on a fresh start and true
	 * after recreation.
	 */
	@State
	boolean b_icepick_app_lock;
	@State
	boolean b_state_saved;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Must run before the b_state_saved check below, which reads the restored value.
		Icepick.restoreInstanceState(this, savedInstanceState);

		this.overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_right);

		setContentView(R.layout.layout_password_prefs);

		setTitle("Password Preference");

		setupActionBar();
		
		sp_type = (Spinner) findViewById(R.id.spinner_type);
		sw_enable = (Switch)findViewById(R.id.cbox_enable);
		sw_startup = (Switch)findViewById(R.id.cbox_startup);

		rlayout = (RelativeLayout)findViewById(R.id.layout_enable_applock);

		// fill form with prefs
		if(!b_state_saved)
			get_prefs(true);
		else
			b_enable_app_lock = b_icepick_app_lock;

		sw_enable.setChecked(b_enable_app_lock);
		sw_startup.setChecked(b_prompt_on_startup);
		sp_type.setSelection(i_passcode_type);
		if(b_enable_app_lock)
			rlayout.setVisibility(View.VISIBLE);
		else
			rlayout.setVisibility(View.GONE);
		
		// utils.s_passcode is filled by get_prefs, so a non-empty value means a passcode is
		// already stored.
		if(!utils.s_passcode.isEmpty())
			set_password_button(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		// save off UI state
		b_icepick_app_lock = sw_enable.isChecked();
		// Tells onCreate to skip reloading the file when the activity is recreated from this
		// bundle.
		b_state_saved = true;
		Icepick.saveInstanceState(this, outState);
	}	
	  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    getMenuInflater().inflate(R.menu.menu_sound_profiles, menu);
	    return true;
	}
	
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
    	// Back is always consumed here; any other key gets the default handling.
    	boolean ret_val = true;
    	
        if (keyCode == KeyEvent.KEYCODE_BACK)
        { 
        	// save and restart service to make changes effective
        	if(save_form(true))
        	{
        		ret_val = true;
        		finish(); 
        		overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_out_left);
        	}
        } 
        else 
        	ret_val = super.onKeyDown(keyCode, event);    	
      
        return ret_val; 
    }
  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean ret_val = true;
		
		// Handle presses on the action bar items
		switch (item.getItemId()) 
		{        
	        case android.R.id.home:
	        	
	        	// save and restart service to make changes effective
	        	if(save_form(true))
	        	{
	        		ret_val = true;
	        		finish(); 
	        		overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_out_left);
	        	}

	        	break;
		        
		    case R.id.action_help:
				new AlertDialog.Builder(this)
		        .setTitle("Password Help")
		        .setMessage("This screen lets you manage your passcode.\n\n" +
							"Your passcode is used to authenticate you and to unlock applications.\n\n" + 
		        			"\u25ba If you ever forget your passcode you will need to delete the powertools_prefs.txt file in the PowerTools folder on the device.\n\n" +
							"\u25ba If you enable AppLock you will need to enable App Usage Access.  Whenever you reinstall Power Tools you will need to enable App Usage Access again.")
		        .setCancelable(false)
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() 
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which) 
		            {
		            }
		        })
		        .create()
		        .show();				
		        break; 
		        
		    default:
		        ret_val = super.onOptionsItemSelected(item);
		        break;
		} 
		
		return ret_val;
	}
	
	/**
	 * Copies the controls into the static fields, then stores them with the passcode as one
	 * encrypted line; with done true it also starts AppMonitorService. For example, enabled, no
	 * startup prompt, type 1 and passcode 1234 give true::false::1::1234 before encryption.
	 */
	boolean save_form(boolean done)
	{
		// save it
		b_enable_app_lock = sw_enable.isChecked();
		b_prompt_on_startup = sw_startup.isChecked();
		i_passcode_type = sp_type.getSelectedItemPosition();
		
		String passcode = utils.s_passcode;
		
		// if passcode is empty set it to default
		if(passcode.isEmpty())
			passcode = "default";
		
		String new_data = sw_enable.isChecked() + "::" +
          				sw_startup.isChecked() + "::" +
          				sp_type.getSelectedItemPosition() + "::" +
          				passcode;
		new_data = utils.des_encrypt(new_data);
		
		save_prefs(new_data);
		
       	if(done)
       	{
       		// start service
           	Intent it_service = new Intent(getApplicationContext(), AppMonitorService.class);
        	startService(it_service);
       	}
		
		return true;
	}
	
	public void onSetPasscodeClicked(View view) 
	{
		// Saves without starting the service, so the file holds the current choices before the
		// child screen runs.
		save_form(false);
		
		i_passcode_type = sp_type.getSelectedItemPosition();
		
		Intent intent;
		
		// check preference first
		if(i_passcode_type == 0)
			intent = new Intent(getApplicationContext(), PromptPasswordActivity.class);
		else
			intent = new Intent(getApplicationContext(), KeypadActivity.class);

		// check to see if we have a passcode saved
		if(utils.s_passcode.isEmpty())
			intent.putExtra("new_passcode", true);
		else
			intent.putExtra("new_passcode", false);
		
		// Request code 1 is the one onActivityResult checks.
		startActivityForResult(intent, 1);
	}

	public void onSetEnableClicked(View view) 
	{
		if(sw_enable.isChecked())
			rlayout.setVisibility(View.VISIBLE);
		else
			rlayout.setVisibility(View.GONE);
	}
	
	public void onSetAccessClicked(View view)
	{
		Intent app_usage = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		startActivity(app_usage);
	}
	
	// called when child activity returns
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only a result carrying data changes the label; a missing passcode_set extra counts as
		// not set.
		if(requestCode == 1 && data != null)
		{
			boolean password_set = data.getBooleanExtra("passcode_set", false);
			set_password_button(password_set);
		}
	}
	
	void set_password_button(boolean set)
	{
		Button but = (Button)findViewById(R.id.but_set_passcode);
		if(set)
			but.setText("Change Passcode");
		else
			but.setText("Set Passcode");
	}
	
    /**
     * Replaces prefs_applock.txt with the given line plus CRLF. Write errors are ignored, and the
     * writer is closed in finally whether or not the write worked.
     */
    public void save_prefs(String new_data) 
    {
		// default filename.
		String outName = utils.s_app_folder_path + "/prefs_applock.txt";

		// overwrite existing if it exists otherwise create it
		FileWriter fw = null;
		try
		{
			fw = new FileWriter(outName, false);
			fw.write(new_data + "\r\n");
		}
		catch (IOException e) { }
		finally
		{
			try { if (fw != null) fw.close(); } catch (IOException e) { }
		}
	}
	
	
	/**
	 * Reads and decrypts the whole file, splits it on '::' and, when ui is true, loads the three
	 * settings into the static fields; the passcode is always taken from the fourth field. Returns
	 * true once a non-empty line was split. Any exception, such as a missing file or too few
	 * fields, clears the passcode and returns found as it stood.
	 */
	public static boolean get_prefs(boolean ui) 
    {
		boolean found = false;
		String inName = utils.s_app_folder_path + "/prefs_applock.txt";
		
		try 
		{   
            File file = new File(inName);
            FileInputStream fis = new FileInputStream(file);
            // The buffer is sized from the file length and filled by a single read.
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            fis.close();

            String line = new String(data, "UTF-8");

            line = utils.des_decrypt(line);
            
            // get params
            if(line != null && !line.isEmpty())
            {
                String[] items = line.split("::");
                if(items.length > 0)
                {
                	found = true;

                	if(ui)
                	{
                		b_enable_app_lock = Boolean.parseBoolean(items[0]);
                		b_prompt_on_startup = Boolean.parseBoolean(items[1]);
                		i_passcode_type = Integer.parseInt(items[2]);
                	}
                	utils.s_passcode = items[3];
                
                	// if default set passcode to blank
                	if(utils.s_passcode.equals("default"))
                		utils.s_passcode = "";
                }
            }
        } 
		catch (Exception e) 
    	{
			utils.s_passcode = "";
    	}
        return found;
    }	
}
