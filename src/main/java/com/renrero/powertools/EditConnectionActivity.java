/*
 * Lets the user create, edit or delete one connection profile, which is a bluetooth or wifi rule
 * stored as a single "::"-separated line in connection_profiles.txt under the app folder. onCreate
 * restores saved state or loads the named profile from the intent, binds the views, and then fills
 * the sound profile, bluetooth, wifi and launch-app spinners. A scan-results receiver also
 * refreshes the wifi list, and a background task builds the app list. The @State fields carry both
 * the loaded profile and, after recreation, the spinner positions, and b_state_saved decides which
 * of the two each loader uses for its selection. Saving validates the form, builds a new record
 * from the spinners and rewrites or appends to the file. Each path that closes the screen from the
 * back key, the home button or the delete item unregisters the wifi receiver first.
 */
package com.renrero.powertools;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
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
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The RuntimePermissions annotation pairs with EditConnectionActivityPermissionsDispatcher, which
 * onCreate and onRequestPermissionsResult call so that CheckLocationPermission runs once fine
 * location is granted.
 */
@RuntimePermissions
public class EditConnectionActivity extends AppCompatActivity
{
    /**
     * Holds the name the screen was opened with. save_profile matches it against field 1 of each
     * stored line when replacing or deleting, and it stays fixed even if the name box is edited.
     */
    @State String s_orignal_profile_name = "";
    @State String s_phone = "";
    @State String s_filter_name = "";
    @State String s_app_name = "";
    /**
     * Defaults to the first fixed row of the sound profile spinner; read_sound_profiles maps this
     * name back to a position.
     */
    @State String s_sound_profile_name = "Do nothing";
    @State String s_device_name = "none";
    @State String s_ringtone = "none";
    @State String s_wallpaper = "none";

    @State boolean b_vibrate = false;
    @State boolean b_disable = false;
    /**
     * Stays true for about two seconds after onCreate, until Task clears it. While it is set,
     * set_connection_type changes only visibility and leaves the device spinner's adapter alone.
     */
    @State boolean b_startup = true;
    /**
     * Set when the intent's profile was found in the file. It switches save_profile from append to
     * rewrite, skips the duplicate-name check and leaves the delete menu item visible.
     */
    @State boolean b_edit_profile = false;
    /**
     * Becomes true only in onSaveInstanceState. After recreation, onCreate therefore skips reading
     * the intent, and each spinner loader uses the stored position instead of matching by name.
     */
    @State boolean b_state_saved;
    @State boolean b_edit_user = false;

    /**
     * Holds the position of spinner_type. It is stored as field 2 of a record and compared against
     * BluetoothReceiver.ID_BLUETOOTH and ID_WIFI.
     */
    @State int i_type = 0;
    @State int i_bluetooth = 0;
    @State int i_wifi = 0;
    @State int i_state = 0;
    @State int i_ringtone = 0;
    /**
     * i_sound_profile, i_launch_app and i_device hold spinner positions captured in
     * onSaveInstanceState; they are read back only when b_state_saved is set.
     */
    @State int i_sound_profile;
    @State int i_launch_app;
    @State int i_device;

    Switch sw_disable;
    Spinner launchapp_spinner;
    Spinner sound_profile_spinner;
    Spinner bluetooth_spinner;
    Spinner wifi_spinner;
    Spinner device_spinner;
    Spinner state_spinner;
    Spinner spinner_type;
    EditText et_profile_name;

    ProgressBar pbar_wifi;

    /**
     * Runs Task once. Task cancels the timer, so this timer cannot schedule anything again.
     */
    Timer timer = new Timer();

    /**
     * The two device lists hold one entry per adapter row in the same order, so a device spinner
     * position indexes them directly. m_sound_profiles is offset by the four fixed sound rows.
     */
    ArrayList<PInfo> m_apps = null;
    ArrayList<ActionItem> m_sound_profiles = null;
    ArrayList<ActionItem> m_bluetooth_devices = null;
    ArrayList<ActionItem> m_wifi_devices = null;

    ArrayAdapter<String> btArrayAdapter;
    /**
     * Rebuilt on every call to get_wifi_devices and null until that method first runs.
     */
    ArrayAdapter<String> wifiArrayAdapter = null;
    WifiManager wifi;

