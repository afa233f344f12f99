/*
 * Lists the email account profiles stored one per line in email_accounts.txt in the app folder,
 * and opens PrefsGMailActivity to add or edit one. onCreate reads the profiles into m_actions and
 * binds that same list to a MainAdapter. read_profiles later clears and refills the list in place,
 * so onActivityResult only has to notify the adapter after the editor returns with request code 1.
 * Back and Up both go through save_form_data before finishing with a right-slide animation. When
 * utils.b_full_version is false, a new account is refused once one already exists.
 */
package com.renrero.powertools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EmailAccountsActivity extends AppCompatActivity {
    private ArrayAdapter m_ArrayAdapter;
    private ListView m_ListView;
    /**
     * Shared by the adapter and read_profiles. It is created in onCreate before the first read and
     * never replaced, so the adapter always sees refilled contents.
     */
    ArrayList<ActionItem> m_actions;

    /**
     * Indexed by provider as read_profiles assigns it: 0 other, 1 Hotmail/Outlook, 2 GMail, 3
     * Yahoo.
     */
    static final int[] i_icons = {
            R.drawable.ic_email,
            R.drawable.ic_hotmail,
            R.drawable.ic_gmail,
            R.drawable.ic_yahoo_email
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        setContentView(R.layout.activity_email_accounts);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Manage Accounts");

        // Show the Up button in the action bar.
        setupActionBar();

        // Runs before read_profiles, which reads utils fields for the folder path and font
        // settings.
        utils.get_pref_record(false, this);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The limit counts loaded profiles. With 0 accounts the editor opens, and with 1
                // the trial alert is shown instead.
                if (!utils.b_full_version && m_actions.size() > 0) {
                    utils.show_alert_message(EmailAccountsActivity.this, "This is a trial version.  You can only add 1 account.  Please purchase the upgrade.");
                } else {
                    Intent intent = new Intent(getApplicationContext(), PrefsGMailActivity.class);
                    // An empty profile_name goes with a new account, whereas list taps pass the
                    // tapped profile's name.
                    intent.putExtra("profile_name", "");
                    // Request code 1 is the only code onActivityResult reacts to by reloading the
                    // list.
                    startActivityForResult(intent, 1);
                }
            }
        });

        // Must exist before read_profiles clears it and before the adapter wraps it. The fab
        // listener reads it only at click time.
        m_actions = new ArrayList<ActionItem>();

        utils.get_power_tools_prefs();

        read_profiles();

        m_ListView = (ListView) findViewById(R.id.email_list_view);
        m_ArrayAdapter = new MainAdapter(this, m_actions);
        m_ListView.setAdapter(m_ArrayAdapter);

        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getApplicationContext(), PrefsGMailActivity.class);
                // Position i indexes m_actions directly, which holds because the adapter shows
                // this same sorted list.
                intent.putExtra("profile_name", m_actions.get(i).s_name);
                startActivityForResult(intent, 1);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sound_profiles, menu);
        return true;
    }

    /**
     * Set up the {@link android.support.v7.app.ActionBar}.
     */
    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Back finishes only when save_form_data returns true. If it returns false, the event is
     * reported unhandled and super is not called. Other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b_handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (save_form_data()) {
                finish();
                // Set after finish so the exit slides right, the reverse of the left slide used on
                // entry.
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                b_handled = true;
            }
        } else {
            b_handled = super.onKeyDown(keyCode, event);
        }

        return b_handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so that the Up and help cases report the item as handled without setting it.
        boolean b_handled = true;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                if (save_form_data()) {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                }
                break;
            case R.id.action_help:
                new AlertDialog.Builder(this)
                        .setTitle("Email Account Help")
                        .setMessage("Add IMAP email accounts such GMail, Yahoo and others.\n\n" +
                                "\u25ba Create Spam filters\n\n" +
                                "\u25ba Ringtone for senders\n\n" +
                                "\u25ba Create exceptions for senders\n\n" +
                                "Warning:  Email feature uses the Internet and may cost you money if you do not have unlimited data plan or Wifi.")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create().show();
                break;
            default:
                b_handled = super.onOptionsItemSelected(item);
                break;
        }

        return b_handled;
    }

    /**
     * Returns true in every case, so Back and Up always finish.
     */
    private boolean save_form_data() {
        return true;
    }

    /**
     * Reloads whatever resultCode says, so a cancelled edit still refreshes the list.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            read_profiles();
            m_ArrayAdapter.notifyDataSetChanged();
            m_ListView.invalidateViews();
        }
    }

    /**
     * Parses each "::"-separated line. Field 1 gives the name, field 2 is searched for a provider
     * word, and field 6 is a disabled flag. Reading stops at end of file or at the first empty
     * line. Any exception, such as a missing file or a line with fewer than seven fields, is
     * swallowed and keeps the items parsed before it. Returns true when at least one line was
     * parsed.
     */
    private boolean read_profiles() {
        boolean b_loaded = false;
        String line;
        String[] items;
        String s_filters_database = utils.s_app_folder_path + "/" + "email_accounts.txt";

        m_actions.clear();

        File infile = new File(s_filters_database);

        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));

            line = in.readLine();
            while (line != null && !line.isEmpty()) {
                items = line.split("::");
                // split returns at least one element for any non-empty line, so every line reached
                // here enters the block.
                if (items.length > 0) {
                    b_loaded = true;

                    ActionItem action_item = new ActionItem();

                    // indexOf > 0 needs the word after position 0. For example, "gmail" in
                    // "imap.gmail.com" is found at 5. The checks run in order, so the first match
                    // wins.
                    if (items[2].indexOf("gmail") > 0) {
                        action_item.s_description = "GMail";
                        action_item.i_icon = i_icons[2];
                    } else if (items[2].indexOf("yahoo") > 0) {
                        action_item.s_description = "Yahoo";
                        action_item.i_icon = i_icons[3];
                    } else if (items[2].indexOf("outlook") > 0) {
                        action_item.s_description = "Hotmail/Outlook";
                        action_item.i_icon = i_icons[1];
                    } else {
                        action_item.s_description = "Other";
                        action_item.i_icon = i_icons[0];
                    }

                    // A true flag replaces the provider description but keeps the provider icon.
                    if (Boolean.parseBoolean(items[6]) == true) {
                        action_item.s_description = "*disabled*";
                    }

                    // s_name is the sort key and the value sent back to the editor as
                    // profile_name.
                    action_item.s_name = items[1];
                    action_item.s_display_name = items[1];
                    action_item.fontsize = utils.i_fontsize[utils.i_font_size];
                    action_item.font_type = utils.i_font_type;
                    action_item.s_data1 = "";

                    m_actions.add(action_item);
                }
                line = in.readLine();

            }

            in.close();
        } catch (Exception e) {
        }

        // Case-insensitive order by name, so "alice" sorts before "Bob".
        if(b_loaded) {
            Collections.sort(m_actions, new AppComparator());
        }

        return b_loaded;
    }

    class AppComparator implements Comparator<ActionItem> {
        public int compare(ActionItem app1, ActionItem app2) {
            return app1.s_name.compareToIgnoreCase(app2.s_name);
        }
    }


}
