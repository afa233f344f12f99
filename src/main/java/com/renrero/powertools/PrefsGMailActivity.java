/*
 * Edits one IMAP mail account, kept as a "::"-separated line in email_accounts.txt under
 * utils.s_app_folder_path. onCreate either restores the @State fields through Icepick or, on a
 * first launch, loads the record named by the "profile_name" extra with get_filter, then fills the
 * form; when server, email and password are all present it starts a connection test. The test runs
 * in get_gmail_AsyncTask, which logs in over imaps, lists the folders into an adapter and picks a
 * likely spam folder, then gives the adapter to the folder spinner on the UI thread. Back and the
 * home button cancel the test, close the store and call save_form_data, which checks the form and
 * rewrites or appends the record through save_filter.
 */
package com.renrero.powertools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.sun.mail.imap.IMAPStore;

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
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;

public class PrefsGMailActivity extends AppCompatActivity {

    /**
     * Holds the running test so that back and home can cancel it; onPostExecute sets it back to
     * null.
     */
    AsyncTask myTask = null;
    /**
     * Shared by the background task, which opens it, and by close_server_connection, which both
     * threads call.
     */
    IMAPStore imapStore = null;

    @State boolean b_vibrate = false;
    @State boolean b_disable = false;
    @State int i_type = 0;
    /**
     * -1 means no spam folder is chosen, and save_form_data refuses to save while the folder
     * spinner is at -1.
     */
    @State int i_selected_folder = -1;
    /**
     * A position in the interval spinner rather than a time value, since it is passed straight to
     * setSelection and read back with getSelectedItemPosition.
     */
    @State int i_interval = 5;

    @State String s_email = "";
    @State String s_password = "";
    @State String s_account = "";
    @State String s_server_name = "";
    /**
     * The account name passed in the intent; save_filter and delete use it to find the record to
     * replace or remove.
     */
    @State String s_orignal_name = "";

    @State String s_spam_folder = "";
    /**
     * True when get_filter found an existing record; it decides between rewriting and appending in
     * save_filter and whether the delete menu item is shown.
     */
    @State boolean b_edit_user;
    /**
     * Set in onSaveInstanceState so that a recreated activity keeps its restored edits instead of
     * reloading the record from the file.
     */
    @State boolean b_state_saved;

