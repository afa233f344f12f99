/*
 * Screen for creating, editing or deleting one sound profile, which is stored as a single line in
 * sound_profiles.txt under utils.s_app_folder_path. onCreate loads the profile named in the
 * "profile_name" intent extra through get_profile into the fields, then copies those fields into
 * the views. save_form_data reads the views back into the fields, joins them into a "::"-separated
 * line, and hands it to save_profile, which either rewrites or appends to the file. The fields are
 * therefore a staging area shared by load, display and save. The time picker callback goes through
 * format_time, which stores the time as 24-hour "HH:mm" and shows it as a 12-hour label.
 */
package com.renrero.powertools;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import java.util.Calendar;

public class EditSoundProfileActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener {

	TextView tv_time;
	String s_profile_name = "";
	/**
	 * 24-hour "HH:mm" value set by format_time; onCreate always calls format_time, so it holds a
	 * time from then on.
	 */
	String s_change_time = "";
	/**
	 * Name the profile had when the screen opened; save_profile uses it as the key of the line to
	 * replace or remove.
	 */
	String s_orignal_profile_name = "";
	/**
	 * The volume defaults of 75 apply only to new profiles and are used as SeekBar progress
	 * values.
	 */
	int i_media_vol = 75;
	int i_alarm_vol = 75;
	int i_ring_vol = 75;
	/**
	 * Spinner position; position 0 shows the custom volume panel through OnModeSelected.
	 */
	int i_profile_mode = 0;
	int i_notification_vol = 75;
	
	/**
	 * True only when get_profile found a matching line. It makes save_profile rewrite the file
	 * instead of appending, and it keeps the delete menu item visible.
	 */
	boolean b_edit_profile = false;
	boolean b_mon = false;
	boolean b_tue = false;
	boolean b_wed = false;
	boolean b_thr = false;
	boolean b_fri = false;
	boolean b_sat = false;
	boolean b_sun = false;
	
	/**
	 * Set from the saved Bundle at the start of onCreate. When editing, get_profile runs
	 * afterwards and replaces these values with the ones stored in the file.
	 */
	@State
	boolean b_disable = false;

	@State
	boolean b_media = false;
	@State
	boolean b_alarm = false;
	@State
	boolean b_notification = false;
	@State
	boolean b_ringtone = false;
	@State
	boolean b_state_saved;
	
	EditText et_profile_name;
	CheckBox cb_media;
	CheckBox cb_alarm;
	CheckBox cb_notification;
	CheckBox cb_ringtone;
	CheckBox cb_mon;
	CheckBox cb_tue;
	CheckBox cb_wed;
	CheckBox cb_thu;
	CheckBox cb_fri;
	CheckBox cb_sat;
	CheckBox cb_sun;
	RelativeLayout layout_custom;
	SeekBar seekbar_media;
	SeekBar seekbar_alarm;
	SeekBar seekbar_ring;
	SeekBar seekbar_notification;
	Switch sw_disable;
	TimePicker change_time_picker;
	Spinner spinner_mode;
	TimePickerDialog timePickerDialog;
	
	
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the views are filled so that the restored flags reach the check boxes
        // below.
        Icepick.restoreInstanceState(this,savedInstanceState);
        
		overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
	    setContentView(R.layout.layout_edit_sound_profile);
		
		setupActionBar();

        Bundle extras = getIntent().getExtras();
        if (extras != null){
        	// Defaults to "" when the extra is missing; the screen then treats the profile as new
        	// and keeps the default field values.
        	s_orignal_profile_name = extras.getString("profile_name","");
            if (!s_orignal_profile_name.isEmpty()){
            	// A name with no matching line in the file returns false, so it is handled as a
            	// new profile.
            	b_edit_profile = get_profile(s_orignal_profile_name);
            }
        }
        
