/*
 * Builds a read-only report of the device as list rows: hardware, build, display, memory, one
 * external storage volume and battery, one row per topic. onCreate loads the font preferences from
 * utils first. Then get_system_info queries the platform and appends one ActionItem per topic to
 * m_actions. Only after that is the list connected to a SystemInfoAdapter over that same list.
 * Rows are computed once at creation and never refreshed. Back and Up both finish the activity
 * with a slide animation that reverses the one played on entry.
 */
package com.renrero.powertools;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

// ******************************************************************************************
//
// Shows system information like OS, memory and storage usage etc...
//
// ******************************************************************************************
public class SystemInfoActivity extends AppCompatActivity
{
    /**
     * Rows shown on screen, filled once by get_system_info and handed by reference to the adapter.
     * Their order on screen is hardware, device, display, memory, the optional storage row, then
     * battery.
     */
    ArrayList<ActionItem> m_actions;

    /**
     * Icons picked by fixed index in get_system_info: 0 device, 1 screen, 2 hardware, 3 memory, 4
     * battery, 5 sdcard. Reordering this array changes which icon each row gets.
     */
    static final int[] i_icons =
    {
        R.drawable.ic_sys_device,
        R.drawable.ic_sys_screen,
        R.drawable.ic_sys_hardware,
        R.drawable.ic_sys_memory,
        R.drawable.ic_battery,
        R.drawable.ic_sys_sdcard,
    };

    private static final NumberFormat nf = new DecimalFormat ("###.##");

    private ArrayAdapter m_ArrayAdapter;
    private ListView m_ListView;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        // Enter animation *****************************************************************************
        overridePendingTransition (R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        // *********************************************************************************************
        setContentView (R.layout.activity_system_info);
        setTitle ("System Information");
        setupActionBar();

        // The list must exist before get_system_info appends to it.
        m_actions = new ArrayList<>();
        // Get the application preferences
        utils.get_power_tools_prefs();
        // Runs after the preferences load because each row copies utils.i_fontsize and
        // utils.i_font_type when it is built.
        get_system_info();

        m_ListView = (ListView) findViewById (R.id.system_info_list_view);
        // The adapter receives a list that is already filled, so no later notifyDataSetChanged is
        // needed.
        m_ArrayAdapter = new SystemInfoAdapter (this, m_actions);
        m_ListView.setAdapter (m_ArrayAdapter);

    }

