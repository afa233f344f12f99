/*
 * Shows the geofence profiles stored in a "::"-separated text file as a sorted list, each row with
 * a name and a summary of its days. onCreate creates m_actions, fills it through read_profiles and
 * binds it to the list. The add button and row taps open EditGeofenceActivity with request code 1,
 * and onActivityResult re-reads the file into the same list and refreshes the adapter.
 * read_profiles also passes the highest profile id it finds to utils.i_prox_id_counter, and
 * location permission is asked for when the screen opens.
 */
package com.renrero.powertools;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GeoFenceActivity extends AppCompatActivity {

    /**
     * read_profiles gives every row the first entry of this table.
     */
    static final int[] i_icons = {R.drawable.ic_geo_general,
            R.drawable.ic_geo_wifi,
            R.drawable.ic_geo_bluetooth,
            R.drawable.ic_geo_bluetooth,
    };

    ArrayList<ActionItem> m_actions;

    private ListView m_ListView;
    private ArrayAdapter m_ArrayAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide-in animation that the slide-out calls on both exit paths mirror.
        this.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.activity_geo_fence);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Geofence Profiles");
        setupActionBar();

        utils.get_pref_record(false, this);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!utils.is_internet_connected(getApplicationContext())){
                    utils.show_alert_message(GeoFenceActivity.this, "Internet is required to access Google Maps.");
                    return;
                }
                // The check runs before a profile is added, so size 2 or more is blocked: with 1
                // stored profile the add goes through and makes 2, which is the trial limit.
                if (!utils.b_full_version && m_actions.size() > 1){
                    utils.show_alert_message(GeoFenceActivity.this, "This is a trial version.  You can only add 2 locations.  Please purchase the upgrade.");
                    return;
                }

                Intent edit_intent = new Intent(getApplicationContext(), EditGeofenceActivity.class);
                // An empty name is the add path, while a row tap sends the existing profile name.
                edit_intent.putExtra("profile_name", "");
                // Request code 1 is the one onActivityResult checks before reloading the list.
                startActivityForResult(edit_intent, 1);
            }
        });
        // Must be created before read_profiles runs, since that method calls clear on it.
        m_actions = new ArrayList<ActionItem>();

        utils.get_power_tools_prefs();

        read_profiles();

        m_ListView = (ListView) findViewById(R.id.geofence_list_view);
        m_ArrayAdapter = new MainAdapter(this, m_actions);
        m_ListView.setAdapter(m_ArrayAdapter);
        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (!utils.is_internet_connected(getApplicationContext())){
                    Toast.makeText(getApplicationContext(),"Internet is required to access Google Maps.", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent edit_intent = new Intent(getApplicationContext(), EditGeofenceActivity.class);
                // The position maps straight into m_actions because the adapter is backed by that
                // same list.
                edit_intent.putExtra("profile_name", m_actions.get(position).s_name);
                startActivityForResult(edit_intent, 1);
            }
        });
        check_permissions(Manifest.permission.ACCESS_FINE_LOCATION,1007);
    }
    /**
     * Returns true on pre-23 API levels or when the permission is already granted, and false
     * whenever a request is made or offered. If shouldShowRequestPermissionRationale is false an
     * explanation dialog is shown first and only its Yes button sends the request; otherwise the
     * request goes out directly.
     */
    private boolean check_permissions(final String perm, final int code)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int i_permission_state = checkSelfPermission(perm);
            if (i_permission_state != PackageManager.PERMISSION_GRANTED)
            {
                if (!shouldShowRequestPermissionRationale(perm))
                {
                    new AlertDialog.Builder(this)
                            .setTitle("Power Tools")
                            .setMessage("You need to allow access to: " + perm+".  Geofencing feature will not work if permission is not granted.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    String perlist[] = {perm};
                                    requestPermissions(perlist,code);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    // The dialog is not modal to this method; false is returned before the user
                    // answers.
                    return false;
                }
                else
                {
                    String perlist[] = {perm};
                    requestPermissions(perlist,code);
                    return false;
                }
            }

        }
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sound_profiles, menu);
        return true;
    }
    private void setupActionBar() {
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the back key stops the default back handling, so the custom finish
        // and animation run instead.
        boolean rc = true;
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            // save_form_data returns true, so leaving by back or Up always finishes.
            if (save_form_data()){
                finish();
                GeoFenceActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        }else
            rc = super.onKeyDown(keyCode, event);
        return rc;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (save_form_data()){
                    finish();
                    GeoFenceActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                }
                break;
            case R.id.action_help:
                String s_help = "Geofencing combines location and proximity of interest.  To mark a location of interest, you specify its latitude and longitude and the radius.\n\n"+
                "\u25BA When you enter or exit a location you can apply the action for each event.\n\n"+
                        "\u25BA On the main screen select the Add icon to add a new location.\n\n"+
                "\u25BA To edit or delete a location select the Location item on the screen.\n\n"+
                "\u25BA Geofence requires GPS to be on all the time.";
                utils.show_alert_message(this, s_help);
                break;

            default:
                rc = super.onOptionsItemSelected(item);
                break;
        }
        return rc;
    }

    private boolean save_form_data(){
        boolean rc = true;

        return rc;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so the list is reloaded after any return from the edit
        // screen, including a cancelled one.
        if (requestCode == 1) {
            read_profiles();
            m_ArrayAdapter.notifyDataSetChanged();
            // Forces rows already on screen to redraw with the reloaded data.
            m_ListView.invalidateViews();
        }
    }
    /**
     * Rebuilds m_actions from geofence_profiles.txt and returns true if at least one line was
     * turned into a row. Field 0 is the name, fields 3 to 9 and 25 to 31 are Mon to Sun flags,
     * fields 10 and 32 pick the label and which day set is shown, and field 47 is a numeric id.
     */
    private boolean read_profiles(){
        String s_line;
        BufferedReader in = null;
        String[] items;

        String s_inputfile = utils.s_app_folder_path+"/geofence_profiles.txt";

        boolean rc = false;

        // Cleared first, so a missing file leaves an empty list rather than stale rows.
        m_actions.clear();
        File infile = new File(s_inputfile);
        try{
            InputStream instream = new FileInputStream(infile);
            in = new BufferedReader(new InputStreamReader(instream));
            s_line = in.readLine();

            int id = 0;
            // Reading stops at end of file or at the first empty line; lines after a blank one are
            // never read.
            while (s_line != null && !s_line.isEmpty()){
                items = s_line.split("::");
                if (items.length > 0){
                    rc = true;
                    ActionItem a_item = new ActionItem();

                    // A line with fewer than 48 fields or a non-numeric id throws here, and the
                    // catch ends reading: rows added earlier stay, but the id counter is not
                    // updated. For ids 3, 7, 5 the loop keeps 7.
                    if (Integer.parseInt(items[47])>id)
                        id = Integer.parseInt(items[47]);
                    String s_days;
                    int i_day;
                    // With both fields 10 and 32 true the row shows "*disabled*" and its name
                    // without a suffix.
                    if (Boolean.parseBoolean(items[10]) && Boolean.parseBoolean(items[32])) {
                        a_item.s_description = "*disabled*";
                    }else{
                        s_days = "";
                        i_day = 0;
                        // Each later day trims and then appends " Day ", so Mon, Wed, Fri gives
                        // "Mon Wed Fri " and Tue alone gives " Tue ". All seven becomes "Daily",
                        // and none gives an empty description.
                        if (Boolean.parseBoolean(items[3])) {
                            s_days += "Mon ";
                            i_day++;
                        }
                        if (Boolean.parseBoolean(items[4])){
                            s_days = s_days.trim()+" Tue ";
                            i_day++;
                        }
                        if (Boolean.parseBoolean(items[5])) {
                            s_days = s_days.trim()+" Wed ";
                            i_day++;
                        }
                        if (Boolean.parseBoolean(items[6])) {
                            s_days = s_days.trim()+" Thu ";
                            i_day++;
                        }
                        if (Boolean.parseBoolean(items[7])){
                            s_days = s_days.trim()+" Fri ";
                            i_day++;
                        }
                        if (Boolean.parseBoolean(items[8])){
                            s_days = s_days.trim()+" Sat ";
                            i_day++;
                        }
                        if (Boolean.parseBoolean(items[9])) {
                            s_days = s_days.trim()+" Sun ";
                            i_day++;
                        }
                        if (i_day == 7)
                            a_item.s_description = "Daily";
                        else
                            a_item.s_description = s_days;
                    }
                    // Both false shows the plain name, 10 false with 32 true adds "(Enter)", and
                    // 10 true with 32 false adds "(Exit)".
                    if (!Boolean.parseBoolean(items[10]) && !Boolean.parseBoolean(items[32])) {
                        a_item.s_display_name = items[0];
                    }else if (!Boolean.parseBoolean(items[10]))
                        a_item.s_display_name = items[0]+" (Enter)";
                    else if (!Boolean.parseBoolean(items[32])){
                        // This branch builds the description again from fields 25 to 31, replacing
                        // the one from fields 3 to 9.
                        a_item.s_display_name = items[0]+" (Exit)";
                        s_days = "";
                        i_day = 0;
                        if (Boolean.parseBoolean(items[25])) {
                            s_days += "Mon ";
                            i_day++;
                        }
                        if (Boolean.parseBoolean(items[26])){
                            s_days = s_days.trim()+" Tue ";
                            i_day++;
                        }
                        if (Boolean.parseBoolean(items[27])) {
                            s_days = s_days.trim()+" Wed ";
                            i_day++;
                        }
                        if (Boolean.parseBoolean(items[28])) {
                            s_days = s_days.trim()+" Thu ";
                            i_day++;
                        }
                        if (Boolean.parseBoolean(items[29])){
                            s_days = s_days.trim()+" Fri ";
                            i_day++;
                        }
                        if (Boolean.parseBoolean(items[30])){
                            s_days = s_days.trim()+" Sat ";
                            i_day++;
                        }
                        if (Boolean.parseBoolean(items[31])) {
                            s_days = s_days.trim()+" Sun ";
                            i_day++;
                        }
                        if (i_day == 7)
                            a_item.s_description = "Daily";
                        else
                            a_item.s_description = s_days;
                    }
                    // s_name keeps the bare name, without any suffix, because row taps pass it to
                    // the edit screen and sorting uses it.
                    a_item.s_name = items[0];
                    a_item.i_icon = i_icons[0];
                    // i_font_size is an index into the i_fontsize table.
                    a_item.fontsize = utils.i_fontsize[utils.i_font_size];
                    a_item.font_type = utils.i_font_type;
                    a_item.s_data1 = "";

                    m_actions.add(a_item);
                }
                s_line = in.readLine();
            }
            in.close();
            // Set to the highest id found, or 0 when the file has no lines; reached only when the
            // whole file was read without an exception.
            utils.i_prox_id_counter = id;
            utils.get_pref_record(true, getApplicationContext());
        }catch(Exception e){
            // a missing or malformed profile file ends reading silently
        }finally{
            // Runs after the close above as well; closing an already-closed BufferedReader has no
            // effect.
            try{ if (in != null) in.close(); }catch(Exception e){}
        }
        // Sorting is done only when a row was parsed, after the file has been read, so the row
        // order does not follow the line order in the file.
        if (rc)
            Collections.sort(m_actions, new AppComparator());
        return rc;
    }
    class AppComparator implements Comparator<ActionItem> {
        @Override
        public int compare(ActionItem app1, ActionItem app2) {
            // Case-insensitive, so "alpha" sorts before "Beta"; names that differ only in case
            // compare as equal.
            return app1.s_name.compareToIgnoreCase(app2.s_name);
        }
    }
}
