/*
 * Lets the user add, edit or delete one named exception, stored as a "name::emails" line in
 * email_exceptions.txt under utils.s_app_folder_path. onCreate looks up the entry named by the
 * "filter_name" extra through get_filter, which fills b_edit_user, s_orignal_name and s_email.
 * Those fields then fill the two text boxes and decide whether the delete menu item is shown.
 * Saving starts from the home (accept) button or the OK choice of the back-key dialog, and goes
 * through save_form_data. save_form_data checks the input and hands a new line to save_filter,
 * which rewrites the file through a temp file in edit mode or appends in add mode.
 */
package com.renrero.powertools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;

public class EditEmailExceptionActivity extends AppCompatActivity {

    /**
     * True only when get_filter found a stored line for the name passed in; it chooses rewrite
     * over append in save_filter and keeps the delete item visible.
     */
    boolean b_edit_user = false;
    /**
     * Name of the stored entry; it only takes the typed name once save_form_data accepts the
     * input, so a rename can still find and drop the old line.
     */
    String s_orignal_name = "";
    String s_email = "";
    EditText et_name;
    EditText et_email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.activity_edit_email_exception);

        this.setupActionBar();
        this.setTitle("Edit Exception");

        utils.get_pref_record(false, this);

        // With no extras or an empty "filter_name", the fields stay empty and the screen works in
        // add mode.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            s_orignal_name = extras.getString("filter_name", "");
            if(!s_orignal_name.isEmpty())
                this.b_edit_user = get_filter(s_orignal_name);
        }

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.et_name = (EditText)findViewById(R.id.txt_filter_name);
        this.et_email = (EditText)findViewById(R.id.et_email);

        this.et_name.setText(s_orignal_name);
        this.et_email.setText(s_email);

        // The posted runnable runs on a later pass of the main looper, after onCreate has
        // returned, and swaps the up arrow set in setupActionBar for the accept icon.
        Handler h = new Handler();
        h.post(new Runnable() {
            public void run() {
                ActionBar bar = getSupportActionBar();
                if(bar != null)
                    bar.setHomeAsUpIndicator(R.drawable.ic_action_accept);
            }
        });


    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        getMenuInflater().inflate(R.menu.soundprofile_menu, menu);
        // In add mode there is no stored line to remove, so the delete action is hidden.
        if( !this.b_edit_user) {
            MenuItem delete_menu = menu.findItem( R.id.action_soundprofile_delete);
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the screen closes only through the dialog:
        // Cancel closes without saving, and OK closes only if save_form_data accepted the input.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            pDialog.setTitleText("Power Tools")
                    .setContentText("Save changes before close screen?")
                    .setCancelText("Cancel")
                    .setConfirmText("OK")
                    .showCancelButton(true)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            finish();
                            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            boolean b_proceed = save_form_data();
                            // On rejected input a toast has already been shown, and the screen
                            // stays open for correction.
                            if(b_proceed) {
                                finish();
                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            }
                        }
                    })
                    .show();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button shows the accept icon set in onCreate, so it saves rather than just
            // going back.
            case android.R.id.home:
                boolean b_proceed = save_form_data();
                if(b_proceed) {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                }
                return true;

            case R.id.action_soundprofile_info:
                new AlertDialog.Builder(this)
                        .setTitle("Email Exception Help")
                        .setMessage("Enter a display name for the exception.\n\n" +
                                "► The exception name is the display name and must be unique.\n\n" +
                                "► Enter each email address separate by a comma. eg: user1@gmail.com,user2@yahoo.com")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create().show();
                return true;

            case R.id.action_soundprofile_delete:
                SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
                pDialog.setTitleText("Power Tools")
                        .setContentText("Delete exception " + s_orignal_name + "?")
                        .setConfirmText("OK")
                        .setCancelText("Cancel")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                // The delete flag with empty new_data drops every line whose name
                                // equals the stored name and writes nothing in its place.
                                save_filter(s_orignal_name, "", true);
                                finish();
                            }
                        })
                        .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean save_form_data() {
        boolean b_proceed = false;
        // Keep the stored name so a renamed entry replaces the old record
        String s_old_name = this.s_orignal_name;
        this.s_orignal_name = this.et_name.getText().toString().trim();
        if(this.s_orignal_name.isEmpty()) {
            Toast.makeText(this, "Enter a exception name.", Toast.LENGTH_SHORT).show();
            this.et_name.requestFocus();
        } else {
            this.s_email = this.et_email.getText().toString().toLowerCase().trim();
            this.s_email = this.s_email.replaceAll(" ", "");

            if(this.s_email.isEmpty()) {
                Toast.makeText(this, "Enter a email address.", Toast.LENGTH_SHORT).show();
                this.et_email.requestFocus();
            } else {
                // The "::" separator must match the split used in get_filter and save_filter.
                String new_data = this.s_orignal_name + "::" + this.s_email;

                // The old name is passed, not the typed one, so a renamed entry replaces its
                // earlier line instead of leaving it behind.
                this.save_filter(s_old_name, new_data, false) ;

                b_proceed = true;
            }
        }
        if(!b_proceed) {
            // A rejected save keeps the stored name for the next save or a delete
            this.s_orignal_name = s_old_name;
        }

        return b_proceed;
    }

    /**
     * Reads until end of file or the first empty line. The prefix test includes "::", so "Work"
     * does not match a "Workshop::..." line. Any exception, such as a missing file, leaves the
     * result false, and the screen stays in add mode.
     */
    private boolean get_filter(String filter_name) {
        String inName= utils.s_app_folder_path + "/email_exceptions.txt" ;
        File infile = new File(inName);
        boolean b_edit_user = false;

        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));

            String line = in.readLine();
            while (line != null && !line.isEmpty() ) {

                if (line.startsWith(filter_name + "::")) {
                    String[] items = line.split("::");
                    if (items.length > 0) {
                        b_edit_user = true;
                        this.s_orignal_name = items[0];
                        this.s_email = items[1];
                        break;
                    }
                }

                line = in.readLine();
            }
            in.close();
        } catch (Exception e) { }

        return b_edit_user;
    }

    /**
     * Edit mode copies every line except those whose name field equals old_data into the .tmp
     * file, adds new_data unless deleting, then puts the copy in place of the original. Add mode
     * appends new_data with a CRLF ending; FileWriter in append mode creates the file if it does
     * not exist.
     */
    private synchronized void save_filter(String old_data, String new_data, boolean delete_user) {

        String inName= utils.s_app_folder_path + "/email_exceptions.txt" ;
        String outName= utils.s_app_folder_path + "/email_exceptions.tmp" ;
        File infile = new File(inName);
        File outfile = new File(outName);

        if(this.b_edit_user && infile.exists()) {
            try {
                InputStream instream = new FileInputStream(infile);
                BufferedReader in = new BufferedReader(new InputStreamReader(instream));
                PrintWriter out = new PrintWriter(outfile);

                String line = in.readLine();
                // Uses the same stop rule as get_filter: end of file or the first empty line.
                while (line != null && !line.isEmpty() ) {
                    String[] items = line.split("::");
                    if (items.length > 0 ) {
                        // Exact match on the name field. Example: saving "Work" renamed to "Job"
                        // drops the "Work::..." line, and the "Job::..." line is written at the
                        // end of the file.
                        if (!items[0].equals(old_data)) {
                            out.println(line);
                        }
                    }
                    line = in.readLine();
                }

                if(delete_user == false) {
                    out.println(new_data);
                }
                in.close();
                out.flush();
                out.close();

                // Deleting first and then renaming swaps the finished .tmp copy into the
                // original's place.
                infile.delete();
                outfile.renameTo(infile);

            } catch (Exception e) {
                // The failure is shown as a toast with the exception text; if it happens before
                // the swap, the original file is left as it was.
                Toast.makeText(getApplicationContext(), e.toString() , Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Writer output = null;
                output = new BufferedWriter(new FileWriter(inName, true));
                output.append(new_data + "\r\n");
                output.close();
            } catch (Exception e) {
            }
        }
    }
}