    boolean b_got_apps = false;
    /**
     * Registered by get_scan_result and unregistered on each closing path. It stays null when the
     * scan setup never ran or failed before registration.
     */
    BroadcastReceiver wifi_receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restores the @State fields before anything below reads them.
        Icepick.restoreInstanceState(this, savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_left,R.anim.anim_slide_out_left);

        setContentView(R.layout.layout_edit_connection);

        setupActionBar();
        setTitle("Edit Connection");

        m_apps = new ArrayList<PInfo>();
        m_sound_profiles = new ArrayList<ActionItem>();
        m_bluetooth_devices = new ArrayList<ActionItem>();
        m_wifi_devices = new ArrayList<ActionItem>();

        // Get the message from the intent
        final Bundle extras = getIntent().getExtras();

        // A recreated activity already holds the user's edits, so the intent is read only on a
        // fresh start.
        if(!b_state_saved)
        {
            if(extras != null)
            {
                s_orignal_profile_name = extras.getString("profile_name","");
                i_type = extras.getInt("type", 0);
                // get_profile also requires the stored type to equal the intent's type, so the
                // same name saved under the other type is not loaded.
                if(!s_orignal_profile_name.isEmpty()) b_edit_profile = get_profile(s_orignal_profile_name);
            }
        }

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        sw_disable = (Switch)findViewById(R.id.cbox_disable);

        wifi_spinner = (Spinner)findViewById(R.id.spinner_wifi);
        bluetooth_spinner = (Spinner)findViewById(R.id.spinner_bluetooth);
        launchapp_spinner = (Spinner)findViewById(R.id.spinner_launch_app);
        sound_profile_spinner = (Spinner)findViewById(R.id.spinner_sound_profile);
        device_spinner = (Spinner)findViewById(R.id.spinner_device);
        state_spinner = (Spinner)findViewById(R.id.spinner_state);

        pbar_wifi = (ProgressBar)findViewById(R.id.wifi_progress);

        et_profile_name = (EditText) findViewById(R.id.et_profile_name);
        et_profile_name.setText(s_orignal_profile_name);

        spinner_type = (Spinner)findViewById(R.id.spinner_type);
        if(spinner_type != null)
        {
            spinner_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Android also calls this when the spinner first lays out its selection;
                    // b_startup keeps that early call from swapping the device adapter.
                    i_type= position;
                    set_connection_type(i_type);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        }

        // These positions come from the loaded profile or from saved state. The remaining spinners
        // get their adapters later, so their loaders set those selections.
        wifi_spinner.setSelection(i_wifi);
        bluetooth_spinner.setSelection(i_bluetooth);
        spinner_type.setSelection(i_type);
        state_spinner.setSelection(i_state);

        sw_disable.setChecked(b_disable);
        set_connection_type(i_type);
        set_enable_disable(b_disable);

        // Clears b_startup after 2000 ms, on the timer's own thread.
        timer.schedule(new EditConnectionActivity.Task(), 2000);

        read_sound_profiles();

        get_bluetooth_devices();

        // From API 23, scan results need a runtime location permission, so the dispatcher requests
        // it and calls CheckLocationPermission once it is granted.
        if(Build.VERSION.SDK_INT>=23)
        {
            EditConnectionActivityPermissionsDispatcher.CheckLocationPermissionWithCheck(EditConnectionActivity.this);
        }
        else
        {
            get_scan_result();
        }

        // Loads the installed apps off the UI thread; the launch-app spinner has no adapter until
        // onPostExecute runs.
        new get_apps_AsyncTask(this).execute("");
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Copies the live spinner positions into @State fields just before saving, so recreation
        // can restore them by index. The device spinner's position refers to whichever adapter it
        // held at that moment.
        i_wifi = wifi_spinner.getSelectedItemPosition();
        i_bluetooth = bluetooth_spinner.getSelectedItemPosition();
        i_sound_profile = sound_profile_spinner.getSelectedItemPosition();
        i_state = state_spinner.getSelectedItemPosition();
        i_launch_app = launchapp_spinner.getSelectedItemPosition();
        i_device = device_spinner.getSelectedItemPosition();

        // Tells the next onCreate and the spinner loaders to prefer these positions over name
        // matching.
        b_state_saved = true;

