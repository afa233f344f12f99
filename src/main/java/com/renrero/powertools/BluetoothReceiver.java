/*
 * Reacts to Bluetooth ACL connect and disconnect broadcasts and to Wi-Fi connectivity changes by
 * applying the first enabled matching profile line in connection_profiles.txt. onReceive first
 * reduces the event to a kind (Bluetooth or Wi-Fi), a connect state and an identifier (device
 * address or BSSID), then scans the file line by line. A matched line can launch an app, switch
 * Bluetooth and Wi-Fi, and set the ringer mode or a custom sound profile. The BSSID is kept in
 * utils.s_connected_wifi_bssid on connect so that the later disconnect can be matched against the
 * network that was left. The scan ends at the first match, the first empty line or any exception,
 * which is swallowed.
 */
package com.renrero.powertools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BluetoothReceiver extends BroadcastReceiver 
{
   /**
    * The state pair is compared with field 3 of a profile line and the kind pair with field 2;
    * both pairs reuse the values 0 and 1.
    */
   static final int ID_CONNECTED = 0;
   static final int ID_DISCONNECTED = 1;
   static final int ID_BLUETOOTH = 0;
   static final int ID_WIFI = 1;
   
   @Override
   public void onReceive(Context context, Intent intent) 
   {
      String action = intent.getAction();

      // The file is read only when ok is set, so other actions, non-Wi-Fi connectivity changes and
      // broadcasts without NetworkInfo do nothing.
      boolean ok = false;
      boolean b_is_bt = false;
      boolean b_is_wifi = false;
      int connection_type = ID_CONNECTED;
      BluetoothDevice device = null;
      String wifi_bssid = "";

      if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
      {
         device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
         ok = true;
         b_is_bt = true;
      }
      else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) 
      {
         device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
         ok = true;
         b_is_bt = true;         
         connection_type = ID_DISCONNECTED;
      }
      else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
      {
    	  // The default of -1 keeps a broadcast without a network type from matching TYPE_WIFI.
    	  int networkType = intent.getIntExtra (ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
    	  if(ConnectivityManager.TYPE_WIFI == networkType)
    	  {
    		  NetworkInfo NI = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
    		  if(null != NI)
    		  {
    			  b_is_wifi = true;
    			  ok = true;
    			  if(NI.isConnected())
    			  {
    				  connection_type = ID_CONNECTED;
    				  // On connect the BSSID comes from WifiManager and is cached, so the matching
    				  // disconnect can reuse it.
    				  wifi_bssid = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getBSSID();
    				  utils.s_connected_wifi_bssid = wifi_bssid;
    			  }
    			  else
    			  {
    				  // On disconnect the cached BSSID from the last handled connect is matched
    				  // instead.
    				  wifi_bssid = utils.s_connected_wifi_bssid;
    				  connection_type = ID_DISCONNECTED;
    			  }
    		  }
    	  }   	  
      }

      if(ok)
      {
         String inName = utils.s_app_folder_path + "/connection_profiles.txt";

         File infile = new File(inName);
         utils.write_log("in BluetoothReceiver(): ");
         BufferedReader in = null;
         try
         {
            InputStream instream = new FileInputStream(infile);        
            in = new BufferedReader(new InputStreamReader(instream));
            
            String line = in.readLine();
            // The AudioManager is fetched once before the loop and used only by a matched line.
            AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            
            while(null != line)
            {
            	// A blank line ends the scan, so any profiles after it are never checked.
            	if(line.isEmpty())
            		break;
            	else
            	{
	               // Fields are "::"-separated. Field 0 true means disabled, 2 is the kind (0
	               // Bluetooth, 1 Wi-Fi), 3 is the connect state, 8 is the device address or Wi-Fi
	               // id, and 9 to 12 are app, sound, ringtone and wallpaper.
	               String[] items = line.split("::");
	
	               // Boolean.parseBoolean is true only for "true" in any case, so a line counts as
	               // disabled only when field 0 says so.
	               if( (items.length > 0) && !Boolean.parseBoolean(items[0]) )
	               {
	            	   boolean matched = false;
	                   // Only lines of the same kind and state are compared. For example, a
	                   // Bluetooth disconnect (state 1) matches only lines with field 2 "0", field
	                   // 3 "1" and field 8 equal to the device address. A short line or a
	                   // non-numeric field throws and ends the whole scan.
	                   if( b_is_bt && (Integer.parseInt(items[2]) == ID_BLUETOOTH && 
	                                   Integer.parseInt(items[3]) == connection_type &&
	                                   device.getAddress().equals(items[8])) )
	                   {
	                	   matched = true;
	                   }
	                   else if(b_is_wifi && (Integer.parseInt(items[2]) == ID_WIFI &&
	                                         Integer.parseInt(items[3]) == connection_type &&
	                                         wifi_bssid.equals(items[8])) )
	                   {
	                	   matched = true;
	                   }
	            	   
	                   if(matched)
	                   {   
	                      int i_ringtone =       Integer.parseInt(items[4]);
	                      int i_wifi =           Integer.parseInt(items[5]);
	                      int i_bt =             Integer.parseInt(items[6]);
	                      String s_device_addr =                items[8];
	                      String s_app_name =                   items[9];
	                      String s_sound_profile =              items[10];
	                      String s_ringtone =                   items[11];
	                      String s_wallpaper =                  items[12];
	
	                      if(!s_app_name.equals("None"))
	                      {
	                         try
	                         {
	                             // A failed launch, for example a package with no launch intent,
	                             // is swallowed so that the remaining actions still run.
	                             Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(s_app_name);
	                             context.startActivity(launch_intent);
	                         }
	                         catch(Exception e1) {};
	                      }
	                      
	                      // A value of 0 leaves Bluetooth alone, 1 enables it, and any other
	                      // nonzero value disables it.
	                      if (0 != i_bt)
	                      {
	                         BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter(); 
	                         
	                         if (null != bt)
	                         {
	   							  if (1 == i_bt)
	   							  {
	   								  bt.enable(); 
	   							  }
	   							  else
	                              {
	   	                             bt.disable(); 
	                              }
	                         } 
	                      }
	                      
	                      if (0 != i_wifi)
	                      {
	                         WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	                         // Unlike Bluetooth, only 2 disables Wi-Fi here, and any other nonzero
	                         // value enables it.
	                         if(i_wifi == 2)
	                             wifi.setWifiEnabled(false);
	                         else
	                             wifi.setWifiEnabled(true);
	                      }

	                      // "Do nothing" leaves the ringer untouched. Any name other than the
	                      // three built-in modes is handed to utils.change_custom_sound_profile.
	                      if (s_sound_profile.equals("Normal"))
						  {
							  am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						  }
						  else if (s_sound_profile.equals("Silent"))
						  {
							  am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						  }
						  else if (s_sound_profile.equals("Vibrate"))
						  {
							  am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						  }
						  else if (!s_sound_profile.equals("Do nothing"))
						  {
							  utils.change_custom_sound_profile(s_sound_profile);
						  }
	
	                     // Stops at the first matching profile, so a later line for the same event
	                     // has no effect.
	                     break;
	                  }
	               }
            	}
               line = in.readLine();
            }
         }
         catch(Exception e)
         {
         }   
         finally
         {
            // The reader is null when opening the file failed, so it is closed only if it was
            // created.
            try { if(in != null) in.close(); } catch(Exception e) { }
         }
      }
   }
}
