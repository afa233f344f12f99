/*
 * A screen that creates, edits or deletes one call-block filter, kept as a single line in
 * call_blocker.txt in the app folder. onCreate fills the fields from restored state, from the
 * intent extras, or from the file through get_filter, and then pushes them into the views.
 * save_layout_data copies the view values back into the fields before state is saved or a record
 * is written. save_form_data checks the input and builds a "::"-joined record, which save_filter
 * writes either by rewriting the file or by appending to it. Contact lookup goes through the
 * permissions dispatcher and returns in onActivityResult, which fills in the name and number.
 */
package com.renrero.powertools;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * EditCallBlockerActivityPermissionsDispatcher calls the annotated methods below. They must stay
 * reachable from that class in the same package, so they are not private.
 */
@RuntimePermissions
public class EditCallBlockerActivity extends AppCompatActivity {

    /**
     * True only when get_filter found the named filter in the file. It shows the delete menu item
     * and makes save_filter rewrite the file instead of appending to it.
     */
    @State
    boolean b_edit_user;
    /**
     * The name the filter had when the screen opened. It is the key for replacing or deleting the
     * stored line, while s_filter_name carries the edited name.
     */
    @State
    String  s_orignal_name;
    @State
    String  s_phone;

    EditText et_filter_name;
    EditText et_phone;

    /**
     * Filled only by save_layout_data or by a picked contact, so it is stale until one of them
     * runs.
     */
    @State
    String s_filter_name;
    @State
    boolean b_vibrate;
    @State
    boolean b_disable;
    /**
     * These three hold spinner positions, not the values shown in the spinners, and they are
     * stored in the file as positions. For example, the default i_delay_hangup of 5 selects the
     * sixth delay entry.
     */
    @State
    int i_type;
    @State
    int i_delay_hangup;
    @State
    int i_match_number;
    /**
     * Set only in onSaveInstanceState. When it comes back true, onCreate skips the extras and the
     * file, so a recreated screen keeps the edits in progress.
     */
    @State
    boolean b_state_saved;

    Switch sw_vibrate;
    Switch sw_disable;

    Spinner spinner_type;
    Spinner spinner_delay;
    Spinner spinner_match_number;


    /**
     * Holds the picked contact's _ID, used only as the argument of the phone query in
     * retrieveContactNumber.
     */
    String contactID;