        Icepick.saveInstanceState(this, outState);
    }
    void get_scan_result()
    {
        try
        {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Fills the wifi list at once from the last known results, before any new scan
            // broadcast arrives.
            get_wifi_devices(wifiManager.getScanResults());

            wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (!wifi.isWifiEnabled())
            {
                Toast.makeText(getApplicationContext(), "Wifi is disabled.  Turning it on now...", Toast.LENGTH_LONG).show();
                wifi.setWifiEnabled(true);
            }

            // Each scan-results broadcast rebuilds the wifi list and hides the progress bar;
            // get_wifi_devices keeps the user's current pick.
            wifi_receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context c, Intent intent)
                {
                    get_wifi_devices(wifi.getScanResults());
                    pbar_wifi.setVisibility(View.GONE);
                }
            };

            registerReceiver(wifi_receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        catch(Exception ex)
        {
            // Any failure is shown as an alert. If it happens before registration, wifi_receiver
            // stays unset.
            utils.show_alert_message(this, ex.toString());
            return;
        }
    }
    /**
     * Reached through the dispatcher, either directly when the permission is already held or after
     * it is granted.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION})
    void CheckLocationPermission()
    {
        get_scan_result();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher, which routes it to the methods annotated for the
        // granted or denied case.
        EditConnectionActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
    /**
     * A denial closes the screen without saving anything.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION})
    void showDeniedForPhone()
    {
        Toast.makeText(this, "Location permission denied.", Toast.LENGTH_SHORT).show();
        finish();
    }
    /**
     * Shown before asking again: OK continues the pending request, and Cancel aborts it.
     */
    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION})
    void showRationaleForPhone(final PermissionRequest request)
    {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Fine Location Permission")
                .setContentText("Power Tools need permission to get scan results.")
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

    public void onDisableClicked(View view)
    {
        // Keeps b_disable in step with the switch. Hiding the settings section does not clear
        // their values, and save_form_data still writes them.
        b_disable = sw_disable.isChecked();
        set_enable_disable(b_disable);
    }
    void set_enable_disable(boolean disable)
    {
        RelativeLayout rlayout = (RelativeLayout)findViewById(R.id.rlayouts);

        if(!disable)
        {
            rlayout.setVisibility(View.VISIBLE);
        }
        else
        {
            rlayout.setVisibility(View.GONE);
        }
    }
    /**
     * Type 0 hides the bluetooth section and shows the wifi section, and any other type does the
     * reverse. Once b_startup is false, it also swaps the device spinner's adapter; before that,
     * the device loaders choose the adapter from i_type.
     */
    void set_connection_type(int type)
    {
        RelativeLayout v_bt = (RelativeLayout)findViewById(R.id.rlayout_bluetooth);
        RelativeLayout v_wifi = (RelativeLayout)findViewById(R.id.rlayout_wifi);

        if(type == 0)
        {
            v_bt.setVisibility(View.GONE);
            v_wifi.setVisibility(View.VISIBLE);

            if(!b_startup) device_spinner.setAdapter(btArrayAdapter);
        }
        else
        {
            v_bt.setVisibility(View.VISIBLE);
            v_wifi.setVisibility(View.GONE);

            if(!b_startup) device_spinner.setAdapter(wifiArrayAdapter);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundprofile_menu, menu);

        // The delete item is shown only when editing a stored profile.
        if(!b_edit_profile)
        {
            MenuItem delete_menu = menu.findItem(R.id.action_soundprofile_delete);
            if(delete_menu != null) delete_menu.setVisible(false);
        }

        return true;
    }
    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    /**
     * The back key is consumed and turned into a save prompt. Cancel discards the edits, while OK
     * closes the screen only when save_form_data accepts the form, so the screen stays open with
     * its warning on failure. Other keys keep their default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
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
                            // This path skips save_form_data, which would otherwise unregister the
                            // receiver, so it is done here before closing.
                            if(wifi_receiver != null) unregisterReceiver(wifi_receiver);
                            EditConnectionActivity.this.finish();
                            overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_right);
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                    {
                        @Override
                        public void onClick(SweetAlertDialog sDialog)
                        {
                            sDialog.cancel();

                            if(save_form_data())
                            {
                                EditConnectionActivity.this.finish();
                                overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_right);
                            }
                        }
                    })
                    .show();
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays true for the items handled here; the delete item and unknown items return super's
        // result instead.
        boolean result = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up button saves first, and on a validation failure the screen stays open.
                if(save_form_data())
                {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_right);
                }
                break;
            case R.id.action_soundprofile_delete:
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Power Tools")
                        .setContentText("Delete profile " + s_orignal_profile_name + "?")
                        .setConfirmText("OK")
                        .setCancelText("Cancel")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                        {
                            @Override
                            public void onClick(SweetAlertDialog sDialog)
                            {
                                sDialog.dismissWithAnimation();

                                // An empty record with the delete flag drops every line whose name
                                // field equals the original name. The item is hidden unless
                                // b_edit_profile was set when the menu was built, so save_profile
                                // takes its rewrite path.
                                save_profile(s_orignal_profile_name, "", true);

                                if(wifi_receiver != null) unregisterReceiver(wifi_receiver);

                                EditConnectionActivity.this.finish();
                                overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_right);
                            }
                        })
                        .show();
                // falls through to the default handling
            default:
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.action_help:
                new AlertDialog.Builder(this)
                        .setTitle("Call Blocker Help")
                        .setMessage("Enter the filter name, select the Block Type and enter the phone number.\n\n► When entering a phone number DO NOT put SPACE in the number.  The SPACE is to separate multiple numbers\n\n► Use the wildcard * for filtering. Eg: *456 will block all calls ending in 456 or 1800* will block all calls starting with 1800.  This is useful to block area codes.\n\n► To save changes select the Green check mark\n\n► To cancel changes press the back arrow key")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        })
                        .create()
                        .show();
                break;
        }
        return result;

    }
    /**
     * Validates the form, builds one record and writes it, returning true only when the record
     * reached save_profile. Each rejected case shows its own message and returns false before the
     * file is touched.
     */
    private boolean save_form_data()
    {
        if(et_profile_name.getText().toString().isEmpty())
        {
            Toast.makeText(this, R.string.msg_enter_profile_name_txt,Toast.LENGTH_SHORT).show();

            et_profile_name.requestFocus();

            return false;
        }
        else if(i_type == BluetoothReceiver.ID_BLUETOOTH && m_bluetooth_devices.size() == 0)
        {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Power Tools")
                    .setContentText("There are no bluetooth paired devices found.")
                    .setConfirmText("OK")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                    {
                        @Override
                        public void onClick(SweetAlertDialog sDialog)
                        {
                            sDialog.cancel();
                        }
                    })
                    .show();

            return false;

        }
        else if(i_type == BluetoothReceiver.ID_WIFI && m_wifi_devices.size() == 0)
        {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Power Tools")
                    .setContentText("There are no wifi hotspots found.")
                    .setConfirmText("OK")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                    {
                        @Override
                        public void onClick(SweetAlertDialog sDialog)
                        {
                            sDialog.cancel();
                        }
                    })
                    .show();

            return false;

        }
        else if(is_connection_exists(et_profile_name.getText().toString().trim()) > 0 && !b_edit_profile)
        {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Power Tools")
                    .setContentText("Profile " + et_profile_name.getText().toString() + " already exists.")
                    .setConfirmText("OK")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                    {
                        @Override
                        public void onClick(SweetAlertDialog sDialog)
                        {
                            sDialog.cancel();
                        }
                    })
                    .show();

            return false;
        }

        String new_data;

        try
        {
            // These locals shadow the @State fields of the same names, so the record uses the
            // spinners' current positions rather than the saved ones.
            int i_wifi = wifi_spinner.getSelectedItemPosition();
            int i_bt = bluetooth_spinner.getSelectedItemPosition();

            int i_sound_profile = sound_profile_spinner.getSelectedItemPosition();
            int i_state = state_spinner.getSelectedItemPosition();

            String s_device_name = "none";
            String s_device_addr = "none";

            if(i_type == BluetoothReceiver.ID_BLUETOOTH)
            {
                // Position -1 means the spinner has no adapter or no selection, and the device
                // then stays "none".
                if(device_spinner.getSelectedItemPosition() != -1)
                {
                    s_device_name = m_bluetooth_devices.get(device_spinner.getSelectedItemPosition()).s_name;
                    s_device_addr = m_bluetooth_devices.get(device_spinner.getSelectedItemPosition()).s_data1;
                }
            }
            else
            {
                if(device_spinner.getSelectedItemPosition() != -1)
                {
                    s_device_name = m_wifi_devices.get(device_spinner.getSelectedItemPosition()).s_name;
                    s_device_addr = m_wifi_devices.get(device_spinner.getSelectedItemPosition()).s_data1;
                }
            }

            // Before the app task finishes, this spinner has no selection. get(-1) then throws,
            // and the catch below reports an error instead of saving.
            String s_app_name = m_apps.get(launchapp_spinner.getSelectedItemPosition()).pname;

            // The file's profiles follow the four fixed entries.
            if(i_sound_profile > 3)
                s_sound_profile_name = m_sound_profiles.get(i_sound_profile - 4).s_name;
            else
                s_sound_profile_name = sound_profile_spinner.getSelectedItem().toString();

            //             0          1           2      3         4              5        6       7            8              9           10               11        12
            new_data = b_disable + "::" +
                    et_profile_name.getText().toString().trim() + "::" +
                    i_type + "::" +    // 0 = bluetooth, 1 = wifi
                    i_state + "::" +
                    i_ringtone + "::" +
                    i_wifi + "::" +
                    i_bt + "::" +
                    s_device_name + "::" +
                    s_device_addr + "::" +
                    s_app_name + "::" +
                    s_sound_profile_name + "::" +
                    s_ringtone + "::" +
                    s_wallpaper;
        }
        catch(Exception e)
        {
            // Any exception while reading the spinners aborts the save without touching the file.
            Toast.makeText(this, "Error saving profile.",Toast.LENGTH_SHORT).show();

            return false;
        }

        // Example: a profile "Home" with type 1, state 1, all other positions 0, device "Office",
        // the "None" app and sound profile "Silent" is written as
        // false::Home::1::1::0::0::0::Office::ADDR::None::Silent::none::none, where ADDR is the
        // device address.
        save_profile(s_orignal_profile_name, new_data, false);

        // The receiver is dropped here because every caller closes the screen when this returns
        // true.
        if(wifi_receiver != null) unregisterReceiver(wifi_receiver);

        return true;
    }
    /**
     * Runs on the background thread. It rebuilds m_apps, sorts it by label, and puts a "None"
     * entry in slot 0; that entry's package name "None" is what save_form_data writes when the
     * first row is chosen.
     */
    public void getPackages()
    {
        if(m_apps != null) m_apps.clear();
        getInstalledApps(false);

        Collections.sort(m_apps, new EditConnectionActivity.AppComparator());

        PInfo newInfo = new PInfo();

        if(newInfo != null)
        {
            newInfo.appname = "None";
            newInfo.pname = "None";
            newInfo.icon = null;

            // The "000" placeholder from getInstalledApps sorts ahead of labels that begin with a
            // letter, so this slot is normally that placeholder.
            m_apps.set(0, newInfo);
        }
    }
    /**
     * Appends a "000" placeholder and then each package that has a launch intent. With
     * getSysPackages false, packages without a versionName are skipped. An exception part way
     * through keeps the entries added so far.
     */
    public void getInstalledApps(boolean getSysPackages)
    {
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        try
        {
            PInfo newInfo = new PInfo();

            if(newInfo != null)
            {
                newInfo.appname = "000";
                newInfo.pname = "000";
                newInfo.icon = null;

                m_apps.add(newInfo);

                for (int i = 0; i < packs.size(); i++)
                {
                    PackageInfo p = packs.get(i);
                    if ((!getSysPackages) && (p.versionName == null))
                    {
                        continue;
                    }
                    newInfo = new PInfo();
                    if (newInfo != null)
                    {
                        newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
                        newInfo.pname = p.packageName;
                        newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());

                        if (p.packageName != null && !p.packageName.isEmpty())
                        {
                            Intent app = getPackageManager().getLaunchIntentForPackage(p.packageName);
                            // Only packages that return a launch intent are kept in the list.
                            if(app != null) m_apps.add(newInfo);
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
        }

    }
    /**
     * Orders apps by label, ignoring case.
     */
    class AppComparator implements Comparator<PInfo>
    {
        public int compare(PInfo app1, PInfo app2)
        {
            return app1.appname.compareToIgnoreCase(app2.appname);
        }
    }
    /**
     * Reads sound_profiles.txt and keeps the first "::" field of each line, up to end of file or
     * the first empty line. It then fills the sound profile spinner with four fixed rows followed
     * by the sorted names. A missing or unreadable file leaves only the fixed rows, and the method
     * returns whether any line was read.
     */
    private boolean read_sound_profiles()
    {
        String inName = "";
        boolean found = false;

        inName = utils.s_app_folder_path + "/sound_profiles.txt";

        BufferedReader in;

        m_sound_profiles.clear();

        File infile = new File(inName);

        try
        {
            InputStream instream = new FileInputStream(infile);
            String line;
            in = new BufferedReader(new InputStreamReader(instream));

            line = in.readLine();

            while(line != null && !line.isEmpty())
            {
                String[] items = line.split("::");

                if (items.length > 0)
                {
                    found = true;

                    ActionItem action_item = new ActionItem();

                    action_item.s_display_name = items[0];
                    action_item.s_name = items[0];
                    action_item.i_icon = 0;

                    m_sound_profiles.add(action_item);
                }

                line = in.readLine();
            }

            in.close();

        }
        catch (Exception ex)
        {
        }

        int selected = -1;

        if(found) Collections.sort(m_sound_profiles, new SoundProfileComparator());

        ArrayAdapter<String> aArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.spinner_item);
        aArrayAdapter.setDropDownViewResource(R.layout.spinner_item);

        aArrayAdapter.add("Do nothing");
        aArrayAdapter.add("Normal");
        aArrayAdapter.add("Silent");
        aArrayAdapter.add("Vibrate");

        for(int i=0;i<m_sound_profiles.size(); i++)
        {
            aArrayAdapter.add(m_sound_profiles.get(i).s_name);

            // File profiles sit after the four fixed rows, hence i + 4. For example, with sorted
            // names Home and Work, a stored name Work selects position 5.
            if(!s_sound_profile_name.isEmpty() && m_sound_profiles.get(i).s_name.equals(s_sound_profile_name)) selected = i + 4;
        }

        // Saved state wins over the name match, so recreation keeps the user's unsaved pick.
        if(b_state_saved)
            selected = i_sound_profile;

        // When no file profile matched, the name is mapped to one of the fixed rows, and any
        // unknown name falls back to Do nothing.
        if(selected == -1)
        {
            if(s_sound_profile_name.equals("Do nothing"))
                selected = 0;
            else if(s_sound_profile_name.equals("Normal"))
                selected = 1;
            else if(s_sound_profile_name.equals("Silent"))
                selected = 2;
            else if(s_sound_profile_name.equals("Vibrate"))
                selected = 3;
            else
                selected = 0;
        }

        sound_profile_spinner.setAdapter(aArrayAdapter);
        sound_profile_spinner.setSelection(selected);

        return found;
    }
    /**
     * old_data is a profile name, not a record. When editing and the file exists, it copies each
     * line whose field 1 differs into a .tmp file, appends new_data unless delete_user is set, and
     * then deletes the original and renames the copy over it. Otherwise it appends new_data with a
     * CRLF ending, and FileWriter creates the file if it is missing.
     */
    private synchronized void save_profile(String old_data, String new_data, boolean delete_user)
    {
        String line, inName, outName;

        inName = utils.s_app_folder_path + "/connection_profiles.txt";
        outName = utils.s_app_folder_path + "/connection_profiles.tmp";

        BufferedReader in;
        PrintWriter out;

        File infile = new File(inName);
        File outfile = new File(outName);

        if(b_edit_profile && infile.exists())
        {
            try
            {
                InputStream instream = new FileInputStream(infile);

                in = new BufferedReader(new InputStreamReader(instream));
                out = new PrintWriter(outfile);
                line = in.readLine();

                // Lines are read until end of file or the first empty line.
                while(line != null && !line.isEmpty())
                {
                    String[] items = line.split("::");

                    if (items.length > 0)
                    {
                        // A line with no "::" has no field 1; the resulting exception ends the
                        // rewrite in the catch and leaves the original file in place.
                        if(!items[1].equals(old_data))
                        {
                            out.println(line);
                        }
                    }

                    line = in.readLine();
                }

                if(!delete_user) out.println(new_data);

                in.close();
                out.flush();
                out.close();

                // The original is replaced only after the whole copy has been written and closed.
                infile.delete();
                outfile.renameTo(infile);
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            try
            {
                // This branch also covers a new profile when the file does not exist yet.
                Writer output = new BufferedWriter(new FileWriter(inName, true));
                output.append(new_data + "\r\n");
                output.close();
            }
            catch(Exception ex)
            {

            }
        }
    }
    private boolean get_profile(String profile_name)
    {
        String line, inName;
        boolean found = false;

        inName = utils.s_app_folder_path + "/connection_profiles.txt";

        BufferedReader in;

        File infile = new File(inName);

        try
        {
            InputStream instream = new FileInputStream(infile);

            in = new BufferedReader(new InputStreamReader(instream));
            line = in.readLine();

            while(line != null && !line.isEmpty())
            {

                if(line.indexOf(profile_name + "::") != -1)
                {
                    String[] items = line.split("::");

                    if (items.length > 0)
                    {
                        if(Integer.parseInt(items[2]) == i_type)
                        {
                            found = true;
                            b_disable = Boolean.parseBoolean(items[0]);
                            s_filter_name = items[1];
                            i_type = Integer.parseInt(items[2]);
                            i_state = Integer.parseInt(items[3]);
                            i_ringtone = Integer.parseInt(items[4]);
                            i_wifi = Integer.parseInt(items[5]);
                            i_bluetooth = Integer.parseInt(items[6]);
                            s_device_name = items[7];
                            s_app_name = items[9];
                            s_sound_profile_name = items[10];
                            s_ringtone = items[11];
                            s_wallpaper = items[12];

                            break;
                        }
                    }
                }

                line = in.readLine();
            }

            in.close();

        }
        catch (Exception ex)
        {

        }

        return found;
    }
    /**
     * Lists bonded devices as "name (CLASS)" rows, with matching ActionItems that hold each name
     * and address. It selects the row whose name matches s_device_name or, after recreation, the
     * saved position, and attaches the adapter only when the profile type is bluetooth. On a
     * device without bluetooth, getDefaultAdapter returns null, and the resulting exception is
     * shown as an alert.
     */
    void get_bluetooth_devices()
    {
        try
        {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            int selected = 0;
            int i=0;

            btArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.spinner_item);
            btArrayAdapter.setDropDownViewResource(R.layout.spinner_item);

            // With no paired devices, the adapter stays empty and the device spinner is left
            // untouched.
            if(pairedDevices.size() > 0)
            {
                for (BluetoothDevice device : pairedDevices)
                {
                    ActionItem action_item = new ActionItem();

                    // query devices
                    String deviceBTName = device.getName();
                    String deviceBTMajorClass = getBTMajorDeviceClass(device.getBluetoothClass().getMajorDeviceClass());

                    btArrayAdapter.add(deviceBTName + " (" + deviceBTMajorClass + ")");

                    // If two paired devices share a name, the later one is selected.
                    if(s_device_name.equals(deviceBTName)) selected = i;
                    i++;


                    action_item.s_description = deviceBTName + " (" + deviceBTMajorClass + ")";
                    action_item.s_name = deviceBTName;
                    action_item.s_data1 = device.getAddress();

                    m_bluetooth_devices.add(action_item);
                }

                if(b_state_saved)
                    selected = i_device;

                if(i_type == BluetoothReceiver.ID_BLUETOOTH)
                {
                    device_spinner.setAdapter(btArrayAdapter);
                    device_spinner.setSelection(selected);
                }
            }
        }
        catch(Exception ex)
        {
            utils.show_alert_message(this, ex.toString());
            return;
        }
    }
    /**
     * Maps a BluetoothClass major class constant to a label for the device rows; any value outside
     * the listed constants gives "unknown!".
     */
    private String getBTMajorDeviceClass(int major)
    {
        String result = "unknown!";

        switch (major)
        {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                result = "AUDIO_VIDEO";
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                result = "COMPUTER";
                break;
            case BluetoothClass.Device.Major.HEALTH:
                result = "HEALTH";
                break;
            case BluetoothClass.Device.Major.IMAGING:
                result = "IMAGING";
                break;
            case BluetoothClass.Device.Major.MISC:
                result = "MISC";
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                result = "NETWORKING";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                result = "PERIPHERAL";
                break;
            case BluetoothClass.Device.Major.PHONE:
                result = "PHONE";
                break;
            case BluetoothClass.Device.Major.TOY:
                result = "TOY";
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                result = "WEARABLE";
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                result = "UNCATEGORIZED";
                break;
        }

        return result;
    }
    /**
     * Rebuilds the wifi adapter and m_wifi_devices from a scan result list, skipping results with
     * an empty SSID in both so that adapter rows and list entries stay aligned.
     */
    void get_wifi_devices(List<ScanResult> results)
    {
        try
        {
            // A rescan keeps the network the user has picked in the list being replaced.
            String s_picked = null;
            if(wifiArrayAdapter != null && device_spinner.getAdapter() == wifiArrayAdapter) s_picked = (String)device_spinner.getSelectedItem();

            wifiArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.spinner_item);
            wifiArrayAdapter.setDropDownViewResource(R.layout.spinner_item);

            int selected = 0;
            int i=0;

            m_wifi_devices.clear();

            for (ScanResult result : results)
            {
                if(!result.SSID.isEmpty())
                {
                    ActionItem action_item = new ActionItem();

                    String s_ssid = result.SSID;

                    wifiArrayAdapter.add(s_ssid);

                    // i counts only the kept rows, so it matches the adapter position. For
                    // example, with results "", Home and Office and a stored name Office, selected
                    // becomes 1.
                    if(s_device_name.equals(s_ssid)) selected = i;
                    i++;


                    action_item.s_description = result.capabilities;
                    action_item.s_name = s_ssid;
                    action_item.s_data1 = result.BSSID;

                    m_wifi_devices.add(action_item);
                }
            }

            // Later assignments win: the user's current pick beats a saved position, and a saved
            // position beats the name match.
            if(b_state_saved)
                selected = i_device;

            // getPosition returns the first row with that SSID, so duplicate SSIDs resolve to the
            // earliest one.
            if(s_picked != null && wifiArrayAdapter.getPosition(s_picked) != -1) selected = wifiArrayAdapter.getPosition(s_picked);

            // The adapter is attached only for the wifi type and only when the scan returned at
            // least one result.
            if(i_type == BluetoothReceiver.ID_WIFI && results.size() > 0)
            {
                device_spinner.setAdapter(wifiArrayAdapter);
                device_spinner.setSelection(selected);
            }

        }
        catch(Exception ex)
        {
            utils.show_alert_message(this, ex.toString());
        }
    }

    /**
     * Counts the lines in connection_profiles.txt that contain profile_name followed by "::",
     * reading up to end of file or the first empty line; a missing file gives 0. Any count above
     * zero blocks saving a new profile.
     */
    private int is_connection_exists(String profile_name)
    {
        String line, inName;
        int match = 0;

        inName = utils.s_app_folder_path + "/connection_profiles.txt";

        BufferedReader in;

        File infile = new File(inName);

        try
        {
            InputStream instream = new FileInputStream(infile);

            in = new BufferedReader(new InputStreamReader(instream));
            line = in.readLine();

            while(line != null && !line.isEmpty())
            {

                if(line.indexOf(profile_name + "::") != -1)
                {
                    match++;
                }

                line = in.readLine();
            }

            in.close();

        }
        catch (Exception ex)
        {

        }

        return match;
    }

    /**
     * Shows a non-cancelable progress dialog, builds the app list with getPackages on a worker
     * thread, and then fills the launch-app spinner on the UI thread.
     */
    private class get_apps_AsyncTask extends AsyncTask<String, Void, String>
    {
        ProgressDialog pd;
        private Context _context;

        public get_apps_AsyncTask(Context context)
        {
            _context = context;
        }

        @Override
        protected String doInBackground(String... urls)
        {
            // Runs off the UI thread and touches only m_apps; the spinner is filled in
            // onPostExecute.
            getPackages();

            return "ok";
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            pd = new ProgressDialog(_context);
            if(pd != null)
            {
                pd.setTitle("Querying Applications");
                pd.setMessage("Please wait...");
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                if(pd != null && pd.isShowing()) pd.dismiss();

                int selected = 0;

                ArrayAdapter<String> aArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.spinner_item);
                aArrayAdapter.setDropDownViewResource(R.layout.spinner_item);

                for(int i=0;i<m_apps.size(); i++)
                {
                    aArrayAdapter.add(m_apps.get(i).appname);

                    // Matches on the stored package name, not the label; a saved position from
                    // recreation overrides the match.
                    if(!s_app_name.isEmpty() && m_apps.get(i).pname.equals(s_app_name)) selected = i;
                }

                if(b_state_saved)
                    selected = i_launch_app;

                launchapp_spinner.setAdapter(aArrayAdapter);
                launchapp_spinner.setSelection(selected);

            }
            catch(Exception ex)
            {

            }
        }

    }
    /**
     * Ends the startup window, after which set_connection_type may swap the device adapter. It
     * runs on the timer's thread.
     */
    class Task extends TimerTask
    {
        @Override
        public void run()
        {
            b_startup = false;
            timer.cancel(); //Terminate the timer thread
        }
    }
    /**
     * Orders file sound profiles by name, ignoring case, which is the order the spinner shows
     * after the fixed rows.
     */
    class SoundProfileComparator implements Comparator<ActionItem>
    {
        public int compare(ActionItem app1, ActionItem app2)
        {
            return app1.s_name.compareToIgnoreCase(app2.s_name);
        }
    }
}
