/*
 * Lists the LED setups stored in leds.txt under the app folder, showing each by name with a colour
 * description and sorted by name. The floating button opens LEDSetupActivity for a new entry, and
 * tapping a row opens it for that entry by name. Both use request code 1, and on return
 * onActivityResult reloads the file into the same list the adapter shows. The back key and the up
 * button both close the screen with a slide animation, and the help item shows a short notice.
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

public class LEDActivity extends AppCompatActivity
{
    /**
     * Backing list for the adapter; read_leds refills this same instance, so it is never replaced.
     */
    ArrayList<ActionItem> m_actions;
    private ListView m_ListView;
    private ArrayAdapter m_ArrayAdapter;

    /**
     * Indexed by colour code minus 2, so the order must match the codes: code 2 is Blue and code 8
     * is Yellow.
     */
    static final String[] mColorNames = new String[]{
            "Blue",
            "Cyan",
            "Green",
            "Magenta",
            "Red",
            "White",
            "Yellow"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_led);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("LED Setup");

        setupActionBar();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getApplicationContext(), LEDSetupActivity.class);
                intent.putExtra("new_led", true);
                startActivityForResult(intent, 1);
            }
        });

        m_actions = new ArrayList<ActionItem>();
        // Called before read_leds, which builds each item from the utils font settings and folder
        // path.
        utils.get_power_tools_prefs();           //-- Get preferences --//

        read_leds();

        m_ListView = (ListView)findViewById(R.id.list_view);
        // The adapter wraps m_actions directly, so reloading the list only needs a change
        // notification.
        m_ArrayAdapter = new MainAdapter(this, m_actions);
        m_ListView.setAdapter(m_ArrayAdapter);
        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(getApplicationContext(), LEDSetupActivity.class);
                intent.putExtra("new_led", false);
                // The position indexes the sorted list, and the name passed on identifies the
                // entry to edit.
                intent.putExtra("led_name", m_actions.get(position).s_name);
                startActivityForResult(intent, 1);
            }
        });
    }

    //--- setup the action bar ----------------------------------------
    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    //-----------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the menu that carries action_help, which onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_sound_profiles, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean b_ret = false;

        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            b_ret = true;
            // The back key is consumed here, so the slide animation replaces the default one.
            finish();
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        }
        else
        {
            b_ret = super.onKeyDown(keyCode, event);
        }

        return b_ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean b_ret = false;

        switch(item.getItemId())
        {
            case (android.R.id.home):       //-- Go Back --//
            {
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                b_ret = true;
                break;
            }

            case (R.id.action_help):
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(LEDActivity.this);
                // Not cancelable, so only OK closes the dialog.
                builder.setTitle("LED Setup Help").setMessage("Setup LED color for Text and Email messages.\n\n\u25BA Your device must have LED support").setCancelable(false).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                b_ret = true;
                break;
            }

            default:
                b_ret = super.onOptionsItemSelected(item);
        }

        return b_ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Reloads on any return with code 1, whatever the result code, so a cancelled edit also
        // rereads the file.
        if(requestCode == 1)
        {
            read_leds();
            // read_leds refills m_actions in place rather than replacing it, so the adapter is told
            // of the change before the views are redrawn.
            m_ArrayAdapter.notifyDataSetChanged();
            m_ListView.invalidateViews();
        }
    }

    private boolean read_leds()
    {
        String inName = utils.s_app_folder_path + "/leds.txt";
        boolean b_ret = false;

        // The list is emptied first, so a missing or unreadable file leaves it empty.
        m_actions.clear();
        File infile = new File(inName);
        try
        {
            String line;
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));

            line = in.readLine();
            // Reading stops at the end of the file or at the first empty line, so lines after a
            // blank line are never listed.
            while(line != null && !line.isEmpty())
            {
                // Each line is split on "::". The name is field 0, the colour code is field 1, and
                // field 4 holds the description when the code is 1 (kept when empty).
                String items[] = line.split("::", -1);
                if(items.length > 0)
                {
                    b_ret = true;
                    ActionItem action_item = new ActionItem();
                    action_item.s_data1 = "";
                    action_item.s_display_name = items[0];
                    action_item.s_name = items[0];
                    action_item.i_icon = R.drawable.ic_led;
                    action_item.fontsize = utils.i_fontsize[utils.i_font_size];
                    action_item.font_type = utils.i_font_type;
                    // Example: "Mail::3" gives code 3 and the description mColorNames[1], "Cyan".
                    // Code 0 gives "No LED", and codes 1 and below 0 take the description from
                    // field 4.
                    if(Integer.parseInt(items[1]) > 1)
                        action_item.s_description = mColorNames[Integer.parseInt(items[1]) - 2];
                    else if(Integer.parseInt(items[1]) == 0)
                        action_item.s_description = "No LED";
                    else
                        action_item.s_description = items[4];

                    m_actions.add(action_item);
                }

                line = in.readLine();
            }

            in.close();
        }
        catch(Exception e)
        {
            // Any exception, such as a missing file or a code that fails to parse, ends the read;
            // entries added before it stay in the list.
            ;
        }

        // Sorted only when at least one line was read; the return value reports the same thing.
        if(b_ret)
            Collections.sort(m_actions, new AppComparator());

        return b_ret;
    }

    class AppComparator implements Comparator<ActionItem>
    {
        @Override
        public int compare(ActionItem m1, ActionItem m2)
        {
            // Case is ignored, so "alarm" sorts before "Mail".
            return m1.s_name.compareToIgnoreCase(m2.s_name);
        }
    }
}