    /**
     * These defaults are what a new filter starts with. Restoring leaves them untouched when no
     * bundle exists.
     */
    public EditCallBlockerActivity() {

        b_edit_user = false;

        //assign defaults
        s_orignal_name = "";
        s_phone = "";
        s_filter_name = "";
        b_vibrate = false;
        b_disable = false;

        i_type = 0;
        i_delay_hangup = 5;
        i_match_number = 0;
        contactID = "";
    }

    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // This must run before the extras check, because b_state_saved comes from the restored
        // state.
        Icepick.restoreInstanceState(this, state);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.layout_edit_callblocker);
        setupActionBar();
        setTitle("Edit Call Block");

        utils.get_pref_record(false, this);

        Bundle extras = getIntent().getExtras();
        //check if first time display
        if (!b_state_saved) {

            if ( extras != null ) {

                // New-entry path: the intent supplies a name and number. b_edit_user stays false,
                // so saving appends a new line.
                boolean new_spam = extras.getBoolean("new_spam", false);
                if (new_spam ) {

                    s_orignal_name = extras.getString("name", "");
                    s_phone = extras.getString("number", "");
                }

                else {

                    // Edit path: the extras give only the filter name, and get_filter loads the
                    // other fields from the file. An empty name leaves the defaults and add mode
                    // in place.
                    s_orignal_name = extras.getString("filter_name", "");
                    if (!s_orignal_name.isEmpty()) {
                        b_edit_user = get_filter(s_orignal_name);
                    }
                }
            }
        }

        //set default keyboard always hidden
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        et_filter_name = (EditText)findViewById(R.id.et_filter_name);
        et_phone = (EditText)findViewById(R.id.et_phone);

        et_filter_name.setText(s_orignal_name);
        et_phone.setText(s_phone);


        sw_vibrate = (Switch) findViewById(R.id.cbox_vibrate);
        sw_disable = (Switch) findViewById(R.id.cbox_disable);

        sw_vibrate.setChecked(b_vibrate);
        sw_disable.setChecked(b_disable);

        spinner_type = (Spinner) findViewById(R.id.spinner_sms_block_type);
        spinner_delay = (Spinner) findViewById(R.id.spinner_hangup_delay);
        spinner_match_number = (Spinner) findViewById(R.id.spinner_match_number);

        // Selections depend on the order of entries in each spinner, since only positions are
        // stored.
        spinner_delay.setSelection(i_delay_hangup);
        spinner_match_number.setSelection(i_match_number);

        // The listener is attached after setSelection. The direct OnTypeSelected(i_type) call
        // below applies the first visibility without waiting for a callback.
        if (spinner_type != null) {

            spinner_type.setSelection(i_type);
            spinner_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

                    OnTypeSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        }

        OnTypeSelected(i_type);
        // The view argument is not used, so null is passed. The switch was already set from
        // b_disable above.
        onDisableClicked(null);

        //delay setting icon as yet back arrow get replaced by icon
        Handler h = new Handler();
        h.post(new Runnable() {

            @Override
            public void run() {

                ActionBar bar = getSupportActionBar();
                // getSupportActionBar can return null when the theme has no action bar, so the
                // icon change is guarded.
                if(bar != null) {
                    bar.setHomeAsUpIndicator(R.drawable.ic_action_accept);
                }

            }

        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Set before Icepick writes the bundle, so recreation knows the fields already hold user
        // edits.
        b_state_saved = true;
        // Icepick saves only fields, so the current view contents are copied into them first.
        save_layout_data();
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * This needs the views bound in onCreate. Apart from a contact pick, it is the only place the
     * edited name reaches s_filter_name.
     */
    void save_layout_data() {

        //save data from the layout
        s_filter_name = et_filter_name.getText().toString();
        s_phone = et_phone.getText().toString();

        i_type = spinner_type.getSelectedItemPosition();
        i_delay_hangup = spinner_delay.getSelectedItemPosition();
        i_match_number = spinner_match_number.getSelectedItemPosition();

        b_disable = sw_disable.isChecked();
        b_vibrate = sw_vibrate.isChecked();

    }

    /**
     * Position 0 hides the hang-up delay row and position 1 shows it. Any other position leaves
     * the row as it was.
     */
    public void OnTypeSelected(int position) {

        RelativeLayout layout = findViewById(R.id.rlayout_delay);

        //show the hangup delay only for the second block type
        if ( position == 0 ) {

             layout.setVisibility(View.GONE);
        }

        else if ( position == 1 ) {

            layout.setVisibility(View.VISIBLE);

        }
    }

    public void onDisableClicked(View view) {

        // A checked disable switch hides the whole group of filter settings inside rlayouts.
        LinearLayout rlayout = findViewById(R.id.rlayouts);

        if ( sw_disable.isChecked() == true ) {
            //user wants filter disabled

            rlayout.setVisibility(View.GONE);

        }

        else {
            //enable filter
            rlayout.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_edit_sms_blocker, menu);
        // Delete is offered only when an existing filter was loaded for editing.
        if (!b_edit_user) {

            MenuItem delete_menu = menu.findItem(R.id.action_soundprofile_delete);
            if (delete_menu != null) {

                delete_menu.setVisible(false);
            }
        }

        return true;
    }

    private void setupActionBar() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    /**
     * The back key opens a dialog and consumes the event. Cancel closes without saving. OK closes
     * only if save_form_data accepts the input; otherwise the dialog closes and focus moves to the
     * empty field.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean done;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            new SweetAlertDialog(EditCallBlockerActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Power Tools")
                    .setContentText("Save changes before close screen?")
                    .setCancelText("Cancel")
                    .setConfirmText("OK")
                    .showCancelButton(true)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            EditCallBlockerActivity.this.finish();
                            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            if ( save_form_data() ) {

                                EditCallBlockerActivity.this.finish();
                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            }

                        }
                    }).show();

            done = true;
        }

        else {

            done = super.onKeyDown(keyCode, event);
        }

        return(done);
    }

    /**
     * The dispatcher runs this only once both permissions are held. The pick result comes back to
     * onActivityResult under request code 88.
     */
    @NeedsPermission({ Manifest.permission.READ_CONTACTS, Manifest.permission.PROCESS_OUTGOING_CALLS})
    void CheckContactPermission(){

        //pick a contact
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 88);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is forwarded so the dispatcher can match request code 2 and then call
        // CheckContactPermission or showDeniedForPhone.
        EditCallBlockerActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);

    }

    @OnPermissionDenied({ Manifest.permission.READ_CONTACTS, Manifest.permission.PROCESS_OUTGOING_CALLS })
    void showDeniedForPhone() {

        Toast.makeText(EditCallBlockerActivity.this,"Read Contacts or Process Outgoing Calls permission denied.",Toast.LENGTH_SHORT).show();
    }

    @OnShowRationale({ Manifest.permission.READ_CONTACTS, Manifest.permission.PROCESS_OUTGOING_CALLS })
    void showRationaleForPhone(final PermissionRequest request) {

        new SweetAlertDialog(EditCallBlockerActivity.this, SweetAlertDialog.WARNING_TYPE)
            .setTitleText("Permission")
            .setContentText("Power Tools need permission to read the Contacts database and Process Outgoing Calls.")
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

            }).show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The up button, drawn as the accept icon, saves. The screen stays open while the name
            // or phone is empty.
            case android.R.id.home:

                //get changes from the layout
                if (save_form_data()) {

                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_right,
                            R.anim.anim_slide_out_right);
                }

                return(true);

            // Delete passes empty data with delete_user true, so in edit mode the rewrite drops
            // the line named s_orignal_name and adds nothing. This case and the lookup case break,
            // so they return what super returns.
            case R.id.action_soundprofile_delete:
                //delete the filter

                new SweetAlertDialog(EditCallBlockerActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Call Blocker")
                    .setContentText("Delete filter " + s_orignal_name + "?")
                    .setConfirmText("OK")
                    .setCancelText("Cancel")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog sDialog) {

                            sDialog.dismissWithAnimation();
                            save_filter(s_orignal_name, "", true);

                            EditCallBlockerActivity.this.finish();
                            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                        }
                    }).show();

                break;

            // The dispatcher opens the picker at once if both permissions are held; otherwise it
            // shows the rationale or a system request.
            case R.id.action_lookup:
                //show the contact list

                EditCallBlockerActivityPermissionsDispatcher.CheckContactPermissionWithCheck(this);
                break;

            case R.id.action_help:

                AlertDialog ad = new AlertDialog.Builder(EditCallBlockerActivity.this)
                        .setTitle("Call Blocker Help")
                        .setMessage("Enter the filter name, select the Block Type and enter the phone number.\n\n\u25BA When entering a phone number DO NOT put SPACE in the number.  The SPACE is to separate multiple numbers\n\n\u25BA Use the wildcard * for filtering. Eg: *456 will block all calls ending in 456 or 1800* will block all calls starting with 1800.  This is useful to block area codes.\n\n\u25BA To save changes select the Green check mark\n\n\u25BA To cancel changes press the back arrow key")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }

                        }).create();
                ad.show();

                return(true);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false and focuses the first empty field, checking the name before the phone.
     * Example: name "Spam" and phone "123:45\n" with the defaults give the record
     * "Spam::12345::0::5::0::false::false".
     */
    private boolean save_form_data() {

        boolean saved = false;

        //get changes from the layout
        save_layout_data();

        if (s_filter_name.isEmpty()) {
            et_filter_name.requestFocus();
        }

        else if (s_phone.isEmpty()) {
            et_phone.requestFocus();
        }

        else {
            //no data errors save the layout changes

            //make sure no line breaks or colons in the filter name or phone number
            s_phone = s_phone.replaceAll("\r", "");
            s_phone = s_phone.replaceAll("\n", "");

            s_filter_name = s_filter_name.replaceAll(":", "");
            s_phone = s_phone.replaceAll(":", "");

            //save filter
            String new_data = s_filter_name + "::" + s_phone + "::" + i_type
                    + "::" + i_delay_hangup + "::" + i_match_number + "::" + b_vibrate + "::" + b_disable;

            // The opening name, not the edited one, picks the line to replace, so a rename
            // replaces the old line.
            save_filter(s_orignal_name, new_data, false);

            saved = true;
        }

        return(saved);
    }

    /**
     * Reads lines until the end of the file or the first empty line. On the first line that starts
     * with the name and "::", it loads all seven fields and returns true. Any exception ends the
     * scan silently, leaving the fields as set so far.
     */
    private boolean get_filter(String filter_name) {

        String inName = utils.s_app_folder_path + "/" + "call_blocker.txt";
        boolean found = false;
        File inFile = new File(inName);

        try {

            InputStream is = new FileInputStream(inFile);

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String thisLine = br.readLine();

            while ((thisLine != null) && (!thisLine.isEmpty())) {
                //read file to the end

                if (thisLine.startsWith(filter_name + "::")) {
                    //get the filters app information

                    String[] line_items = thisLine.split("::");
                    if (line_items.length > 0) {

                        found = true;
                        s_orignal_name = line_items[0];
                        s_phone = line_items[1];
                        i_type = Integer.parseInt(line_items[2]);
                        i_delay_hangup = Integer.parseInt(line_items[3]);
                        i_match_number = Integer.parseInt(line_items[4]);
                        b_vibrate = Boolean.parseBoolean(line_items[5]);
                        b_disable = Boolean.parseBoolean(line_items[6]);
                        break;
                    }
                }

                thisLine = br.readLine(); // Read in the next line and loop
            }

            br.close();

        } catch (final Exception e) {

        }

        return(found);
    }

    /**
     * In edit mode with the file present, the file is rewritten through call_blocker.tmp, leaving
     * out lines named s_old_name. Otherwise new_data is appended. The lock is this activity
     * instance, so it only orders calls made on the same instance.
     */
    private synchronized void save_filter(String s_old_name, String new_data, boolean delete_user) {

        String inName = utils.s_app_folder_path + "/" + "call_blocker.txt";
        String outName = utils.s_app_folder_path + "/" + "call_blocker.tmp";
        File inFile = new File(inName);
        File outFile = new File(outName);

        // The check uses the field b_edit_user, not the parameters. A new filter is therefore
        // appended even when a line with the same name already exists, and get_filter then finds
        // the first such line.
        if ((this.b_edit_user) && (inFile.exists())) {
            //user exists remove it
            try {

                InputStream is = new FileInputStream(inFile);

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String thisLine = br.readLine();

                PrintWriter pw = new PrintWriter(outFile);

                // As in get_filter, copying stops at the first empty line, so lines after it are
                // not written to the temporary file.
                while ((thisLine != null) && (!thisLine.isEmpty())) {

                    String[] line_items = thisLine.split("::");
                    if (line_items.length > 0) {
                        //exsisting user
                        //copy all data except old data that we are going to modify

                        if (!line_items[0].equals(s_old_name)) {
                            //not the same save it
                            pw.println(thisLine);
                        }
                    }

                    thisLine = br.readLine(); // Read in the next line and loop
                }

                // The changed record is written after all the copied lines, so editing a filter
                // moves it to the end of the file.
                if (!delete_user) {

                    //save the new modified data
                    pw.println(new_data);
                }
                
                // Both files are closed before the delete and rename, so neither is still open
                // when the file is replaced.
                br.close();
                pw.flush();
                pw.close();

                //delete the input file
                inFile.delete();

                //rename the output file to the input file
                outFile.renameTo(inFile);

            } catch (final Exception e) {

                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        //user does not exists add it
        else {

            try {

                // With append mode set, FileWriter creates the file if it is missing. This path
                // ends records with "\r\n", while the rewrite path uses println's line separator.
                Writer output = new BufferedWriter(new FileWriter(inName, true));  //append to the file
                output.append(new_data + "\r\n");
                output.close();
            }

            catch (Exception e) {
            }

        }

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {

            // 88 matches the request code in CheckContactPermission.
            case 88:

                if (resultCode == RESULT_OK) {

                    Uri contactData = data.getData();

                    // The number is filled first, added to any existing phone text. The name query
                    // then fills the filter name and resets the type spinner.
                    retrieveContactNumber(contactData);

                    String names[] = {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID};
                    Cursor cursor = getContentResolver().query(contactData, names, null, null, null);

                    if(cursor!=null) {
                        //data is not null do stuff
                        if (cursor.moveToFirst()) {

                            s_filter_name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            if (!s_filter_name.isEmpty()) {

                                et_filter_name.setText(s_filter_name);
                            }
                            // Position 0 hides the delay row through the type listener.
                            spinner_type.setSelection(0);

                        }
                        cursor.close();
                    }

                }
                break;

        }
    }

    /**
     * Finds the contact's _ID, then takes the first mobile-type number, ignoring every other
     * number type. Spaces are removed, and existing phone text is kept with the new number added
     * after one space. Example: field "123" and contact "555 0100" give "123 5550100".
     */
    private void retrieveContactNumber(Uri uriContact) {

        // getting contacts ID
        Cursor cursorID = getContentResolver().query(uriContact, new String[]{ContactsContract.Contacts._ID} , null, null, null);

        if(cursorID.moveToFirst()) {
            contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
            cursorID.close();

            // Using the contact ID now we will get contact phone number
            Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI ,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND "+ContactsContract.CommonDataKinds.Phone.TYPE + " = " +
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,new String[]{contactID},null);

            if(cursorPhone.moveToFirst()) {

                String contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (!contactNumber.isEmpty()) {

                    String current_number = et_phone.getText().toString().trim();
                    if (!current_number.isEmpty()) {
                        //format the number
                        contactNumber = contactNumber.replaceAll(" ", "");
                        contactNumber = current_number + " " + contactNumber;
                    }

                    else {
                        //format the number
                        contactNumber = contactNumber.replaceAll(" ", "");
                    }

                    et_phone.setText(contactNumber);
                }
            }

            cursorPhone.close();

        }
        else{
            cursorID.close();
        }

    }


}
