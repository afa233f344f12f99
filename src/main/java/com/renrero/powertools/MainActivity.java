package com.renrero.powertools;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

import cn.pedant.SweetAlert.SweetAlertDialog;
import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The hub: one row per tool. Each row carries its ID_ACTION_ constant in ActionItem.index, and
 * onItemClick switches on it.
 */
@RuntimePermissions
public class MainActivity extends AppCompatActivity {

    private ArrayAdapter<ActionItem> m_ArrayAdapter = null;
    private ListView m_ListView;
    ArrayList<ActionItem> m_actions;

    static final int  ID_ACTION_CALL_BLOCKER    = 0;
    static final int  ID_ACTION_SMS_BLOCKER     = 1;
    static final int  ID_ACTION_EMAIL           = 2;
    static final int  ID_ACTION_GEOFENCE        = 3;
    static final int  ID_ACTION_SOUND_PROFILES  = 4;
    static final int  ID_ACTION_SCHEDULER       = 5;
    static final int  ID_ACTION_CONNECTIONS     = 6;
    static final int  ID_ACTION_APP_LOCK        = 7;
    static final int  ID_ACTION_BATTERY_SAVING  = 8;
    static final int  ID_ACTION_WALLPAPER       = 9;
    static final int  ID_ACTION_SYSTEM_INFO     = 10;
    static final int  ID_ACTION_PREFERENCES     = 11;
    static final int  ID_ACTION_ABOUT           = 12;

    /**
     * The four arrays are parallel and must keep the same order and length.
     */
    static final String s_action_names[] = {"Call Blocker", "SMS Blocker", "Email", "Geofence", "Sound Profiles", "Scheduler", "Connections", "App Lock", "Battery Saving", "Wallpaper Changer", "System Information", "Preferences", "About"};
    static final String s_action_desc[]  = {
                "Hang up or pick up and hang up unwanted callers"       ,
                "Block text messages and set their ringtones"           ,
                "Block spam email and set ringtones for senders"        ,
                "Actions when you enter or leave a place"               ,
                "Switch the sound profile at a time of day"             ,
                "Alarms, Bluetooth, Wi-Fi, apps, brightness, wallpaper" ,
                "Act when a Bluetooth device or Wi-Fi connects"         ,
                "Lock applications with a passcode"                     ,
                "Turn off Wi-Fi, Bluetooth and the ringer on low battery",
                "Change the wallpaper on a timer"                       ,
                "Device, screen, memory, battery and storage"           ,
                "Backup, restore and the settings of each tool"         ,
                "About Power Tools"                                     ,
    } ;
    static final int i_action_icons[] = {
                R.drawable.ic_callblocker,
                R.drawable.ic_sms_blocker,
                R.drawable.ic_email,
                R.drawable.ic_geo_general,
                R.drawable.ic_sound_custom,
                R.drawable.ic_alarm_clock,
                R.drawable.ic_geo_bluetooth,
                R.drawable.ic_lock_64x64,
                R.drawable.ic_battery,
                R.drawable.ic_picture,
                R.drawable.ic_sys_device,
                R.drawable.ic_pt_settings,
                R.drawable.ic_launcher2,
    } ;
    static final int i_action_ids[] = {
                ID_ACTION_CALL_BLOCKER,
                ID_ACTION_SMS_BLOCKER,
                ID_ACTION_EMAIL,
                ID_ACTION_GEOFENCE,
                ID_ACTION_SOUND_PROFILES,
                ID_ACTION_SCHEDULER,
                ID_ACTION_CONNECTIONS,
                ID_ACTION_APP_LOCK,
                ID_ACTION_BATTERY_SAVING,
                ID_ACTION_WALLPAPER,
                ID_ACTION_SYSTEM_INFO,
                ID_ACTION_PREFERENCES,
                ID_ACTION_ABOUT,
    } ;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("Power Tools");

        m_actions = new ArrayList<>();
        m_ListView = (ListView) findViewById(R.id.main_list_view);
        m_ArrayAdapter = new MainAdapter(this, m_actions);
        m_ListView.setAdapter(m_ArrayAdapter);

        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                Intent intent;

