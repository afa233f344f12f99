/*
 * Lists sender exceptions stored one per line in email_exceptions.txt and opens
 * EditEmailExceptionActivity to add or edit one. onCreate fills m_actions through read_filters and
 * binds the same list to a MainAdapter. After the editor returns with request code 1, the list is
 * refilled in place and the adapter is notified. Back and Up finish at once with a right-slide
 * animation, and there is no trial limit on adding entries.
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

public class EmailExceptionActivity extends AppCompatActivity {
    private ArrayAdapter m_ArrayAdapter;
    private ListView m_ListView;
    /**
     * Created once in onCreate and shared with the adapter. read_filters refills it in place
     * rather than replacing it.
     */
    ArrayList<ActionItem> m_actions;

    /**
     * Index 0 is used when field 1 holds a single entry, and index 1 when it holds a
     * comma-separated list.
     */
    static final int[] i_icons = {
            R.drawable.ic_email,
            R.drawable.ic_email_multi
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

        setContentView(R.layout.activity_email_exception);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Email Exceptions");

        // Show the Up button in the action bar.
        setupActionBar();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike a list tap, no filter_name extra is sent for a new exception. Request
                // code 1 triggers the reload in onActivityResult.
                Intent intent = new Intent(getApplicationContext(), EditEmailExceptionActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        m_actions = new ArrayList<ActionItem>();

        // Runs before read_filters, which reads utils fields for the folder path and font
        // settings.
        utils.get_pref_record(false, this);
        read_filters();
        m_ListView = (ListView) findViewById(R.id.email_exception_list_view);
        m_ArrayAdapter = new MainAdapter(this, m_actions);
        m_ListView.setAdapter(m_ArrayAdapter);

        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getApplicationContext(), EditEmailExceptionActivity.class);
                // Position i indexes m_actions directly because the adapter wraps this same sorted
                // list.
                intent.putExtra("filter_name", m_actions.get(i).s_name);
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
     * Back always finishes and reports the key as handled. Other keys fall through to the default
     * handling.
     */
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
        // Starts true so the Up and help cases count as handled.
        boolean b_handled = true;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();;
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

                break;
            case R.id.action_help:
                new AlertDialog.Builder(this)
                        .setTitle("Email Exception Help")
                        .setMessage("Any users in the exception database will not be blocked when filtering spam.\n\n" +
                                "If you want to always receive email from a sender regardless if their message contains spam then add the user to the exception database.")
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
     * Reloads whatever resultCode says, so edits, deletions and cancels all redraw from the file.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            read_filters();
            m_ArrayAdapter.notifyDataSetChanged();
            m_ListView.invalidateViews();
        }
    }

    /**
     * Field 0 of each "::"-separated line becomes the name and sort key, and field 1 becomes the
     * description. Reading ends at end of file or at the first empty line. A line without "::" has
     * no field 1 and throws; the catch ends the read, keeping earlier items. Returns true when any
     * line was parsed.
     */
    private boolean read_filters() {
        boolean b_loaded = false;
        String line;
        String[] items;
        String s_filters_database = utils.s_app_folder_path + "/" + "email_exceptions.txt";

        m_actions.clear();

        File infile = new File(s_filters_database);

        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));

            line = in.readLine();
            while (line != null && !line.isEmpty()) {
                items = line.split("::");
                if (items.length > 0) {
                    b_loaded = true;

                    ActionItem action_item = new ActionItem();
                    action_item.s_data1 = "";
                    action_item.s_display_name = items[0];
                    action_item.s_name = items[0];
                    if (items[1].indexOf(",") > 0) {
                        action_item.i_icon = i_icons[1];
                    } else {
                        action_item.i_icon = i_icons[0];
                    }
                    action_item.fontsize = utils.i_fontsize[utils.i_font_size];
                    action_item.font_type = utils.i_font_type;
                    action_item.s_description = items[1];
                    // Long lists are cut to 50 characters plus "...". An 80-character list shows
                    // as 53 characters.
                    if(action_item.s_description.length() > 50) {
                        action_item.s_description = action_item.s_description.substring(0, 50) + "...";
                    }

                    m_actions.add(action_item);
                }
                line = in.readLine();

            }

            in.close();
        } catch (Exception e) {
        }

        // Sorts case-insensitively by name, so "amy" precedes "Ben" whatever the file order.
        if (b_loaded) {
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
