/*
 * Lists email filters stored one per line in gmail_filters.txt and opens EditGMailFilterActivity
 * to add or edit one. Field 3 of each line holds the filter type (0, 1 or 2), which picks the icon
 * and which fields make up the row text. The menu also opens EmailExceptionActivity and
 * EmailAccountsActivity. After the editor returns with request code 1, read_filters refills the
 * shared m_actions in place and the adapter is notified. When utils.b_full_version is false,
 * adding is refused once two filters exist.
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

public class GMailActivity extends AppCompatActivity {
    private ArrayAdapter m_ArrayAdapter;
    private ListView m_ListView;
    ArrayList<ActionItem> m_actions;

    /**
     * Indexed directly by the type in field 3. A type outside 0 to 2 throws, and the catch in
     * read_filters ends the read.
     */
    static final int[] i_icons = {
            R.drawable.ic_sms_blocker,  // blocker
            R.drawable.ic_action_keyword,  // keyword
            R.drawable.ic_ringtone
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

        setContentView(R.layout.activity_gmail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Email");

        // Show the Up button in the action bar.
        setupActionBar();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // size() > 1 allows adding with 0 or 1 filters and shows the trial alert at 2.
                if (!utils.b_full_version && m_actions.size() > 1) {
                    utils.show_alert_message(GMailActivity.this, "This is a trial version.  You can only add 2 filters.  Please purchase the upgrade.");
                } else {
                    Intent intent = new Intent(getApplicationContext(), EditGMailFilterActivity.class);
                    // An empty filter_name goes with a new filter, whereas list taps pass the
                    // existing name.
                    intent.putExtra("filter_name", "");
                    startActivityForResult(intent, 1);
                }
            }
        });

        m_actions = new ArrayList<ActionItem>();

        utils.get_pref_record(false, this);
        read_filters();
        m_ListView = (ListView) findViewById(R.id.gmail_list_view);
        m_ArrayAdapter = new MainAdapter(this, m_actions);
        m_ListView.setAdapter(m_ArrayAdapter);

        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getApplicationContext(), EditGMailFilterActivity.class);
                intent.putExtra("filter_name", m_actions.get(i).s_name);
                startActivityForResult(intent, 1);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_email_exception, menu);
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

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b_handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            b_handled = true;
        } else {
            b_handled = super.onKeyDown(keyCode, event);
        }

        return b_handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b_handled = true;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

                break;
            case R.id.action_help:
                new AlertDialog.Builder(this)
                        .setTitle("Email Help")
                        .setMessage("Set filters to block email and customize ringtone for senders.")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create().show();
                break;
            // Opens the exception list, then also passes the item to super, whose result becomes
            // the return value.
            case R.id. ic_email_exception:
            {
                Intent intent = new Intent(getApplicationContext(), EmailExceptionActivity.class);
                startActivity(intent);
                b_handled = super.onOptionsItemSelected(item);
                break;
            }
            // The settings item opens the account list, again returning super's result.
            case R.id.action_settings: {
                Intent intent = new Intent(getApplicationContext(), EmailAccountsActivity.class);
                startActivity(intent);
                b_handled = super.onOptionsItemSelected(item);
                break;
            }
            default:
                b_handled = super.onOptionsItemSelected(item);
                break;
        }

        return b_handled;
    }

    /**
     * Reloads for request code 1 whatever resultCode says, so any change made in the editor shows
     * up.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            read_filters();
            m_ArrayAdapter.notifyDataSetChanged();
            m_ListView.invalidateViews();
        }
    }

    /**
     * Fields used: 0 is the name, 1 is the type-0 description, 2 is the type-1 description, 3 is
     * the type, 6 is a ringtone path, 7 is a ringtone index, 9 is the disabled flag and 10 is the
     * type-1 action. Reading stops at end of file or at the first empty line. A parse error, such
     * as a short line or a non-numeric type, ends the read and keeps earlier items. Returns true
     * when any line was parsed.
     */
    private boolean read_filters() {
        boolean b_loaded = false;
        String line;
        String[] items;
        String s_filters_database = utils.s_app_folder_path + "/" + "gmail_filters.txt";

        m_actions.clear();

        File infile = new File(s_filters_database);
        // Declared outside the try so the finally block can close it even when parsing throws.
        BufferedReader in = null;

        try {
            InputStream instream = new FileInputStream(infile);
            in = new BufferedReader(new InputStreamReader(instream));

            line = in.readLine();
            while (line != null && !line.isEmpty()) {
                items = line.split("::");
                if (items.length > 0) {
                    b_loaded = true;

                    ActionItem action_item = new ActionItem();
                    action_item.s_data1 = "";
                    // Type 1 rows get the action appended to the name: "File to Spam" shows as the
                    // spam folder, and any other value as delete.
                    if(Integer.parseInt(items[3]) == 1) {
                        if (items[10].equals("File to Spam")) {
                            action_item.s_display_name = items[0] + " \u25BA Spam Folder";
                        } else {
                            action_item.s_display_name = items[0] + " \u25BA Delete";
                        }
                    } else {
                        action_item.s_display_name = items[0];
                    }
                    action_item.s_name = items[0];
                    action_item.i_icon = i_icons[Integer.parseInt(items[3])];
                    action_item.fontsize = utils.i_fontsize[utils.i_font_size];
                    action_item.font_type = utils.i_font_type;
                    // A true disabled flag replaces every type-specific description.
                    if (Boolean.parseBoolean(items[9]) == true) {
                        action_item.s_description = "*disabled*";
                    } else {
                        if (Integer.parseInt(items[3]) == 0) {
                            action_item.s_description = items[1];
                        } else if (Integer.parseInt(items[3]) == 1) {
                            action_item.s_description = items[2];
                        } else {
                            // An index above 0 names a built-in ringtone from ringtone_arrays.
                            // Otherwise field 6 is shown by its last path segment, so
                            // "/sdcard/tones/bell.mp3" shows "bell.mp3".
                            if (Integer.parseInt(items[7]) > 0) {
                                String[] ringtones = getResources().getStringArray(R.array.ringtone_arrays);
                                action_item.s_description =  ringtones[Integer.parseInt(items[7])];
                            } else {
                                String[] parts = items[6].split("/");
                                if (parts.length > 0) {
                                    action_item.s_description = parts[parts.length -1];
                                } else {
                                    action_item.s_description = items[6];
                                }
                            }
                        }
                    }
                    // Stored text holds colons as "&#58", which keeps "::" free as the field
                    // separator. The colons are restored here for display.
                    action_item.s_description = action_item.s_description.replaceAll("&#58", ":");

                    m_actions.add(action_item);
                }
                line = in.readLine();

            }

        } catch (Exception e) {
        } finally {
            // Runs on both success and failure. Any error while closing is ignored so that the
            // sort and return still happen.
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }

        // Sorts case-insensitively by name, so "ads" precedes "Boss".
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
