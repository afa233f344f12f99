/*
 * Edits, tests and deletes one LED profile, stored as a line of the form
 * "name::color::delay::repeat::custom" in leds.txt in the app folder. On first creation, onCreate
 * loads the profile named in the intent extras through get_led; after a restart, Icepick restores
 * the fields instead. The colour spinner, the colour buttons and the repeat seek bar then update
 * those fields. Saving rewrites the file through a temporary file when an existing profile is
 * being edited and appends a line otherwise. Test hands a LEDModel built from the current controls
 * to LEDManager, and every exit path stops that playback.
 */
package com.renrero.powertools;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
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
import java.util.Timer;
import java.util.TimerTask;

public class LEDSetupActivity extends AppCompatActivity {
    RelativeLayout layout_leddelay;
    Spinner ledcolor_spinner, leddelay_spinner;
    /**
     * i_led_color is the colour spinner position: 0 clears the custom code and hides the delay and
     * repeat controls, 1 is a custom sequence, and 2 or more picks one colour from mColors.
     */
    @State       int i_led_color=0, i_led_delay=4, i_led_repeat=0;
    @State       boolean b_edit_user;
    /**
     * s_orignal_name is the name the profile was loaded under and is the key used to replace or
     * delete its line; it stays empty for a new profile.
     */
    @State       String s_custom_led="", s_led_name="", s_orignal_name="";
    SeekBar ledRepeatSeek;
    HorizontalScrollView horiz_custom_led;
    TextView custom_led_text;
    EditText et_led_name;
    /**
     * Stays true for 2 s after onCreate, so the seek bar callbacks caused by setup do not
     * overwrite i_led_repeat.
     */
    boolean b_startup=true;
    Timer timer = new Timer();
    /**
     * The letters match the codes parseCustomColors accepts; spinner positions 2 to 8 map onto
     * indexes 0 to 6.
     */
    String mColors[] = {"B","C", "G", "M", "R", "W", "Y"};
    /**
     * Set only in onSaveInstanceState, so a restored instance skips reading the intent and the
     * file.
     */
    @State boolean b_state_saved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the fields before any view reads them, so the controls below show the restored
        // values.
        Icepick.restoreInstanceState(this, savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        setContentView(R.layout.layout_led_setup);
        setTitle("LED Profile");
        setupActionBar();
        Bundle extras = getIntent().getExtras();
        if (!b_state_saved) {
            if (extras != null) {
                boolean new_led = extras.getBoolean("new_led", false);
                if (new_led) {
                    s_orignal_name = "";
                } else {
                    s_orignal_name = extras.getString("led_name","");
                    if (!s_orignal_name.isEmpty()) {
                        // True only when a matching line was found; it decides whether the delete
                        // menu is shown and whether save_led rewrites the file or appends to it.
                        b_edit_user = get_led(s_orignal_name);
                    }
                }
            }
        }


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        et_led_name=(EditText) findViewById(R.id.et_led_name);
        horiz_custom_led=(HorizontalScrollView) findViewById(R.id.horiz_view);
        custom_led_text=(TextView) findViewById(R.id.txt_custom_led);

        et_led_name.setText(s_orignal_name);
        custom_led_text.setText(s_custom_led);

        // init show/hide custom led button
        if (i_led_color==1) {   //custom color
            horiz_custom_led.setVisibility(View.VISIBLE);
            custom_led_text.setVisibility(View.VISIBLE);
        }  else {
            horiz_custom_led.setVisibility(View.GONE);
            custom_led_text.setVisibility(View.GONE);
        }

        // find spinner and bind to event to show/hide custom led button
        layout_leddelay = (RelativeLayout) findViewById(R.id.rlayout_4);
        ledcolor_spinner = (Spinner) findViewById(R.id.spinner_ledcolor);
        if (ledcolor_spinner!=null) {
            // The listener is attached after this call, and the spinner reports the selection
            // later, so the first callback carries the loaded position.
            ledcolor_spinner.setSelection(i_led_color);
            ledcolor_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (position==0) {
                        s_custom_led = "";
                        layout_leddelay.setVisibility(View.GONE);
                        on_off_led_delay(false);
                    }
                    else {
                        layout_leddelay.setVisibility(View.VISIBLE);
                        on_off_led_delay(true);
                    }

                    // Position 1 is a custom sequence built with the color buttons; a newly chosen
                    // one starts empty, while the loaded or restored one (the spinner's first
                    // selection) is kept. divider1 is shown here after on_off_led_delay hid it.
                    if (position == 1) {
                        View divider1 = findViewById(R.id.divider1);
                        if (position != i_led_color) s_custom_led = "";
                        divider1.setVisibility(View.VISIBLE);
                        horiz_custom_led.setVisibility(View.VISIBLE);
                        custom_led_text.setVisibility(View.VISIBLE);
                    } else {
                        if (position>1) {
                            // For example, position 6 gives mColors[4], "R", a one-colour code.
                            s_custom_led = mColors[position - 2];
                        }
                        horiz_custom_led.setVisibility(View.GONE);
                        custom_led_text.setVisibility(View.GONE);
                    }
                    // Stored only after the comparison above, which has to see the previous
                    // position.
                    i_led_color = position;
                }
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
        }
        leddelay_spinner = (Spinner) findViewById(R.id.spinner_leddelay);
        if (leddelay_spinner!=null) {
            // The delay spinner has no listener; save_form_data, onSaveInstanceState and the test
            // read its position directly.
            leddelay_spinner.setSelection(i_led_delay);
        }

