package com.renrero.powertools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.RuntimePermissions;

/**
 * The password twin of KeypadActivity: the same extras ("new_passcode", "verify_passcode" with
 * "app_name", "pt_startup") and results ("passcode_set", "passcode_cancel"), with a typed password
 * in place of the PIN pad.
 */
@RuntimePermissions
public class PromptPasswordActivity extends AppCompatActivity
{
    String verifyCode = "";
    boolean b_new_passcode = false;
    boolean b_auth_user = false;
    boolean b_pt_startup = false;
    String s_app_name = "";
    WindowManager manager;
    customViewGroup custom_view;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_prompt_password);

        utils.get_pref_record(false, this);
        PasswordActivity.get_prefs(false);

        setTitle("Enter Your Passcode");

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            b_auth_user = extras.getBoolean("verify_passcode", false);
            b_new_passcode = extras.getBoolean("new_passcode", false);
            b_pt_startup = extras.getBoolean("pt_startup", false);
            s_app_name = extras.getString("app_name", "");
        }

        PromptPasswordActivityPermissionsDispatcher.CheckSystemWindowPermissionWithCheck(this);
    }

    @SuppressLint("NewApi")
    @NeedsPermission(Manifest.permission.SYSTEM_ALERT_WINDOW)
    void CheckSystemWindowPermission()
    {
        try
        {
            manager = (WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);
            WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
            localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            localLayoutParams.gravity = Gravity.TOP;
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            localLayoutParams.height = (int) (50 * getResources().getDisplayMetrics().scaledDensity);
            localLayoutParams.format = PixelFormat.TRANSPARENT;

            custom_view = new customViewGroup(this);
            manager.addView(custom_view, localLayoutParams);

            if(b_new_passcode)
                Toast.makeText(getApplicationContext(), "Enter a new Passcode", Toast.LENGTH_SHORT).show();
        }
        catch(Exception e)
        {
            utils.show_alert_message(this,"android.permission.SYSTEM_ALERT_WINDOW is not granted for Power Tools.  Run the Settings application and then give the permission to Power Tools.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        PromptPasswordActivityPermissionsDispatcher.onActivityResult(this, requestCode);
    }

    @OnPermissionDenied(Manifest.permission.SYSTEM_ALERT_WINDOW)
    void showDeniedForPhone()
    {
        Toast.makeText(this, "System Alert Window permission denied.", Toast.LENGTH_SHORT).show();
        // In startup or unlock mode it ends as a cancel, as the prompt may already be paused by
        // the settings screen.
        if(b_pt_startup || b_auth_user)
            DoCancelClick(null);
        else
            finish();
    }

    @OnShowRationale(Manifest.permission.SYSTEM_ALERT_WINDOW)
    void showRationaleForPhone(final PermissionRequest request)
    {
        SweetAlertDialog dlg = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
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

        remove_overlay();

        // The overlay settings screen opened for the permission pauses the prompt, which stays
        // for its result; the dispatcher then sets up the overlay or closes it as denied.
        if(!isFinishing() && !PermissionUtils.hasSelfPermissions(this, Manifest.permission.SYSTEM_ALERT_WINDOW) && !Settings.canDrawOverlays(this))
            return;

        if(b_pt_startup)
        {
            Intent intent = new Intent();
            intent.putExtra("passcode_cancel", true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        else if(b_auth_user)
        {
            restart_services();
            finishAffinity();
        }
    }

    @Override
    public void onBackPressed()
    {

    }

    public void DoCancelClick(View v)
    {
        remove_overlay();

        if(b_auth_user)
        {
            restart_services();
            b_auth_user = false;
            finishAffinity();
        }
        else
        {
            Intent intent = new Intent();
            intent.putExtra("passcode_cancel", true);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * The same rules as KeypadActivity.verify_passcode, for the typed password.
     */
    public void DoOkClick(View v)
    {
        EditText et = (EditText)findViewById(R.id.et_password);
        String userEntered = et.getText().toString();
        et.setText("");

        if(userEntered.isEmpty())
            return;

        if(b_new_passcode)
        {
            if(verifyCode.isEmpty())
            {
                verifyCode = userEntered;
                Toast.makeText(getApplicationContext(), "Verify your Passcode", Toast.LENGTH_LONG).show();
            }
            else if(verifyCode.equals(userEntered))
            {
                utils.s_passcode = userEntered;
                utils.get_pref_record(true, getApplicationContext());

                Intent intent = new Intent();
                intent.putExtra("passcode_set", true);
                setResult(Activity.RESULT_OK, intent);

                Toast.makeText(getApplicationContext(), "Passcode set.", Toast.LENGTH_SHORT).show();
                remove_overlay();
                finish();
            }
            else
                Toast.makeText(getApplicationContext(), "Passcodes do not match.", Toast.LENGTH_SHORT).show();
        }
        else if(userEntered.equals(utils.s_passcode))
        {
            if(b_pt_startup)
            {
                utils.b_authenticated = true;
                remove_overlay();
                finish();
            }
            else if(b_auth_user)
            {
                startService(new Intent(getApplicationContext(), AppMonitorService.class));

                try
                {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(s_app_name);
                    startActivity(launchIntent);
                }
                catch(Exception e)
                {
                }

                b_auth_user = false;
                remove_overlay();
                finishAffinity();
            }
            else
            {
                // A correct old passcode switches to new-passcode entry.
                b_new_passcode = true;
                verifyCode = "";
                Toast.makeText(getApplicationContext(), "Enter a new Passcode", Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(getApplicationContext(), "Wrong Passcode", Toast.LENGTH_SHORT).show();
    }

    void remove_overlay()
    {
        if(manager != null && custom_view != null)
            manager.removeView(custom_view);

        custom_view = null;
    }

    /**
     * As KeypadActivity: 200 ms after the task closes, AppMonitorService hears the cancel and
     * ptService lays its screen-on overlay.
     */
    void restart_services()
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
    }
}