                switch(m_actions.get(i).index)
                {
                    case ID_ACTION_CALL_BLOCKER:
                        intent = new Intent(getApplicationContext(), CallBlockerActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_SMS_BLOCKER:
                        intent = new Intent(getApplicationContext(), SMSBlockerActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_EMAIL:
                        intent = new Intent(getApplicationContext(), GMailActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_GEOFENCE:
                        intent = new Intent(getApplicationContext(), GeoFenceActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_SOUND_PROFILES:
                        intent = new Intent(getApplicationContext(), SoundProfileActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_SCHEDULER:
                        intent = new Intent(getApplicationContext(), SchedulerActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_CONNECTIONS:
                        choose_connection_profile();
                        break;

                    case ID_ACTION_APP_LOCK:
                        intent = new Intent(getApplicationContext(), AppLockActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_BATTERY_SAVING:
                        intent = new Intent(getApplicationContext(), LowBatteryActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_WALLPAPER:
                        intent = new Intent(getApplicationContext(), WallpaperActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_SYSTEM_INFO:
                        intent = new Intent(getApplicationContext(), SystemInfoActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_PREFERENCES:
                        intent = new Intent(getApplicationContext(), PreferencesActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_ABOUT:
                        intent = new Intent(getApplicationContext(), AboutActivity.class);
                        startActivity(intent);
                        break;

                    default:
                }
            }
        });

        // A geofence notification (utils.show_notifiation) opens the geofence list.
        if ("geofence".equals(getIntent().getStringExtra("extra_tag")))
            startActivity(new Intent(getApplicationContext(), GeoFenceActivity.class));

        // A call recording notification (utils.show_notifiation) opens the recorder preferences.
        if ("call_recording".equals(getIntent().getStringExtra("extra_tag")))
            startActivity(new Intent(getApplicationContext(), PrefsCallRecorderActivity.class));

        // The app folder lives on external storage, so the start-up work waits for the permission.
        MainActivityPermissionsDispatcher.CheckWriteStoragePermissionWithCheck(this);
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void CheckWriteStoragePermission()
    {
        // The first run chooses the app folder and saves it; later runs load it.
        if( !utils.get_pref_record(false, this) || utils.s_app_folder_path.isEmpty())
        {
            utils.s_app_folder_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PowerTools";
            new File(utils.s_app_folder_path, "VoiceRecordings").mkdirs();
            utils.get_pref_record(true, this);
        }
        utils.load_default_mp3(this);
        utils.get_power_tools_prefs();
        LEDManager.getInstance(getApplicationContext()).initNotification();
        load_list_view();

        startService(new Intent(this, ptService.class));

        // The only call that loads the app lock flags; the passcode is asked once per run.
        PasswordActivity.get_prefs(true);
        if(PasswordActivity.b_prompt_on_startup && !utils.s_passcode.isEmpty() && !utils.b_authenticated)
        {
            Intent intent;
            if(PasswordActivity.i_passcode_type == 0)
                intent = new Intent(this, PromptPasswordActivity.class);
            else
                intent = new Intent(this, KeypadActivity.class);
            intent.putExtra("pt_startup", true);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Connections: a new profile, or a saved one of connection_profiles.txt (disabled::name::type::
     * ...) to edit or delete; with none saved the editor opens for a new one at once.
     */
    void choose_connection_profile()
    {
        final ArrayList<String[]> profiles = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        names.add("New profile");
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(utils.s_app_folder_path + "/connection_profiles.txt"));
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
            {
                profiles.add(line.split("::"));
                names.add(profiles.get(profiles.size() - 1)[1]);
            }
            in.close();
        }
        catch (Exception e)
        {
        }

        DialogInterface.OnClickListener open = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(getApplicationContext(), EditConnectionActivity.class);
                intent.putExtra("profile_name", which == 0 ? "" : profiles.get(which - 1)[1]);
                intent.putExtra("type", which == 0 ? 0 : Integer.parseInt(profiles.get(which - 1)[2]));
                startActivity(intent);
            }
        };
        if (profiles.isEmpty())
            open.onClick(null, 0);
        else
            new AlertDialog.Builder(this).setTitle("Connections").setItems(names.toArray(new String[0]), open).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && data != null && data.getBooleanExtra("passcode_cancel", false))
            finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showDeniedForPhone()
    {
        Toast.makeText(this, "Storage permission denied.", Toast.LENGTH_SHORT).show();
        finish();
    }

    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void showRationaleForPhone(final PermissionRequest request)
    {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Storage Permission")
                .setContentText("Power Tools keeps its settings and filters in its folder on the storage.")
                .setConfirmText("OK")
                .setCancelText("Cancel")
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                {
                    @Override
                    public void onClick(SweetAlertDialog sDialog)
                    {
                        sDialog.cancel();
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

    /**
     * Rebuilds all rows from the static arrays and the current font settings.
     */
    void load_list_view()
    {
        m_actions.clear();

        for (int i = 0; i < s_action_names.length; i++)
        {
            ActionItem action_item = new ActionItem();
            action_item.s_name          = s_action_names[i];
            action_item.i_icon          = i_action_icons[i];
            action_item.s_description   = s_action_desc[i];
            action_item.index           = i_action_ids[i];
            action_item.s_data1         = "";
            action_item.s_display_name  = "";
            action_item.fontsize        = utils.i_fontsize[utils.i_font_size];
            action_item.font_type       = utils.i_font_type;
            m_actions.add(action_item);
        }
        m_ArrayAdapter.notifyDataSetChanged();
    }
}
