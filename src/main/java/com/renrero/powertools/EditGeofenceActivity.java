/*
 * Lets the user place a circular geofence on a Google map, choose its radius with a slider and
 * attach enter and exit actions. It then stores the geofence as one line of geofence_profiles.txt
 * and registers a LocationManager proximity alert for it. The center comes from a first GPS fix
 * for a new profile, from the stored line when editing, or from a map tap, and the slider and taps
 * both redraw one circle. Action settings are edited in EditGeofenceProfileActivity, sent as
 * extras under request code 1 for enter or 2 for exit, and copied back in onActivityResult. All of
 * this lives in @State fields that Icepick keeps across recreation, and b_state_saved tells
 * onCreate that it is a rebuild. get_location must run before addProximityAlert, since it is the
 * only place locationManager is set.
 */
package com.renrero.powertools;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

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
import java.text.DecimalFormat;
import java.text.NumberFormat;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * On Android M and later, onCreate goes through PermissionsDispatcher. The dispatcher calls
 * CheckLocationPermission when both location permissions are granted, showRationaleForPhone when
 * an explanation is due, and showDeniedForPhone on refusal. The class is also the map's click and
 * long-click listener, registered in get_location.
 */
@RuntimePermissions
public class EditGeofenceActivity extends AppCompatActivity implements GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener {

    /**
     * The single circle on the map. Every redraw removes it first, so at most one geofence circle
     * is visible.
     */
    Circle myCircle = null;
    private GoogleMap map;
    /**
     * Formats saved coordinates with up to eight fraction digits. It uses the default locale's
     * symbols, so the decimal separator can be a comma, which save_form_data replaces with a dot
     * before writing.
     */
    private static final NumberFormat nf = new DecimalFormat("##.########");
    /**
     * Formats the radius label to at most two decimals; for example, 0.9320565 shows as 0.93.
     */
    private static final NumberFormat nf_2 = new DecimalFormat("##.##");
    SeekBar radiusSeek;
    private LocationManager locationManager;
    ProgressDialog pd;
    /**
     * Kept so that the progress dialog's Cancel button and onLocationChanged can unregister the
     * same listener object.
     */
    MyLocationListener myLocationListener;

    /**
     * True only when get_profile found a stored line for the name passed in the intent. It decides
     * whether saving replaces a line or appends one, whether a new prox id is taken, and whether
     * an old alert is removed.
     */
    @State boolean b_edit_profile=false;
    /**
     * Once true, onLocationChanged no longer moves the center, so a stored or restored center is
     * not overwritten by a GPS fix.
     */
    @State boolean b_got_latlon=false;
    /**
     * Radius in meters, shared by the slider, the drawn circle, the saved line and the proximity
     * alert.
     */
    @State int i_radius = 100;
    /**
     * The center used until a GPS fix, a stored profile or a tap replaces it.
     */
    @State LatLng latlng = new LatLng(51.0374583, -114.0777788);
    /**
     * False on a fresh start and true after onSaveInstanceState. Icepick restores it as true,
     * which marks the next onCreate as a rebuild.
     */
    @State boolean b_state_saved;

    private static final long MINIMUM_DISTANCECHANGE_FOR_UPDATE = 1; // in Meters
    private static final long MINIMUM_TIME_BETWEEN_UPDATE = 1000; // in Milliseconds
    private static final long PROX_ALERT_EXPIRATION = -1; // in milliseconds, -1 is never expire.

    /**
     * Error code set by show_error, where 1 means the OK button opens location settings and closes
     * the screen. While the code is above zero, the radius slider listener ignores all changes.
     */
    int i_error_action=0;

    /**
     * Enter-action settings, filled by get_profile or by the reply to request 1. They are written
     * among fields 0 to 21 of the saved line.
     */
    @State String s_app_name = "";
    @State String s_app_package_name = "";
    @State String s_profile_name="";
    @State String s_original_profile_name="";
    @State String s_ringtone = "default";
    @State String s_sms_message = "default";
    @State String s_sms_number = "default";
    @State String s_sound_profile = "Do nothing";
    @State String s_note = "default";

    @State boolean b_mon = false;
    @State boolean b_tue = false;
    @State boolean b_wed = false;
    @State boolean b_thr = false;
    @State boolean b_fri = false;
    @State boolean b_sat = false;
    @State boolean b_sun = false;
    @State boolean b_disable = true;
    @State boolean b_vibrate = false;
    @State boolean b_show_notification = false;
    @State boolean b_send_sms = false;

    @State int i_ringtone = 0;
    @State int i_wifi = 0;
    @State int i_bluetooth = 0;
    @State int i_prox_id = 0;

    /**
     * Exit-action settings, one for each enter field with an _exit suffix. They are filled by the
     * reply to request 2 and written as fields 22 to 43.
     */
    @State String s_app_name_exit = "";
    @State String s_app_package_name_exit = "";
    @State String s_profile_name_exit = "";
    @State String s_original_profile_name_exit = "";
    @State String s_ringtone_exit = "default";
    @State String s_sms_message_exit = "default";
    @State String s_sms_number_exit = "default";
    @State String s_sound_profile_exit = "Do nothing";
    @State String s_note_exit = "default";

