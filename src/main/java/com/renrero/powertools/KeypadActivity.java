/*
 * Shows a four-digit passcode keypad that works in a mode chosen by intent extras: unlocking at
 * startup, unlocking before another app is launched, or setting a passcode. When no mode extra is
 * set, the current passcode is asked for first and the keypad then switches to setting a new one.
 * onCreate reads the extras and then has KeypadActivityPermissionsDispatcher check the overlay
 * permission; once it is held, add_overlay places a strip window across the top of the screen.
 * Each digit press goes through DoImageClick, which appends to userEntered, fills a status dot
 * and, 100 ms later, calls verify_passcode to act on a full entry. The b_busy flag is shared by
 * the press, delete and error-flash paths, so input is ignored while a press or a red error flash
 * is in progress.
 */
package com.renrero.powertools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class KeypadActivity extends AppCompatActivity
{
    /**
     * Set to the activity itself in onCreate; verify_passcode uses it to reach the package manager
     * and start the app named by s_app_name.
     */
    Context appContext;
    /**
     * Digits typed so far; its length picks the status dot set_status changes, and verify_passcode
     * clears it once it reaches PIN_LENGTH unless the entry closes the activity.
     */
    String userEntered = "";
    /**
     * Pressed key and its original image, kept in fields so the delayed runnable in DoImageClick
     * can restore them; b_busy stops a second press from overwriting them first.
     */
    ImageView img_view;
    ImageView img_status;
    Drawable img_drawable;
    /**
     * First entry of a new passcode: empty means the next full entry is the first one, non-empty
     * means it is the confirmation.
     */
    String verifyCode = "";
    /**
     * Comes from the new_passcode extra, and is also switched on when the current passcode is
     * entered with neither startup nor unlock mode set.
     */
    boolean b_new_passcode = false;
    /**
     * Unlock mode from the verify_passcode extra: a correct entry launches s_app_name, and a
     * cancel restarts the monitoring services.
     */
    boolean b_auth_user = false;
    /**
     * Startup mode: a correct entry sets utils.b_authenticated, while cancelling or leaving
     * returns passcode_cancel to the caller.
     */
    boolean b_pt_startup = false;
    /**
     * Package name handed to getLaunchIntentForPackage after a correct entry in unlock mode.
     */
    String s_app_name = "";
    WindowManager manager;
    /**
     * Overlay strip view; each removal path sets it to null, and later paths check for null so
     * they skip a view already removed.
     */
    customViewGroup custom_view;
    /**
     * An entry is only checked when it has exactly this many digits; set_status and reset_status
     * handle four dots.
     */
    final int PIN_LENGTH = 4;
    /**
     * Set while a key flash or error flash is pending; presses and deletes are ignored until it
     * clears.
     */
    boolean b_busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_new_keypad);

        userEntered = "";
        appContext = this;

        utils.get_pref_record(false, this);
        PasswordActivity.get_prefs(false);

        setTitle("Enter Your Passcode");	            //-- Set Screen Title --//

        // With no extras, every flag stays false and s_app_name empty, so the keypad asks for the
        // current passcode and then for a new one.
        Bundle extras = getIntent().getExtras();        //-- Get extras passed in --//
        if(extras != null)
        {
            b_auth_user = extras.getBoolean("verify_passcode", false);
            b_new_passcode = extras.getBoolean("new_passcode", false);
            b_pt_startup = extras.getBoolean("pt_startup", false);
            s_app_name = extras.getString("app_name", "");
        }

        // Runs last, once the layout and flags are in place, because add_overlay shows a toast
        // based on b_new_passcode and the denial path reads the mode flags.
        KeypadActivityPermissionsDispatcher.CheckSystemWindowPermissionWithCheck(this);
    }

    @SuppressLint("NewApi")
    void add_overlay()
    {
        try
        {
            manager = (WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);
            WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();

            // A system window type that sits above ordinary app windows; adding it requires the
            // overlay permission.
            localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

            localLayoutParams.gravity = Gravity.TOP;
            // NOT_FOCUSABLE leaves key input with the keypad, NOT_TOUCH_MODAL lets touches outside
            // the strip reach the windows below, and LAYOUT_IN_SCREEN lets the strip start at the
            // very top of the screen.
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            // Draws over status bar
            localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            // 50 scaled pixels converted to pixels, e.g. 150 px when scaledDensity is 3.0.
            localLayoutParams.height = (int) (50 * getResources().getDisplayMetrics().scaledDensity);
            localLayoutParams.format = PixelFormat.TRANSPARENT;

            custom_view = new customViewGroup(this);
            if(custom_view != null)
                manager.addView(custom_view, localLayoutParams);

            // Reached only after addView succeeds, so the prompt appears only once the strip is in
            // place.
            if(b_new_passcode)
                Toast.makeText(getApplicationContext(), "Enter a new Passcode", Toast.LENGTH_SHORT).show();
        }
        catch(Exception e)
        {
            // Any failure while creating or adding the window ends up here; the keypad stays open
            // without the strip.
            utils.show_alert_message(this,"android.permission.SYSTEM_ALERT_WINDOW is not granted for Power Tools.  Run the Settings application and then give the permission to Power Tools.");
        }
    }

    /**
     * Called by the dispatcher once the permission is held, either at start or after the user
     * returns from the settings screen.
     */
    @NeedsPermission(Manifest.permission.SYSTEM_ALERT_WINDOW)
    void CheckSystemWindowPermission()
    {
        add_overlay();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults)
    {
        // The overlay permission is granted on a settings screen whose result arrives through
        // onActivityResult, not here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is passed on; the dispatcher acts only on its own code and ignores
        // the rest.
        KeypadActivityPermissionsDispatcher.onActivityResult(this, requestCode);
    }

    /**
     * Denial ends the keypad, so it is never shown without its overlay. In startup or unlock mode
     * it ends as a cancel, as the keypad may already be paused by the settings screen.
     */
    @OnPermissionDenied(Manifest.permission.SYSTEM_ALERT_WINDOW)
    void showDeniedForPhone()
    {
        Toast.makeText(this, "System Alert Window permission denied.", Toast.LENGTH_SHORT).show();
        if(b_pt_startup || b_auth_user)
            DoCancelClick(null);
        else
            finish();
    }

    @OnShowRationale(Manifest.permission.SYSTEM_ALERT_WINDOW)
    void showRationaleForPhone(final PermissionRequest request)
    {
        SweetAlertDialog dlg = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        // Confirming opens the overlay settings page through request.proceed; cancelling calls
        // request.cancel, which ends in showDeniedForPhone.
        dlg.setTitleText("System Alert Window Permission").setContentText("Power Tools need access to System Alert Window.").setConfirmText("OK").setCancelText("Cancel").showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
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
                }).show();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The strip is removed whenever the keypad is paused and set to null, so a later cancel or
        // success does not remove it again.
        if(custom_view != null)
        {
            if(manager != null)
            {
                manager.removeView(custom_view);
                custom_view = null;
            }
        }

        // The overlay settings screen opened for the permission pauses the keypad, which stays
        // for its result; the dispatcher then sets up the overlay or closes it as denied.
        if(!isFinishing() && !PermissionUtils.hasSelfPermissions(this, Manifest.permission.SYSTEM_ALERT_WINDOW) && !Settings.canDrawOverlays(this))
            return;

        // In startup mode, leaving the keypad counts as a cancel: the caller gets passcode_cancel
        // and the keypad closes.
        if(b_pt_startup)
        {
            Intent intent = new Intent();
            intent.putExtra("passcode_cancel", true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        else if(b_auth_user)
        {
            // In unlock mode, AppMonitorService gets passcode_cancel and ptService gets screen_on
            // after 200 ms, while finishAffinity closes this activity and the ones below it in the
            // task at once.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent intent = new Intent(getApplicationContext(), AppMonitorService.class);
                    intent.putExtra("passcode_cancel", true);
                    startService(intent);

                    Intent i = new Intent(getApplicationContext(), ptService.class);
                    i.putExtra("screen_on", true);
                    startService(i);
                }
            }, 200);

            finishAffinity();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Left empty, so the back key does nothing; the keypad closes only through cancel, a correct
     * entry or being paused.
     */
    @Override
    public void onBackPressed()
    {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding items, so the options menu has nothing in it.
        return true;
    }

    private void full_screen()
    {
        // Posted so it runs after the current message, once the window's decor view exists;
        // SYSTEM_UI_FLAG_FULLSCREEN hides the status bar.
        Handler h = new Handler();
        h.post(new Runnable()
        {
            @Override
            public void run()
            {
                View decorView = getWindow().getDecorView();
                if(decorView != null)
                {
                    int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }
        });
    }

    /**
     * The view argument is never read, which is why showDeniedForPhone can pass null.
     */
    public void DoCancelClick(View v)
    {
        if(manager != null)
        {
            if(custom_view != null)
                manager.removeView(custom_view);
        }

        custom_view = null;

        // Unlock mode ends the same way as in onPause: a delayed restart of both services and
        // finishAffinity.
        if(b_auth_user)
        {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent intent = new Intent(getApplicationContext(), AppMonitorService.class);
                    intent.putExtra("passcode_cancel", true);
                    startService(intent);

                    Intent i = new Intent(getApplicationContext(), ptService.class);
                    i.putExtra("screen_on", true);
                    startService(i);
                }
            }, 200);

            b_auth_user = false;
            finishAffinity();
        }
        else
        {
            // Startup and passcode-setting modes both return passcode_cancel to the caller.
            Intent intent = new Intent();
            intent.putExtra("passcode_cancel", true);
            setResult(Activity.RESULT_OK, intent);
            b_auth_user = false;

            finish();
        }
    }

    public void DoDeleteClick(View v)
    {
        // Ignored while busy, so it cannot change the entry before a pending verify_passcode runs.
        // set_status(false) runs before the digit is removed, so for "12" it empties status_2 and
        // the entry becomes "1".
        if(userEntered.length() > 0 && !b_busy)
        {
            set_status(false);
            userEntered = userEntered.substring(0, userEntered.length() - 1);
        }
    }

    public void DoImageClick(View v)
    {
        // One press at a time: b_busy stays set until the 100 ms runnable restores the key image.
        if(!b_busy)
        {
            b_busy = true;
            // The clicked id both finds the image to flash and picks the digit; an id missing from
            // the switch still flashes and runs verify_passcode without adding a digit.
            img_view = (ImageView) findViewById(v.getId());
            if(img_view != null)
            {
                img_drawable = img_view.getDrawable();
                img_view.setImageResource(R.drawable.white_circle_selected);

                switch(v.getId())
                {
                    case R.id.but_1:
                    {
                        userEntered += "1";
                        break;
                    }
                    case R.id.but_2:
                    {
                        userEntered += "2";
                        break;
                    }
                    case R.id.but_3:
                    {
                        userEntered += "3";
                        break;
                    }
                    case R.id.but_4:
                    {
                        userEntered += "4";
                        break;
                    }
                    case R.id.but_5:
                    {
                        userEntered += "5";
                        break;
                    }
                    case R.id.but_6:
                    {
                        userEntered += "6";
                        break;
                    }
                    case R.id.but_7:
                    {
                        userEntered += "7";
                        break;
                    }
                    case R.id.but_8:
                    {
                        userEntered += "8";
                        break;
                    }
                    case R.id.but_9:
                    {
                        userEntered += "9";
                        break;
                    }
                    case R.id.but_0:
                    {
                        userEntered += "0";
                        break;
                    }
                }

                // Runs after the append, so the first digit fills status_1 and the fourth fills
                // status_4.
                set_status(true);

                final Handler handler = new Handler();
                Runnable r = new Runnable()
                {
                    public void run()
                    {
                        img_view.setImageDrawable(img_drawable);
                        // b_busy is cleared before verify_passcode because a wrong entry sets it
                        // again through set_background for the error flash.
                        b_busy = false;
                        verify_passcode();
                    }
                };

                handler.postDelayed(r, 100);
            }
        }
    }

    void set_status(boolean on)
    {
        img_status = null;

        // Lengths 0 and above 4 match no case, so no dot changes.
        switch(userEntered.length())
        {
            case 1:
            {
                img_status = (ImageView)findViewById(R.id.status_1);
                break;
            }

            case 2:
            {
                img_status = (ImageView)findViewById(R.id.status_2);
                break;
            }

            case 3:
            {
                img_status = (ImageView)findViewById(R.id.status_3);
                break;
            }

            case 4:
            {
                img_status = (ImageView)findViewById(R.id.status_4);
                break;
            }
        }

        if(img_status != null)
        {
            if(on)
                img_status.setImageResource(R.drawable.white_circle_small_full);
            else
                img_status.setImageResource(R.drawable.white_circle_small);
        }
    }

    /**
     * Does nothing until the entry reaches PIN_LENGTH. Returns true only when the stored passcode
     * unlocks startup or unlock mode.
     */
    boolean verify_passcode()
    {
        boolean b_ret = false;

        if(userEntered.length() == PIN_LENGTH)
        {
            if(b_new_passcode)
            {
                // Confirmation step. On a mismatch verifyCode is kept, so for example "1234" then
                // "1243" flashes red, and a later "1234" is still accepted against the first
                // entry.
                if(!verifyCode.isEmpty())
                {
                    if(verifyCode.equals(userEntered))
                    {
                        // The confirmed code goes into utils.s_passcode before the record call
                        // with true, and the caller gets passcode_set.
                        utils.s_passcode = userEntered;
                        utils.get_pref_record(true, getApplicationContext());

                        Intent intent = new Intent();
                        intent.putExtra("passcode_set", true);
                        setResult(Activity.RESULT_OK, intent);

                        Toast.makeText(getApplicationContext(), "Passcode set.", Toast.LENGTH_SHORT).show();

                        if(manager != null)
                        {
                            if (custom_view != null)
                                manager.removeView(custom_view);
                        }

                        custom_view = null;

                        finish();
                    }
                    else
                    {
                        set_background(true);
                        reset_status();
                        userEntered = "";
                    }
                }
                else
                {
                    // First entry: kept as verifyCode and the dots are cleared so the same code
                    // can be typed again.
                    verifyCode = userEntered;
                    reset_status();
                    userEntered = "";
                    Toast.makeText(getApplicationContext(), "Verify your Passcode", Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                b_ret = false;
                if(userEntered.equals(utils.s_passcode))
                {
                    // Startup mode is checked before unlock mode, so if both extras are set,
                    // startup wins.
                    if(b_pt_startup)
                    {
                        utils.b_authenticated = true;
                        if(manager != null)
                        {
                            if(custom_view != null)
                                manager.removeView(custom_view);
                        }

                        custom_view = null;
                        b_ret = true;
                        finish();
                    }
                    else if(b_auth_user)
                    {
                        startService(new Intent(getApplicationContext(), AppMonitorService.class));

                        try
                        {
                            // Any exception while looking up or starting the app is ignored, and
                            // the keypad still closes.
                            Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(s_app_name);
                            appContext.startActivity(launchIntent);
                        }
                        catch(Exception e)
                        {
                            ;
                        }

                        b_auth_user = false;

                        if(manager != null)
                        {
                            if (custom_view != null)
                                manager.removeView(custom_view);
                        }

                        custom_view = null;
                        b_ret = true;
                        finishAffinity();
                    }
                    else
                    {
                        // With no mode set, the correct current passcode starts the new-passcode
                        // flow with verifyCode cleared.
                        b_new_passcode = true;
                        verifyCode = "";
                        reset_status();
                        userEntered = "";
                        Toast.makeText(getApplicationContext(), "Enter a new Passcode", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // Wrong passcode: the screen flashes red and the entry starts over.
                    set_background(true);
                    reset_status();
                    userEntered = "";
                }
            }
        }

        return b_ret;
    }

    void set_background(boolean error)
    {
        // Sets b_busy first; with error true, the layout turns red and after 200 ms goes back to
        // black, when b_busy is cleared, so keys are ignored during the flash.
        b_busy = true;
        final LinearLayout layout = (LinearLayout)findViewById(R.id.rlayout_keypad);
        if(layout != null)
        {
            if(error)
            {
                layout.setBackgroundColor(Color.RED);

                final Handler handler = new Handler();
                Runnable r = new Runnable()
                {
                    public void run()
                    {
                        layout.setBackgroundColor(Color.BLACK);
                        b_busy = false;
                    }
                };

                handler.postDelayed(r, 200);
            }
        }
    }

    void reset_status()
    {
        // Empties all four dots; called every time userEntered is cleared after a full entry.
        ImageView img_1 = (ImageView)findViewById(R.id.status_1);
        ImageView img_2 = (ImageView)findViewById(R.id.status_2);
        ImageView img_3 = (ImageView)findViewById(R.id.status_3);
        ImageView img_4 = (ImageView)findViewById(R.id.status_4);

        img_1.setImageResource(R.drawable.white_circle_small);
        img_2.setImageResource(R.drawable.white_circle_small);
        img_3.setImageResource(R.drawable.white_circle_small);
        img_4.setImageResource(R.drawable.white_circle_small);
    }
}
