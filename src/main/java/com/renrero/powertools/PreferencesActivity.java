/*
 * Shows the list of settings sections and opens the matching settings screen when a row is tapped.
 * onCreate fills m_actions through load_list_view from three parallel static arrays, binds the
 * list to a MainAdapter, and sends each tap by its row position to another activity. Only the
 * Power Tools section is started for a result, so onActivityResult with request code 1 rebuilds
 * the rows and picks up changed font settings. The back key and the Up button both finish the
 * screen with the slide-right animation.
 */
package com.renrero.powertools;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class PreferencesActivity extends AppCompatActivity {

    /**
     * Adapter over m_actions. It keeps that same list, so load_list_view refills it in place
     * rather than building a new list.
     */
    private ArrayAdapter<ActionItem> m_ArrayAdapter = null;
    private ListView m_ListView;
    /**
     * Rows shown in the list. It is created once in onCreate and then only cleared and refilled,
     * because the adapter holds this reference.
     */
    ArrayList<ActionItem> m_actions;
    /**
     * Each ID is a row position and also an index into the three arrays below. Reordering the
     * arrays means changing these IDs and the switch in onItemClick together.
     */
    static final int  ID_ACTION_BACKUP         = 0;
    static final int  ID_ACTION_CALL_BLOCKER    = 1;
    static final int  ID_ACTION_CALL_RECORDER   = 2;
    static final int  ID_ACTION_LED             = 3;
    static final int  ID_ACTION_GOOD_MORNING    = 4;
    static final int  ID_ACTION_GMAIL           = 5;
    static final int  ID_ACTION_SHAKE           = 6;
    static final int  ID_ACTION_PASSWORD        = 7;
    static final int  ID_ACTION_SPEECH          = 8;
    static final int  ID_ACTION_POWER_TOOLS     = 9;

    /**
     * Names, descriptions and icons are parallel arrays: index i of each one describes row i.
     * load_list_view loops over s_action_names.length and indexes the other two, so a shorter
     * description or icon array throws ArrayIndexOutOfBoundsException.
     */
    static final String s_action_names[] = {"Backup and Restore", "Call Blocker", "Call Recorder", "LED", "Good Morning", "Email Accounts", "Shake", "Password", "Speech", "Power Tools"};
    static final String s_action_desc[]  = {
                "Backup and restore Power Tools files"                  ,
                "Global settings for call blocking"    			,
                "Configure phone call recorder"    			,
                "Configure LED "                                        ,
                "Speak to you in the morning"   			,
                "Manage Email Accounts"                                 ,
                "Configure Shake actions"                               ,
                "Set and change password"    			        ,
                "Configure Speech"                                      ,
                "Configure Power Tools"                                 ,
    } ;

    static final int i_action_icons[] = {
                R.drawable.ic_backup_restore,
                R.drawable.ic_callblocker,
                R.drawable.ic_call_recorder,
                R.drawable.ic_led,
                R.drawable.ic_goodmorning,
                R.drawable.ic_email,
                R.drawable.ic_shake,
                R.drawable.ic_lock_64x64,
                R.drawable.ic_speech,
                R.drawable.ic_pt_settings,
    } ;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Slides in from the left on open; both ways out use the slide-right pair for the reverse
        // motion.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        setContentView(R.layout.activity_preferences);
        setTitle("Preferences");
        setupActionBar();
        // Must exist before load_list_view, which clears and fills it.
        m_actions = new ArrayList<>();

        // Filled before the adapter is created, so the first layout already shows every row.
        load_list_view();

        m_ListView = (ListView) findViewById(R.id.preferences_list_view);
        m_ArrayAdapter = new MainAdapter(this, m_actions);
        m_ListView.setAdapter(m_ArrayAdapter);

        // Results go into shared utils fields. The empty catch means any failure, such as an empty
        // signature array, leaves those fields unchanged and the screen still opens.
        try{
            utils.s_default_mp3 = utils.sha1_hex( getPackageManager().getPackageInfo( this.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString());
            utils.s_temp_v      = getPackageManager().getInstallerPackageName( this.getPackageName());
            utils.s_temp_v      = utils.decode_base64("Y29tLmFuZHJvaWQudmVuZGluZw==");

        } catch (Exception e) {
        }


        m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                Intent intent;

                // i is the row position, which equals the ID constants because rows are added in
                // array order. For example, tapping the third row gives i = 2, which is
                // ID_ACTION_CALL_RECORDER.
                switch(i)
                {
                    case ID_ACTION_BACKUP:
                        intent = new Intent(getApplicationContext(), BackupRestoreActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_CALL_BLOCKER:
                        // The call screens open only when utils reports phone support; otherwise
                        // an alert is shown and no activity starts.
                        if( utils.is_device_phone( getApplicationContext()))
                        {
                            intent = new Intent(getApplicationContext(), PrefsCallBlockerActivity.class);
                            startActivity(intent);
                        }
                        else
                            utils.show_alert_message( PreferencesActivity.this, "This is feature is not available on this device.  The device does not have phone compatibility.");
                        break;

                    case ID_ACTION_CALL_RECORDER:
                        if( utils.is_device_phone( getApplicationContext()))
                        {
                            intent = new Intent(getApplicationContext(), PrefsCallRecorderActivity.class);
                            startActivity(intent);
                        }
                        else
                            utils.show_alert_message( PreferencesActivity.this, "This is feature is not available on this device.  The device does not have phone compatibility.");
                        break;

                    case ID_ACTION_LED:
                        intent = new Intent(getApplicationContext(), LEDActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_GOOD_MORNING:
                        intent = new Intent(getApplicationContext(), PrefsGoodMorningActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_GMAIL:
                        intent = new Intent(getApplicationContext(), EmailAccountsActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_SHAKE:
                        intent = new Intent(getApplicationContext(), ShakeActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_PASSWORD:
                        intent = new Intent(getApplicationContext(), PasswordActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_SPEECH:
                        intent = new Intent(getApplicationContext(), SpeechSettingsActivity.class);
                        startActivity(intent);
                        break;

                    case ID_ACTION_POWER_TOOLS:
                        intent = new Intent(getApplicationContext(), PrefsPowerToolsActivity.class);
                        // Request code 1 is the only code onActivityResult acts on, and this
                        // section is the only one started for a result.
                        startActivityForResult( intent, 1);
                        break;

                    // Positions not matched above do nothing.
                    default:
                }
            }
        });
    }


    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    private void setupActionBar()
    {
        // getSupportActionBar can return null when the theme has no action bar, so the Up button
        // is set only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;

        switch (keyCode)
        {
            // finish is called before overridePendingTransition so the right-slide pair applies to
            // this closing transition. Returning true consumes the key, so the default back
            // handling does not also run.
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                result = true;
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            // The Up button in the action bar closes the screen the same way as the back key.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is ignored, so the rows are rebuilt whether the Power Tools screen saved or
        // was cancelled. invalidateViews then redraws the visible rows with the new font values.
        if( requestCode == 1)
        {
            load_list_view();
            m_ListView.invalidateViews();
        }
    }


    void load_list_view()
    {
        // Reloads the Power Tools settings into utils before the font fields are read. Clearing
        // first keeps rows from being duplicated on each refresh.
        utils.get_power_tools_prefs();
        m_actions.clear();

        for (int i = 0; i < s_action_names.length; i++)
        {
            ActionItem action_item = new ActionItem();
            action_item.s_name          = s_action_names[i];
            action_item.i_icon          = i_action_icons[i];
            action_item.s_description   = s_action_desc[i];
            // These two fields are blank for every row on this screen.
            action_item.s_data1         = "";
            action_item.s_display_name  = "";

            // The font size is looked up through the utils.i_font_size index into the
            // utils.i_fontsize table. Every row gets the same size and type.
            action_item.fontsize        = utils.i_fontsize[utils.i_font_size];
            action_item.font_type       = utils.i_font_type;
            m_actions.add(action_item);
        }
    }
}
