/*
 * Shows a title-less list of the sound profiles in sound_profiles.txt and applies the one tapped,
 * then closes. onCreate loads the app folder and preferences through utils, turns each profile
 * line into an ActionItem in m_actions and binds the list through ActionAdaptor. A tap passes the
 * profile name to apply_sound_profile, which finds that line in the same file again and either
 * sets the ringer mode or scales the chosen stream volumes.
 */
package com.renrero.powertools;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PopupActvity extends Activity 
{
	/**
	 * Indexed by the mode in field 1 of a profile line, in the same order as the ID_SOUND_PROFILE_
	 * values: custom, normal, silent, vibrate.
	 */
	static final int[] i_sound_icons = {R.drawable.ic_sound_custom, R.drawable.ic_sound_normal, R.drawable.ic_sound_silent, R.drawable.ic_sound_vibrate};
	
	/**
	 * Mode values stored in field 1; apply_sound_profile switches on them.
	 */
	static final int ID_SOUND_PROFILE_CUSTOM = 0;
	static final int ID_SOUND_PROFILE_NORMAL = 1;
	static final int ID_SOUND_PROFILE_SILENT = 2;
	static final int ID_SOUND_PROFILE_VIBRATE = 3;

	/**
	 * One item per profile line, in the order the click listener's position indexes.
	 */
	ArrayList<ActionItem> m_actions;
	private ListView m_ListView;
	private ArrayAdapter m_ArrayAdapter;
	
	
	// comparator used with Collections.sort(), orders by s_data1
	class AppComparator implements Comparator<ActionItem> 
	{
		/**
		 * Case-insensitive order on s_data1.
		 */
		public int compare(ActionItem app1, ActionItem app2)
		{
			return app1.s_data1.compareToIgnoreCase(app2.s_data1);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		setContentView(R.layout.activity_pop_up);
		
		m_actions = new ArrayList<ActionItem>();
		
		// the app folder, which a start from its own launcher entry has not loaded yet
		utils.get_pref_record(false, this);

		// read powertools_prefs.txt file
		utils.get_power_tools_prefs();
		
		// read sound_profiles.txt
		read_profiles();
		
		m_ListView = (ListView) findViewById(R.id.widget_list_view); 
		m_ArrayAdapter = new ActionAdaptor(this, m_actions); 
		m_ListView.setAdapter(m_ArrayAdapter);
		
		m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) 
            {
            	// Passes the name, not the position, so the full record is reread from the file.
            	apply_sound_profile(m_actions.get(i).s_name);
            	finish();
            }
        });

	}
	
	 /**
	  * Rebuilds m_actions from sound_profiles.txt, one item per line, until end of file or the
	  * first empty line. Field 0 is the name, field 1 the mode and field 14 a disabled flag. A
	  * line with fewer than 15 fields or a mode outside 0..3 throws, and the empty catch ends
	  * reading but keeps the items already added. Returns true if any item was added.
	  */
	 private boolean read_profiles()
	    {
	    	String inName;
			boolean found = false;
	    	
	    	// clear list
	    	m_actions.clear();
	    	
	    	inName = utils.s_app_folder_path + "/sound_profiles.txt";
	            	
			File infile = new File(inName);
			
			InputStream instream;    
			try 
			{
				// open the file for reading
				instream = new FileInputStream(infile);

				// if file the available for reading
				if (instream != null) 
				{  
					// prepare the file for reading
					InputStreamReader inputreader = new InputStreamReader(instream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					        
					String line = buffreader.readLine();
					
					// get record
					while ( line != null && !line.isEmpty()) 
					{
						String[] items = line.split("::");
						
						// make sure there are items
						if(items.length > 0)
						{
							found = true;
							ActionItem action_item = new ActionItem();

							// check if it is disabled
							if(Boolean.parseBoolean(items[14]))
								action_item.s_description = "*disabled*";
							else
								action_item.s_description = "";
									
							action_item.s_display_name = items[0];
							action_item.s_name = items[0];

							// get index to icon resource
							action_item.i_icon = i_sound_icons[Integer.parseInt(items[1])];
							action_item.s_data1 = "";
							// Font size comes from the utils table at the chosen size index.
							action_item.fontsize = utils.i_fontsize[utils.i_font_size];
							action_item.font_type = utils.i_font_type;
							
							// add to list
							m_actions.add(action_item);
						}
							
						line = buffreader.readLine();
					}
					buffreader.close();
				}
			} 
			catch (Exception e) 
			{
				
			}
	        
	        // Sorting is skipped when no item was read.
	        if(found)
	   	        // sort list
	   	        Collections.sort(m_actions, new AppComparator());
	        
	        return found;
	    }

	// use profile name to retrieve values
    // returns true if record is found
	private boolean apply_sound_profile(String profile_name)
    {
		int i_profile_mode;
		int i_media_vol;
		int i_alarm_vol;
		int i_ring_vol;
		int i_notification_vol;
		boolean b_media;
		boolean b_alarm;
		boolean b_ringtone;
		boolean b_notification;
		String inName;
		boolean found = false;
		AudioManager audio;
		float vol;
		int max_vol;
		int set_vol;
		
		// get preferences
		utils.get_pref_record(false, this);
		
		
        inName = utils.s_app_folder_path + "/sound_profiles.txt";
		File infile = new File(inName);

		utils.write_log("widget in apply_sound_profile()");

		InputStream instream;    
		try 
		{
			// open the file for reading
			instream = new FileInputStream(infile);

			// if file the available for reading
			if (instream != null) 
			{  
				// prepare the file for reading
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				        
				String line = buffreader.readLine();
				
				// get record
				while ( line != null && !line.isEmpty()) 
				{
					String[] items = line.split("::");
					
					if(items.length > 0)
					{
						if(items[0].equals(profile_name))
						{
			                i_profile_mode = Integer.parseInt(items[1]);
			                i_media_vol = Integer.parseInt(items[3]);
			                i_alarm_vol = Integer.parseInt(items[4]);
			                i_ring_vol = Integer.parseInt(items[5]);
			                i_notification_vol = Integer.parseInt(items[6]);
			                b_media = Boolean.parseBoolean(items[15]);
			                b_alarm = Boolean.parseBoolean(items[16]);
			                b_ringtone = Boolean.parseBoolean(items[17]);
			                b_notification = Boolean.parseBoolean(items[18]);
				                
			                // change sound profile
			    			utils.write_log("in apply_sound_profile() change mode to: " + i_profile_mode);
			    			audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			
			    			// A mode outside 0..3 matches no case and changes nothing, yet the
			    			// profile still counts as found.
			    			switch(i_profile_mode)
			    			{
			    			case ID_SOUND_PROFILE_CUSTOM:
			    				if(b_media)
			    				{
			                		// Percent of the stream maximum, truncated: 50 on a stream
			                		// whose maximum is 15 gives 0.5 * 15 = 7.5, set as 7; flag 0
			                		// shows no volume UI.
			                		vol = i_media_vol / 100.0f;        		
			                		max_vol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			                		set_vol = (int)(max_vol * vol);        		
			                		audio.setStreamVolume(AudioManager.STREAM_MUSIC, set_vol, 0);
			    				}
		
			    				if(b_alarm)
			    				{
			                		vol = i_alarm_vol / 100.0f;        		
			                		max_vol = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			                		set_vol = (int)(max_vol * vol);        		
			                		audio.setStreamVolume(AudioManager.STREAM_ALARM, set_vol, 0);
			    				}
		
			    				if(b_ringtone)
			    				{
			                		vol = i_ring_vol / 100.0f;        		
			                		max_vol = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
			                		set_vol = (int)(max_vol * vol);        		
			                		audio.setStreamVolume(AudioManager.STREAM_RING, set_vol, 0);
			    				}
		
			    				if(b_notification)
			    				{
			                		vol = i_notification_vol / 100.0f;        		
			                		max_vol = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			                		set_vol = (int)(max_vol * vol);        		
			                		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, set_vol, 0);
			    				}
			    				
			    				break;
			    			
			    			// The other modes change only the ringer mode and leave stream volumes
			    			// as they are.
			    			case ID_SOUND_PROFILE_NORMAL:
			                	audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			                	break;
			                	
			    			case ID_SOUND_PROFILE_SILENT:
			                	audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			                	break;
			                	
			    			case ID_SOUND_PROFILE_VIBRATE:
			                	audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			                	break;
			    			}
			    			found = true;
			    			// Stops at the first match; later lines with the same name are never
			    			// applied.
			    			break;
						}
					}
						
					line = buffreader.readLine();
				}
				buffreader.close();
			}
		} 
		catch (Exception e) 
		{
			
		}
      
        return found;
    } 	
}