    Switch sw_disable;
    EditText edit_email, edit_server, edit_password, edit_account;
    ProgressDialog barProgressDialog = null;
    Spinner spinner_folder, spin_type, spin_interval;
    ArrayAdapter<String> folder_aArrayAdapter;
    Button but_test;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the extras check, because the restored b_state_saved decides whether the
        // record is read from disk again.
        Icepick.restoreInstanceState(this, savedInstanceState);

        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.layout_email_prefs);
        setTitle("Edit Account");
        setupActionBar();
        utils.get_pref_record(false, getApplicationContext());

        Bundle extras = getIntent().getExtras();
        // Only on a first launch; after recreation, the restored fields already hold the user's
        // unsaved edits.
        if (!b_state_saved && extras != null) {
            s_orignal_name = extras.getString("profile_name", "");
            if (!s_orignal_name.isEmpty()) {
                // get_filter fills the account fields from the matching record and returns true
                // only when it finds one.
                b_edit_user = get_filter(s_orignal_name);
            }
        }

        sw_disable = (Switch) findViewById(R.id.cbox_disable);
        edit_email = (EditText) findViewById(R.id.txt_email_addr);
        edit_password = (EditText) findViewById(R.id.txt_password);
        edit_account = (EditText) findViewById(R.id.txt_account_name);
        edit_server = (EditText) findViewById(R.id.txt_server_name);
        spin_interval = (Spinner) findViewById(R.id.spinner_check_mail);
        spin_type = (Spinner) findViewById(R.id.spinner_type);
        // The widgets are filled from the fields, which now hold restored state, the loaded record
        // or the declared defaults.
        sw_disable.setChecked(b_disable);
        edit_email.setText(s_email);
        edit_password.setText(s_password);
        edit_account.setText(s_account);
        edit_server.setText(s_server_name);
        spin_interval.setSelection(i_interval);

        but_test = (Button) findViewById(R.id.testButton);
        spinner_folder = (Spinner) findViewById(R.id.spinner_folder);

        if (spin_type != null) {
            // Laid out now, before the listener is set, so it only sees the user's choices and a
            // loaded account keeps its server.
            spin_type.setSelection(i_type, false);
            spin_type.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Maps each provider position to its IMAP host; position 0 clears the field so
                    // that a custom server can be typed.
                    if (position == 0) {
                        edit_server.setText("");
                    } else if (position == 1) {
                        edit_server.setText("imap-mail.outlook.com");
                    } else if (position == 2) {
                        edit_server.setText("imap.gmail.com");
                    } else if (position == 3) {
                        edit_server.setText("imap.mail.yahoo.com");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Posted so that it runs after onCreate returns and the action bar is set up; the up arrow
        // becomes an accept icon because leaving through home saves the form.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    bar.setHomeAsUpIndicator(R.drawable.ic_action_accept);
                }
            }
        });

        // Applies the switch's starting state to the settings block; the view argument is unused,
        // so null is passed.
        onDisableClicked(null);

        // Testing at once fills the folder spinner for a loaded or restored account, which
        // save_form_data needs before it will save.
        if (!s_server_name.isEmpty() && !s_email.isEmpty() && !s_password.isEmpty()) {
            onTestClicked(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The switch has no link to b_disable, so its state is copied into the field before
        // Icepick writes the fields out.
        b_disable = sw_disable.isChecked();
        // The recreated spinner then starts on the chosen provider and keeps the typed server.
        i_type = spin_type.getSelectedItemPosition();
        b_state_saved = true;
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Hides the block of account settings while the disable switch is on, and shows it otherwise.
     */
    public void onDisableClicked(View view) {

        RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.rlayouts);
        if (sw_disable.isChecked()) {
            rlayout.setVisibility(View.GONE);
        } else {
            rlayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.soundprofile_menu, menu);

        // Delete is offered only when an existing record was loaded, since a new account has
        // nothing in the file to remove.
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
     * For back, a failed save_form_data falls through to the default key handling rather than
     * returning here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ok = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (barProgressDialog != null) {
                barProgressDialog.dismiss();
            }
            try {
                if(myTask != null) {
                    // cancel(true) may interrupt the background login; the exception catch keeps
                    // leaving the screen from failing.
                    myTask.cancel(true);
                }
            } catch (Exception e) {
            }
            // Closes any open IMAP connection before the form is saved and the activity finishes.
            close_server_connection();

            if (save_form_data()) {
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                return true;
            }
        }

        ok = super.onKeyDown(keyCode, event);
        return ok;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ok = true;
        switch (item.getItemId()) {
            case R.id.action_soundprofile_info:
                new AlertDialog.Builder(this)
                        .setTitle("Account Help")
                        .setMessage("Configure access to your email account.  Enter your server and email address\n\n" +
                                "\u25BA Create filters to block spam messages\n\n" +
                                "\u25BA Customize ringtone for each sender")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create()
                        .show();
                break;

            case R.id.action_soundprofile_delete:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.id_powertools_title)
                        .setMessage("Delete email account " + s_account + "?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Because this item is visible only when b_edit_user is true,
                                // save_filter takes its rewrite branch and leaves the record out.
                                save_filter(s_orignal_name, "", true);
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                ok = super.onOptionsItemSelected(item);
                break;

            // Works like back, except that the screen stays open when save_form_data rejects the
            // form.
            case android.R.id.home:
                if (barProgressDialog != null) {
                    barProgressDialog.dismiss();
                }

                try {
                    if(myTask != null) {
                        myTask.cancel(true);
                    }
                } catch (Exception e) {
                }

                close_server_connection();

                if (save_form_data()) {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                }
                break;

            default:
                ok = super.onOptionsItemSelected(item);
        }

        return ok;
    }

    /**
     * Copies the widgets into the fields, checks them, and returns true only after save_filter has
     * been called; on any failure it shows a toast and returns false.
     */
    private boolean save_form_data() {

        s_email = edit_email.getText().toString().trim();
        s_password = edit_password.getText().toString().trim();
        s_account = edit_account.getText().toString().trim();
        s_server_name = edit_server.getText().toString().trim();
        b_disable = sw_disable.isChecked();
        i_selected_folder = spinner_folder.getSelectedItemPosition();

        if (s_server_name.isEmpty() || s_email.isEmpty() || s_password.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Server name, Email address or Password is missing.", Toast.LENGTH_SHORT).show();
            return false;
        }

        // -1 means the folder spinner has no selection, for instance before any successful test;
        // the form scrolls to the bottom and the test reruns to fill the folder list.
        if(i_selected_folder == -1) {
            Toast.makeText(getApplicationContext(), "You need to select a Spam folder.", Toast.LENGTH_SHORT).show();

            final ScrollView scroll = (ScrollView) findViewById(R.id.main_scroll);

            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

            onTestClicked(null);
            return false;
        }

        i_interval = spin_interval.getSelectedItemPosition();
        i_type = spin_type.getSelectedItemPosition();
        // Not null here, because position -1 was rejected above.
        s_spam_folder = spinner_folder.getSelectedItem().toString();

        String encrytped_password = utils.des_encrypt(s_password);
        // An empty result from utils.des_encrypt is treated as failure, and nothing is written.
        if (encrytped_password.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Error encrypting file.", Toast.LENGTH_LONG).show();
            return false;
        }

        // Record layout: prefs::account::server::email::password::interval::disabled::type::spam_folder
        String new_data = "prefs::" + s_account + "::" + s_server_name + "::" + s_email + "::" + encrytped_password + "::" + i_interval + "::" + b_disable + "::" + i_type + "::" + s_spam_folder;
        new_data = new_data.replaceAll("\\n", "");

        if (s_email.isEmpty() || s_password.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Email address or password is not filled in.", Toast.LENGTH_SHORT).show();
        }

        save_filter(s_orignal_name, new_data, false);
        return true;
    }

    /**
     * When editing an existing file, this copies every line whose field 1 differs from old_data
     * into the .tmp file, adds new_data unless deleting, then replaces the .txt file with it.
     * Reading stops at the first empty line, so lines after one are not copied. For example, with
     * old_data "Work", the line "prefs::Work::..." is dropped and the new record goes at the end.
     */
    private synchronized void save_filter(String old_data, String new_data, boolean delete_user) {
        String inName = utils.s_app_folder_path + "/email_accounts.txt";
        String outName = utils.s_app_folder_path + "/email_accounts.tmp";

        File infile = new File(inName);
        File outfile = new File(outName);

        if (b_edit_user && infile.exists()) {
            try {
                InputStream instream = new FileInputStream(infile);
                BufferedReader in = new BufferedReader(new InputStreamReader(instream));
                String items[], line;
                PrintWriter out = new PrintWriter(outfile);

                line = in.readLine();
                while (line != null && !line.isEmpty()) {
                    items = line.split("::");
                    if (items.length > 0) {
                        if (!items[1].equals(old_data)) {
                            out.println(line);
                        }
                    }
                    line = in.readLine();
                }

                if (!delete_user) {
                    out.println(new_data);
                }
                in.close();
                out.flush();
                out.close();

                // The original is deleted only after the temp file is fully written and closed, so
                // an exception while copying leaves it untouched.
                infile.delete();
                outfile.renameTo(infile);

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }

        } else {
            // A new account, or a missing file, is appended with CRLF; FileWriter in append mode
            // creates the file when it does not exist.
            try {
                Writer output = new BufferedWriter(new FileWriter(inName, true));
                output.append(new_data + "\r\n");
                output.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads the first record whose line contains "::name::" past its start into the account
     * fields. The match can fall on any field, not only the account name. A missing file or a
     * parse error ends the search quietly.
     */
    private boolean get_filter(String filter_name) {
        String inName = utils.s_app_folder_path + "/email_accounts.txt";
        boolean ok = false;

        File infile = new File(inName);

        try {

            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            String line, items[], decrypted_password;

            line = in.readLine();
            while (line != null && !line.isEmpty()) {

                if (line.indexOf("::" + filter_name + "::") > 0) {
                    items = line.split("::");
                    if (items.length > 0) {
                        ok = true;
                        s_account = items[1];
                        s_server_name = items[2];
                        s_email = items[3];
                        s_password = items[4];

                        decrypted_password = utils.des_decrypt(s_password);
                        // If decrypting yields an empty string, the stored text is kept as the
                        // password.
                        if (!decrypted_password.isEmpty()) {
                            s_password = decrypted_password;
                        }

                        i_interval = Integer.parseInt(items[5]);
                        b_disable = Boolean.parseBoolean(items[6]);
                        i_type = Integer.parseInt(items[7]);

                        // The spam folder field is optional, so records with only eight fields
                        // still load.
                        if (items.length > 8) {
                            s_spam_folder = items[8];
                        }
                        break;
                    }
                }
                line = in.readLine();
            }
            in.close();

        } catch (Exception e) {
        }

        return ok;
    }

    /**
     * Reads the connection fields straight from the widgets so that unsaved edits are tested, then
     * starts the background login.
     */
    public void onTestClicked(View view) {

        s_email = edit_email.getText().toString().trim();
        s_password = edit_password.getText().toString().trim();
        s_server_name = edit_server.getText().toString().trim();

        if (s_server_name.isEmpty() || s_email.isEmpty() || s_password.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Server name, Email address or Password is missing.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled until onPostExecute, so two tests cannot run at once from it.
        but_test.setEnabled(false);


        barProgressDialog = ProgressDialog.show(PrefsGMailActivity.this, "Power Tools", "Connecting to server...", true);
        // The dialog can be dismissed, but the task keeps running until it ends or is cancelled.
        barProgressDialog.setCancelable(true);
        myTask = new get_gmail_AsyncTask().execute("");


    }

    /**
     * Runs the IMAP login and folder listing off the UI thread; ok records success for
     * onPostExecute, and the String argument and result are unused.
     */
    private class get_gmail_AsyncTask extends AsyncTask<String, Void, String> {
        boolean ok = false;

        protected String doInBackground(String... urls) {
            try {

                Properties props = new Properties();
                props.setProperty("mail.store.protocol", "imaps");
                Session session = Session.getDefaultInstance(props, null);
                imapStore = (IMAPStore) session.getStore("imaps");
                imapStore.connect(s_server_name, s_email, s_password);
                folder_aArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item);
                folder_aArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                // Reset before listing, so that a failed or new listing never keeps the position
                // from an old adapter.
                i_selected_folder = -1;

                folder_aArrayAdapter.clear();
                // The "*" pattern lists every folder at all depths, not just the top level.
                Folder[] folders = imapStore.getDefaultFolder().list("*");
                int i = 0;
                for (Folder folder : folders) {

                    // Only folders that can hold messages are offered, and INBOX is left out; i
                    // counts only the added folders, so it matches adapter positions.
                    if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0 && !folder.getFullName().equalsIgnoreCase("inbox")) {
                        folder_aArrayAdapter.add(folder.getFullName());
                        // An exact match with the saved folder wins, and later folders cannot
                        // replace it. Until the saved name has been added, any name containing
                        // "spam" or "trash" takes the selection, and the last such match counts.
                        // With none saved and folders Spam then Trash, Spam sets 0 and Trash then
                        // sets 1.
                        if (!s_spam_folder.isEmpty() && s_spam_folder.equals(folder.getFullName())) {
                            i_selected_folder = i;
                        } else if (folder_aArrayAdapter.getPosition(s_spam_folder) == -1) {
                            String folder_name = folder.getFullName().toLowerCase();
                            if (folder_name.indexOf("spam") >= 0 || folder_name.indexOf("trash") >= 0) {
                                i_selected_folder = i;
                            }
                        }
                        i++;
                    }
                }
                // Reached only when login and listing both finish; a MessagingException leaves ok
                // false, so a failed login is reported.
                ok = true;

            } catch (MessagingException e) {

            }

            // The folder list is all that is kept, so the connection is closed whether or not the
            // listing succeeded.
            close_server_connection();
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            if (barProgressDialog != null) {
                barProgressDialog.dismiss();
            }
            but_test.setEnabled(true);

            if (ok) {
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // The new adapter replaces the spinner's list, and its selection is then
                        // set to the chosen spam folder, if any.
                        spinner_folder.setAdapter(folder_aArrayAdapter);

                        if (i_selected_folder != -1) {
                            spinner_folder.setSelection(i_selected_folder);
                        }
                    }
                });

                Toast.makeText(getApplicationContext(), "Login successful.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Login failed.", Toast.LENGTH_LONG).show();
            }

            myTask = null;
        }
    }

    /**
     * Called from both the UI thread and the task; a failure on close is ignored, and the field is
     * always set to null so that the next test opens a new store.
     */
    void close_server_connection() {
        try {
            if (imapStore != null) {
                imapStore.close();
            }
        } catch (Exception e) {
        }
        imapStore = null;
    }

}
