/*
 * Lists the messages recorded in the blocked-SMS log file under utils.s_app_folder_path. The user
 * can inspect, reply to or delete each one, or delete the whole file. read_sms_log parses the file
 * into m_actions, records each entry's line position and sorts the rows, and MainAdapter displays
 * that same list. A tap stores the row position in i_selected_index, which the detail dialog's
 * Delete and Reply buttons read later. delete_sms rewrites the file without the selected line
 * through a temporary file, then re-reads it so the list matches the file. The floating button is
 * hidden whenever the log yields no entries.
 */
package com.renrero.powertools;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ViewSmsLogActivity extends AppCompatActivity
{
    /**
     * Rows parsed from the log and sorted by sender. read_sms_log clears and refills this list in
     * place, so the adapter keeps pointing to the same object.
     */
    ArrayList<ActionItem> m_actions;
    private ArrayAdapter m_ArrayAdapter;
    private ListView m_ListView;
    /**
     * List position of the last tapped row. It stays valid only until the next read_sms_log
     * re-sorts the list; delete_sms uses it to look up the entry's file line.
     */
    int i_selected_index;

    // Image resource indexes
    static final int[] i_icons = {
            R.drawable.ic_action_sms
    };

    // Called when the activity is first created.
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        // Enter animation
        overridePendingTransition (R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView (R.layout.activity_view_sms_log);
        Toolbar toolbar = (Toolbar) findViewById (R.id.toolbar);
        setSupportActionBar (toolbar);
        setTitle ("SMS Block Log");
        setupActionBar();

        // Get the application preferences
        utils.get_pref_record (false, this);
        // Created before read_sms_log fills it and before the adapter wraps it.
        m_actions = new ArrayList<>();

        // Clear button to delete the entire log file
        FloatingActionButton fab = (FloatingActionButton) findViewById (R.id.fab);
        // Deleting the whole file asks for confirmation first. On success the activity closes
        // because nothing is left to show. On failure, for example a file that never existed, the
        // activity stays open with an error toast.
        fab.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                new SweetAlertDialog (ViewSmsLogActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText ("Power Tools")
                        .setContentText ("Delete the SMS Block Log file?\n" +
                                "\n" +
                                "Warning: You can not recover the file after it has been deleted.")
                        .setConfirmText ("OK")
                        .setCancelText ("Cancel")
                        .setConfirmClickListener (new SweetAlertDialog.OnSweetClickListener()
                        {
                            @Override
                            public void onClick (SweetAlertDialog sDialog)
                            {
                                String s_file = utils.s_app_folder_path + "/sms_blocked_log.txt";
                                File file = new File (s_file);
                                if (file.delete())
                                {
                                    Toast.makeText (ViewSmsLogActivity.this, "Log file deleted.", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                                else
                                {
                                    Toast.makeText (ViewSmsLogActivity.this, "Error deleting the log file.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .show();
            }
        });

        // read_sms_log runs before the adapter is attached, so the list is already filled and
        // sorted. When no entries are parsed, the clear button is removed.
        if (!read_sms_log()) fab.setVisibility (View.GONE);

        // Setup the list view
        m_ListView = (ListView) findViewById (R.id.view_sms_log_list_view);
        m_ArrayAdapter = new MainAdapter (this, m_actions);
        m_ListView.setAdapter (m_ArrayAdapter);

        // Saves the tapped position for the dialog buttons, then shows that row's sender and
        // message text.
        m_ListView.setOnItemClickListener (new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick (AdapterView<?> adapterView, View view, final int position, long id)
            {
                // Show the details of the selected SMS
                i_selected_index = position;
                show_sms_dialog (m_actions.get (i_selected_index).s_display_name, m_actions.get (i_selected_index).s_description);
            }
        });
    }

    // Enable the up navigation button on the Action Bar
    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled (true);
    }

    // Menu and action bar items ************************************************************************

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        getMenuInflater().inflate (R.menu.menu_sound_profiles, menu);
        return true;
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent msg)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Exit animation
            finish();
            overridePendingTransition (R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            return true;
        }
        return super.onKeyDown (keyCode, msg);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                // Exit animation
                overridePendingTransition (R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                return true;

            // Show the help screen as an alert dialog
            case R.id.action_help:
                new SweetAlertDialog (this, SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText ("SMS Log Help")
                        .setContentText ("This screen shows all the blocked messages.\n" +
                                "\n" +
                                "► Select the Delete icon to delete the entire log file" + "\n" +
                                "\n" +
                                "► Touch a message to Delete or Reply.")
                        .setConfirmText ("OK")
                        .setCancelClickListener (new SweetAlertDialog.OnSweetClickListener()
                        {
                            @Override
                            public void onClick (SweetAlertDialog sDialog)
                            {
                                sDialog.cancel();
                            }
                        })
                        .show();
                return true;

        }
        return super.onOptionsItemSelected (item);
    }

    /**
     * Sorts by s_display_name, ignoring case, in descending order because the arguments are
     * swapped. "Bob" comes before "alice" since compare(Bob, alice) returns
     * "alice".compareToIgnoreCase("Bob"), which is negative.
     */
    class AppComparator implements Comparator <ActionItem>
    {
        @Override
        public int compare (ActionItem app1, ActionItem app2)
        {
            return app2.s_display_name.compareToIgnoreCase (app1.s_display_name);
        }
    }

    // Reads the blocked SMS log file and enters all the entries the m_actions array
    private boolean read_sms_log()
    {
        String s_file = utils.s_app_folder_path + "/sms_blocked_log.txt";
        boolean b_found = false;
        // Clearing first lets this method run again after a deletion without duplicating rows.
        m_actions.clear();

        File infile = new File (s_file);
        try
        {
            InputStream instream = new FileInputStream (infile);
            BufferedReader in = new BufferedReader (new InputStreamReader (instream));

            // Read all entries in sequence
            String line = in.readLine();
            int index = 0;
            // Reading stops at end of file or at the first empty line.
            while (line != null && !line.isEmpty())
            {
                // Fields are separated by "::", and the -1 limit keeps trailing empty fields. A
                // line "X::Y::hi" becomes title X, name Y and description "Y\nhi"; any fourth
                // field is ignored.
                String[] items = line.split ("::", -1);
                // Lines with fewer than three fields are skipped but still advance index, so index
                // always equals the line's position in the file.
                if (items.length > 2)
                {
                    b_found = true;
                    ActionItem action_item = new ActionItem();
                    action_item.s_display_name = items[0];
                    action_item.s_name = items[1];
                    action_item.i_icon = i_icons[0];  // SMS icon
                    action_item.s_description = items[1] + "\n" + items[2];
                    action_item.s_data1 = "";
                    // This file position survives the sort and lets delete_sms find the right
                    // line.
                    action_item.index = index;
                    action_item.fontsize = utils.i_fontsize[utils.i_font_size];
                    action_item.font_type = utils.i_font_type;
                    m_actions.add (action_item);
                }
                index++;
                line = in.readLine();
            }

            in.close();
        }
        catch (Exception e)
        {
            // Maybe the file does not exist yet
        }

        // Sorting only reorders the rows; each item keeps its file order in index.
        if (b_found) Collections.sort (m_actions, new AppComparator());

        // True only when at least one entry was parsed; callers use it to show or hide the clear
        // button.
        return b_found;
    }

    // Shows the details for the selected blocked SMS
    // in a custom built dialog window
    void show_sms_dialog (String name, String descr)
    {
        // custom dialog
        final Dialog dialog = new Dialog (this);
        dialog.setContentView (R.layout.layout_show_sms_log);
        dialog.setTitle ("Blocked SMS");

        // Field 1 = SMS Sender
        TextView text = (TextView) dialog.findViewById (R.id.txt_title);
        text.setText (name);

        // Field 2 = SMS text
        TextView desc = (TextView) dialog.findViewById (R.id.txt_descr);
        desc.setText (descr);

        // Close button closes the dialog window
        Button dialogButton = (Button) dialog.findViewById (R.id.but_close);
        dialogButton.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                dialog.dismiss();
            }
        });

        // Delete button deletes the selected message from the log
        Button dialogDeleteButton = (Button) dialog.findViewById (R.id.but_delete);
        // Delete asks for confirmation, then removes the entry identified by its first two fields
        // and its file line, and closes both dialogs.
        dialogDeleteButton.setOnClickListener (new View.OnClickListener()
        {
           @Override
           public void onClick (View v)
           {
               // Ask user
               new SweetAlertDialog (ViewSmsLogActivity.this, SweetAlertDialog.WARNING_TYPE)
                       .setTitleText ("Power Tools")
                       .setContentText ("Delete this message from the log file?\n" +
                               "\n" +
                               "Warning: You can not recover the message after it has been deleted.")
                       .setConfirmText ("OK")
                       .setCancelText ("Cancel")
                       .setConfirmClickListener (new SweetAlertDialog.OnSweetClickListener()
                       {
                           @Override
                           public void onClick (SweetAlertDialog sDialog)
                           {
                               // Delete item from the log file and update the list view
                               delete_sms (m_actions.get (i_selected_index).s_display_name + "::" + m_actions.get (i_selected_index).s_name, "", true);
                               // By the time the dialogs close, delete_sms has already re-read the
                               // log and refreshed the list.
                               sDialog.cancel();
                               dialog.dismiss();
                           }
                       })
                       .show();
           }
        });

        // The reply button opens the SMS application and enters the sender name.
        // The user can then type in the reply to the message.
        Button dialogReplyButton = (Button) dialog.findViewById (R.id.but_reply);
        // Reply first tries a view intent typed for the messaging provider, with the address extra
        // set from s_name. When utils.isAppAvailable reports false, it falls back to ACTION_SENDTO
        // with an smsto: URI and an empty body. Any exception while starting either intent shows
        // the No SMS application alert.
        dialogReplyButton.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // The detail dialog is dismissed before the messaging app starts.
                dialog.dismiss();
                try
                {
                    Intent smsIntent = new Intent (Intent.ACTION_VIEW);
                    smsIntent.setType ("vnd.android-dir/mms-sms");
                    smsIntent.putExtra ("address", m_actions.get (i_selected_index).s_name);
                    if (!utils.isAppAvailable (getApplicationContext(), smsIntent))
                    {
                        Uri sms_uri = Uri.parse ("smsto:" + m_actions.get (i_selected_index).s_name);
                        Intent sms_intent = new Intent (Intent.ACTION_SENDTO, sms_uri);
                        sms_intent.putExtra ("sms_body", "");
                        startActivity (sms_intent);
                    }
                    else startActivity (smsIntent);
                }
                catch (Exception e)
                {
                    new SweetAlertDialog (ViewSmsLogActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText ("Power Tools")
                            .setContentText ("No SMS application found.")
                            .setConfirmText ("OK")
                            .setConfirmClickListener (new SweetAlertDialog.OnSweetClickListener()
                            {
                                @Override
                                public void onClick (SweetAlertDialog sDialog)
                                {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });

        dialog.show();
    }

    // Deletes a single entry from the blocked SMS log (sms_blocked_log.txt)
    // First it creates a temporary file, (sms_blocked_log.tmp), and copies all items
    // except the one that has been deleted.
    // Afterwards it deletes the log file and renames the temporary file to become the new log file.
    private synchronized void delete_sms (String old_data, String new_data, boolean delete_user)
    {
        // A line is dropped only when two things hold: its file position equals the selected
        // item's index, and it starts with old_data plus "::". For example, old_data "X::Y"
        // matches "X::Y::hi" only at that position, so an identical entry elsewhere survives.
        // Copying stops at the first empty line, as in read_sms_log.
        String s_infile = utils.s_app_folder_path + "/sms_blocked_log.txt";
        String s_outfile = utils.s_app_folder_path + "/sms_blocked_log.tmp";

        File infile = new File (s_infile);
        File outfile = new File (s_outfile);
        try
        {
            InputStream instream = new FileInputStream (infile);
            BufferedReader in = new BufferedReader (new InputStreamReader (instream));
            PrintWriter out = new PrintWriter (outfile);

            // Copy all entries in sequence to the temporary file
            String line = in.readLine();
            int index = 0;
            while (line != null && !line.isEmpty())
            {
                // If the current entry is the selected one (its file position and old data) do NOT
                // copy it to the temporary file
                if (index != m_actions.get (i_selected_index).index || !line.startsWith (old_data + "::")) out.println (line);

                index++;
                line = in.readLine();
            }

            // Add the new data
            if (!delete_user) out.println (new_data);

            // new_data is appended only when delete_user is false; the only call in this class
            // passes true, so nothing is added.
            in.close();
            // The writer is flushed and closed before the temporary file replaces the log.
            out.flush();
            out.close();

            // Delete the original (log) file
            infile.delete();

            // Rename the temporary file to become the new log file
            outfile.renameTo (infile);

            Toast.makeText (getApplicationContext(), "Message deleted from the log file.", Toast.LENGTH_SHORT).show();

            // Update the list view
            if (!read_sms_log())
            {
                // When the rewritten log has no entries left, the clear button is hidden.
                FloatingActionButton fab = (FloatingActionButton) findViewById (R.id.fab);
                fab.hide();
            }
            // read_sms_log refilled the same list the adapter holds, so notifying it is enough to
            // redraw the rows.
            m_ArrayAdapter.notifyDataSetChanged();
            m_ListView.invalidateViews();
        }
        catch (Exception e)
        {
            // Any exception from reading, writing or refreshing is shown as a toast with its text.
            Toast.makeText (getApplicationContext (), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

}
