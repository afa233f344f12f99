/*
 * Shows the SMS filters stored in sms_blocker.txt as a sorted list and opens
 * EditSMSBlockerActivity to add or change them. The add button checks the trial limit and then
 * asks the generated dispatcher for the SMS permissions, which calls CheckSMSPermission once they
 * are held. Tapping a row opens the same editor with that filter's name. Both paths start the
 * editor with request code 1, and onActivityResult rereads the file into m_actions, the list the
 * adapter is bound to.
 */
package com.renrero.powertools;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions

public class SMSBlockerActivity extends AppCompatActivity {

    private ListView m_ListView;
    private ArrayAdapter m_ArrayAdapter;
    /**
     * The adapter is built once on this list, and read_filters clears and refills the same object,
     * so a notify is enough to show new contents.
     */
    ArrayList<ActionItem> m_actions;

    /**
     * Indexed by a filter's type field: 0 blocks by number, 1 blocks by keyword, 2 sets a
     * ringtone. These are the same values SMSReceiver uses.
     */
    static final int[] i_icons = new int[]{
            R.drawable.ic_sms_blocker,
            R.drawable.ic_action_keyword,
            R.drawable.ic_ringtone
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Paired with the left slide used when the screen is left through back or home.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

        setContentView(R.layout.activity_smsblocker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.id_sms_blocker_title_txt));
        setupActionBar();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the full version, adding is refused once two or more filters exist. With
                // two filters the alert shows; with one, the editor still opens.
                if (!utils.b_full_version && m_actions.size() > 1) {
                    utils.show_alert_message(SMSBlockerActivity.this, "This is a trial version.  You can only add 2 filters.  Please purchase the upgrade.");
                } else {
                    // The generated dispatcher calls CheckSMSPermission only when READ_SMS,
                    // RECEIVE_SMS and RECEIVE_MMS are all held, either at once or after the
                    // request or rationale flow.
                    SMSBlockerActivityPermissionsDispatcher.CheckSMSPermissionWithCheck(SMSBlockerActivity.this);
                }
            }
        });

        // The results go into shared utils fields. An exception skips any remaining lookup and
        // leaves those fields as they were.
        try {
            utils.s_default_mp3 = utils.sha1_hex(getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString());
            utils.s_temp_v = getPackageManager().getInstallerPackageName(getPackageName());
            utils.s_temp_v = utils.decode_base64("Y29tLmFuZHJvaWQudmVuZGluZw==");
        } catch (Exception e) {
        }

        // The list must exist before read_filters clears and fills it and before the adapter is
        // built on it.
        m_actions = new ArrayList<>();
        utils.get_power_tools_prefs();
        read_filters();

        m_ListView = (ListView) findViewById(R.id.sms_blocker_list_view);
        m_ArrayAdapter = new MainAdapter(this, m_actions);
        m_ListView.setAdapter(m_ArrayAdapter);

        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The editor is given the filter's name to find it, and request code 1 makes
                // onActivityResult reload the list afterwards.
                Intent intent = new Intent(getApplicationContext(), EditSMSBlockerActivity.class);
                intent.putExtra("user_name", m_actions.get(position).s_name);
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * An empty user_name opens the editor for a new filter. It runs only through the dispatcher,
     * after the permissions are in place.
     */
    @NeedsPermission({Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS})
    void CheckSMSPermission() {
        Intent intent = new Intent(getApplicationContext(), EditSMSBlockerActivity.class);
        intent.putExtra("user_name", "");
        startActivityForResult(intent, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the dispatcher, which opens the editor or shows the denied toast.
        SMSBlockerActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
    /**
     * Reached when the system request is refused or the rationale dialog is cancelled.
     */
    @OnPermissionDenied({Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS})
    void showDeniedForPhone() {
        Toast.makeText(this, "Read SMS permission denied.", Toast.LENGTH_SHORT).show();
    }

    /**
     * OK resumes the system request through request.proceed. Cancel ends it through
     * request.cancel, which leads back to showDeniedForPhone.
     */
    @OnShowRationale({Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS})
    void showRationaleForPhone(final PermissionRequest request) {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Read SMS Permission")
                .setContentText("Power Tools need permission to read and receive SMS.")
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_text_message, menu);
        return true;
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Back closes the screen with the reverse slide and returns true so the key is consumed. Any
     * other key gets the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b_ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            b_ret = super.onKeyDown(keyCode, event);
        }
        return b_ret;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b_ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                break;
            case R.id.action_view_smslog: {
                Intent intent = new Intent(getApplicationContext(), ViewSmsLogActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.action_help:
                new AlertDialog.Builder(this)
                        .setTitle("Text Message Help")
                        .setMessage("Use Text Message to block Text Message and set custom ringtone.\n\n\u25BA You can block by phone number\n\n" +
                                "\u25BA You can block by keywords\n\n" +
                                "\u25BA Set a ringtone for a phone number or on a keyword\n\n" +
                                "\u25BA Touch a filter to edit or delete")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create()
                        .show();
                break;
            default:
                b_ret = super.onOptionsItemSelected(item);
                break;
        }
        return b_ret;
    }

    /**
     * The result code is not checked, so the list is reread after every return from the editor,
     * whether or not anything was saved.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case (1): {
                read_filters();
                // The adapter holds the refilled list itself, so notifying it and redrawing the
                // rows is enough.
                m_ArrayAdapter.notifyDataSetChanged();
                m_ListView.invalidateViews();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Rebuilds m_actions from sms_blocker.txt, one filter per line with fields split by "::": 0
     * name, 1 numbers, 2 keywords, 3 type, 6 ringtone path, 7 ringtone index, 9 disabled flag.
     * Returns true when at least one line was parsed. A missing file leaves the list empty and
     * returns false.
     */
    private boolean read_filters() {

        String inName = utils.s_app_folder_path + "/sms_blocker.txt";
        String[] items;
        String[] ringtones;
        String[] path_parts;
        boolean b_ret = false;

        m_actions.clear();
        File infile = new File(inName);
        BufferedReader in = null;
        try {
            InputStream instream = new FileInputStream(infile);
            in = new BufferedReader(new InputStreamReader(instream));

            String line = in.readLine();

            // Reading ends at end of file or at the first empty line, so filters after a blank
            // line are not shown.
            while (line != null && !line.isEmpty()) {
                items = line.split("::");
                // A line made only of separators, such as "::", splits to no fields and is
                // skipped.
                if (items.length > 0) {

                    b_ret = true;
                    ActionItem action_item = new ActionItem();
                    action_item.s_data1 = "";
                    action_item.s_display_name = items[0];
                    action_item.s_name = items[0];

                    // A line with fewer than ten fields, a non-numeric type or a type outside 0 to
                    // 2 throws, and that ends the whole read. Filters added before it stay in the
                    // list.
                    action_item.i_icon = i_icons[Integer.parseInt(items[3])];
                    action_item.fontsize = utils.i_fontsize[utils.i_font_size];
                    action_item.font_type = utils.i_font_type;

                    // A disabled filter shows only this marker instead of its numbers, keywords or
                    // tone.
                    if (Boolean.parseBoolean(items[9])) {
                        action_item.s_description = "*disabled*";
                    } else {
                        // The detail line follows the type: the number list for 0, the keyword
                        // list for 1, the tone name for 2.
                        if (Integer.parseInt(items[3]) == 0) {
                            action_item.s_description = items[1];
                        } else if (Integer.parseInt(items[3]) == 1) {
                            action_item.s_description = items[2];
                        } else {

                            // A ringtone index above 0 names a built-in tone from ringtone_arrays.
                            // Index 0 means a file path, shown by its last segment, so
                            // "/sdcard/Music/tone.mp3" shows "tone.mp3".
                            if (Integer.parseInt(items[7]) > 0) {
                                ringtones = getResources().getStringArray(R.array.ringtone_arrays);
                                action_item.s_description = ringtones[Integer.parseInt(items[7])];
                            } else {
                                path_parts = items[6].split("/");
                                // A path made only of slashes splits to no parts, so the raw field
                                // is shown instead.
                                if (path_parts.length > 0)
                                    action_item.s_description = path_parts[path_parts.length - 1];
                                else
                                    action_item.s_description = items[6];
                            }
                        }

                        // Colons are stored as "&#58" because "::" separates fields in the file.
                        // They are restored only for display.
                        action_item.s_description = action_item.s_description.replaceAll("&#58", ":");
                    }

                    m_actions.add(action_item);
                }
                line = in.readLine();
            }
            in.close();
        } catch (Exception e) {
        } finally {
            // Closes the reader even when a line threw partway through the file.
            try { if (in != null) in.close(); } catch (Exception e) { }
        }

        if (b_ret) {
            // Sorting happens only when something was read, by name without regard to case, so
            // "alpha" comes before "Beta".
            Collections.sort(m_actions, new AppComparator());
        }
        return b_ret;
    }

    class AppComparator implements Comparator<ActionItem> {
        @Override
        public int compare(ActionItem app1, ActionItem app2) {
            return app1.s_name.compareToIgnoreCase(app2.s_name);
        }
    }

}