        final TextView ledrepeatTxt = (TextView) findViewById(R.id.led_repeat_txt);

        ledRepeatSeek = (SeekBar) findViewById(R.id.led_repeat_seek);
        ledRepeatSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                // The label table utils.s_repeat_times is indexed by the same progress value as
                // LEDManager's repeat table.
                ledrepeatTxt.setText(utils.s_repeat_times[progress]);
                if (!b_startup) i_led_repeat = progress;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // The maximum is set before the progress so that stored values from 0 to 25 fit the bar,
        // one step per entry of the repeat table.
        ledRepeatSeek.setMax(25);
        ledRepeatSeek.setProgress(i_led_repeat);


        // Runs once after 2 s on the Timer thread; user moves of the bar count only after that.
        timer.schedule(new Task(), 2000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        b_state_saved = true;
        // The spinner positions are copied into the fields here because Icepick saves fields, not
        // views; i_led_repeat is already kept current by the seek bar listener.
        i_led_color = ledcolor_spinner.getSelectedItemPosition();
        i_led_delay =  leddelay_spinner.getSelectedItemPosition();
        Icepick.saveInstanceState(this, outState);
    }

    class Task extends TimerTask {
        public void run() {
            // Runs on the Timer's own thread; cancel stops that thread after this single run.
            b_startup = false;
            timer.cancel(); //Terminate the timer thread
        }
    }


    /**
     * Set up the action bar, if present.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.soundprofile_menu, menu);

        // Hide delete menu for a new LED profile
        if (!b_edit_user) {
            // Delete is offered only for a profile that was found in the file.
            MenuItem delete_menu = menu.findItem(R.id.action_soundprofile_delete);
            if (delete_menu != null) {
                delete_menu.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Cancel leaves without saving and stops any test playback; OK saves and closes, but
            // only when save_form_data accepts the name.
            final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Power Tools")
                    .setContentText("Save changes before close screen?")
                    .setCancelText("Cancel")
                    .setConfirmText("OK")
                    .showCancelButton(true)
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            onStopClicked(null);
                            finish();
                            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                        }
                    })
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            // On an empty name this returns false after the toast, and the screen
                            // stays open for correction.
                            if (save_form_data()) {
                                close();
                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            }
                        }
                    });
            pDialog.show();
            // Returning true consumes the back key, so the activity closes only through the
            // dialog.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Always hides divider1; the colour spinner listener shows it again for the custom position.
     */
    public void on_off_led_delay(boolean on) {
        SeekBar sbar  = (SeekBar) findViewById(R.id.led_repeat_seek);
        TextView tv_label = (TextView) findViewById(R.id.txt_led_repeat);
        TextView tv_label2 = (TextView) findViewById(R.id.led_repeat_txt);

        View divider1 = findViewById(R.id.divider1);
        divider1.setVisibility(View.GONE);

        if (on) {
            sbar.setVisibility(View.VISIBLE);
            tv_label.setVisibility(View.VISIBLE);
            tv_label2.setVisibility(View.VISIBLE);
        } else {
            sbar.setVisibility(View.GONE);
            tv_label.setVisibility(View.GONE);
            tv_label2.setVisibility(View.GONE);
        }
    }



