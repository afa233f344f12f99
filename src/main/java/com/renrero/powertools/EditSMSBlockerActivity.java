/*
 * Edits one SMS filter record, a "::"-separated line in sms_blocker.txt under
 * utils.s_app_folder_path, and can preview the ringtone chosen for it. onCreate fills the fields
 * from intent extras (a new number to block, or the name of an existing filter that get_filter
 * loads) or, after recreation, from Icepick state, and then pushes them into the views.
 * save_form_data reads the views back, validates them by filter type, encodes them into one line
 * and hands it to save_filter, which either rewrites the file or appends to it. The b_startup
 * flag, cleared by a timer task two seconds after creation, keeps callbacks fired during setup
 * from starting a preview or changing the repeat count. LED profile names come from leds.txt and
 * fill their own spinner.
 */
package com.renrero.powertools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class EditSMSBlockerActivity extends AppCompatActivity
{
    /**
     * True only when get_filter found a stored record for the name passed in; it shows the delete
     * menu item and makes save_filter replace the old line instead of appending.
     */
    @State    boolean         b_edit_user       =       false;

    Spinner                   ringtone_spinner;
    Spinner                   spinner_type;
    SeekBar                   repeatSeek;
    /**
     * -1 means there is no saved music-stream volume for stop_mp3 to restore.
     */
    int                       currentVolume     =       -1;
    /**
     * Stays true until Task runs two seconds after onCreate, or until the first press of the play
     * button; while true, selecting a ringtone starts no preview and seek-bar changes are not
     * copied to i_ringtone_repeat.
     */
    boolean                   b_startup         =       true;
    boolean                   b_mp3_playing     =       false;
    String                    contactID;


    /**
     * Request code for the audio file chooser; the contact picker uses 88.
     */
    private static final int  FILE_SELECT_CODE  =       10;

    /**
     * Set in onSaveInstanceState, so a recreated activity skips the intent extras and the file
     * lookup that would overwrite the restored edits.
     */
    @State    boolean         b_state_saved;
              int             i_type            =       0;
              int             i_match           =       0;
              int             i_ringtone        =       0;
              int             i_ringtone_repeat =       0;
              int             i_led_color       =       0;
    @State    boolean         b_vibrate         =       false;
    @State    boolean         b_disable         =       false;
    @State    String          s_orignal_name    =       "";
    @State    String          s_keyword         =       "";
    @State    String          s_phone           =       "";
    @State    String          s_filter_name     =       "";
    /**
     * onPlayClicked treats "default" as no custom file chosen, and get_filter turns a stored
     * "default" into an empty string.
     */
    @State    String          s_ringtone        =       "default";
    @State    String          s_led_profile     =       "";

    RelativeLayout            rlayout_phone;
    RelativeLayout            rlayout_keyword;
    RelativeLayout            rlayout_ringtone;

    EditText                  et_filter_name;
    EditText                  et_phone;
    EditText                  et_keyword;
    Spinner                   spinner_match;
    Spinner                   spinner_led;
    Switch                    sw_vibrate;
    Switch                    sw_disable;

    /**
     * One player is reused for every preview; stop_mp3 resets it so it can take a new data source.
     */
    MediaPlayer               myMediaPlayer     =       null;
    Timer                     timer             =       new Timer();

    /**
     * LED profiles read from leds.txt, sorted by name; spinner position i + 1 shows entry i
     * because position 0 is "No LED".
     */
    ArrayList<ActionItem>     m_leds;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Restored before the extras are read so that b_state_saved is already known.
        Icepick.restoreInstanceState( this, savedInstanceState );
        overridePendingTransition( R.anim.anim_slide_in_left, R.anim.anim_slide_out_left );
        setContentView( R.layout.layout_edit_smsblocker );
        setupActionBar();

        m_leds = new ArrayList<ActionItem>();
        myMediaPlayer = new MediaPlayer();

        if( myMediaPlayer != null )
        {
            // Playback that ends on its own goes through stop_mp3 too, so the flag, button label
            // and volume are reset as for a manual stop.
            myMediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
            {
                public void onCompletion( MediaPlayer mp )
                {
                    stop_mp3();
                }
            } );
        }


        utils.get_pref_record( false, this );

        Bundle extras = getIntent().getExtras();
        // Extras are applied only on a first launch; after recreation the restored @State fields
        // win.
        if( !b_state_saved && extras != null )
        {
            boolean new_spam = extras.getBoolean( "new_spam", false );
            // A new_spam launch prefills name and number for a filter not yet in the file, so
            // b_edit_user stays false and saving appends.
            if( new_spam )
            {
                s_orignal_name = extras.getString( "name", "" );
                s_phone = extras.getString( "number", "" );
            }
            else
            {
                s_orignal_name = extras.getString( "user_name", "" );

                // get_filter overwrites the fields with the stored record and returns whether it
                // found one.
                if( !s_orignal_name.isEmpty() )
                    b_edit_user = get_filter( s_orignal_name );
            }
        }

        // spinner_led must exist and s_led_profile must already hold the loaded value before
        // read_leds runs, since read_leds selects the matching entry.
        spinner_led = (Spinner) findViewById( R.id.spinner_led );
        read_leds();

        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        /* Get all the controls  */
        rlayout_phone = (RelativeLayout)findViewById( R.id.rlayout_phone );
        rlayout_keyword = (RelativeLayout)findViewById( R.id.rlayout_keyword );
        rlayout_ringtone = (RelativeLayout)findViewById( R.id.rlayout_ringtone );

        et_filter_name = (EditText)findViewById( R.id.et_filter_name );
        et_phone = (EditText)findViewById( R.id.et_phone );
        et_keyword = (EditText)findViewById( R.id.et_keyword );
        spinner_match = (Spinner)findViewById(R.id.spinner_match_type);
        sw_vibrate = (Switch)findViewById(R.id.cbox_vibrate);
        sw_disable = (Switch)findViewById(R.id.cbox_disable);

        et_filter_name.setText( s_orignal_name );
        et_phone.setText( s_phone );
        et_keyword.setText( s_keyword );
        spinner_match.setSelection( i_match );
        sw_vibrate.setChecked( b_vibrate );
        sw_disable.setChecked( b_disable );
        setTitle( "Edit Filter" );

        ringtone_spinner = (Spinner) findViewById( R.id.settings_spinner_ringtone );
        if( ringtone_spinner != null )
        {
            // The selection fires onItemSelected while b_startup is still true, so no preview
            // plays.
            ringtone_spinner.setSelection( i_ringtone);
            ringtone_spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected( AdapterView<?> parentView, View selectedItemView, int position, long id )
                {
                    // The running preview is stopped before the newly selected ringtone is
                    // handled.
                    if( b_mp3_playing )
                        stop_mp3();

                    OnRingtoneSelected( selectedItemView );
                }

                public void onNothingSelected( AdapterView<?> parentView )
                {
                }
            } );
        }

        spinner_type = (Spinner) findViewById( R.id.spinner_sms_block_type );
        if( spinner_type != null )
        {
            spinner_type.setSelection( i_type );
            spinner_type.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected( AdapterView<?> parentView, View selectedItemView, int position, long id )
                {
                    OnTypeSelected( position );
                }

                public void onNothingSelected( AdapterView<?> parentView )
                {
                }
            } );
        }

        final TextView repeatTxt    =   (TextView)findViewById( R.id.settings_repeat_txt );

        repeatSeek  = (SeekBar)findViewById( R.id.settings_repeat_seek );
        repeatSeek.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
            {
                // utils.s_repeat_times is indexed by progress, so with the range 0..25 set below
                // it needs at least 26 entries.
                repeatTxt.setText( utils.s_repeat_times[progress] );

                if( !b_startup )
                    i_ringtone_repeat = progress;
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar )
            {
            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar )
            {
            }
        } );

        repeatSeek.setMax( 25 );
        // Restores the stored repeat count; the listener ignores it for i_ringtone_repeat while
        // b_startup is true.
        repeatSeek.setProgress( i_ringtone_repeat );

        // The warning row stays visible only from KitKat on.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
        {
            RelativeLayout layout = (RelativeLayout)findViewById( R.id.rlayout_warning );
            if( layout != null )
                layout.setVisibility( View.GONE );
        }

        /* show the accept icon instead of the up caret */
        final Handler h = new Handler();
        // Posted so it runs after onCreate returns; the accept icon replaces the up caret because
        // the home button saves.
        h.post( new Runnable()
        {
            @Override
            public void run()
            {
                final ActionBar actionBar = getSupportActionBar();
                if( actionBar != null )
                {
                    actionBar.setHomeAsUpIndicator( R.drawable.ic_action_accept );
                }
            }
        } );

        // Called with a null view only to match the settings block's visibility to the restored
        // switch; the method ignores its argument.
        onDisableClicked( null );

        // Task clears b_startup after 2000 ms.
        timer.schedule( new Task(), 2000 );
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // The switch is read here because b_disable otherwise changes only on save, and onCreate
        // applies the restored value to the switch.
        b_disable = sw_disable.isChecked();
        b_state_saved = true;
        Icepick.saveInstanceState( this, outState );
    }

    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.menu_edit_sms_blocker, menu );

        // Deleting is offered only for a record that already exists in the file.
        if( !b_edit_user )
        {
            MenuItem delete_menu = menu.findItem( R.id.action_soundprofile_delete );
            if( delete_menu != null )
                delete_menu.setVisible( false );
        }

        return true;
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();

        if( actionBar != null )
            actionBar.setDisplayHomeAsUpEnabled( true );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consume = true;
        // Back never finishes directly: the key is consumed and the dialog decides.
        switch( keyCode )
        {
            case KeyEvent.KEYCODE_BACK:

                if( b_mp3_playing )
                    stop_mp3();

                new SweetAlertDialog( this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Power Tools")
                    .setContentText("Save changes before close screen?")
                    .setCancelText("Cancel")
                    .setConfirmText("OK")
                    .showCancelButton(true)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener()
                    {
                        @Override
                        public void onClick(SweetAlertDialog sDialog)
                        {
                            // Cancel leaves without saving, so the edits are discarded.
                            sDialog.cancel();
                            finish();
                            overridePendingTransition( R.anim.anim_slide_in_right, R.anim.anim_slide_out_right );
                        }
                    } )
                    .setConfirmClickListener( new SweetAlertDialog.OnSweetClickListener()
                    {
                        @Override
                        public void onClick( SweetAlertDialog sDialog )
                        {
                            sDialog.cancel();
                            // If validation fails, save_form_data has already shown a toast and
                            // the screen stays open.
                            if( save_form_data() )
                            {
                                finish();
                                overridePendingTransition( R.anim.anim_slide_in_right, R.anim.anim_slide_out_right );
                            }
                        }
                    } )
                    .show();
                break;

            default:
                consume = super.onKeyDown( keyCode, event );
                break;
        }

        return consume;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();

        switch( id )
        {
            case android.R.id.home:
                // The home button shows the accept icon, so it saves; a failed validation keeps
                // the screen open.
                if( save_form_data() )
                {
                    finish();
                    overridePendingTransition( R.anim.anim_slide_in_right, R.anim.anim_slide_out_right );
                }
                break;

            case R.id.action_soundprofile_delete:

                new SweetAlertDialog( this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("SMS Blocker")
                    .setContentText("Delete filter " + s_orignal_name + "?")
                    .setConfirmText("OK")
                    .setCancelText("Cancel")
                    .setConfirmClickListener( new SweetAlertDialog.OnSweetClickListener()
                    {
                        @Override
                        public void onClick( SweetAlertDialog sDialog )
                        {
                            if( b_mp3_playing )
                                stop_mp3();

                            // Empty data with the delete flag rewrites the file without this
                            // filter's line; b_edit_user is true here because the menu item is
                            // visible only then.
                            save_filter( s_orignal_name, "", true );

                            finish();
                            overridePendingTransition( R.anim.anim_slide_in_right, R.anim.anim_slide_out_right );
                        }
                    } )
                    .show();

                return super.onOptionsItemSelected( item );

            case R.id.action_lookup:

                Intent intent = new Intent( Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI );
                // onActivityResult handles 88 by filling in the contact's number and name.
                startActivityForResult( intent, 88 );
                return super.onOptionsItemSelected( item );

            case R.id.action_help:

                AlertDialog alertDialog = new AlertDialog.Builder( this )
                .setTitle( "Text Message Help" )
                .setMessage( "Enter the filter name, select the Action and enter the phone number or keywords.\n\n\u25ba " +
                        "When entering a phone number DO NOT put SPACE in the number.  The SPACE is to separate multiple numbers\n\n\u25ba " +
                        "A match is TRUE when the phone number or the keyword matches the text message.\n\n\u25ba " +
                        "Use the wildcard * for filtering. Eg: *456 will block all phone numbers ending in 456 or 1800* will block all numbers starting with 1800.  This is useful to block area codes.\n\n\u25ba " +
                        "When entering keywords separate each keyword with a comma\n\n\u25ba " +
                        "Select the match type for the keyword.\n\n\u25ba " +
                        "To save changes select the Green check mark\n\n\u25ba " +
                        "To cancel changes press the back arrow key" )
                .setCancelable( false )
                .setIcon( android.R.drawable.ic_dialog_info )
                .setPositiveButton( "OK", new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                    }
                } )
                .create();

                alertDialog.show();

                return true;

            default:
                return super.onOptionsItemSelected( item );
        }

        return true;
    }

    private boolean save_form_data()
    {
        // Validation follows the type spinner: 0 needs a phone number, 1 needs keywords, and any
        // other type needs either one and also takes the ringtone, repeat and LED settings.
        s_filter_name = et_filter_name.getText().toString().trim();
        if( s_filter_name.isEmpty() )
        {
            Toast msg = Toast.makeText( this, "Enter a filter name.", Toast.LENGTH_SHORT );
            msg.show();
            et_filter_name.requestFocus();
            return false;
        }

        i_type = spinner_type.getSelectedItemPosition();

        s_phone = et_phone.getText().toString().trim();
        s_keyword = et_keyword.getText().toString().trim();

        if( i_type == 0 )
        {
            if( s_phone.isEmpty() )
            {
                Toast msg = Toast.makeText( this, "Enter a phone number.", Toast.LENGTH_SHORT );
                msg.show();
                et_phone.requestFocus();
                return false;
            }
        }
        else if( i_type == 1 )
        {
            if( s_keyword.isEmpty() )
            {
                Toast msg = Toast.makeText( this, "Enter at least one keyword.", Toast.LENGTH_SHORT );
                msg.show();
                et_keyword.requestFocus();
                return false;
            }
        }
        else
        {
            if( s_phone.isEmpty() && s_keyword.isEmpty() )
            {
                Toast msg = Toast.makeText( this, "Enter a phone number or a keyword.", Toast.LENGTH_SHORT );
                msg.show();
                et_phone.requestFocus();
                return false;
            }

            // For types 0 and 1 these three values are not read from the views, so they keep what
            // get_filter loaded or their defaults.
            i_ringtone = ringtone_spinner.getSelectedItemPosition();
            i_ringtone_repeat = repeatSeek.getProgress();
            // The spinner text itself is stored, so position 0 saves the string "No LED".
            s_led_profile = spinner_led.getSelectedItem().toString();

            // Position 0 means a custom audio file, which needs a path from the file chooser.
            if( i_ringtone == 0 && s_ringtone.isEmpty() )
            {
                Toast msg = Toast.makeText( this, "You need to select a ringtone.", Toast.LENGTH_SHORT );
                msg.show();
                return false;
            }
        }

        i_match = spinner_match.getSelectedItemPosition();
        b_vibrate = sw_vibrate.isChecked();
        b_disable = sw_disable.isChecked();

        // get_filter turns "EMPTY" in phone and keyword back into empty strings.
        if( s_phone.isEmpty()  ) s_phone = "EMPTY";
        if( s_keyword.isEmpty() ) s_keyword = "EMPTY";
        if( s_ringtone.isEmpty() ) s_ringtone = "EMPTY";

        // Line breaks are removed because each record must stay on one line of the file.
        s_keyword = s_keyword.replaceAll( "\r", "" );
        s_keyword = s_keyword.replaceAll( "\n", "" );
        s_phone = s_phone.replaceAll( "\r", "" );
        s_phone = s_phone.replaceAll( "\n", "" );
        // "::" is the field separator. Colons are removed from name and phone, while keyword
        // colons are encoded as "&#58" and decoded in get_filter.
        s_filter_name = s_filter_name.replaceAll( ":", "" );
        s_phone = s_phone.replaceAll( ":", "" );
        s_keyword = s_keyword.replaceAll( ":", "&#58" );

        // Eleven fields in the fixed order get_filter reads. Example: keyword filter "Promo" with
        // keywords "win,free", match 0, vibrate on, ringtone "default" at index 0, repeat 0,
        // enabled and no LED profile gives
        // "Promo::EMPTY::win,free::1::0::true::default::0::0::false::".
        String new_data = s_filter_name + "::" + s_phone + "::" + s_keyword + "::" + i_type + "::" + i_match + "::" + b_vibrate + "::" + s_ringtone + "::" + i_ringtone + "::" + i_ringtone_repeat + "::" + b_disable + "::" + s_led_profile;
        // s_orignal_name, not the new name, picks the line to replace, so renaming a filter drops
        // its old line and adds one under the new name.
        save_filter( s_orignal_name, new_data, false );

        if( b_mp3_playing )
            stop_mp3();

        return true;
    }

    public void OnTypeSelected( int index )
    {
        // Visibility matches the validation in save_form_data: 0 shows phone only, 1 keywords
        // only, any other index phone, keywords and ringtone settings.
        if( index ==  0 )
        {
            rlayout_phone.setVisibility( View.VISIBLE );
            rlayout_keyword.setVisibility( View.GONE );
            rlayout_ringtone.setVisibility( View.GONE );
        }
        else if( index ==  1 )
        {
            rlayout_phone.setVisibility( View.GONE );
            rlayout_keyword.setVisibility( View.VISIBLE );
            rlayout_ringtone.setVisibility( View.GONE );
        }
        else
        {
            rlayout_ringtone.setVisibility( View.VISIBLE );
            rlayout_phone.setVisibility( View.VISIBLE );
            rlayout_keyword.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Reads sms_blocker.txt line by line and loads the first record whose name field equals
     * filter_name into the fields, returning true when one is found. A missing file returns false.
     */
    private boolean get_filter( String filter_name )
    {
        String          inName;
        boolean         found                   =   false;

        inName = utils.s_app_folder_path + "/sms_blocker.txt";

        File infile = new File( inName );

        try
        {
            InputStream instream = new FileInputStream( infile );
            BufferedReader in = new BufferedReader( new InputStreamReader( instream ) );
            String line = in.readLine();

            // Reading stops at end of file or at the first blank line.
            while( line != null && !line.isEmpty() )
            {
                // The "::" suffix keeps a name such as "Bob" from matching a record named "Bobby".
                if( line.startsWith( filter_name + "::" ) )
                {
                    String items[] = line.split( "::" );
                    if( items.length > 0 )
                    {
                        found = true;

                        s_orignal_name = items[0];
                        s_phone = items[1];
                        s_keyword = items[2];

                        i_type = Integer.parseInt( items[3] );
                        i_match = Integer.parseInt( items[4] );

                        b_vibrate = Boolean.parseBoolean( items[5] );
                        s_ringtone = items[6];

                        i_ringtone = Integer.parseInt( items[7] );
                        i_ringtone_repeat = Integer.parseInt( items[8] );
                        b_disable = Boolean.parseBoolean( items[9] );

                        if( s_phone.equals( "EMPTY" ) )
                            s_phone = "";

                        if( s_keyword.equals( "EMPTY" ) )
                            s_keyword = "";

                        if( s_ringtone.equals( "default" ) )
                            s_ringtone = "";

                        // Decoding runs after the "EMPTY" check and reverses the "&#58" encoding
                        // from save_form_data.
                        s_keyword = s_keyword.replaceAll( "&#58", ":" );

                        // split drops trailing empty strings, so a record saved with an empty LED
                        // profile has only ten fields and s_led_profile keeps its current value.
                        if( items.length > 10)
                            s_led_profile = items[10];

                        break;
                    }
                }

                line = in.readLine();
            }

            in.close();
        }
        catch( Exception e )
        {
        }

        return found;
    }

    /**
     * Rewrites or appends a filter line. s_old_name is the original filter name, not a full record.
     * Synchronized so that two saves on this instance do not interleave the temp file.
     */
    private synchronized void save_filter( String s_old_name, String new_data, boolean delete_user )
    {
        String                  line;
        String                  inName;
        String                  outName;

        inName = utils.s_app_folder_path + "/sms_blocker.txt";
        outName = utils.s_app_folder_path + "/sms_blocker.tmp";

        File infile = new File( inName );
        File outfile = new File( outName );

        // Editing a stored record rewrites the whole file through sms_blocker.tmp; a new filter,
        // or a missing file, takes the append branch below.
        if( b_edit_user &&  infile.exists() )
        {
            try
            {
                InputStream instream = new FileInputStream( infile );
                BufferedReader in = new BufferedReader( new InputStreamReader( instream ) );
                PrintWriter out = new PrintWriter( outfile );

                line = in.readLine();
                // As in get_filter, copying stops at the first blank line, so later lines are not
                // carried into the new file.
                while( line != null && !line.isEmpty() )
                {
                    String items[] = line.split( "::" );
                    if( items.length > 0 )
                    {
                        // Every line named s_old_name is skipped, so all records with that name
                        // are removed.
                        if( !items[0].equals( s_old_name ) )
                        {
                            out.println( line );
                        }
                    }

                    line = in.readLine();
                }

                // The new line is written last, so an edited filter moves to the end of the file.
                if( !delete_user )
                    out.println( new_data );

                in.close();
                out.flush();
                out.close();
                // The original is deleted before the temp file is renamed onto its path.
                infile.delete();
                outfile.renameTo( infile );
            }
            catch( Exception e )
            {
                Toast.makeText( getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            try
            {
                // FileWriter in append mode creates the file when it is missing; each record ends
                // with "\r\n", which readLine accepts.
                Writer output = new BufferedWriter( new FileWriter( inName, true ) );
                output.append( new_data + "\r\n" );
                output.close();
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        switch( requestCode )
        {
            case FILE_SELECT_CODE:

                if( resultCode == RESULT_OK )
                {
                    // s_ringtone takes the result of FileUtils.getPath, which onPlayClicked passes
                    // to setDataSource; a null or empty result only shows a toast.
                    Uri uri = data.getData();

                    s_ringtone = FileUtils.getPath( this, uri );
                    if( s_ringtone == null || s_ringtone.isEmpty() )
                        Toast.makeText( this, "Unable to get the filepath.", Toast.LENGTH_LONG ).show();
                }

                break;

            // Contact pick from the lookup item: the number is added to the phone field first,
            // then the display name becomes the filter name and the type switches to 0.
            case 88:
                if( resultCode == RESULT_OK )
                {
                    Uri contactData = data.getData();

                    retrieveContactNumber( contactData );

                    String projection[] = { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID };
                    Cursor cursor =  getContentResolver().query( contactData, projection, null, null, null );

                    if( cursor != null )
                    {
                        if( cursor.moveToFirst() )
                        {
                            s_filter_name = cursor.getString( cursor.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );
                            if( !s_filter_name.isEmpty() )
                                et_filter_name.setText( s_filter_name );

                            spinner_type.setSelection( 0 );
                        }

                        cursor.close();
                    }
                }
                break;
        }
    }

    /**
     * Looks up the contact's _ID, then its first mobile number, strips its spaces and appends it
     * to the phone field after one space, since spaces separate multiple numbers. Example: field
     * "12345" and contact number "555 0100" give "12345 5550100". Only TYPE_MOBILE numbers are
     * queried, so a contact without one leaves the field unchanged.
     */
    private void retrieveContactNumber( Uri uriContact )
    {
        // getting contacts ID
        Cursor cursorID = getContentResolver().query(uriContact,
                new String[] { ContactsContract.Contacts._ID },
                null, null, null );

        if( cursorID.moveToFirst() )
        {
            contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
            cursorID.close();

            // Using the contact ID now we will get contact phone number
            Cursor cursorPhone = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                    new String[] { contactID },
                    null );

            if( cursorPhone.moveToFirst() )
            {
                String phone_found = cursorPhone.getString( cursorPhone.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ) );

                if( !phone_found.isEmpty() )
                {
                    String phone = et_phone.getText().toString().trim();

                    if( !phone.isEmpty() )
                        phone_found = phone + " " + phone_found.replaceAll( " ", "" );
                    else
                        phone_found = phone_found.replaceAll( " ", "" );

                    et_phone.setText( phone_found );
                }
            }

            cursorPhone.close();
        }
        else
            cursorID.close();
    }

    /**
     * Stops and resets the player so it can take a new data source, puts the button label back,
     * and restores the saved music volume when currentVolume holds one.
     */
    public void stop_mp3()
    {
        myMediaPlayer.stop();
        myMediaPlayer.reset();
        b_mp3_playing = false;

        Button play_but = (Button)findViewById( R.id.settings_playbutton );
        if( play_but != null ) play_but.setText( "Play" );

        if( currentVolume != -1 )
        {
            // reset back to the users previous value
            final AudioManager audio = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
            audio.setStreamVolume( AudioManager.STREAM_MUSIC, currentVolume, 0 );
            currentVolume = -1;
        }
    }

    /**
     * Toggles the preview. A press while b_startup is still true only clears the flag and plays
     * nothing. Position 0 plays the file at s_ringtone; other positions play the asset named
     * utils.s_ringtones[position]. Failures are caught, so b_mp3_playing stays false and the label
     * stays "Play".
     */
    public void onPlayClicked( View view )
    {
        if( b_mp3_playing )
            stop_mp3();
        else if( b_startup )
            b_startup = false;
        else if( ringtone_spinner.getSelectedItemPosition() == 0 && ( s_ringtone == null || s_ringtone.equals( "default" ) ) )
            Toast.makeText( this, "Select a ringtone first.", Toast.LENGTH_SHORT ).show();
        else
        {
            Button play_but = (Button)findViewById( R.id.settings_playbutton );

            if( ringtone_spinner.getSelectedItemPosition() == 0 )
            {
                try
                {
                    myMediaPlayer.stop();
                    myMediaPlayer.reset();
                    myMediaPlayer.setDataSource( s_ringtone );
                    myMediaPlayer.prepare();
                    myMediaPlayer.start();
                    b_mp3_playing = true;
                    if( play_but != null ) play_but.setText( "Stop" );
                }
                catch( Exception e )
                {
                    e.getMessage();
                }
            }
            else
            {
                try
                {
                    myMediaPlayer.reset();
                    // Assets are read from the APK through an offset and length; the descriptor is
                    // closed once the player holds the data source.
                    final AssetFileDescriptor descriptor = getAssets().openFd( utils.s_ringtones[ ringtone_spinner.getSelectedItemPosition() ] );
                    myMediaPlayer.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength() );
                    descriptor.close();
                    myMediaPlayer.prepare();
                    myMediaPlayer.start();
                    b_mp3_playing = true;
                    if( play_but != null ) play_but.setText( "Stop" );
                }
                catch( Exception e )
                {
                    e.getMessage();
                }
            }
        }
    }

    /**
     * Position 0 shows the row for choosing a custom file; any other position hides it and, once
     * startup is over, starts a preview.
     */
    public void OnRingtoneSelected( View view )
    {
        LinearLayout layout = (LinearLayout)findViewById( R.id.settings_LinearLayout01 );

        i_ringtone = ringtone_spinner.getSelectedItemPosition();
        if( i_ringtone != 0 )
        {
            layout.setVisibility( View.GONE );

            if( !b_startup )
                onPlayClicked( view );
        }
        else
            layout.setVisibility( View.VISIBLE );
    }

    public void onSelectRingtoneClicked( View view )
    {
        showFileChooser();
    }

    private void showFileChooser()
    {
        Intent intent_upload = new Intent();
        intent_upload.setType( "audio/*" );
        intent_upload.setAction( Intent.ACTION_GET_CONTENT );
        startActivityForResult( intent_upload, FILE_SELECT_CODE );
    }

    /**
     * Hides the settings block while the filter is disabled; view may be null.
     */
    public void onDisableClicked( View view )
    {
        RelativeLayout      rlayout = (RelativeLayout)findViewById( R.id.rlayouts );
        if( sw_disable.isChecked() )
            rlayout.setVisibility( View.GONE );
        else
            rlayout.setVisibility( View.VISIBLE );
    }

    public void OnWarningClicked( View view )
    {
        // Shown from the warning row, which onCreate hides below KitKat.
        AlertDialog alertDialog = new AlertDialog.Builder( this )
                .setTitle( "Important Note" )
                .setMessage( "Due to the OS change starting version 4.4 only the default SMS application can block the text message.\n\n" +
                        "If you have other applications that listens to incoming messages then those applications will also get the text message.\n\n" +
                        "Power Tools will delete the text message when the message is saved to the Inbox.\n\n" +
                        "The new message indicator in the Messaging application icon will still show you have a new message." )
                .setCancelable(false)
                .setIcon( android.R.drawable.ic_dialog_info )
                .setPositiveButton( "OK", new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                    }
                } )
                .create();

        alertDialog.show();
    }

    /**
     * Runs on the Timer thread two seconds after onCreate; after cancel the timer can take no
     * further tasks.
     */
    class Task extends TimerTask
    {
        @Override
        public void run()
        {
            b_startup = false;
            timer.cancel();
        }
    }

    /**
     * Builds the LED spinner from the first field of each line in leds.txt, sorted ignoring case,
     * after a fixed "No LED" entry, and selects s_led_profile if it is listed. Example: lines
     * starting "night::" and "Blue::" give No LED, Blue, night; with s_led_profile "night" the
     * selection is 2. A missing file leaves only "No LED". Returns whether any line was read.
     */
    private boolean read_leds()
    {
        String                  line;
        String                  inName;
        boolean                 found           =   false;

        inName = utils.s_app_folder_path + "/leds.txt";

        // Cleared so that a repeated call does not add each profile twice.
        m_leds.clear();

        File infile = new File( inName );

        try
        {
            InputStream instream = new FileInputStream( infile );
            BufferedReader in = new BufferedReader( new InputStreamReader( instream ) );

            line = in.readLine();
            while( line != null && !line.isEmpty() )
            {
                String items[] = line.split( "::" );
                if( items.length > 0 )
                {
                    found = true;

                    ActionItem action_item = new ActionItem();
                    action_item.s_data1 = "";
                    action_item.s_display_name = items[0];
                    action_item.s_name = items[0];
                    action_item.i_icon = R.drawable.ic_led;
                    m_leds.add( action_item );
                }

                line = in.readLine();
            }

            in.close();
        }
        catch( Exception e )
        {
        }

        if( found )
            Collections.sort( m_leds, new AppComparator() );

        ArrayAdapter<String> aArrayAdapter = new ArrayAdapter<String>( getApplicationContext(), R.layout.spinner_item );
        aArrayAdapter.setDropDownViewResource( R.layout.spinner_item );

        int i_selected = 0;

        aArrayAdapter.add( "No LED" );

        for( int i = 0; i < m_leds.size(); i++ )
        {
            aArrayAdapter.add( m_leds.get( i ).s_name );

            if( !s_led_profile.isEmpty() && ( m_leds.get( i ).s_name.equals( s_led_profile ) ) )
            {
                i_selected = i + 1;
            }
        }

        spinner_led.setAdapter( aArrayAdapter );
        spinner_led.setSelection( i_selected );

        return found;
    }

    class AppComparator implements Comparator<ActionItem>
    {
        @Override
        public int compare( ActionItem app1, ActionItem app2 )
        {
            // compareToIgnoreCase puts "Blue" before "night" although uppercase letters sort first
            // in plain compareTo.
            return app1.s_name.compareToIgnoreCase( app2.s_name );
        }
    }
}
