/*
 * Runs in the background to start the app's triggers and, when asked, lays a full-screen overlay
 * that absorbs touches. onCreate loads preferences, fills utils fields from the
 * signing-certificate hash and a decoded constant, and builds the overlay. It calls start_triggers
 * only when utils.s_temp_v equals utils.s_tag_1. start_triggers sets a repeating alarm aligned to
 * the minute for AlarmReceiver and registers the proximity, accelerometer, screen and
 * Bluetooth/connectivity listeners. It also reloads preferences under a startup flag that Task
 * clears 30 seconds later, adds proximity alerts from geofence_profiles.txt and starts
 * AppMonitorService. onStartCommand shows the overlay for one second on a screen_on extra and
 * removes it on screen_off.
 */
package com.renrero.powertools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ptService extends Service implements AccelerometerListener, View.OnTouchListener {

    /**
     * Static, so the sensor manager and the proximity sensor are looked up once per process and
     * reused if start_triggers runs again.
     */
    static SensorManager mySensorManager = null;
    static Sensor myProximitySensor;
    /**
     * Last value passed to onFlip; the proximity listener compares it with ID_FLIP_UP.
     */
    static int i_device_facing = 0;

    private LinearLayout touchLayout;
    private WindowManager.LayoutParams mParams;
    private WindowManager mWindowManager;
    /**
     * Set at the start of onCreate; start_triggers and Task use it as the context for the alarm
     * intent and the preference reload.
     */
    static Context g_context;
    static final int ID_FLIP_DOWN = 0;
    static final int ID_FLIP_UP = 1;

    private static final String POINT_LATITUDE_KEY = "POINT_LATITUDE_KEY";
    private static final String POINT_LONGITUDE_KEY = "POINT_LONGITUDE_KEY";
    private static final String PROX_ALERT_INTENT = "com.renrero.mapdemoapplication";

    private static final long POINT_RADIUS = 10;
    private static final long PROX_ALERT_EXPIRATION = -1;

    private static final long MINIMUM_DISTANCECHANGE_FOR_UPDATE = 1;
    private static final long MINIMUM_TIME_BETWEEN_UPDATE = 1000;

    private static final NumberFormat nf = new DecimalFormat("##.########");

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

        }
        if (event.getAction() == MotionEvent.ACTION_UP) {

        }
        return true;
    }

    @Override
    public void onCreate() {

        // Assigned first because start_triggers and Task read it.
        g_context = this;

        utils.get_pref_record(false, this);
        try {
            // Any failure here, such as a missing signature entry, is swallowed and leaves the
            // utils fields as they were; that state then decides whether start_triggers runs
            // below.
            Signature[] s = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            utils.s_default_mp3 = utils.sha1_hex(s[0].toCharsString());
            utils.s_temp_v = getPackageManager().getInstallerPackageName(getPackageName());
            utils.s_temp_v = utils.decode_base64("Y29tLmFuZHJvaWQudmVuZGluZw==");
        } catch (Exception e) {}

        touchLayout = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        touchLayout.setLayoutParams(lp);
        touchLayout.setOnTouchListener(this);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // A phone-type window that covers the screen and takes no key focus; it is attached only
        // in onStartCommand.
        mParams = new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        mParams.gravity = Gravity.TOP | Gravity.LEFT;

        // The null and empty checks guard the equals call; without a match, none of the alarms,
        // listeners or receivers are set up.
        if (utils.s_temp_v != null && !utils.s_temp_v.isEmpty() && utils.s_temp_v.equals(utils.s_tag_1)) {
            start_triggers();
        }
    }

    /**
     * Past the installer check: the work onCreate does only when the check matches.
     */
    void start_triggers() {
        Calendar rightNow = Calendar.getInstance();
        // Delay to the next whole minute: at 10:15:42 it is 18 seconds, so the first alarm fires
        // at 10:16:00 and then every 60000 ms. At second 0 the delay is a full 60 seconds.
        int seconds_to_delay = 60 - rightNow.get(Calendar.SECOND);

        utils.write_log("ptService onCreate() Creating Alarm. Waiting for: " + seconds_to_delay);
        Intent alarmIntent = new Intent(g_context, AlarmReceiver.class);
        // Request code 0 with no flags yields the same PendingIntent each time, so a later
        // setRepeating replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(g_context, 0, alarmIntent, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds_to_delay * 1000, 60 * 1000, pendingIntent);

        //start listening for proximity & accelerometer events
        if (mySensorManager == null) {
            mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            myProximitySensor = mySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            utils.write_log("ptService() mySensorManager created");
        }
        if (mySensorManager != null) {
            if (myProximitySensor != null) {
                utils.write_log("ptService() registerListener");
                mySensorManager.registerListener(proximitySensorEventListener, myProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }

            if (AccelerometerManager.isSupported(this)) {
                utils.write_log("Accelerometer started.");
                AccelerometerManager.startListening(this);
            }
        }

        // Register for screen on change callback
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // One receiver gets both the screen-on and the screen-off broadcasts.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        BroadcastReceiver mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);

        // Register for bluetooth callback
        IntentFilter conn_filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter conn_filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter conn_filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter conn_filter3 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        BroadcastReceiver bReceiver = new BluetoothReceiver();
        // The same receiver is registered once per filter, so it receives each of the four
        // actions.
        registerReceiver(bReceiver, conn_filter);
        registerReceiver(bReceiver, conn_filter1);
        registerReceiver(bReceiver, conn_filter2);
        registerReceiver(bReceiver, conn_filter3);

        // The flag is raised before this preference reload; Task clears it 30 seconds later and
        // reloads again.
        utils.b_starting_up = true;
        utils.get_pref_record(true, this);
        try {
            // This stores the BSSID of the current connection.
            // Failures are ignored.
            utils.s_connected_wifi_bssid = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getBSSID();
        } catch (Exception e) {
        }
        Timer timer = new Timer();
        timer.schedule(new Task(), 30000);

        set_geofence_locations();
        utils.write_log("Starting AppMonitor service from ptService");
        Intent intent = new Intent(this, AppMonitorService.class);
        startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        utils.write_log("ptService in onStartCommand()");
        try {
            // A sticky restart can deliver a null intent. The resulting exception is caught and
            // ignored, as are errors from adding an overlay that is already attached or removing
            // one that is not.
            boolean screen_on = intent.getBooleanExtra("screen_on", false);
            boolean screen_off = intent.getBooleanExtra("screen_off", false);
            if (screen_on) {
                utils.write_log("ptService onStartCommand called.  screen on. start timer");
                // The overlay is attached right after screen on and removed by the delayed
                // runnable, so touches during that one second are absorbed.
                mWindowManager.addView(touchLayout, mParams);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWindowManager.removeView(touchLayout);
                    }
                }, 1000);
            }
            else if (screen_off) {
                utils.write_log("ptService onStartCommand called. screen off. stopping timer");
                mWindowManager.removeView(touchLayout);
            }
        } catch (Exception e) {
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; any bind attempt gets this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    //accelerometer listeners
    @Override
    public void onAccelerationChanged(float x, float y, float z) {
    }

    @Override
    public void onFlip(int direction) {
        // Stored in the static field for the proximity listener to compare with ID_FLIP_UP.
        i_device_facing = direction;
    }

    @Override
    public void onShake(float force) {
        // Reports the shake as a broadcast with this action for any receiver registered for it.
        Intent intent = new Intent("renrero.powertools.event.SHAKED");
        sendBroadcast(intent);
    }

     SensorEventListener proximitySensorEventListener= new SensorEventListener(){

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Registered in start_triggers only when the device has a proximity sensor.
            if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
                if(event.values[0] == 0)
                    if(i_device_facing == ID_FLIP_UP) {

                    }
                else
                    {

                }
            }
        }
    };

    /**
     * Reads geofence_profiles.txt one "::" row at a time, stopping at end of file or at the first
     * empty line. It adds a proximity alert for each row whose fields 10 and 32 are both not
     * "true". Fields 44 to 47 give the radius, latitude, longitude and an id; the id is the
     * PendingIntent request code, so each row gets its own intent. A SecurityException skips only
     * that row; any other error, such as a row with fewer than 48 fields, ends the loop.
     */
    void set_geofence_locations() {
        //Fist get locations
        String[] items;
        String inName = utils.s_app_folder_path + "/geofence_profiles.txt";
        File infile =new File(inName);
        BufferedReader in = null;
        try {
            InputStream instream = new FileInputStream(infile);
            in = new BufferedReader(new InputStreamReader(instream));
            String s_data = in.readLine();
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            while(s_data != null && !s_data.isEmpty()) {
                items = s_data.split("::");
                if(items.length > 0 && !Boolean.parseBoolean(items[10]) && !Boolean.parseBoolean(items[32])) {
                    Intent intent = new Intent(utils.PROX_ALERT_INTENT);
                    intent.putExtra("location_name", items[0]);
                    int i_radius = Integer.parseInt(items[44]);
                    double lat = Double.parseDouble(items[45]);
                    double lon = Double.parseDouble(items[46]);
                    int i_prox_id = Integer.parseInt(items[47]);
                    PendingIntent proximityIntent =  PendingIntent.getBroadcast(this, i_prox_id, intent, 0);
                    utils.write_log("set_geofence_locations() name: " + items[0] + " id: " + i_prox_id + "\n\n");
                    try {
                        // An expiration of -1 keeps the alert until it is removed.
                        locationManager.addProximityAlert(lat, lon, i_radius, PROX_ALERT_EXPIRATION, proximityIntent);
                    } catch (SecurityException e) {
                        utils.write_log("set_geofence_locations Err: " + items[0] + "\n\n" + e.getMessage());
                        }
                }
                s_data = in.readLine();
            }
        } catch (Exception e) {
        } finally {
            // Closing the reader also closes the file stream beneath it.
            try { if (in != null) in.close(); } catch (Exception e) { }
        }
    }

    /**
     * One-shot task scheduled 30 seconds after start: it clears the startup flag and reloads
     * preferences with the flag off.
     */
    class Task extends TimerTask {
        public void run() {
            cancel();
            utils.b_starting_up = false;
            utils.get_pref_record(true, g_context);
        }
    }
}