    @State boolean b_mon_exit = false;
    @State boolean b_tue_exit = false;
    @State boolean b_wed_exit = false;
    @State boolean b_thr_exit = false;
    @State boolean b_fri_exit = false;
    @State boolean b_sat_exit = false;
    @State boolean b_sun_exit = false;
    @State boolean b_disable_exit = true;
    @State boolean b_vibrate_exit = false;
    @State boolean b_show_notification_exit = false;
    @State boolean b_send_sms_exit = false;

    @State int i_ringtone_exit = 0;
    @State int i_wifi_exit = 0;
    @State int i_bluetooth_exit = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Icepick restores the fields before anything reads them, so the b_state_saved checks
		// below see the saved value.
		Icepick.restoreInstanceState(this, savedInstanceState);

        // Any exception during setup is reported in an alert with its message. The screen stays
        // open with whatever was set up so far.
        try {
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            setContentView(R.layout.activity_edit_geofence);

            setupActionBar();
            setTitle("Edit Geofence");

            // The same utils call is made with true in save_form_data, after the prox id counter
            // changes.
            utils.get_pref_record(false, this);

            Bundle extras = getIntent().getExtras();
            // Extras are read only on a fresh start. On a rebuild the restored fields already hold
            // the profile, and reading the file again would overwrite edits made since.
            if (!b_state_saved) {
                if (extras != null) {
                    s_original_profile_name = extras.getString("profile_name", "");
                    // An empty or missing profile_name means a new profile.
                    if (!s_original_profile_name.isEmpty()) {
                        // Marks the center as known so onLocationChanged will not move it, even
                        // when no stored line is found and b_edit_profile stays false.
                        b_got_latlon = true;
                        s_profile_name = s_original_profile_name;
                        // get_profile loads every field from the matching line and returns whether
                        // a line was found.
                        b_edit_profile = get_profile(s_original_profile_name);
                        setTitle(s_original_profile_name);
                    }
                }
            }

            radiusSeek = (SeekBar) findViewById(R.id.seekBar_radius);
            final TextView radiusTxt = (TextView) findViewById(R.id.text_radius);
            radiusSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {

                    // Changes are ignored while show_error has set a code above zero, so neither
                    // the label nor i_radius moves.
                    if (i_error_action<=0)
                    {
                        // A progress of 0 shows Not valid but is still stored as the radius; 1
                        // shows 1 Meter, values under 1000 show meters, and 1000 or more show km
                        // and miles. For example, 1500 gives km 1.5 and 1500 × 0.000621371 =
                        // 0.932, so the text is 1.5 KM / 0.93 Miles, while 500 gives 500 Meters.
                        if (progress == 0) {
                            radiusTxt.setText("Not valid");
                        } else if (progress == 1) {
                            radiusTxt.setText("1 Meter");
                        } else {
                            float km = progress / 1000.0f;
                            if (km >= 1.0f) {
                                radiusTxt.setText(nf_2.format(km) + " KM / " + nf_2.format(0.000621371f * progress) + " Miles");
                            } else {
                                radiusTxt.setText(progress + " Meters");
                            }
                        }
                        i_radius = progress;
                        // Redraws the circle at the current center with the new radius.
                        update_radius();
                    }
                }
            });


            // To restore value
            if (savedInstanceState != null) {
                // These keys, written in onSaveInstanceState, hold the same radius and center that
                // Icepick already restored. A missing key reads as 0.
                i_radius = savedInstanceState.getInt("radius");
                double latitude = savedInstanceState.getDouble("lat");
                double longitude = savedInstanceState.getDouble("long");
                latlng = new LatLng(latitude, longitude);
                // Set so that a later GPS fix keeps the restored center.
                b_got_latlon = true;
            }

            // If this changes the slider's progress, the listener sets the label and i_radius. The
            // map is still unassigned here, so update_radius draws nothing until get_location
            // runs.
            radiusSeek.setProgress(i_radius);
            // getMap can return null, so later map uses either check for it or run only from
            // listeners registered after a non-null map.
            map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

            if (map != null) {
                // Starts at zoom 7 on the current center; get_location later centers at zoom 15.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 7));
                // Zoom in, animating the camera.
                map.animateCamera(CameraUpdateFactory.zoomTo(7), 2000, null);
            }
            
            // Use handler to post and show check icon
            final Handler h = new Handler();
            // Posted rather than run now, so it executes on a later main-thread message after
            // onCreate returns. It swaps the Up arrow for an accept icon, and the Up button itself
            // saves in onOptionsItemSelected.
            h.post(new Runnable() {

                @Override
                public void run() {
                    ActionBar actionBar = EditGeofenceActivity.this.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_accept);

                    }
                }
            });

            // Only a fresh start asks for permission. Below M, check_location_permission checks
            // providers and permissions and shows its own dialogs; on M and later the dispatcher
            // asks and calls CheckLocationPermission on success.
            if (!b_state_saved) {
                // Get location permission before creating the map
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (check_location_permission()) {
                        get_location();
                    } else {
                        utils.show_alert_message(getApplicationContext(), "Can't create Google Map.  Make sure Google Map is installed.");
                    }
                } else {
                    EditGeofenceActivityPermissionsDispatcher.CheckLocationPermissionWithCheck(this);
                }
            }
            else
            {
                // On a rebuild, get_location runs directly. With b_state_saved true, it draws the
                // restored circle without asking for GPS.
                get_location();
            }

        }
        catch (Exception e)
        {
            utils.show_alert_message(getApplicationContext(),"Error: " + e.getMessage());
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three keys are read back in onCreate's savedInstanceState block.
        outState.putInt("radius", i_radius);
        outState.putDouble("lat", latlng.latitude);
        outState.putDouble("long", latlng.longitude);
        // Set before Icepick saves, so the bundle carries true and onCreate treats the next
        // creation as a rebuild.
        b_state_saved=true;

		Icepick.saveInstanceState(this, outState);
    }

    /**
     * Does nothing without a map, in which case locationManager stays null and addProximityAlert
     * later reports the missing service. Otherwise it registers the tap listeners, stores the
     * LocationManager, starts a GPS request for a new profile on a fresh start, and draws and
     * centers the circle.
     */
    void get_location()
    {
        if (map != null)
        {
            map.setOnMapClickListener(this);
            map.setOnMapLongClickListener(this);

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Edits and rebuilds already have a center, so only a new profile on a fresh start
            // waits for GPS.
            if (!b_edit_profile && !b_state_saved) {
                myLocationListener = new MyLocationListener();
                try {
                    // Asks for updates every 1000 ms or 1 m. MyLocationListener removes them after
                    // the first fix, and the dialog's Cancel button removes them too.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATE, MINIMUM_DISTANCECHANGE_FOR_UPDATE, myLocationListener);
                    pd = new ProgressDialog(EditGeofenceActivity.this);
                    if (pd != null) {
                        pd.setTitle("Getting Location");
                        pd.setMessage("Please wait...");
                        // Not cancelable by Back or by an outside touch, so only the Cancel button
                        // or a location callback dismisses it.
                        pd.setCancelable(false);
                        pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    locationManager.removeUpdates(myLocationListener);
                                } catch (Exception e) {
                                }
                            }
                        });
                        pd.show();
                    }
                } catch (SecurityException e) {
                    // A SecurityException here means the location permission is missing. The
                    // progress dialog is then never shown, and the circle below is still drawn at
                    // the current center.
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
            // Draws at whatever center is current: the default, the stored one or the restored
            // one.
            update_radius();
            map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
        }
    }

    /**
     * Delete stays visible while editing. For a new profile it is hidden only when locationManager
     * was set, that is, after get_location ran with a map.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_geo_fence, menu);
        if (!b_edit_profile && locationManager != null) {
            MenuItem delete_menu = menu.findItem(R.id.action_geo_delete);
            if (delete_menu!=null)
                delete_menu.setVisible(false);
        }

        return true;
    }


    /**
     * Shows the Up button in the action bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted. Cancel leaves without saving. On OK a successful save_form_data
        // closes the screen from its activation dialog, and a failed save keeps the screen open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            new SweetAlertDialog(EditGeofenceActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Power Tools")
                    .setContentText("Save changes before close screen?")
                    .setCancelText("Cancel")
                    .setConfirmText("OK")
                    .showCancelButton(true)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            // finish comes before the transition override so that the closing
                            // slide animation applies.
                            finish();
                            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            save_form_data(true);
                        }
                    })
                    .show();

            // Returning true consumes Back, so the system does not close the screen itself.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id)
        {
            // The home button, shown with the accept icon, saves like OK in the Back dialog. It
            // shows an error if no profile name exists yet.
            case android.R.id.home:
                save_form_data(true);
                return true;
            case R.id.action_enter_profile:
            {
                // Request 1 edits the enter action. The current enter fields go out under plain
                // keys, and onActivityResult reads the reply under the same keys into the enter
                // fields.
                Intent start_activity = new Intent(getApplicationContext(), EditGeofenceProfileActivity.class);
                start_activity.putExtra("type",1);
                // Sends the current name, or else the stored exit name. When both are empty, no
                // name extra is sent.
                if (!s_profile_name.isEmpty()) {
                    start_activity.putExtra("s_profile_name", s_profile_name);
                } else if (!s_original_profile_name_exit.isEmpty()) {
                    start_activity.putExtra("s_profile_name", s_original_profile_name_exit);
                }
                start_activity.putExtra("editing", b_edit_profile);
                start_activity.putExtra("s_ringtone", s_ringtone);
                start_activity.putExtra("i_ringtone", i_ringtone);
                start_activity.putExtra("b_mon", b_mon);
                start_activity.putExtra("b_tue", b_tue);
                start_activity.putExtra("b_wed", b_wed);
                start_activity.putExtra("b_thr", b_thr);
                start_activity.putExtra("b_fri", b_fri);
                start_activity.putExtra("b_sat", b_sat);
                start_activity.putExtra("b_sun", b_sun);
                start_activity.putExtra("b_disable", b_disable);
                start_activity.putExtra("b_show_notification", b_show_notification);
                start_activity.putExtra("b_vibrate", b_vibrate);
                start_activity.putExtra("i_wifi", i_wifi);
                start_activity.putExtra("i_bluetooth", i_bluetooth);
                start_activity.putExtra("s_app_name", s_app_name);
                start_activity.putExtra("s_app_package_name", s_app_package_name);
                start_activity.putExtra("b_send_sms", b_send_sms);
                start_activity.putExtra("s_sms_message", s_sms_message);
                start_activity.putExtra("s_sms_number", s_sms_number);
                start_activity.putExtra("s_sound_profile", s_sound_profile);
                start_activity.putExtra("s_note", s_note);
                startActivityForResult(start_activity, 1);
            }
            break;
            case R.id.action_exit_profile:
            {
                // Request 2 uses the same extra keys as request 1, but fills them from the _exit
                // fields and sends type 2.
                Intent start_activity = new Intent(getApplicationContext(), EditGeofenceProfileActivity.class);
                start_activity.putExtra("type",2);
                if (!s_profile_name.isEmpty()) {
                    start_activity.putExtra("s_profile_name", s_profile_name);
                } else if (!s_original_profile_name_exit.isEmpty()) {
                    start_activity.putExtra("s_profile_name", s_original_profile_name_exit);
                }
                start_activity.putExtra("editing", b_edit_profile);
                start_activity.putExtra("s_ringtone", s_ringtone_exit);
                start_activity.putExtra("i_ringtone", i_ringtone_exit);
                start_activity.putExtra("b_mon", b_mon_exit);
                start_activity.putExtra("b_tue", b_tue_exit);
                start_activity.putExtra("b_wed", b_wed_exit);
                start_activity.putExtra("b_thr", b_thr_exit);
                start_activity.putExtra("b_fri", b_fri_exit);
                start_activity.putExtra("b_sat", b_sat_exit);
                start_activity.putExtra("b_sun", b_sun_exit);
                start_activity.putExtra("b_disable", b_disable_exit);
                start_activity.putExtra("b_show_notification", b_show_notification_exit);
                start_activity.putExtra("b_vibrate", b_vibrate_exit);
                start_activity.putExtra("i_wifi", i_wifi_exit);
                start_activity.putExtra("i_bluetooth", i_bluetooth_exit);
                start_activity.putExtra("s_app_name", s_app_name_exit);
                start_activity.putExtra("s_app_package_name", s_app_package_name_exit);
                start_activity.putExtra("b_send_sms", b_send_sms_exit);
                start_activity.putExtra("s_sms_message", s_sms_message_exit);
                start_activity.putExtra("s_sms_number", s_sms_number_exit);
                start_activity.putExtra("s_sound_profile", s_sound_profile_exit);
                start_activity.putExtra("s_note", s_note_exit);
                startActivityForResult(start_activity, 2);
            }
            break;
            case R.id.action_geo_delete:
            {
                // Confirm deletes the stored line by its original name, then removes the
                // registered alert with del_only true. Cancel just closes the dialog.
                new SweetAlertDialog(EditGeofenceActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Power Tools")
                        .setContentText("Delete profile " + s_original_profile_name + "?")
                        .setConfirmText("OK")
                        .setCancelText("Cancel")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // The delete path in save_profile runs only when editing and the
                                // file exists; otherwise nothing is written.
                                save_profile(s_original_profile_name, "", true);
                                // remove prox alert
                                addProximityAlert(s_original_profile_name, 0, 0, 0, true);
                                finish();
                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            }
                        })
                        .show();
            }
            break;
            case R.id.action_help:
            {
                utils.show_alert_message(this,"This screen shows the map of your current location with the default radius selected.\n\n" +
                        "► Use the slider on the bottom of the screen to adjust the radius.\n\n" +
                        "► To select a different location on the map scroll the map and then touch the location on the map.\n\n" +
                        "► Select the Enter or Exit action icon on the top of the Toolbar or in the menu.  You must set an action for Enter or Exit.\n\n" +
                        "► The action can be changing the Sound Profile, turn Wifi on or off, turn Bluetooth on or off, launch an application and set notification when the location is triggered.");
            }
            return true;
            default:
                break;
        }
        // Enter, exit and delete break out of the switch, so they reach the superclass as well.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false, and optionally shows an error, when no name exists. Otherwise it builds the
     * 48-field line, writes it with save_profile and asks whether to activate now. Both answers
     * register the alert and close the screen, so true means the line was written, not that the
     * alert was added.
     */
    private boolean save_form_data(boolean show_error)
    {
        boolean b_ok=false;
        // Both names are empty when no name came from the intent or from a reply, so there is
        // nothing to key the line on.
        if (s_profile_name.isEmpty() && s_profile_name_exit.isEmpty())
        {
            if (show_error) {
                new SweetAlertDialog(EditGeofenceActivity.this, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Power Tools")
                        .setContentText("You need to create a profile first.\n\nSelect the Enter or Exit icon on the toolbar or from the menu.")
                        .show();
            }
            //force the first action must be set.
        }
        else
        {
            // The exit name is forced to the enter name, so both name fields of one line hold a
            // single profile name.
            s_profile_name_exit = s_profile_name;
            if (!b_edit_profile)
            {
                // A new profile takes the next id from the shared counter; for example, 4 becomes
                // 5 and the profile gets 5, then the counter is stored. Edits keep the id read by
                // get_profile, so the old alert can be found.
                utils.i_prox_id_counter++;
                i_prox_id = utils.i_prox_id_counter;
                utils.get_pref_record(true, this);
            }
            // Empty package names are written as default, so that field is never blank in the
            // line.
            if (s_app_package_name.isEmpty())
                s_app_package_name = "default";
            if (s_app_package_name_exit.isEmpty())
                s_app_package_name_exit = "default";

            // Colons are removed from the leading name, because lines are matched by name followed
            // by :: and split on ::.
            s_profile_name = s_profile_name.replaceAll(":", "");
            String lat = nf.format(latlng.latitude);
            String lng = nf.format(latlng.longitude);

            // Undoes the locale comma, so 51,0374583 becomes 51.0374583 and Double.parseDouble in
            // get_profile can read it back.
            lat = lat.replace(",", ".");
            lng = lng.replace(",", ".");

            // Field order must match the indexes in get_profile: 0 is the name, 1 to 21 the enter
            // settings, 22 to 43 the exit settings, 44 the radius, 45 latitude, 46 longitude and
            // 47 the prox id. A value containing :: would shift every field after it.
            String new_data = s_profile_name + "::" +
                    s_ringtone + "::" +
                    i_ringtone + "::" +
                    b_mon + "::" +
                    b_tue + "::" +
                    b_wed + "::" +
                    b_thr + "::" +
                    b_fri + "::" +
                    b_sat + "::" +
                    b_sun + "::" +
                    b_disable + "::" +
                    b_show_notification + "::" +
                    b_vibrate + "::" +
                    i_wifi + "::" +
                    i_bluetooth + "::" +
                    s_app_name + "::" +
                    s_app_package_name + "::" +
                    b_send_sms + "::" +
                    s_sms_message + "::" +
                    s_sms_number + "::" +
                    s_sound_profile + "::" +
                    s_note + "::" +
                    s_profile_name_exit + "::" +
                    s_ringtone_exit + "::" +
                    i_ringtone_exit + "::" +
                    b_mon_exit + "::" +
                    b_tue_exit + "::" +
                    b_wed_exit + "::" +
                    b_thr_exit + "::" +
                    b_fri_exit + "::" +
                    b_sat_exit + "::" +
                    b_sun_exit + "::" +
                    b_disable_exit + "::" +
                    b_show_notification_exit + "::" +
                    b_vibrate_exit + "::" +
                    i_wifi_exit + "::" +
                    i_bluetooth_exit + "::" +
                    s_app_name_exit + "::" +
                    s_app_package_name_exit + "::" +
                    b_send_sms_exit + "::" +
                    s_sms_message_exit + "::" +
                    s_sms_number_exit + "::" +
                    s_sound_profile_exit + "::" +
                    s_note_exit + "::" +
                    i_radius + "::" +
                    lat + "::" + lng + "::" + i_prox_id;

            // Keyed by the original name, so while editing the old line is replaced even if the
            // name changed. For a new profile the line is appended.
            save_profile(s_original_profile_name, new_data, false);

            // OK and Cancel both add the alert and close the screen, and Cancel first calls
            // utils.delay_geofence_update. The dialog stays open until answered, so this method
            // returns before either runs.
            new SweetAlertDialog(EditGeofenceActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Power Tools")
                    .setContentText("Do you want to activate the profile " + s_profile_name + " now?\n\nNote:  This may trigger the Enter or Exit location event.")
                    .setConfirmText("OK")
                    .setCancelText("Cancel")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // add prox alert
                            addProximityAlert(s_profile_name, latlng.latitude, latlng.longitude, i_radius, false);
                            finish();
                            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                        }
                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            utils.delay_geofence_update(getApplicationContext());
                            addProximityAlert(s_profile_name, latlng.latitude, latlng.longitude, i_radius, false);
                            finish();
                            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                        }
                    })
                    .show();
            b_ok=true;
        }

        return b_ok;
    }

    /**
     * Scans the profile file for the first line that starts with the name and the separator, and
     * copies its 48 fields into the enter, exit, radius, center and id fields. Returns false when
     * the file is missing or no line matches. b_found_value is set before parsing, so a line that
     * fails partway, such as one with fewer fields, still returns true with only the earlier
     * fields replaced.
     */
    private boolean get_profile(String profile_name)
    {
        String inName = utils.s_app_folder_path + "/geofence_profiles.txt";
        File infile = new File(inName);
        BufferedReader in;

        boolean b_found_value=false;
        try {
            InputStream instream = new FileInputStream(infile);
            in = new BufferedReader(new InputStreamReader(instream));

            String line = in.readLine();

            // Reading stops at end of file or at the first empty line, so lines after a blank line
            // are never seen.
            while (line != null && !line.isEmpty()) {

                // Matching includes the separator, so Home does not match a line for Home2.
                if (line.startsWith(profile_name+"::"))
                {

                    String[] items = line.split("::");

                    if (items.length>0) {
                        b_found_value = true;
                        s_original_profile_name = items[0];
                        s_ringtone = items[1];
                        i_ringtone = Integer.parseInt(items[2]);
                        b_mon = Boolean.parseBoolean(items[3]);
                        b_tue = Boolean.parseBoolean(items[4]);
                        b_wed = Boolean.parseBoolean(items[5]);
                        b_thr = Boolean.parseBoolean(items[6]);
                        b_fri = Boolean.parseBoolean(items[7]);
                        b_sat = Boolean.parseBoolean(items[8]);
                        b_sun = Boolean.parseBoolean(items[9]);
                        b_disable = Boolean.parseBoolean(items[10]);
                        b_show_notification = Boolean.parseBoolean(items[11]);
                        b_vibrate = Boolean.parseBoolean(items[12]);
                        i_wifi = Integer.parseInt(items[13]);
                        i_bluetooth = Integer.parseInt(items[14]);
                        s_app_name = items[15];
                        s_app_package_name = items[16];
                        b_send_sms = Boolean.parseBoolean(items[17]);
                        s_sms_message = items[18];
                        s_sms_number = items[19];
                        s_sound_profile = items[20];
                        s_note = items[21];

                        s_original_profile_name_exit = items[22];
                        s_ringtone_exit = items[23];
                        i_ringtone_exit = Integer.parseInt(items[24]);
                        b_mon_exit = Boolean.parseBoolean(items[25]);
                        b_tue_exit = Boolean.parseBoolean(items[26]);
                        b_wed_exit = Boolean.parseBoolean(items[27]);
                        b_thr_exit = Boolean.parseBoolean(items[28]);
                        b_fri_exit = Boolean.parseBoolean(items[29]);
                        b_sat_exit = Boolean.parseBoolean(items[30]);
                        b_sun_exit = Boolean.parseBoolean(items[31]);
                        b_disable_exit = Boolean.parseBoolean(items[32]);
                        b_show_notification_exit = Boolean.parseBoolean(items[33]);
                        b_vibrate_exit = Boolean.parseBoolean(items[34]);
                        i_wifi_exit = Integer.parseInt(items[35]);
                        i_bluetooth_exit = Integer.parseInt(items[36]);
                        s_app_name_exit = items[37];
                        s_app_package_name_exit = items[38];
                        b_send_sms_exit = Boolean.parseBoolean(items[39]);
                        s_sms_message_exit = items[40];
                        s_sms_number_exit = items[41];
                        s_sound_profile_exit = items[42];
                        s_note_exit = items[43];

                        i_radius = Integer.parseInt(items[44]);
                        double lat = Double.parseDouble(items[45]);
                        double lon = Double.parseDouble(items[46]);

                        i_prox_id = Integer.parseInt(items[47]);

                        // The center is replaced only after every field has parsed.
                        latlng = new LatLng(lat, lon);
                        break;
                    }

                }
                line = in.readLine();
            }
            in.close();

        } catch (Exception e) {
        }
        return b_found_value;
    }

    /**
     * When editing and the file exists, this copies every line except the one named old_data into
     * a .tmp file, adds new_data unless deleting, and swaps the files. Otherwise it appends
     * new_data with CRLF, unless deleting. Copying stops at the first empty line, as in get_profile.
     */
    private synchronized void save_profile(String old_data, String new_data, boolean delete_user)
    {

        String inName = utils.s_app_folder_path + "/geofence_profiles.txt";
        String outName = utils.s_app_folder_path + "/geofence_profiles.tmp";
        File infile = new File(inName);
        File outfile = new File(outName);

        BufferedReader in;
        PrintWriter out;

        // Only the edit path rewrites the file. A new profile, or an edit whose file is missing,
        // appends instead.
        if (b_edit_profile && infile.exists())
        {

            try
            {
                InputStream instream = new FileInputStream(infile);
                in = new BufferedReader(new InputStreamReader(instream));
                out = new PrintWriter(outfile);

                String line = in.readLine();

                while (line != null && !line.isEmpty()) {

                    String[] items = line.split("::");

                    // Unlike get_profile, this compares the whole first field, so only a line
                    // named exactly old_data is dropped.
                    if (items.length > 0 && !items[0].equals(old_data)) {
                        out.println(line);
                    }
                    line = in.readLine();
                }
                // The new line is written last, so an edited profile moves to the end of the file.
                if (!delete_user)
                    out.println(new_data);

                in.close();
                out.flush();
                out.close();
                infile.delete();
                outfile.renameTo(infile);

            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
            }
        }
        else if (!delete_user)
        {
            try {

                // Opened in append mode, which creates the file if it does not exist.
                Writer output = new BufferedWriter(new FileWriter(inName, true));
                output.append(new_data + "\r\n");
                output.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Removes the old circle even without a map, then draws one at latlng with a radius of
     * i_radius meters and a transparent fill.
     */
    public void update_radius()
    {
        if (myCircle!=null)
            myCircle.remove();
        if (map!=null) {
            CircleOptions circleOptions = new CircleOptions()
                    .center(latlng)
                    .radius(i_radius) // In meters
                    .fillColor(Color.TRANSPARENT)
                    .strokeColor(Color.BLUE)  // Border color of the circle
                    .strokeWidth(5);
            myCircle = map.addCircle(circleOptions);
        }
    }

    /**
     * A tap moves the center and redraws at the current radius. map is non-null here because
     * get_location registers this listener only when a map exists.
     */
    @Override
    public void onMapClick(LatLng point) {
        if (myCircle!=null)
            myCircle.remove();

        latlng = point;

        CircleOptions circleOptions = new CircleOptions()
                .center(point)
                .radius(i_radius) // In meters
                .fillColor(Color.TRANSPARENT)
                .strokeColor(Color.BLUE)  // Border color of the circle
                .strokeWidth(5);
        myCircle = map.addCircle(circleOptions);
    }

    /**
     * Same as a tap, but with a semi-transparent red fill. The next update_radius redraws the
     * circle transparent.
     */
    @Override
    public void onMapLongClick(LatLng point) {
        if (myCircle!=null)
            myCircle.remove();

        latlng = point;

        CircleOptions circleOptions = new CircleOptions()
                .center(point)
                .radius(i_radius) // In meters
                .fillColor(0x40FF0000) // semi-transparent red
                .strokeColor(Color.BLUE)  // Border color of the circle
                .strokeWidth(5);
        myCircle = map.addCircle(circleOptions);
    }

    /**
     * Returns true when a provider is on and, if the network provider is on, both location
     * permissions are granted. Returns false after showing a dialog, or when the LocationManager
     * calls throw.
     */
    public boolean check_location_permission()
    {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            // exceptions will be thrown if provider is not permitted.

            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, gps_enabled is false, so code 1 is used: OK opens location
            // settings and closes the screen.
            if (!gps_enabled && !network_enabled)
            {
                if (!gps_enabled)
                    show_error("Location is not enabled.", 1);
                else
                if (!network_enabled)
                    show_error("Location provider is not enabled.", 2);
                // notify user
            }
            else
            {
                // Permissions are checked only when the network provider is on. With only GPS on,
                // this returns true without checking.
                if (network_enabled)
                {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        utils.write_log("in getLocation() location not turned on.");
                        show_error("ACCESS_FINE_LOCATION permission has not been granted.", 0);
                        return false;
                    }
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        utils.write_log("in getLocation() coarse location not turned on.");
                        show_error("ACCESS_COARSE_LOCATION permission has not been granted.", 0);
                        return false;
                    }

                }
                return true;
            }

        } catch (Exception e) {

        }
        // Reached after the both-off dialog or after any exception.
        return false;
    }

    /**
     * Called by the dispatcher once both permissions are granted, whether they were already held
     * or just allowed.
     */
    @NeedsPermission({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void CheckLocationPermission() {
        get_location();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the answer to the dispatcher, which calls CheckLocationPermission or
        // showDeniedForPhone.
        EditGeofenceActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Without location permission the screen closes.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void showDeniedForPhone() {

        Toast.makeText(this, "Location permission denied.", Toast.LENGTH_SHORT).show();
        finish();

    }

    /**
     * Shown by the dispatcher when an explanation is due. OK resumes the permission request and
     * Cancel aborts it.
     */
    @OnShowRationale({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void showRationaleForPhone(final PermissionRequest request) {

        new SweetAlertDialog(EditGeofenceActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Location Permission")
                .setContentText("Power Tools need permission Location for Google Map.")
                .setConfirmText("OK")
                .setCancelText("Cancel")
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                        request.proceed();
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                        request.cancel();
                    }
                })
                .show();
    }

    /**
     * Keeps the code in i_error_action because the OK listener reads it later: 1 opens location
     * settings and finishes, while 0 and 2 only close the dialog. Codes above zero also freeze the
     * radius slider.
     */
    void show_error(String message, int err)
    {
        i_error_action = err;
        new AlertDialog.Builder(this)
                .setTitle("Power Tools")
                .setMessage(message)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (i_error_action==1) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                            finish();
                        }
                    }
                })
                .create().show();
    }

    /**
     * resultCode is not checked. A null intent leaves the fields as they were. Either reply copies
     * the returned name into both name fields, so enter and exit stay under one name. The original
     * names take it only for a new profile: while editing they keep the line to replace.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        utils.write_log("Edit Geofence. in onActivityResult()");

        if (requestCode==1) {
            if (data != null) {
                s_profile_name = data.getStringExtra("s_profile_name");
                if (!b_edit_profile) s_original_profile_name = s_profile_name;
                s_profile_name_exit = s_profile_name;
                if (!b_edit_profile) s_original_profile_name_exit = s_profile_name;
                s_ringtone = data.getStringExtra("s_ringtone");
                // Missing int and boolean extras fall back to 0 and false, while a missing string
                // extra gives null.
                i_ringtone = data.getIntExtra("i_ringtone", 0);
                b_mon = data.getBooleanExtra("b_mon", false);
                b_tue = data.getBooleanExtra("b_tue", false);
                b_wed = data.getBooleanExtra("b_wed", false);
                b_thr = data.getBooleanExtra("b_thr", false);
                b_fri = data.getBooleanExtra("b_fri", false);
                b_sat = data.getBooleanExtra("b_sat", false);
                b_sun = data.getBooleanExtra("b_sun", false);
                b_disable = data.getBooleanExtra("b_disable", false);
                b_show_notification = data.getBooleanExtra("b_show_notification", false);
                b_vibrate = data.getBooleanExtra("b_vibrate", false);
                i_wifi = data.getIntExtra("i_wifi", 0);
                i_bluetooth = data.getIntExtra("i_bluetooth", 0);
                s_app_name = data.getStringExtra("s_app_name");
                s_app_package_name = data.getStringExtra("s_app_package_name");
                b_send_sms = data.getBooleanExtra("b_send_sms", false);
                s_sms_message = data.getStringExtra("s_sms_message");
                s_sms_number = data.getStringExtra("s_sms_number");
                s_sound_profile = data.getStringExtra("s_sound_profile");
                s_note = data.getStringExtra("s_note");
            }
        }
        else
        if (requestCode==2) {
            if (data != null) {
                utils.write_log("Edit Geofence. reading exit data");
                // An exception here stops the copying, leaves the remaining exit fields unchanged,
                // and is only logged.
                try {
                    s_profile_name_exit = data.getStringExtra("s_profile_name");
                    if (!b_edit_profile) s_original_profile_name_exit = s_profile_name_exit;
                    s_profile_name = s_profile_name_exit;
                    if (!b_edit_profile) s_original_profile_name = s_profile_name;
                    s_ringtone_exit = data.getStringExtra("s_ringtone");
                    i_ringtone_exit = data.getIntExtra("i_ringtone", 0);
                    b_mon_exit = data.getBooleanExtra("b_mon", false);
                    b_tue_exit = data.getBooleanExtra("b_tue", false);
                    b_wed_exit = data.getBooleanExtra("b_wed", false);
                    b_thr_exit = data.getBooleanExtra("b_thr", false);
                    b_fri_exit = data.getBooleanExtra("b_fri", false);
                    b_sat_exit = data.getBooleanExtra("b_sat", false);
                    b_sun_exit = data.getBooleanExtra("b_sun", false);
                    b_disable_exit = data.getBooleanExtra("b_disable", false);
                    b_show_notification_exit = data.getBooleanExtra("b_show_notification", false);
                    b_vibrate_exit = data.getBooleanExtra("b_vibrate", false);
                    i_wifi_exit = data.getIntExtra("i_wifi", 0);
                    i_bluetooth_exit = data.getIntExtra("i_bluetooth", 0);
                    s_app_name_exit = data.getStringExtra("s_app_name");
                    s_app_package_name_exit = data.getStringExtra("s_app_package_name");
                    b_send_sms_exit = data.getBooleanExtra("b_send_sms", false);
                    s_sms_message_exit = data.getStringExtra("s_sms_message");
                    s_sms_number_exit = data.getStringExtra("s_sms_number");
                    s_sound_profile_exit = data.getStringExtra("s_sound_profile");
                    s_note_exit = data.getStringExtra("s_note");
                }
                catch (Exception e)
                {
                    utils.write_log("Edit Geofence. reading exit data err: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The PendingIntent is identified by the action and i_prox_id, since extras do not count when
     * matching. Rebuilding it with the same id is what lets removeProximityAlert find the alert
     * registered earlier, and FLAG_UPDATE_CURRENT puts this name into it. Returns false if
     * locationManager is null or the alert could not be added.
     */
    private boolean addProximityAlert(String s_profile_name, double latitude, double longitude, float radius, boolean del_only) {

        boolean b_ok=true;
        // Set only by get_location when a map is present.
        if (locationManager != null)
        {
            Intent intent = new Intent(utils.PROX_ALERT_INTENT);
            intent.putExtra("location_name", s_profile_name);

            PendingIntent proximityIntent = PendingIntent.getBroadcast(this, i_prox_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Only an edited profile can have an alert registered under this id from an earlier
            // save.
            if (b_edit_profile)
                try {
                    locationManager.removeProximityAlert(proximityIntent);
                } catch (SecurityException e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }

            // del_only stops after the removal, as the delete menu action uses it.
            if (!del_only)
            {
                try {
                    locationManager.addProximityAlert(
                            latitude, // the latitude of the central point of the alert region
                            longitude, // the longitude of the central point of the alert region
                            radius, // the radius of the central point of the alert region, in meters
                            PROX_ALERT_EXPIRATION, // time for this prox alert, in milliseconds, or -1 to indicate no expiration
                            proximityIntent // will be used to generate an Intent to fire when entry to or exit from the alert region is detected
                    );
                }
                catch (SecurityException e) {
                    utils.show_alert_message(getApplicationContext(),"There is an error adding the proximity alert.\n\n" +
                            "Make sure you have the set the Location permission for Power Tools in the Settings application.\n\n" +
                            "Once you have done this edit and save the profile again.");
                    b_ok=false;
                }
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), "Can't get Location Manager services.", Toast.LENGTH_LONG).show();
            b_ok=false;
        }

        return b_ok;
    }

    /**
     * Steps the radius down by 5 meters through the slider, so the listener updates the label,
     * i_radius and the circle; for example, 100 becomes 95. SeekBar keeps the value within its own
     * range.
     */
    public void onMapZoomIn(View v) {
        radiusSeek.setProgress(radiusSeek.getProgress()-5);
    }

    /**
     * Steps the radius up by 5 meters the same way; for example, 100 becomes 105.
     */
    public void onMapZoomOut(View v) {
        radiusSeek.setProgress(radiusSeek.getProgress()+5);
    }

    /**
     * Receives the GPS updates requested in get_location and acts on the first fix only.
     */
    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // After the first fix, or when the center is already known, further updates change
            // nothing.
            if (!b_got_latlon)
            {
                latlng = new LatLng(location.getLatitude(),location.getLongitude());
                update_radius();
                // map is non-null because updates are requested only inside get_location's map
                // check.
                map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15));
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception e1) {
                }
                try {
                    // Unregisters after the first fix. Together with the flag set below, this
                    // keeps later fixes from moving the center.
                    locationManager.removeUpdates(myLocationListener);
                } catch (SecurityException e2) {

                }
                b_got_latlon=true;
            }
        }

        /**
         * A status change closes the progress dialog but leaves updates registered, so a later fix
         * still sets the center.
         */
        @Override
        public void onStatusChanged(String s, int i, Bundle b) {
            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (Exception e) {
            }

        }

        @Override
        public void onProviderDisabled(String s) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }
    }

}
