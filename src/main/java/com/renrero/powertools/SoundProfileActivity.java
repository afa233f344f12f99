/*
 * Lists the user's sound profiles, each read from one line of sound_profiles.txt in the app folder
 * and shown through MainAdapter, sorted by its third field. Tapping a row or the floating button
 * opens EditSoundProfileActivity with request code 1. When that screen returns, the list is read
 * again from the file and the views are refreshed. m_actions is the one list used by the reader,
 * the adapter, the row click handler and the trial limit check. Back and Up always finish the
 * screen, because save_form_data always returns true.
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

public class SoundProfileActivity extends AppCompatActivity
{
    /**
     * Icons for each profile type, indexed by the number in field 1 of a profile line: 0 custom, 1
     * normal, 2 silent, 3 vibrate. Any other number throws inside read_profiles.
     */
    static final int [] i_sound_icons = {
            R.drawable.ic_sound_custom,
            R.drawable.ic_sound_normal,
            R.drawable.ic_sound_silent,
            R.drawable.ic_sound_vibrate
    };

    /**
     * read_profiles clears and refills this list in place and never replaces it, so the object
     * passed to MainAdapter stays the same.
     */
    ArrayList <ActionItem> m_actions;
    private ArrayAdapter m_ArrayAdapter;
    private ListView m_ListView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        setContentView(R.layout.activity_sound_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.id_sound_profiile_title_txt));

        setupActionBar();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The trial limit is two profiles. With two already listed, size() is 2, which is
                // greater than 1, so the alert shows instead of the editor. The full version skips
                // this check.
                if (!utils.b_full_version && m_actions.size() > 1)
                {
                    utils.show_alert_message(SoundProfileActivity.this, "This is a trial version.  You can only add 2 profiles.  Please purchase the upgrade.");
                }
                else
                {
                    Intent myIntent = new Intent(getApplicationContext(), EditSoundProfileActivity.class);
                    myIntent.putExtra("profile_name", "");
                    startActivityForResult(myIntent, 1);
                }
            }
        });


        // Created after the button listener is set, which only reads the list on a later click,
        // and before read_profiles fills it.
        m_actions = new ArrayList<ActionItem>();

        // Called before read_profiles, which reads the utils font settings and folder path for
        // each item.
        utils.get_power_tools_prefs();

        read_profiles();

        m_ListView = (ListView) findViewById(R.id.sound_profile_list_view);
        m_ArrayAdapter = new MainAdapter( this, m_actions );
        m_ListView.setAdapter( m_ArrayAdapter );

        m_ListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> adapterView, View view, int i, long l )
            {
                Intent myIntent = new Intent(getApplicationContext(), EditSoundProfileActivity.class);
                // Position i indexes m_actions after sorting, which is the order the adapter was
                // given.
                myIntent.putExtra("profile_name", m_actions.get(i).s_name);
                startActivityForResult(myIntent, 1);
            }
        } );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sound_profiles, menu);

        return true;
    }

    /**
     * Set up the {@link ActionBar}, if one is present.
     */
    private void setupActionBar()
    {
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean b_return = false;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Because save_form_data always returns true, Back always finishes the screen and is
            // reported as handled.
            if (save_form_data())
            {
                this.finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                b_return = true;
            }
        }
        else
            b_return = super.onKeyDown(keyCode, event);

        return b_return;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean b_finished = true;
        AlertDialog alert;
        AlertDialog.Builder alertDialog;

        switch (item.getItemId())
        {
            case android.R.id.home:
                if (save_form_data())
                {
                    this.finish();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                }
                break;

            case R.id.action_help:
                alertDialog = new AlertDialog.Builder(SoundProfileActivity.this);
                alertDialog.setTitle("Sound Profile Help")
                        .setMessage("Sound Profile allows you to set a time during the day to switch to a different sound profile." +
                                "\n\n\u25BA Select the Sound icon to add a new sound profile" +
                                "\n\n\u25BA To edit a sound profile select the profile")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, final int id)
                            {
                            }
                        });

                alert = alertDialog.create();
                alert.show();
                break;


            default:
                b_finished = super.onOptionsItemSelected(item);
                break;
        }

        return b_finished;
    }


    /**
     * Holds no data to save and always returns true, so Back and Up always close the screen.
     */
    private boolean save_form_data()
    {
        boolean b_finished = true;


        return b_finished;
    }



    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Any result code, including a cancelled edit, triggers a reload, so the list matches the
        // file after the editor closes.
        if ( requestCode == 1 )
        {
            read_profiles();
            // notifyDataSetChanged tells the adapter its backing list changed, and invalidateViews
            // then rebuilds and redraws the visible rows.
            m_ArrayAdapter.notifyDataSetChanged();
            m_ListView.invalidateViews();
        }
    }


    /**
     * Rebuilds m_actions from sound_profiles.txt, one profile per line, and stops at the end of
     * the file or the first empty line. Fields are separated by ::. Field 0 is the name, 1 the
     * icon index, and 2 the value shown in parentheses and used for sorting. Fields 7 to 13 are
     * the Monday to Sunday flags, and 14 is the disabled flag. Returns true if at least one line
     * was seen, and the list is sorted only in that case.
     */
    private boolean read_profiles()
    {
        String inName = utils.s_app_folder_path + "/sound_profiles.txt";

        String[] items;

        boolean b_found = false;

        m_actions.clear();

        File infile = new File(inName);
        BufferedReader in = null;
        // Any exception ends the reading: a missing file, a line with fewer than 15 fields, or a
        // bad icon number. Profiles added before the exception stay in the list and are still
        // sorted.
        try
        {
            InputStream instream = new FileInputStream(infile);

            in = new BufferedReader(new InputStreamReader(instream));

            String line = in.readLine();

            while (line != null && !line.isEmpty())
            {
                items = line.split("::");

                if (items.length > 0)
                {
                    b_found = true;

                    ActionItem action_item = new ActionItem();

                    // A disabled profile shows *disabled* in place of its days.
                    if (Boolean.parseBoolean(items[14]))
                        action_item.s_description = "*disabled*";
                    else
                    {
                        String s_days = "";
                        int i_selected_days = 0;

                        // Each selected day is added after trimming the text so far. With Mon and
                        // Wed set, the string goes from "Mon " to "Mon Wed ", keeping one trailing
                        // space. With no day set it stays empty.
                        if (Boolean.parseBoolean(items[7]))
                        {
                            s_days = "Mon ";
                            i_selected_days++;
                        }
                        if (Boolean.parseBoolean(items[8]))
                        {
                            s_days = s_days.trim() + " Tue ";
                            i_selected_days++;
                        }
                        if (Boolean.parseBoolean(items[9]))
                        {
                            s_days = s_days.trim() + " Wed ";
                            i_selected_days++;
                        }
                        if (Boolean.parseBoolean(items[10]))
                        {
                            s_days = s_days.trim() + " Thu ";
                            i_selected_days++;
                        }
                        if (Boolean.parseBoolean(items[11]))
                        {
                            s_days = s_days.trim() + " Fri ";
                            i_selected_days++;
                        }
                        if (Boolean.parseBoolean(items[12]))
                        {
                            s_days = s_days.trim() + " Sat ";
                            i_selected_days++;
                        }
                        if (Boolean.parseBoolean(items[13]))
                        {
                            s_days = s_days.trim() + " Sun ";
                            i_selected_days++;
                        }

                        // When all seven days are selected, the text is Daily instead of the full
                        // list of days.
                        if (i_selected_days == 7)
                            action_item.s_description = "Daily";
                        else
                            action_item.s_description = s_days;
                    }

                    action_item.s_display_name = items[0] + " (" + items[2] + ")";
                    action_item.s_name = items[0];
                    // Integer.parseInt throws on text that is not a number, and an index outside 0
                    // to 3 also throws. Both exceptions are caught below.
                    action_item.i_icon = i_sound_icons[Integer.parseInt(items[1])];
                    action_item.s_data1 = items[2];
                    // The font size comes from looking up the selected size index in
                    // utils.i_fontsize.
                    action_item.fontsize = utils.i_fontsize[utils.i_font_size];
                    action_item.font_type = utils.i_font_type;

                    m_actions.add(action_item);
                }

                line = in.readLine();
            }
        }
        catch (Exception e)
        { }  // Catch any exceptions here
        finally
        {
            //Close the input stream
            try { if (in != null) in.close(); } catch (Exception e) { }
        }

        if (b_found)
        {
            Collections.sort(m_actions, new SoundProfileActivity.AppComparator());
        }

        return b_found;
    }



    /**
     * Orders profiles by field 2 as text, ignoring case. Characters are compared, not numbers, so
     * 10 sorts before 9.
     */
    class AppComparator implements Comparator<ActionItem>
    {
        @Override
        public int compare(ActionItem item1, ActionItem item2)
        {
            return item1.s_data1.compareToIgnoreCase(item2.s_data1);
        }
    }

}
