/*
 * Lists the launchable installed apps so the user can choose which ones to lock. A background task
 * fills m_apps, and each app's checked state and description come from its record in applock.txt.
 * Tapping a row opens EditAppLockActivity for a result, and the extras it returns update that row
 * in place before the list is redrawn. On start the screen also checks usage-stats access through
 * AppOpsManager and prompts for it, and warns trial users that the list is capped. m_apps is
 * filled on a worker thread and is only given to an adapter in onPostExecute.
 */
package com.renrero.powertools;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import java.util.List;

public class AppLockActivity extends AppCompatActivity
{
    static ProgressDialog progress;
    private ListView m_ListView;
    private ArrayAdapter m_ArrayAdapter = null;
    /**
     * Created empty in onCreate, filled by getPackages on the worker thread, and shared by
     * reference with the adapter.
     */
    ArrayList<PInfo> m_apps = null;
    /**
     * Index of the last tapped row, which onActivityResult updates. It stays -1 until a row is
     * tapped.
     */
    int i_selected_app = -1;
    /**
     * i_brightness and b_lcd are outputs of is_app_exists. getInstalledApps reads them right after
     * that call.
     */
    int i_brightness = 0;
    boolean b_lcd = false;
    private final int REQUEST_PHONE_USAGE_PERMISSION = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        setContentView(R.layout.activity_app_lock);
        setTitle("AppLock");

        setupActionBar();

