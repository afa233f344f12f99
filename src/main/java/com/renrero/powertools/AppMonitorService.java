/*
 * Watches which app is in the foreground and, when it is marked as locked in applock.txt, sends
 * the user to a passcode screen. onStartCommand reacts to screen on/off extras, passcode-screen
 * results and plain starts by stopping and restarting a Timer that runs Task every 1200 ms. Task
 * reads the foreground package and checks it against the cached protected list, then against the
 * file entry for that package. On a match it sets b_paused, may force a set screen brightness, and
 * launches PromptPasswordActivity or KeypadActivity. Static fields carry the pause flag, last
 * prompted app and saved brightness between the timer thread and service calls.
 */
package com.renrero.powertools;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class AppMonitorService extends Service {
    /**
     * Set to the service in onCreate. The timer thread uses it for settings access and activity
     * launches.
     */
    static Context g_context;
	static Dialog callrecorder_dialog = null;

	/**
	 * Replaced on every timer start, because a cancelled Timer cannot schedule again.
	 */
	static Timer timer;
    static TimerTask mytask;
	/**
	 * True from the moment Task launches a passcode screen until the next onStartCommand or timer
	 * start. While it is set, Task skips all checks.
	 */
	static boolean b_paused=false;
    static boolean b_lcd=false;

	/**
	 * Package that was last prompted for. It stops the same app from being prompted again on every
	 * tick, and each start_stop_time call clears it.
	 */
	static String s_last_running_app="";
	/**
	 * Brightness read from the locked app's entry, applied only when b_lcd is true.
	 */
	static int i_brightness=0;
	/**
	 * -1 means no brightness is saved, and revert_lcd writes settings back only when this is not
	 * -1.
	 */
	static int i_old_lcd_level=-1;
    static int i_old_lcd_mode=-1;
    /**
     * Full applock.txt lines whose third field parses as true, rebuilt on each timer start.
     */
    static List<String> s_protected_apps = new ArrayList<>();

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so the service runs only through startService intents.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		utils.write_log("AppMonitor Service created.");
		g_context=this;
		callrecorder_dialog = new Dialog(g_context);
		timer = new Timer();
		mytask = new Task();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		utils.write_log("AppMonitor onStartCommand called.");
		try {
			// A null intent, as delivered on a sticky restart, makes this throw, and the catch
			// below returns straight away.
			boolean screen_on = intent.getBooleanExtra("screen_on", false);
			boolean screen_off = intent.getBooleanExtra("screen_off", false);
			// handle screen on/off
			if (screen_on) {
				utils.write_log("AppMonitor onStartCommand called.  screen on. start timer");
				b_paused = false;
				// Stopping before starting keeps only one monitoring Timer alive. A cancelled
				// Timer cannot be reused, so the start branch builds a new one. As in the normal
				// start, it starts only when app lock is enabled and a passcode is set.
				start_stop_time(false);
				if (PasswordActivity.b_enable_app_lock && !utils.s_passcode.isEmpty())
					start_stop_time(true);

				return START_STICKY;
			}
			if (screen_off) {
				utils.write_log("AppMonitor onStartCommand called. screen off. stopping timer");
				// On screen off with a prompt pending, brightness is restored and the home screen
				// is opened, so the locked app is not left showing.
				start_stop_time(false);
				if (b_paused) {
					b_paused = false;
					revert_lcd();
					try {
						Intent i = new Intent();
						i.setAction(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_HOME);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} catch (Exception e) {
					}
				}
				return START_STICKY;
			}

		} catch (Exception ex) {
			return START_STICKY;
		}
		// check if we are paused
		if (b_paused == true) {
			// check if time to stop waiting
			b_paused = false;
			// Reached when a passcode screen reports back. b_paused was just cleared so Task
			// resumes checking. s_last_running_app stays set, so the same app is not prompted
			// again until another app comes to the front.
			if (intent != null) {
				boolean cancel = intent.getBooleanExtra("passcode_cancel", false);
				boolean redraw = intent.getBooleanExtra("passcode_redraw", false);

				if (redraw) {
					Intent dialogIntent = new Intent(g_context, PromptPasswordActivity.class);
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					dialogIntent.putExtra("verify_passcode", true);
					dialogIntent.putExtra("app_name", s_last_running_app);
					g_context.startActivity(dialogIntent);
				} else
				if (cancel) {
					revert_lcd();
					try {
						Intent i = new Intent();
						i.setAction(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_HOME);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} catch (Exception e1) {
					}
				}
			}
			} else {
			try {

				// A plain start reloads preferences, then restarts the timer only if app lock is
				// on and a passcode is set.
				utils.get_pref_record(false, this);
				PasswordActivity.get_prefs(false);
				if (PasswordActivity.b_enable_app_lock && !utils.s_passcode.isEmpty()) {
					utils.write_log("AppMonitor: set timer ON");
					start_stop_time(false);
					start_stop_time(true);
				} else {
					utils.write_log("AppMonitor: set timer OFF");
					start_stop_time(false);
				}
			} catch (Exception ex) {
				utils.write_log("AppMonitor onStartCommand Err: " + ex.getMessage());
			}
		}
		return START_STICKY;

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
	}
	private void start_stop_time(boolean start)
	{
		try {
			// Clearing this makes the first tick after any start or stop check the current
			// foreground app afresh.
			s_last_running_app="";
			if (start) {
				utils.write_log("timer on");
				// Rebuilds s_protected_apps from the file before the first tick. The first run
				// comes 1200 ms after scheduling, and later runs follow every 1200 ms.
				is_app_in_locked_db("", true);
				timer = new Timer();
				mytask = new Task();
				// start monitoring running apps for locked app
				timer.scheduleAtFixedRate(mytask, 1200, 1200);
				b_paused = false;

			} else {
				utils.write_log("timer off");
				// After cancel the Timer is dead; purge drops its cancelled tasks, and only the
				// start branch makes a new one.
				timer.cancel();
				timer.purge();
				mytask = null;
			}

		}
		catch (Exception ex)
		{
			ex.getMessage();
			utils.write_log("AppMonitor: start_stop_time() ERR: "+ex.getMessage());
		}
	}
	void revert_lcd()
	{
        // The -1 guard makes repeated calls restore settings once. The marker is reset even when
        // the writes throw.
        if (i_old_lcd_level != -1) {
            try {
                android.provider.Settings.System.putInt(g_context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, i_old_lcd_mode);

                android.provider.Settings.System.putInt(g_context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, i_old_lcd_level);
            } catch (Exception e) {
            }
            i_old_lcd_level = -1;
        }
	}
    /**
     * Shows the shared dialog with the two strings as title and description. Either button
     * dismisses it and schedules mytask once, 2000 ms later, on the current timer. Nothing happens
     * while the dialog is already showing.
     */
    void prompt_user_for_password(String name, String number) {
        if (!callrecorder_dialog.isShowing()) {
            callrecorder_dialog.setContentView(R.layout.layout_intent_record_call);
            callrecorder_dialog.setTitle("Power Tools");
            // TYPE_SYSTEM_ALERT lets a dialog created from a Service context appear over other
            // apps.
            callrecorder_dialog.getWindow().setType(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            TextView txt = (TextView) callrecorder_dialog.findViewById(R.id.txt_msg_title);
            txt.setText(name);
            TextView descr = (TextView) callrecorder_dialog.findViewById(R.id.txt_msg_descr);
            descr.setText(number);
            //if button is clicked, close the custom dialog
            Button dialogButton = (Button) callrecorder_dialog.findViewById(R.id.but_ok);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callrecorder_dialog.dismiss();

                    timer.schedule(mytask, 2000);
                }
            });

            //if button is clicked, close the custom dialog
            Button dialogViewButton = (Button) callrecorder_dialog.findViewById(R.id.but_cancel);

            dialogViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callrecorder_dialog.dismiss();
                    timer.schedule(mytask, 2000);
                }
            });
            callrecorder_dialog.show();
        }
    }
	/**
	 * Runs on the Timer's background thread and reads and writes the same static fields as the
	 * service methods.
	 */
	class Task extends TimerTask {

		@Override
		public void run() {

			if (!b_paused) {
				String foreground_app="";
				// API 21 and up reads usage stats; older releases read the top activity of the
				// first running task.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					foreground_app=getForegroundTask();

				} else {
					try {
						foreground_app = ((ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName();
					} catch (Exception ex) {
						foreground_app = "";
					}
				}

				if (!foreground_app.isEmpty()) {
					// The cached prefix check runs first, and only a hit leads to re-reading the
					// file. That re-read also loads i_brightness and b_lcd. For example, with last
					// app "", foreground "com.a.b" and cached line "com.a.b::x::true::80::true",
					// the file lookup returns true and the prompt is shown.
					if (!s_last_running_app.equals(foreground_app) && is_app_protected(foreground_app)) {
						if (is_app_in_locked_db(foreground_app, false)) {

							b_paused = true;
							s_last_running_app = foreground_app;
							// The current level and mode are saved before manual mode and
							// i_brightness are forced. If reading the level throws, earlier saved
							// values are kept.
							if (b_lcd) {
								try {
									i_old_lcd_level = android.provider.Settings.System.getInt(g_context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
									i_old_lcd_mode = android.provider.Settings.System.getInt(g_context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
								} catch (Settings.SettingNotFoundException e) {
								}
								try {
									android.provider.Settings.System.putInt(g_context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
									android.provider.Settings.System.putInt(g_context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, i_brightness);
								} catch (Exception e) {
								}
							} else {
								revert_lcd();
								i_old_lcd_level = -1;
							}

							// show password input dialog
							Intent dialogIntent;
							// Type 0 opens the text prompt; any other value opens the keypad.
							if (PasswordActivity.i_passcode_type==0)
								dialogIntent = new Intent(g_context, PromptPasswordActivity.class);
                            else
                                dialogIntent = new Intent(g_context, KeypadActivity.class);
							dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							dialogIntent.putExtra("verify_passcode", true);
							dialogIntent.putExtra("app_name", foreground_app);
							g_context.startActivity(dialogIntent);
						}
					} else if (!s_last_running_app.isEmpty() && !s_last_running_app.equals(foreground_app)) {
						// a different app came to the front, restore the brightness
						s_last_running_app = foreground_app;
						revert_lcd();
					}
				}
			}
		}
	}
    /**
     * Returns the package with the latest lastTimeUsed among daily stats from the last 1,000,000
     * ms (16 min 40 s). It returns "NULL" when no stats come back.
     */
    private String getForegroundTask() {
        String currentApp = "NULL";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,  time - 1000 * 1000, time);
            if (appList != null && appList.size() > 0) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    // Entries with equal timestamps overwrite each other, so the later one in the
                    // list wins.
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }
        } else {
            ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
            currentApp = tasks.get(0).processName;
        }

        return currentApp;
    }

    // lines of applock.txt are "package::...::locked::brightness::lcd" entries separated by "::"
    private boolean is_app_in_locked_db(String foreground_app,boolean b_reload)
    {
        // With b_reload true the file rebuilds s_protected_apps. Otherwise it finds the first line
        // beginning with foreground_app followed by "::".
        String inName=utils.s_app_folder_path+"/applock.txt";
        boolean b_found=false;

        File infile = new File(inName);
        String[] items;
        BufferedReader in=null;
        if (b_reload)
            s_protected_apps.clear();

        try {
            InputStream instream = new FileInputStream(infile);
            in=new BufferedReader(new InputStreamReader(instream));
            String curline = in.readLine();
            // Reading stops at end of file or at the first empty line.
            while ((curline != null) && !curline.isEmpty()) {
                if (b_reload) {
                    // A line with fewer than three fields throws here, and the catch ends the
                    // reload with a partial list.
                    if (Boolean.parseBoolean(curline.split("::")[2]))
                        s_protected_apps.add(curline);
                }
                else if (curline.startsWith(foreground_app+"::")) {
                    items = curline.split("::");
                    // For "com.x::a::true::80::true" this gives found true, brightness 80 and
                    // b_lcd true. A four-field line leaves b_lcd false.
                    if (items.length>0)
                    {
                        b_found=Boolean.parseBoolean(items[2]);
                        i_brightness=Integer.parseInt(items[3]);
                        b_lcd=items.length>4 && Boolean.parseBoolean(items[4]);
                    }
                    break;
                }
                curline = in.readLine();
            }
        }
        catch (Exception e)
        {
            // file not found or something
        }
        finally
        {
            try { if (in!=null) in.close(); } catch (Exception e) { }
        }
        // False when the file is missing, no line matches or parsing throws before the flag is
        // set.
        return b_found;
    }
    /**
     * True when any cached locked line starts with the given package name; an empty list gives
     * false.
     */
    boolean is_app_protected(String foreground_app){
        for (int idx=0;idx<s_protected_apps.size();idx++)
        {
            if (s_protected_apps.get(idx).startsWith(foreground_app))
                return true;
        }

        return false;
    }
}