    // Enable the up navigation button on the Action Bar
    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled (true);
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent msg)
    {
        // Back is consumed here so the reverse slide animation plays; every other key gets the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Exit animation **************************************************************************
            finish();
            // Called right after finish() so it replaces the default exit transition.
            overridePendingTransition (R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            // *****************************************************************************************
            return true;
        }
        return super.onKeyDown (keyCode, msg);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Exit animation **************************************************************************
                finish();
                overridePendingTransition (R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                // *****************************************************************************************
                return true;
        }
        return super.onOptionsItemSelected (item);
    }

    /**
     * Queries each source synchronously and appends four or five rows; the storage row exists only
     * when a matching directory is found. Every row fills all four text slots, using empty strings
     * where a topic has fewer values, and copies the current font settings.
     */
    void get_system_info()
    {
        String s_text;
        ActionItem action_item;

        // Hardware information
        action_item = new ActionItem();
        action_item.s_display_name = "Manufacture: " + Build.MANUFACTURER;
        action_item.s_name = "Hardware: " + Build.HARDWARE;
        // availableProcessors counts the cores the runtime can use at this moment.
        action_item.s_description = "Processors: " + Runtime.getRuntime().availableProcessors();
        action_item.s_description2 = "Architecture: " + System.getProperty ("os.arch");
        action_item.i_icon = i_icons[2];
        action_item.fontsize = utils.i_fontsize[utils.i_font_size];
        action_item.font_type = utils.i_font_type;
        m_actions.add (action_item);

        // Device information
        action_item = new ActionItem();
        action_item.s_display_name = "Model: " + Build.MODEL + " (" + Build.PRODUCT + ")";
        action_item.s_name = "Device: " + Build.DEVICE;
        action_item.s_description = "OS: " + Build.VERSION.RELEASE + " (" + System.getProperty ("os.version") + ")";
        action_item.s_description2 = "API: " + Build.VERSION.SDK_INT;
        action_item.i_icon = i_icons[0];
        action_item.fontsize = utils.i_fontsize[utils.i_font_size];
        action_item.font_type = utils.i_font_type;
        m_actions.add (action_item);

        // Display information
        action_item = new ActionItem();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics (displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        s_text = "";
        // Only low, medium and high densities get a label. Any other bucket, such as xhdpi, leaves
        // s_text empty, so the row shows just the scale factor.
        switch (displaymetrics.densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:    s_text = " Low"; break;
            case DisplayMetrics.DENSITY_MEDIUM: s_text = " Medium"; break;
            case DisplayMetrics.DENSITY_HIGH:   s_text = " High"; break;
        }
        float xDpi = displaymetrics.xdpi;
        float yDpi = displaymetrics.ydpi;
        action_item.s_display_name = "Display: " + Build.DISPLAY;
        action_item.s_name = "Screen Size: " + width + " x " + height;
        // density is the scale relative to 160 dpi; for example, a 320 dpi screen reports 2.0.
        action_item.s_description = "Density: " +  getResources().getDisplayMetrics().density + s_text;
        action_item.s_description2 = "DPI: " + xDpi + "x " + yDpi + "y";
        action_item.i_icon = i_icons[1];
        action_item.fontsize = utils.i_fontsize[utils.i_font_size];
        action_item.font_type = utils.i_font_type;
        m_actions.add (action_item);

        // Memory information
        action_item = new ActionItem();
        ActivityManager activityManager = (ActivityManager) getSystemService (ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo (mi);
        // MemoryInfo.totalMem exists only from API 16, the first level above
        // ICE_CREAM_SANDWICH_MR1, so older devices show N/A.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) action_item.s_display_name = "Total: " + utils.bytesIntoHumanReadable (mi.totalMem);
        else action_item.s_display_name = "Total: N/A";
        action_item.s_name = "Available: " + utils.bytesIntoHumanReadable (mi.availMem);
        action_item.s_description = "In Low Memory: " + mi.lowMemory;
        action_item.s_description2 = "";
        action_item.i_icon = i_icons[3];
        action_item.fontsize = utils.i_fontsize[utils.i_font_size];
        action_item.font_type = utils.i_font_type;
        m_actions.add (action_item);

        // Storage information - only show the /sdcard
        String[] s_dirs = utils.getStorageDirectories();
        // Scans utils.getStorageDirectories in order and reports only the first path containing
        // "sdcard" in any letter case. The break keeps it to one row, and with no match the
        // storage row is left out.
        if (s_dirs.length > 0)
        {
            for (int i = 0; i < s_dirs.length; i++)
            {
                if (s_dirs[i].toLowerCase().contains ("sdcard"))
                {
                    action_item = new ActionItem();
                    StatFs stat = new StatFs (s_dirs[i]);
                    // getTotalBytes and getAvailableBytes need API 18, the first level above
                    // JELLY_BEAN_MR1.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
                    {
                        action_item.s_display_name = "Total: " + utils.bytesIntoHumanReadable (stat.getTotalBytes());
                        action_item.s_name = "Available: " + utils.bytesIntoHumanReadable (stat.getAvailableBytes());
                    }
                    else
                    {
                        action_item.s_display_name = "Total: N/A";
                        action_item.s_name = "Available: N/A";
                    }
                    action_item.s_description = "";
                    action_item.s_description2 = "";
                    action_item.i_icon = i_icons[5];
                    action_item.fontsize = utils.i_fontsize[utils.i_font_size];
                    action_item.font_type = utils.i_font_type;
                    m_actions.add (action_item);
                    break;
                }
            }
        }

        // Battery information
        Intent batteryStatus = getApplicationContext().registerReceiver (null, new IntentFilter (Intent.ACTION_BATTERY_CHANGED));
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering a null receiver returns the
        // last broadcast intent without subscribing to updates. Its extras supply every battery
        // value below.
        Bundle bundle = batteryStatus.getExtras();
        String tech = bundle.getString(BatteryManager.EXTRA_TECHNOLOGY);
        // Temperature arrives in tenths of a degree Celsius and voltage in millivolts; a missing
        // extra reads as 0.
        int temp = batteryStatus.getIntExtra (BatteryManager.EXTRA_TEMPERATURE, 0);
        int volts = batteryStatus.getIntExtra (BatteryManager.EXTRA_VOLTAGE, 0);
        int health = batteryStatus.getIntExtra (BatteryManager.EXTRA_HEALTH, 0);

        int level = batteryStatus.getIntExtra (BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra (BatteryManager.EXTRA_SCALE, -1);
        // Maps health codes to labels; any code not listed here, such as cold, shows as Unknown.
        if (health == BatteryManager.BATTERY_HEALTH_GOOD) s_text = "Good";
        else if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) s_text = "Over Heat";
        else if (health == BatteryManager.BATTERY_HEALTH_DEAD) s_text = "Dead";
        else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) s_text = "Over Voltage";
        else if (health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) s_text = "Unspecified Failure";
        else s_text = "Unknown";

        // level is relative to scale: level 45 with scale 100 gives 0.45, displayed as 45%.
        float batteryPct = level / (float) scale;
        // The arithmetic is all integer before rounding. A reading of 305 (30.5 °C) becomes 30 by
        // dropping the tenths, then 30*9=270, 270/5=54 and 54+32=86°F.
        int i_temp_f = Math.round ((temp / 10 * 9/5) + 32);

        action_item = new ActionItem();
        action_item.s_display_name = "Technology: " + tech;
        action_item.s_name = "Percent: " + (int) (100 * batteryPct) + "%";
        action_item.s_description = "Health: " + s_text;
        // The \n puts the voltage on a second line inside the same TextView.
        action_item.s_description2 = "Temperature: " + temp / 10 + "\u00B0C/" + i_temp_f + "\u00B0F\nVoltage: " + volts;
        action_item.i_icon = i_icons[4];
        action_item.fontsize = utils.i_fontsize[utils.i_font_size];
        action_item.font_type = utils.i_font_type;
        m_actions.add (action_item);

    }
}