        utils.get_pref_record(false, getApplicationContext());
        m_apps = new ArrayList<PInfo>();
        m_ListView = (ListView) findViewById(R.id.apps_list_view);
        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The position is saved so onActivityResult knows which row to update. Request
                // code 1 is the code onActivityResult checks.
                i_selected_app = position;
                Intent myIntent = new Intent(getApplicationContext(), EditAppLockActivity.class);
                myIntent.putExtra("app_name", m_apps.get(position).appname);
                myIntent.putExtra("package_name", m_apps.get(position).pname);
                startActivityForResult(myIntent, 1);
            }
        });

        // Loading runs in the background, and the list has no adapter until onPostExecute sets
        // one.
        new get_apps_AsyncTask(this).execute("");

        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // Any mode other than MODE_ALLOWED, such as ignored or default, counts as not granted and
        // triggers the permission prompt.
        int mode = appOps.checkOpNoThrow(
                 AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());

        boolean granted = mode == AppOpsManager.MODE_ALLOWED;
        if (!granted)
        {
            check_permissions(Manifest.permission.PACKAGE_USAGE_STATS, REQUEST_PHONE_USAGE_PERMISSION);
        }

        if (!utils.b_full_version )
        {
            String s_str = "This is a trial version.  Not all applications are shown.  Please purchase the upgrade.";
            utils.show_alert_message(this, s_str);
        }

    }

    /**
     * Returns true when perm is already granted or the device is below Android 6.0. Otherwise it
     * shows a dialog or requests the permission at runtime, and returns false. onCreate ignores
     * the result.
     */
    private boolean check_permissions(String perm, int code)
    {
        boolean b_result = false;
        // need to check permission on versions which running Android 6.0 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int i_permission_state = checkSelfPermission(perm);
            if (i_permission_state != PackageManager.PERMISSION_GRANTED)
            {
                // When the system says no rationale is due, a dialog is shown instead. Its Yes
                // button opens the usage access settings screen, where the user grants access by
                // hand.
                if (!shouldShowRequestPermissionRationale(perm))
                {
                    new AlertDialog.Builder(this)
                            .setTitle("Power Tools")
                            .setMessage("You need to allow Usage Stats permissions.  AppLock feature will not work if permission is not granted.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else
                {
                    // The result arrives with this request code, which is
                    // REQUEST_PHONE_USAGE_PERMISSION when called from onCreate.
                    requestPermissions(new String[]{perm}, code);
                }
            } else
            {
                b_result = true;
            }
        } else
        {
            b_result = true;
        }

        return b_result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

            return true;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Set up the action bar, if it is available.
     */
    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void getPackages()
    {
        // Clearing first keeps a reload from adding duplicate rows. After loading, the list is
        // sorted by name.
        if (m_apps != null) m_apps.clear();
        getInstalledApps(false); // false = no system packages
        // The sort is case-insensitive, so "alpha" comes before "Beta".
        Collections.sort(m_apps, new AppComparator());
    }

    public void getInstalledApps(boolean getSysPackages)
    {
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        am.getLauncherLargeIconSize();

        try
        {
            for (int i = 0; i < packs.size(); i++)
            {
                PackageInfo p = packs.get(i);
                // Packages with no versionName are skipped unless getSysPackages is true.
                if (!getSysPackages && (p.versionName == null))
                {
                    continue;
                }
                PInfo newInfo = new PInfo();
                if (newInfo != null)
                {
                    // b_lcd is reset before is_app_exists, which sets b_lcd and i_brightness from
                    // the matching record. That is why the b_lcd check below must come after the
                    // call.
                    b_lcd = false;
                    newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
                    newInfo.pname = p.packageName;
                    // The font size is looked up in the utils.i_fontsize table, indexed by
                    // utils.i_font_size.
                    newInfo.fontsize =  utils.i_fontsize[utils.i_font_size];
                    newInfo.checked = is_app_exists(p.packageName);
                    newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());
                    newInfo.font_type = utils.i_font_type;
                    newInfo.icon_size = 96;
                    if (b_lcd)
                    {
                        // Brightness is stored on a 0 to 255 scale. For example, 128 gives 128 /
                        // 255 * 100 = 50.19, which is cast to 50%.
                        newInfo.descr = "LCD Brightness: " + (int)(i_brightness / 255f * 100) + "%";
                    }
                    else
                    {
                        newInfo.descr = p.packageName;
                    }

                    if (p.packageName != null && !p.packageName.isEmpty())
                    {
                        // trial version only looks at the first packages
                        if (!utils.b_full_version)
                        {
                            // i counts every installed package, including skipped ones. In trial
                            // mode only packages at positions 0 to 30 of the installed list can be
                            // added, and the first qualifying package past that ends the loop.
                            if (i > 30) { break; }
                        }

                        // Only packages with a launcher entry get a row. The others are built and
                        // then dropped.
                        Intent app = getPackageManager().getLaunchIntentForPackage(p.packageName);
                        if (app != null)
                        {
                            m_apps.add(newInfo);
                        }

                    }
                }
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Finds the record for app in applock.txt and returns its stored lock flag. It also sets b_lcd
     * and i_brightness from that record. Fields are separated by "::", with the flag, brightness
     * and LCD flag in fields 2, 3 and 4. Reading stops at end of file or at the first empty line.
     * On any error, such as a missing file, a short record or a bad number, it returns what was
     * set so far, which is false if nothing matched.
     */
    private boolean is_app_exists(String app)
    {
        String s_line;
        String inName = utils.s_app_folder_path + "/applock.txt";
        boolean  b_result = false;

        File infile = new File(inName);
        b_lcd = false;

        try
        {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            s_line = in.readLine();
            while (s_line != null && !s_line.isEmpty())
            {
                // Matching on app plus "::" keeps "com.a" from matching a record for "com.ab".
                if (s_line.startsWith(app + "::"))
                {
                    String[] rec = s_line.split("::");
                    if (rec.length > 0)
                    {
                        b_result =  Boolean.parseBoolean(rec[2]);
                        i_brightness = Integer.parseInt(rec[3]);
                        b_lcd = Boolean.parseBoolean(rec[4]);
                    }
                    // The first matching record wins, and later lines are not read.
                    break;
                }
                s_line = in.readLine();
            }
            in.close();
        }
        catch (Exception e)
        {

        }

        return  b_result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help_prefs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays true for Up and help. The settings case runs on into default and takes the result
        // of super.
        boolean b_result = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Up button closes this screen.
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                break;
            }
            case R.id.action_help:
            {
                // show help dialog
                new AlertDialog.Builder(this)
                        .setTitle("AppLock Help")
                        .setMessage("This screen shows all the installed applications on the device.\n\n\u25ba Touch an application to lock and unlock.\n\n\u25ba You must assign a Passcode.  Select the Settings icon on the Toolbar.\n\n\u25ba Important: If you select Cancel, All Apps or Recent key in the Passcode screen then the application will be visible in the Recent list.  The application screen will be visible to the user.")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                    }
                                }
                        ).create().show();
                break;
            }
            case R.id.action_settings:
            {
                // show set password activity, then fall through to the default handling
                Intent myIntent = new Intent(getApplicationContext(), PasswordActivity.class);
                startActivity(myIntent);
            }
            default:
                b_result =  super.onOptionsItemSelected(item);
        }

        return  b_result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 is the edit screen started by a row tap. The list is redrawn even when no
        // data comes back.
        if (requestCode == 1)
        {
            if (data != null)
            {
                try
                {
                    if (data.getBooleanExtra("new", false))
                    {
                        // app added to list
                        boolean b_lcd = data.getBooleanExtra("lcd", false);
                        // A local b_lcd hides the field here. Brightness comes back on the 0 to
                        // 255 scale and is shown as a percentage, as in getInstalledApps.
                        int lcd_brightness = data.getIntExtra("lcd_brightness", 0);
                        String s_desc = " ";
                        if (b_lcd)
                        {
                            s_desc = "LCD Brightness: " + (int)(lcd_brightness / 255f * 100) + "%";
                        }
                        m_apps.get(i_selected_app).setChecked(true);
                        m_apps.get(i_selected_app).setDescription(s_desc);
                    }
                    else
                    if (data.getBooleanExtra("removed", false))
                    {
                        // app removed from list
                        m_apps.get(i_selected_app).setChecked(false);
                        m_apps.get(i_selected_app).setDescription("");
                    }
                }
                catch (Exception e)
                {
                    // If updating the row fails, for example because i_selected_app is still -1,
                    // the whole list is reloaded in the background instead.
                    new get_apps_AsyncTask(this).execute("");
                    e.getMessage();
                }
            }

            // Redraws the visible rows so the checked state and description changed in m_apps
            // appear. The adapter holds this same list.
            m_ListView.invalidateViews();
        }
    }

    /**
     * Orders apps by name, ignoring case.
     */
    class AppComparator implements Comparator<PInfo>
    {
        public int compare(PInfo app1, PInfo app2)
        {
            return app1.appname.compareToIgnoreCase(app2.appname);
        }
    }

    /**
     * Loads apps off the UI thread. onPreExecute shows a spinner that cannot be cancelled,
     * doInBackground rebuilds m_apps, and onPostExecute dismisses the spinner and attaches a new
     * AppAdapter over m_apps.
     */
    private class get_apps_AsyncTask extends AsyncTask<String, Void, String>
    {
        ProgressDialog pd;
        private Context _context;

        public get_apps_AsyncTask(Context context)
        {
            this._context = context;
        }

        @Override
        protected String doInBackground(String... params)
        {
            // getPackages changes m_apps on the worker thread. The list is not shown until
            // onPostExecute runs.
            getPackages();
            return ("ok");
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pd = new ProgressDialog(_context);
            pd.setTitle("Querying Applications");
            pd.setMessage("Please wait...");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        }

        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                if (pd.isShowing())
                {
                    pd.dismiss();
                }

                // A new adapter is created on every load, and it wraps the same m_apps list that
                // the activity later updates in place.
                m_ArrayAdapter = new AppAdapter(AppLockActivity.this, m_apps);
                m_ListView.setAdapter(m_ArrayAdapter);
            } catch (Exception e)
            {
            }
        }
    }

}