        getWindow().setSoftInputMode(
        	      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setTitle(getString(R.string.id_edit_sound_profile_title_txt));
		utils.get_pref_record(false,this);
		
		Calendar c = Calendar.getInstance(); 
		// For "07:30" this gives ["07","30"]; an empty string gives a single element, which is why
		// the empty case below does not index the array.
		String[] time_array = s_change_time.split(":");
		
		// Must be bound before format_time runs, because format_time writes into it.
		tv_time = (TextView)findViewById(R.id.tv_time);

		// For a new profile the dialog starts at the current time. format_time also sets
		// s_change_time, so a profile saved without opening the picker gets the current time.
		if (s_change_time.isEmpty()){
	        timePickerDialog = new TimePickerDialog(this,EditSoundProfileActivity.this, c.get(Calendar.HOUR_OF_DAY),  
	        		c.get(Calendar.MINUTE), false);
	        format_time(c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
		}else{
	        // The last argument, false, makes the dialog use 12-hour display.
	        timePickerDialog = new TimePickerDialog(this,EditSoundProfileActivity.this,
	        		Integer.parseInt(time_array[0]),Integer.parseInt(time_array[1]),false);
	        format_time(Integer.parseInt(time_array[0]),Integer.parseInt(time_array[1]));
		}
		
        seekbar_alarm = (SeekBar)findViewById(R.id.seekBar_alarm);
        seekbar_media = (SeekBar)findViewById(R.id.seekBar_media);
        seekbar_ring = (SeekBar)findViewById(R.id.seekBar_ring);
        seekbar_notification = (SeekBar)findViewById(R.id.seekBar_notification);
        sw_disable = (Switch)findViewById(R.id.cbox_disable);
        sw_disable.setChecked(b_disable);
        layout_custom = (RelativeLayout)findViewById(R.id.rlayout_custom);
        change_time_picker = (TimePicker)findViewById(R.id.time_picker);
        et_profile_name = (EditText)findViewById(R.id.et_profile_name);
        et_profile_name.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Toggle the soft keyboard on the "enter" key
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                	imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                // Returning false lets the EditText still handle the key normally after the
                // keyboard toggle.
                return false;
            }
        });
        
        spinner_mode = (Spinner)findViewById(R.id.spinner_sound_profile_mode);
     	if (spinner_mode != null) {
     		spinner_mode.setSelection(i_profile_mode);
     		spinner_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    			@Override
    			public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
    				OnModeSelected(pos);
				}
    			@Override
    			public void onNothingSelected(AdapterView<?> arg0) {
    			}
    		});
     	}
     	
        et_profile_name.setText(s_orignal_profile_name);
        seekbar_media.setProgress(i_media_vol);
        seekbar_alarm.setProgress(i_alarm_vol);
        seekbar_ring.setProgress(i_ring_vol);
        seekbar_notification.setProgress(i_notification_vol);
        // Called directly so the custom panel's visibility matches the loaded mode without waiting
        // for a spinner callback.
        OnModeSelected(i_profile_mode);
        
        cb_mon = (CheckBox)findViewById(R.id.cbox_mon);
        cb_tue = (CheckBox)findViewById(R.id.cbox_tue);
        cb_wed = (CheckBox)findViewById(R.id.cbox_wed);
        cb_thu = (CheckBox)findViewById(R.id.cbox_thr);
        cb_fri = (CheckBox)findViewById(R.id.cbox_fri);
        cb_sat = (CheckBox)findViewById(R.id.cbox_sat);
        cb_sun = (CheckBox)findViewById(R.id.cbox_sun);
        cb_media = (CheckBox)findViewById(R.id.cb_media_volume);
        cb_alarm = (CheckBox)findViewById(R.id.cb_alarm_volume);
        cb_notification = (CheckBox)findViewById(R.id.cb_notification_volume);
        cb_ringtone = (CheckBox)findViewById(R.id.cb_ringtone_volume);
        
        cb_mon.setChecked(b_mon);
        cb_tue.setChecked(b_tue);
        cb_wed.setChecked(b_wed);
        cb_thu.setChecked(b_thr);
        cb_fri.setChecked(b_fri);
        cb_sat.setChecked(b_sat);
        cb_sun.setChecked(b_sun);
        cb_media.setChecked(b_media);
        cb_alarm.setChecked(b_alarm);
        cb_notification.setChecked(b_notification);
        cb_ringtone.setChecked(b_ringtone);
        
        // Passing null is fine because these handlers ignore their argument and read the widgets;
        // this matches each panel's visibility to the flags just applied.
        onDisableClicked(null);
        onMediaVolClicked(null);
        onAlarmVolClicked(null);
        onRingtoneVolClicked(null);
        onNotificationVolClicked(null);
        
    	final Handler h = new Handler();
    	// Posted to the main thread's queue, so it runs after onCreate returns. It swaps the up
    	// arrow for an accept icon, which fits the home action that saves.
    	h.post(new Runnable() {
 	 	@Override
 	 	public void run() {
 	 		final ActionBar action_bar = getSupportActionBar();
 	 		if (action_bar != null) {
 	 			action_bar.setHomeAsUpIndicator(R.drawable.ic_action_accept);
 	 		}
 	 	}
 	 });
    }
 
    @Override 
    public void onSaveInstanceState(Bundle b) {
    	 super.onSaveInstanceState(b); 
    	 
    	 // Copies the live widget state into the @State fields right before Icepick writes them,
    	 // so a recreated screen shows what the user had set rather than what was loaded. Only
    	 // these five flags are kept this way.
    	 b_state_saved = true;
    	 b_disable = sw_disable.isChecked();
    	 b_media = cb_media.isChecked();
    	 b_alarm = cb_alarm.isChecked();
    	 b_ringtone = cb_ringtone.isChecked();
    	 b_notification = cb_notification.isChecked();
    	 
    	 Icepick.saveInstanceState(this,b); 
    } 
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.soundprofile_menu, menu);
        // For a new profile there is no stored line to remove, so the delete item is hidden.
        if (!b_edit_profile){
	        MenuItem delete_menu = menu.findItem(R.id.action_soundprofile_delete);
	        if (delete_menu != null){
	        	delete_menu.setVisible(false);
	        	}
        }
        
        return true; 
    }
   
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a dialog instead of leaving. Cancel closes without saving. OK closes only if
		// save_form_data succeeds, so the screen stays open after a validation or write failure.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
		  .setTitleText("Power Tools")
		  .setContentText("Save changes before close screen?")
		  .setCancelText("Cancel")
		  .setConfirmText("OK")
		  .showCancelButton(true)
		  .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
		      @Override
			  public void onClick(SweetAlertDialog sDialog) {
		      sDialog.cancel();
		      finish();
		      overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
			  }
		  })
		  .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
		      @Override
			  public void onClick(SweetAlertDialog sDialog) {
		    	  sDialog.cancel();
		    	  if (save_form_data()){
		    		finish();
		    		overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
		    	  }
		      }
		  })
		  .show();
			// Returning true blocks the default back handling, so the screen does not finish
			// before the user answers.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = true;
		switch (item.getItemId()) {
		case android.R.id.home:
				// The home button, shown with the accept icon, saves and then closes; if the save
				// fails, the screen stays open.
				if (save_form_data()){
					finish();
					overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
				}
				break;
			case R.id.action_soundprofile_delete:
				new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
				  .setTitleText("Power Tools")
				  .setContentText(getString(R.string.id_delete_sound_profile_txt) + s_orignal_profile_name + "?")
				  .setConfirmText("OK")
				  .setCancelText("Cancel")
				  .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				      @Override
					  public void onClick(SweetAlertDialog sDialog) {
				    	  // With delete_user true, save_profile drops the line keyed by the
				    	  // original name and writes nothing new. This goes through the rewrite
				    	  // path because the item is only visible when b_edit_profile is true.
				    	  save_profile(s_orignal_profile_name, "", true);
				    	  finish();
				    	  overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
				      }
				  })
				  .show();
				// The dialog does not block, so this runs at once, before the user confirms.
				bResult = super.onOptionsItemSelected(item);
				break;
			case R.id.action_soundprofile_info:
				new AlertDialog.Builder(this)
					.setTitle("Sound Profile Help")
					.setMessage("Sound Profile allows you to set a time during the day to switch to a different sound profile.\n\n" +
								"► Select Custom to set the volume for Media, Alarm and Ringtone\n\n" +
								"► You can create multiple sound profiles\n\n" +
								"► To save changes select the Circle Check mark\n\n" +
								"► To cancel changes press the back arrow key"
							)
		        .setCancelable(false)
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            }
		        })
		        .create().show();
				break;
			default:
				bResult = super.onOptionsItemSelected(item);
		    }
		    return bResult;
	    }
    
    /**
     * Returns true only after a successful write. An empty name, a name already in use, or an I/O
     * error in save_profile returns false and leaves the screen as it is.
     */
    private boolean save_form_data(){
    	boolean b_status = false;
    	
    	if (et_profile_name.getText().toString().isEmpty()){
			Toast.makeText(this, R.string.msg_enter_profile_name_txt, 
					Toast.LENGTH_SHORT).show();
    		et_profile_name.requestFocus();
		}else{
			// Counts lines whose first field is this name.
			int count = is_profile_exists(et_profile_name.getText().toString().trim());
			// When editing, the profile's own line is not counted as a duplicate.
			if (count > 0 && !(b_edit_profile && et_profile_name.getText().toString().trim().equals(s_orignal_profile_name))){
				Toast.makeText(this, "Profile with this name already exists.", 
						Toast.LENGTH_SHORT).show();
				et_profile_name.requestFocus();
			}else{
				// Every view is read here, so the saved line matches what is on screen.
				s_profile_name = et_profile_name.getText().toString().trim();
				i_alarm_vol = seekbar_alarm.getProgress();
				i_media_vol = seekbar_media.getProgress();
				i_ring_vol = seekbar_ring.getProgress();
				i_notification_vol = seekbar_notification.getProgress();
				i_profile_mode = spinner_mode.getSelectedItemPosition();
				
				b_mon = cb_mon.isChecked();
				b_tue = cb_tue.isChecked();
				b_wed = cb_wed.isChecked();
				b_thr = cb_thu.isChecked();
				b_fri = cb_fri.isChecked();
				b_sat = cb_sat.isChecked();
				b_sun = cb_sun.isChecked();
	    		b_disable = sw_disable.isChecked();
	    		b_media = cb_media.isChecked();
	    		b_alarm = cb_alarm.isChecked();
	    		b_ringtone = cb_ringtone.isChecked();
	    		b_notification = cb_notification.isChecked();
				
				String new_data = "";
				
				// The name cannot contain colons because "::" separates fields; for example, "a:b"
				// is stored as "ab".
				s_profile_name = s_profile_name.replaceAll(":","");
				
				// The field order must match the indices read in get_profile: 0 name, 1 mode, 2
				// time, 3–6 media/alarm/ring/notification volumes, 7–13 Monday–Sunday, 14 disable,
				// 15 media, 16 alarm, 17 ringtone, 18 notification. The single colon in a time
				// such as "22:00" does not break the "::" split.
				new_data = s_profile_name + "::" + i_profile_mode + "::" + s_change_time + "::" +
						i_media_vol + "::" + i_alarm_vol + "::" + i_ring_vol + "::" + i_notification_vol + "::" +
						b_mon + "::" + b_tue + "::" + b_wed + "::" +
						b_thr + "::" + b_fri + "::" + b_sat + "::" + b_sun + "::" +
						b_disable + "::" + b_media + "::" +  b_alarm + "::" +
						b_ringtone + "::" + b_notification;
				
				b_status = save_profile(s_orignal_profile_name, new_data,false);
			}
		}
    	
    	return b_status;
    }
    
    /**
     * Position 0 shows the custom volume panel; any other position hides it.
     */
    public void OnModeSelected(int position){
    	if (position == 0){
    		layout_custom.setVisibility(View.VISIBLE);
    	}else{
    		layout_custom.setVisibility(View.GONE);
    	}
    }
   
    /**
     * On the edit path, the file is streamed into sound_profiles.tmp. Every line whose first field
     * differs from old_data is copied, then new_data is added unless deleting, and the temp file
     * replaces the original. On the other path, new_data is appended with CRLF, and FileWriter
     * creates the file if it is absent. Any exception shows its text in a Toast and returns false.
     */
    private synchronized boolean save_profile(String old_data,String new_data,boolean delete_user){
         String inName =  utils.s_app_folder_path + "/sound_profiles.txt";
         String outName =  utils.s_app_folder_path + "/sound_profiles.tmp";
         
         File infile = new File(inName);
         File outfile = new File(outName);
         
         if (b_edit_profile && infile.exists()){
             try {
                 InputStream instream = new FileInputStream(infile);
                 BufferedReader in = new BufferedReader(new InputStreamReader(instream));
                 PrintWriter out = new PrintWriter(outfile);
                 String line = in.readLine();
                 // Reading stops at end of file or at the first empty line; nothing after a blank
                 // line is copied.
                 while (line != null && !line.isEmpty()) {
                	 String [] items = line.split("::");
                	 if (items.length > 0){
                		 if (!items[0].equals(old_data)){
                			 out.println(line);
                		 }
                	 }
                	 line = in.readLine();
                 }
                 if (!delete_user){
                	 // The edited line is written last, so saving an edit moves that profile to
                	 // the end of the file.
                	 out.println(new_data);
                 }
                 in.close();
                 out.flush();
                 out.close();
                 // The original is deleted first so the rename can take its name.
                 infile.delete();
                 outfile.renameTo(infile);
             } catch (Exception e) {
            	Toast.makeText(getApplicationContext(),
            			e.toString(),Toast.LENGTH_SHORT).show();
            	return false;
             }
         }else{
        	 try{
	        	// Opened in append mode, so existing profiles are kept.
	        	Writer output = new BufferedWriter(new FileWriter(inName, true));
	        	output.append(new_data + "\r\n");
	        	output.close();
	        }catch(Exception e){
	        	Toast.makeText(getApplicationContext(),
	        			e.toString(),Toast.LENGTH_SHORT).show();
	        	return false;
	        }
         }
         return true;
    }
    
    /**
     * Loads the first line that begins with profilename followed by "::" into the fields, parsing
     * indices in the order save_form_data writes them. Exceptions are swallowed: a missing file
     * returns false, while a short or unparsable line returns true with only the fields before the
     * failing index updated.
     */
    private boolean get_profile(String profilename){
         String inName =  utils.s_app_folder_path + "/sound_profiles.txt";
         boolean found=false;
         
         File infile = new File(inName);
         try {
             InputStream instream = new FileInputStream(infile);
             BufferedReader in = new BufferedReader(new InputStreamReader(instream));
             String line = in.readLine();
             while (line != null && !line.isEmpty()) {
	         	 // Including "::" in the prefix keeps "Work" from matching a line for "Workday".
	         	 if (line.startsWith(profilename + "::")){
	          		  String [] items = line.split("::");
	          		  if (items.length > 0){
	          			found=true;
	          			s_orignal_profile_name = items[0];
	     	         	i_profile_mode = Integer.parseInt(items[1]);
	     	    		s_change_time = items[2];
	     	    		i_media_vol = Integer.parseInt(items[3]);
	     	    		i_alarm_vol = Integer.parseInt(items[4]);
	     	    		i_ring_vol = Integer.parseInt(items[5]);
	     	    		i_notification_vol = Integer.parseInt(items[6]);
	          			b_mon = Boolean.parseBoolean(items[7]);
	          		  	b_tue = Boolean.parseBoolean(items[8]);
	          		  	b_wed = Boolean.parseBoolean(items[9]);
	          		  	b_thr = Boolean.parseBoolean(items[10]);
	          		  	b_fri = Boolean.parseBoolean(items[11]);
	          		  	b_sat = Boolean.parseBoolean(items[12]);
	          		  	b_sun = Boolean.parseBoolean(items[13]);
	             		b_disable = Boolean.parseBoolean(items[14]);
	             	    b_media = Boolean.parseBoolean(items[15]);
	             	    b_alarm = Boolean.parseBoolean(items[16]);
	             	    b_ringtone = Boolean.parseBoolean(items[17]);
	             	    b_notification = Boolean.parseBoolean(items[18]);
	          			
	          			break;
	          		  }
	          	  }
                 line = in.readLine();
             }
             in.close();
         } catch (Exception e) {
          }
         return found;
    }
    
    /**
     * Returns the number of lines that start with profilename plus "::", up to end of file or the
     * first empty line. It returns 0 if the file cannot be read; if reading fails partway, it
     * returns the lines counted so far.
     */
    private int is_profile_exists(String profilename){
         String inName =  utils.s_app_folder_path + "/sound_profiles.txt";
         int found=0;
         
         File infile = new File(inName);
         try {
             InputStream instream = new FileInputStream(infile);
             BufferedReader in = new BufferedReader(new InputStreamReader(instream));
             String line = in.readLine();
             while (line != null && !line.isEmpty()) {
             	if (line.startsWith(profilename + "::")){
         			found++;
         		}
             	line = in.readLine();
            }
            in.close();
        } catch (Exception e) {
         }
        return found;
    }
    
    /**
     * Copies the all box's state into each of the seven day boxes, so unchecking it clears every
     * day.
     */
    public void onAllClicked(View v){
    	CheckBox cb_all = (CheckBox)findViewById(R.id.cbox_all);
    	if (cb_all != null){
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
     * When the disable switch is on, the whole settings group is hidden; otherwise it is shown.
     */
    public void onDisableClicked(View v){
    	RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.rlayouts);
    	if (sw_disable.isChecked()){
    		rlayout.setVisibility(View.GONE);
    	}else{
    		rlayout.setVisibility(View.VISIBLE);
    	}
    }
 
    /**
     * Besides toggling its panel, checking the box scrolls to the bottom.
     */
    public void onNotificationVolClicked(View v){
    	CheckBox cb = (CheckBox)findViewById(R.id.cb_notification_volume);
    	RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.rlayout_notification_volume);
    	if (cb.isChecked()){
    		rlayout.setVisibility(View.VISIBLE);
    		
            final ScrollView scroll = (ScrollView) findViewById(R.id.main_scrollview);
            // Posted so the scroll runs after layout applies the new visibility, which makes the
            // bottom include the panel just shown.
            scroll.post(new Runnable() {
                @Override
                public void run() {
                	scroll.fullScroll(View.FOCUS_DOWN);
                }
            });
    	}else{
    		rlayout.setVisibility(View.GONE);
    	}
    }

    /**
     * Shows the media volume panel only while its check box is ticked.
     */
    public void onMediaVolClicked(View v){
    	CheckBox cb = (CheckBox)findViewById(R.id.cb_media_volume);
    	RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.rlayout_media_volume);
    	if (cb.isChecked()){
    		rlayout.setVisibility(View.VISIBLE);
    	}else{
    		rlayout.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Shows the alarm volume panel only while its check box is ticked.
     */
    public void onAlarmVolClicked(View v){
    	CheckBox cb = (CheckBox)findViewById(R.id.cb_alarm_volume);
    	RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.rlayout_alarm_volume);
    	if (cb.isChecked()){
    		rlayout.setVisibility(View.VISIBLE);
    	}else{
    		rlayout.setVisibility(View.GONE);
    	}
    }
   
    /**
     * Shows the ring volume panel only while its check box is ticked.
     */
    public void onRingtoneVolClicked(View v){
    	CheckBox cb = (CheckBox)findViewById(R.id.cb_ringtone_volume);
    	RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.rlayout_ring_volume);
    	if (cb.isChecked()){
    		rlayout.setVisibility(View.VISIBLE);
    	}else{
    		rlayout.setVisibility(View.GONE);
    	}
    }
   
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    	// The chosen time becomes both the stored value and the label.
    	format_time(hourOfDay,minute);
    }
    
    /**
     * Stores a zero-padded 24-hour time and shows a 12-hour label. For example, 9:05 gives "09:05"
     * and "9:05 AM"; 15:00 gives "15:00" and "3:00 PM"; 12:30 gives "12:30" and "12:30 PM"; 0:45
     * gives "00:45" and "0:45 AM".
     */
    void format_time(int hourOfDay, int minute){
        boolean isPM = (hourOfDay >= 12);
        String disp_time=hourOfDay + "";
        s_change_time = "";
        
        if (hourOfDay < 10){
        	s_change_time = "0" + hourOfDay;
        }else{
        	s_change_time = "" + hourOfDay;
        	if (hourOfDay == 12)
        		disp_time = "12";
        	else
        		if (hourOfDay > 12)
        			disp_time = (hourOfDay-12) + "";
        }
        if (minute < 10){
        	s_change_time += ":0" + minute;
        	disp_time += ":0" + minute;
        }else{
        	s_change_time += ":" + minute;
        	disp_time += ":" + minute;
        }
        if (isPM){
        	disp_time += " PM";
        }else{
        	disp_time += " AM";
        }
 
        tv_time.setText(disp_time);
    }
    
    /**
     * Any exception from showing the dialog is caught and discarded, so a tap that fails does
     * nothing visible.
     */
    public void setTimeClicked(View v){
    	try{
    		timePickerDialog.show();
    	}catch (Exception e){
    		e.getMessage();
    	}
    }
}