    /**
     * Stops the test playback, then returns RESULT_OK with an empty intent to the caller.
     */
    private void close () {
        onStopClicked(null);
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret=true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up saves first and leaves only if the name is valid.
                if (save_form_data()) {
                    close();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                }
                break;
            case R.id.action_soundprofile_delete:
                final SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Power Tools")
                        .setContentText("Delete LED profile " + s_orignal_name + "?")
                        .setConfirmText("OK")
                        .setCancelText("Cancel")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // An empty new_data with delete_user true drops the profile's line
                                // and appends nothing; this item is shown only when b_edit_user is
                                // set, so the rewrite path runs.
                                save_led(s_orignal_name,"",true);
                                close();
                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

                            }
                        });
                pDialog.show();
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }


    /**
     * Called when Blue button is clicked.
     * @param view Button Blue view
     */
    public void buttonBlueSelected(View view) {
        do_save_custom_color(mColors[0]);
    }
    /**
     * Called when Cyan button is clicked.
     * @param view Button Cyan view
     */
    public void buttonCyanSelected(View view) {
        do_save_custom_color(mColors[1]);
    }
    /**
     * Called when Magenta button is clicked.
     * @param view Button Magenta view
     */
    public void buttonMagentaSelected(View view) {
        do_save_custom_color(mColors[3]);
    }
    /**
     * Called when Green button is clicked.
     * @param view Button Green view
     */
    public void buttonGreenSelected(View view) {
        do_save_custom_color(mColors[2]);
    }
    /**
     * Called when Red button is clicked.
     * @param view Button Red view
     */
    public void buttonRedSelected(View view) {
        do_save_custom_color(mColors[4]);
    }
    /**
     * Called when White button is clicked.
     * @param view Button White view
     */
    public void buttonWhiteSelected(View view) {
        do_save_custom_color(mColors[5]);
    }
    /**
     * Called when Yellow button is clicked.
     * @param view Button Yellow view
     */
    public void buttonYellowSelected(View view) {
        do_save_custom_color(mColors[6]);
    }


    /**
     * Joins codes with "-": pressing R and then G gives "R-G", the format parseCustomColors
     * splits.
     */
    private void do_save_custom_color(String color) {
        if (!color.isEmpty()) {
            if (!s_custom_led.isEmpty()) s_custom_led += "-";
            s_custom_led += color;
        }
        custom_led_text.setText(s_custom_led);
    }

    public void buttonDeleteSelected(View view) {
        // Removes the last code together with its dash: "R-G" has length 3, and substring(0, 1)
        // leaves "R". A single code such as "R" leaves an empty string and a blank label.
        if (!s_custom_led.isEmpty()) {
            int i_len = s_custom_led.length();
            if (i_len==1) {
                s_custom_led = "";
                custom_led_text.setText(" ");
            } else {
                s_custom_led = s_custom_led.substring(0, s_custom_led.length()-2);
                custom_led_text.setText(s_custom_led);
            }
        }
    }

    // Delete old data and append the new one unless deleting
    private synchronized void save_led(String old_data, String new_data,boolean delete_user) {
        // On the edit path, the method copies every line whose first "::" field is not old_data
        // into leds.tmp, appends new_data unless deleting, and then swaps the temporary file in.
        // On the new-profile path, or when leds.txt is missing, it only appends new_data.
        String inName=utils.s_app_folder_path+"/leds.txt";
        String outName=utils.s_app_folder_path+"/leds.tmp";
        File infile = new File(inName);
        File outfile = new File(outName);

        if (b_edit_user && infile.exists()) {
            try {
                InputStream instream = new FileInputStream(infile);
                BufferedReader in = new BufferedReader(new InputStreamReader(instream));
                PrintWriter out = new PrintWriter(outfile);
                String line = in.readLine();
                // Reading stops at end of file or at the first empty line, so only lines before a
                // blank line are copied.
                while (line != null && !line.isEmpty()) {
                    String[] items = line.split("::");
                    if (items.length>0) {
                        if (!items[0].equals(old_data)) {
                            out.println(line);
                        }
                    }
                    line = in.readLine();
                }
                if (!delete_user) out.println(new_data);

                in.close();
                out.flush();
                out.close();
                // leds.txt is deleted before the rename so that leds.tmp can take its name.
                infile.delete();
                outfile.renameTo(infile);
            } catch (Exception e) {
                // Rewrite failures are shown as a toast; failures on the append path below pass
                // silently.
                Toast.makeText(getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Writer output;
                // Opened in append mode; each record ends with CRLF, which readLine treats as one
                // line end.
                output = new BufferedWriter(new FileWriter(inName,true));
                output.append(new_data+"\r\n");
                output.close();
            } catch (Exception e) {
            }
        }
    }

    private boolean save_form_data() {
        boolean ret = false;
        // The name is trimmed, so a name made only of spaces counts as empty.
        s_led_name = et_led_name.getText().toString().trim();
        if (s_led_name.isEmpty()) {
            Toast.makeText(LEDSetupActivity.this, "Enter a LED name.", Toast.LENGTH_SHORT).show();
            et_led_name.requestFocus();
        } else {
            i_led_color = ledcolor_spinner.getSelectedItemPosition();
            i_led_delay =  leddelay_spinner.getSelectedItemPosition();
            // For example, name "Desk", colour 6, delay 4, repeat 2 and code "R" give
            // "Desk::6::4::2::R".
            String new_data = s_led_name + "::" + i_led_color + "::" + i_led_delay+ "::" + i_led_repeat+ "::" + s_custom_led;
            save_led(s_orignal_name, new_data,false);
            ret = true;
        }
        return ret;
    }

    /**
     * Returns whether a line starting with the name and "::" was found, and loads its fields into
     * the form. A missing file or a malformed line ends in the catch with the fields read so far.
     */
    private boolean get_led(String filter_name) {
        String inName=utils.s_app_folder_path+"/leds.txt";
        File infile = new File(inName);
        boolean found=false;
        try {
            InputStream instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            String line = in.readLine();
            while (line != null && !line.isEmpty()) {
                if (line.startsWith(filter_name + "::")) {
                    // A limit of -1 keeps trailing empty fields, so "Desk::0::4::0::" still gives
                    // an empty items[4] rather than too few items.
                    String[] items = line.split("::", -1);
                    if (items.length>0) {
                        found = true;
                        s_orignal_name = items[0];
                        i_led_color = Integer.parseInt(items[1]);
                        i_led_delay = Integer.parseInt(items[2]);
                        i_led_repeat = Integer.parseInt(items[3]);
                        s_custom_led = items[4];
                        break;
                    }
                }
                line = in.readLine();
            }
            in.close();
        } catch (Exception e) {
        }
        return found;
    }


    public void onTestClicked(View view) {
        Toast.makeText(getApplicationContext(), "Turn off the device to see the light.", Toast.LENGTH_LONG).show();
        // The delay of 3 s gives time to turn the screen off, as the toast asks, before the light
        // starts.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                LEDModel ledModel = new LEDModel();
                if (ledModel!=null) {
                    ledModel.mName = "";
                    // The controls are read when the delayed task runs, 3 s after the click, not
                    // at the click itself.
                    ledModel.mColor = ledcolor_spinner.getSelectedItemPosition();
                    ledModel.mDelay = leddelay_spinner.getSelectedItemPosition();
                    ledModel.mRepeat = ledRepeatSeek.getProgress();
                    ledModel.mCustomLed = s_custom_led;
                    LEDManager led = LEDManager.getInstance(getApplicationContext());
                    // Starts playback if LEDManager is idle; otherwise the profile joins the queue
                    // being played.
                    led.addLED(ledModel);
                }
            }
        }, 3000);

    }

    public void onStopClicked(View view) {
        // Also called with a null view from close and from the back dialog, so the view is not
        // used.
        LEDManager led = LEDManager.getInstance(getApplicationContext());
        led.LEDStop();
    }


}
