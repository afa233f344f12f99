/*
 * Lists the call blocker filters from call_blocker.txt, sorted by name, and opens
 * EditCallBlockerActivity to edit a filter that is tapped or to add a new one. Adding a filter
 * goes through CallBlockerActivityPermissionsDispatcher so that READ_PHONE_STATE is held before
 * the editor opens, and without the full version at most two filters are allowed. When the editor
 * returns with request code 1, read_filters refills the same list that the adapter displays and
 * the view is refreshed. Back and Up both close the screen with a slide animation. The menu offers
 * settings and a help dialog.
 */
package com.renrero.powertools;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class CallBlockerActivity extends AppCompatActivity
{
    ArrayList<ActionItem> m_actions;
    private ArrayAdapter m_ArrayAdapter;
    /**
     * Field 2 of a filter line indexes this array. A value other than 0 or 1 throws in
     * read_filters and stops reading the remaining lines.
     */
    static final int[] i_icons = new int[] { R.drawable.ic_hangup_caller, R.drawable.ic_pickup_hangup };
    private ListView m_ListView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        setContentView(R.layout.activity_call_blocker);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        setTitle(getString(R.string.txt_call_blocker));

        setupActionBar();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Does not open the editor directly. The dispatcher calls CheckPhonePermission
                // once the phone permission is held or granted.
                CallBlockerActivityPermissionsDispatcher.CheckPhonePermissionWithCheck(CallBlockerActivity.this);
            }
        });

        m_actions = new ArrayList<ActionItem>();

        // Called before read_filters, which reads utils font fields for every item.
        utils.get_power_tools_prefs();
        read_filters();
        
    	 m_ListView = (ListView) findViewById(R.id.call_blocker_list_view);
         // The adapter holds this same list. read_filters clears and refills it in place, so
         // notifying the adapter is enough to show new contents.
         m_ArrayAdapter = new MainAdapter(this, m_actions);
         m_ListView.setAdapter(m_ArrayAdapter);
         
  		try
  		{
  		    utils.s_default_mp3 = utils.sha1_hex( getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString() );
 		    utils.s_temp_v = getPackageManager().getInstallerPackageName(getPackageName());
 		    utils.s_temp_v = utils.decode_base64("Y29tLmFuZHJvaWQudmVuZGluZw==");
  		}
  		catch(Exception e) {};
  		
         m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
         {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int position, long id)
           {
        	   Intent intent = new Intent(getApplicationContext(), EditCallBlockerActivity.class);
               // The position indexes the sorted m_actions, so it selects the same filter the row
               // shows. A non-empty name tells the editor to edit an existing filter.
               intent.putExtra("filter_name", m_actions.get(position).s_name);
               startActivityForResult(intent, 1);
           }
         });
    }

    /**
     * Reached only through the dispatcher. m_actions counts disabled filters too, so with two
     * filters of any state (size 2 > 1) a trial user gets the alert instead of the editor.
     */
    @NeedsPermission(Manifest.permission.READ_PHONE_STATE)
    void CheckPhonePermission()
    {
    	if( !utils.b_full_version && m_actions.size() > 1 )
        {
    		utils.show_alert_message(this, "This is a trial version.  You can only add 2 filters.  Please purchase the upgrade.");
        }
    	else
    	{
	    	Intent intent = new Intent(getApplicationContext(), EditCallBlockerActivity.class);
	        // An empty filter name makes the editor create a new filter.
	        intent.putExtra("filter_name", "");
	        startActivityForResult(intent, 1);
    	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so that the dispatcher can route the phone permission answer to
        // CheckPhonePermission or showDeniedForPhone.
        CallBlockerActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied(Manifest.permission.READ_PHONE_STATE)
    void showDeniedForPhone()
    {
        Toast.makeText(this, "Phone permission denied.", Toast.LENGTH_SHORT).show();
        // Denial closes the whole screen, not just the add action.
        finish();
    }

    @OnShowRationale(Manifest.permission.READ_PHONE_STATE)
    void showRationaleForPhone(final PermissionRequest request)
    {
        SweetAlertDialog dlg = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        dlg.setTitleText("Phone Permission")
           .setContentText("Call Block feature will not work when Phone permission is denied.  Power Tools need to read the incoming phone number.")
           .setConfirmText("OK")
           .setCancelText("Cancel")
                .showCancelButton(true)
           .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
           {
                @Override
                public void onClick(SweetAlertDialog sDialog)
                {
                    sDialog.cancel();
                    // proceed asks for the permission again, and cancel leads to
                    // showDeniedForPhone through the request object.
                    request.proceed();
                }
            })
            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
            {
                @Override
                public void onClick(SweetAlertDialog sDialog)
                {
                    sDialog.cancel();
                    request.cancel();
                }
            })
            .show();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help_prefs, menu);
        return true;
    }

    private void setupActionBar()
    {
            // Show the Up button in the action bar.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
       boolean ret_val = false;
       if (keyCode == KeyEvent.KEYCODE_BACK)
       {
          // save_form_data always returns true, so Back always finishes this screen. Other keys
          // get the default handling.
          if (save_form_data())
          {
             ret_val = true;
             finish();
             overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
          }
       }
       else
          ret_val = super.onKeyDown(keyCode, event);
       return ret_val;
    }    
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret_val = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                if (save_form_data())
                {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
                break;

         case R.id.action_settings:
             Intent intent = new Intent(getApplicationContext(), PrefsCallBlockerActivity.class);
             startActivity(intent);
             // Opens the preferences screen and still returns the superclass result for the item.
             ret_val = super.onOptionsItemSelected(item);
             break;

         case R.id.action_help:
            AlertDialog.Builder alert_dlg = new AlertDialog.Builder(this);
            alert_dlg.setTitle("Call Blocker Help");
            alert_dlg.setMessage("Use Call Blocker to reject incoming calls.  You can use Hangup or Pickup + Hangup.\n\n" +
            		             "*** IMPORTANT ***\n\n" +
            		             "Call blocking will not work on OS8 and higher\n\n" +
            		             "\u25ba Hangup will reject the caller and put the caller in voice mail\n\n" +
            	                 "\u25ba Pickup + Hangup will auto answer the call and then reject the call.  You can set the delay when to reject the call.  If you set it too quickly it may not work.  You will have to experiment with the delay value.\n\n" +
            	                 "\u25ba You can enter multiple phone numbers in the phone field separating by a SPACE\n\n" +
            	                 "\u25ba Use the Match option to set how to match phone numbers.  For none North American users you should set the match the Last 10 Digits\n\n" +
            	                 "\u25ba WARNING:  Pickup + Hangup will actually answer to call.  If you DO NOT have unlimited voice plan then it will cost you one minute air time." );
            
            alert_dlg.setCancelable(false);
            alert_dlg.setIcon(android.R.drawable.ic_dialog_info);
            alert_dlg.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {  
               public void onClick(DialogInterface dialog, int which)
               {
               }
            }
            );
            alert_dlg.create().show();
            break;

         default:
            ret_val = super.onOptionsItemSelected(item);
         break;
        }
        return ret_val;
    }
    
    private boolean save_form_data()
    {
    	// Always true, so neither Back nor Up is ever blocked.
    	return true;
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is ignored, so the list is reloaded even when the editor was cancelled.
        switch(requestCode)
        {
            case 1:
                read_filters();
                m_ArrayAdapter.notifyDataSetChanged();
                // Forces the visible rows to redraw along with the adapter notification.
                m_ListView.invalidateViews();
                break;
        }
    }
    
    /**
     * Each line is "::"-separated: field 0 is the name and sort key, 1 the description, 2 the icon
     * index and 6 the disabled flag. The method returns true once any non-empty line has been
     * seen, even if parsing that line then failed. A missing file leaves the list empty.
     */
    private boolean read_filters()
    {
        String inName = utils.s_app_folder_path + "/call_blocker.txt";
        boolean ret_val = false;
        // The list is cleared in place because the adapter holds this same instance.
        m_actions.clear();
        
        File infile = new File(inName);
        BufferedReader in = null;
        try
        {
           InputStream instream = new FileInputStream(infile);        
           in = new BufferedReader(new InputStreamReader(instream));
           
           String line = in.readLine();
           while(null != line)
           {
        	   if(line.isEmpty())
        		   break;
        	   else
        	   {
                  String[] items = line.split("::");
                  
                  // split drops trailing empty strings, so a line such as "::" yields zero items
                  // and is skipped.
                  if(items.length > 0)
                  {
                     ret_val = true;
                     ActionItem action_item = new ActionItem();
                     action_item.s_display_name = items[0];
                     action_item.s_name = items[0];
                     
                     action_item.i_icon = i_icons[Integer.parseInt(items[2])];
                     action_item.s_data1 = "";
                     action_item.fontsize = utils.i_fontsize[utils.i_font_size];
                     action_item.font_type = utils.i_font_type;
                     // When field 6 is "true", "*disabled*" is shown in place of the description.
                     if(Boolean.parseBoolean(items[6]))
                        action_item.s_description = "*disabled*";
                     else                     
                        action_item.s_description = items[1];
                     
                     m_actions.add(action_item);
                  }
        	   }
        	   line = in.readLine();
           }
           in.close();
        }
        catch(Exception e)
        {
        }
        finally
        {
           try { if(in != null) in.close(); } catch(Exception e) { }
        }

        if(ret_val)
        {
           // Sorting happens even after a failed read, so a partly filled list is still shown in
           // name order.
           Collections.sort(m_actions, new AppComparator());
        }
        return ret_val;
    }
    
    // Nested class
    class AppComparator implements Comparator<ActionItem>
    {
       @Override
       public int compare(ActionItem app1, ActionItem app2)
       {
          // Comparison ignores case, so "alpha" sorts before "Beta".
          return app1.s_name.compareToIgnoreCase(app2.s_name);
       }
    }
}
