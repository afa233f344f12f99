/*
 * Edits the settings for the spoken "Good Morning" feature. At start it loads them from a single
 * "::"-delimited line in prefs_goodmorning.txt into fields, shows them in switches, a spinner, a
 * time label and a city auto-complete box, and rewrites the line when the user leaves by back or
 * the up button. Icepick-restored fields take the place of the file after a recreation. The city
 * box's filter queries the Yahoo places service and records the chosen place's woeid. Picking a
 * time stores it as "HH:mm" and computes the next activation instant. The test button saves, then
 * broadcasts an intent. READ_CALENDAR is requested on every create through the generated
 * permission dispatcher.
 */
package com.renrero.powertools;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import icepick.Icepick;
import icepick.State;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class PrefsGoodMorningActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener {

    /**
     * A true value hides the whole options block (see onDisableClicked).
     */
    @State
    boolean b_disable = false;
    @State
    boolean b_disable_weather = false;
    @State
    boolean b_disable_calendar = false;
    @State
    boolean b_disable_gmail = false;
    /**
     * Becomes true only in onSaveInstanceState. When it comes back true, onCreate skips the file
     * read, so on-screen values survive a rotation even though they were never written to the
     * file.
     */
    @State
    boolean b_state_saved;

    /**
     * Position of the selected spinner item. It is written as the fourth "::" field.
     */
    @State
    int i_measurement = 0;
    @State
    String s_woeid = "";
    @State
    String s_city_name = "";
    /**
     * A 24-hour time with the hour and minute padded to two digits, for example "07:05". When it
     * is empty, onCreate uses the current time instead.
     */
    @State
    String s_change_time = "";
    /**
     * Epoch milliseconds, as a decimal string, of the next time the chosen time occurs.
     * format_time runs in every onCreate, so this value is recomputed whenever the screen opens.
     */
    @State
    String s_activation_time = "0";

    Switch sw_disable;
    Switch sw_speak_weather;
    Switch sw_speak_calendar;
    Switch sw_speak_gmail;
    TimePicker change_time_picker;
    AutoCompleteTextView txt_cityname;
    TextView tv_time;
    TimePickerDialog timePickerDialog;

    Spinner measurement_spinner;

    /**
     * The last URL built by QueryYahooPlaces. It is kept with the other state fields.
     */
    @State
    String yahooPlaceAPIsQuery;

    /**
     * The quoted, URI-encoded place text and yahooapisFormat are appended to this in
     * QueryYahooPlaces.
     */
    final String yahooPlaceApisBase = "http://query.yahooapis.com/v1/public/yql?q=select*from%20geo.places%20where%20text=";
    final String yahooapisFormat = "&format=xml";

    public static final String TIMEPICKER_TAG = "timepicker";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore must happen before any view is filled, because every widget below is initialised
        // from these fields.
        Icepick.restoreInstanceState(this, savedInstanceState);

        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        setContentView(R.layout.layout_good_morning_prefs);
        setTitle("Good Morning Preference");

        setupActionBar();

        utils.get_pref_record(false, getApplicationContext());

        // The file is read only on a fresh start. After a recreation the restored values win,
        // including any that were never saved.
        if (!b_state_saved)
            get_prefs();

        Calendar calendar = Calendar.getInstance();
        // For an empty value, split yields [""], so the array is only indexed in the non-empty
        // branch below.
        String[] time = s_change_time.split(":");

        tv_time = (TextView) findViewById(R.id.tv_time);
        if (s_change_time.isEmpty()) {
            // Passing false gives a 12-hour picker. format_time also sets s_change_time and
            // s_activation_time, so a screen with no saved time starts with the current time.
            timePickerDialog = new TimePickerDialog(this, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
            format_time(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }
        else {
            // A non-empty value must be "H:M"; for example "07:05" becomes hour 7 and minute 5.
            timePickerDialog = new TimePickerDialog(this, this, Integer.parseInt(time[0]), Integer.parseInt(time[1]), false);
            format_time(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
        }

        txt_cityname = (AutoCompleteTextView) findViewById(R.id.edittext_city);
        txt_cityname.setText(s_city_name);

        // The adapter starts with no list, so getCount is 0 until the filter publishes results.
        CityAdapter adpt = new CityAdapter(this, null);
        txt_cityname.setAdapter(adpt);
        txt_cityname.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CityResult result = (CityResult) parent.getItemAtPosition(position);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PrefsGoodMorningActivity.this);
                SharedPreferences.Editor editor = sharedPref.edit();
                // commit writes these three values to the default shared preferences at once,
                // apart from the text file, which is written only when the user leaves.
                editor.putString("woeid", result.getWoeid());
                editor.putString("cityName", result.getCityName());
                editor.putString("country", result.getCountry());
                editor.commit();

                // Only picking a suggestion changes the woeid. Typing alone keeps the previous
                // one.
                s_woeid = result.getWoeid();
                // The box shows "city,state,country", or "city,country" when the state is empty.
                // save_form_data later stores this exact text as the city name.
                if (!result.getStateName().isEmpty()) {
                    txt_cityname.setText(result.getCityName() + "," + result.getStateName() + "," + result.getCountry());
                }
                else {
                    txt_cityname.setText(result.getCityName() + "," + result.getCountry());
                }
            }
        });

        measurement_spinner = (Spinner) findViewById(R.id.measurement_spinner);
        // The spinner shows the stored position, which is 0 unless one was loaded or restored.
        if (measurement_spinner != null)
            measurement_spinner.setSelection(i_measurement);

        sw_disable = (Switch) findViewById(R.id.cbox_disable);
        sw_speak_weather = (Switch) findViewById(R.id.cbox_speak_weather);
        sw_speak_calendar = (Switch) findViewById(R.id.cbox_speak_calendar);
        sw_speak_gmail = (Switch) findViewById(R.id.cbox_speak_gmail);
        // The switches must be set before the two click handlers run, because those handlers read
        // the checked state.
        sw_disable.setChecked(b_disable);
        sw_speak_weather.setChecked(b_disable_weather);
        sw_speak_calendar.setChecked(b_disable_calendar);
        sw_speak_gmail.setChecked(b_disable_gmail);

        // Neither handler reads its View argument, so null is passed to bring the section
        // visibility in line with the restored switches.
        onDisableClicked(null);
        onDisableWeatherClicked(null);

        // Keeps the keyboard from opening on entry even though the screen has an auto-complete
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Posted to the main looper, so it runs after onCreate returns. It swaps the up arrow for
        // an accept icon, which fits up saving the form.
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

        // The generated dispatcher calls CheckCalendarPermission when the permission is granted.
        // When it is needed it shows showRationaleForPhone first, and on a refusal it calls
        // showDeniedForPhone.
        PrefsGoodMorningActivityPermissionsDispatcher.CheckCalendarPermissionWithCheck(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the two switches that control section visibility are copied into the fields here.
        // The other fields keep their last loaded or saved values.
        b_disable = sw_disable.isChecked();
        b_disable_weather = sw_speak_weather.isChecked();

        // Tells the next onCreate to trust the restored fields instead of the file.
        b_state_saved = true;
        // Runs after the fields are updated, so the bundle gets the current switch states.
        Icepick.saveInstanceState(this, outState);

    }

    /**
     * The body is empty. The method only serves as the dispatcher's target once READ_CALENDAR is
     * granted.
     */
    @NeedsPermission(Manifest.permission.READ_CALENDAR)
    void CheckCalendarPermission() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system's answer to the dispatcher, which routes it to the annotated methods.
        PrefsGoodMorningActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied(Manifest.permission.READ_CALENDAR)
    void showDeniedForPhone() {
        Toast.makeText(this, "Read Calendar permission denied.", Toast.LENGTH_SHORT).show();
    }

    @OnShowRationale(Manifest.permission.READ_CALENDAR)
    void showRationaleForPhone(final PermissionRequest request) {
        // Confirming continues the pending permission request, and Cancel abandons it. Either way
        // the dialog closes first.
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Read Calendar Permission")
                .setContentText("Power Tools need permission to read the Calendar database.")
                .setConfirmText("OK")
                .setCancelText("Cancel")
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();

                        request.proceed();
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();

                        request.cancel();
                    }
                })
                .show();
    }


    /**
     * A checked disable switch hides the main options block, and an unchecked one shows it.
     */
    public void onDisableClicked(View view) {
        RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.rlayout_main_2);
        if (sw_disable.isChecked()) {
            rlayout.setVisibility(View.GONE);
        } else {
            rlayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The sense is the reverse of onDisableClicked: a checked weather switch shows the weather
     * section.
     */
    public void onDisableWeatherClicked(View view) {
        RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.rlayout_speak_weather);
        if (sw_speak_weather.isChecked()) {
            rlayout.setVisibility(View.VISIBLE);
        } else {
            rlayout.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sound_profiles, menu);

        return true;
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Back leaves only when save_form_data succeeds. Otherwise the method returns false and the
     * activity stays open with the validation toast showing. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (save_form_data()) {
                    finish();
                    // This slide-right pair reverses the slide-left transition used on entry.
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                    returnValue = true;
                } else
                    returnValue = false;
                break;
            default:
                returnValue = super.onKeyDown(keyCode, event);
                break;
        }
        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back: save, then finish only on success. The item is reported as
                // handled either way.
                if (save_form_data()) {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                }
                break;
            case R.id.action_help:
                // The dialog is not cancelable, so its OK button is the only way to close it.
                new AlertDialog.Builder(this)
                        .setTitle("Good Morning Help")
                        .setMessage("Good Morning feature will speak the following when you turn on your phone in the morning. You must setup Speech first.\n\n" +
                                "\u25BA Speak the current date and time\n\n" +
                                "\u25BA Speak the current weather temperature\n\n" +
                                "\u25BA Speak today's calendar appointments\n\n" +
                                "\u25BA Speak tomorrow's appointments\n\n" +
                                "\u25BA Speak if you have any new messages in Gmail.  You must setup Gmail first")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create()
                        .show();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    /**
     * Returns false when weather speech is on and the city box is empty, or when the file can't be
     * written. Otherwise it writes every field and returns true.
     */
    private boolean save_form_data() {
        boolean save_success = false;

        // Get values from UI
        s_city_name = txt_cityname.getText().toString();
        // Validation checks the box text, not s_woeid, so text typed without picking a suggestion
        // passes here.
        if (sw_speak_weather.isChecked() && s_city_name.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please enter a city name.", Toast.LENGTH_SHORT).show();
            txt_cityname.setFocusable(true);
        } else {
            // get_prefs turns the "default" marker back into an empty name when it loads.
            if (s_city_name == null)
                s_city_name = "default";

            // Every field is refreshed from its widget just before the line is built, so the file
            // matches the screen.
            i_measurement = measurement_spinner.getSelectedItemPosition();
            b_disable = sw_disable.isChecked();
            b_disable_weather = sw_speak_weather.isChecked();
            b_disable_calendar = sw_speak_calendar.isChecked();
            b_disable_gmail = sw_speak_gmail.isChecked();

            String[] time = s_change_time.split(":");

            // The line is a "prefs" marker followed by nine fields, in the order get_prefs reads
            // them by index 1 to 9: city, woeid, measurement, time, the four switches, then the
            // activation time. For example:
            // prefs::Paris,France::12345::0::07:05::false::true::false::false::...
            String new_data = "prefs::" +
                    s_city_name + "::" +
                    s_woeid + "::" +
                    i_measurement + "::" +
                    s_change_time + "::" +
                    b_disable + "::" +
                    b_disable_weather + "::" +
                    b_disable_calendar + "::" +
                    b_disable_gmail + "::" +
                    s_activation_time;

            save_success = save_prefs(new_data);
        }

        return save_success;
    }

    /*
        Description:  Save the preference to the prefs_goodmorning.txt file

        Parameters:   prefs data as a "::"-delimited string

        Actions:      Overwrite the file with the data as a single line

        Returned:     false if the file could not be written
    */

    public boolean save_prefs(String new_data) {
        // The file is overwritten with a single "\r\n"-terminated line.
        try {
            // This is the same path get_prefs reads from.
            String outName = utils.s_app_folder_path + "/prefs_goodmorning.txt";
            FileWriter fw = new FileWriter(outName, false);
            fw.write(new_data + "\r\n");
            fw.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Reads only the first line and returns true once a non-empty line has been split. A missing
     * file or any exception ends up in the empty catch. Fields are assigned in order, so a line
     * that fails partway keeps the fields already set.
     */
    private boolean get_prefs() {
        String inName = utils.s_app_folder_path + "/prefs_goodmorning.txt";
        String line;
        String[] items;
        boolean found = false;
        File infile = new File(inName);
        InputStream instream = null;

        try {
            instream = new FileInputStream(infile);
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            line = in.readLine();
            if (line != null && !line.isEmpty()) {
                // items[0] is the "prefs" marker and is skipped. A line with fewer than ten parts
                // stops at the first missing index through the catch below.
                items = line.split("::");
                if (items.length > 0) {
                    found = true;
                    s_city_name = items[1];
                    // Turns the marker that save_form_data writes for a missing name back into an
                    // empty name.
                    if (s_city_name.equals("default"))
                        s_city_name = "";
                    s_woeid = items[2];
                    i_measurement = Integer.parseInt(items[3]);
                    s_change_time = items[4];
                    b_disable = Boolean.parseBoolean(items[5]);
                    b_disable_weather = Boolean.parseBoolean(items[6]);
                    b_disable_calendar = Boolean.parseBoolean(items[7]);
                    b_disable_gmail = Boolean.parseBoolean(items[8]);
                    s_activation_time = items[9];
                }
            }
            in.close();
        } catch (Exception e) {
        } finally {
            try {
                if (instream != null)
                    instream.close();
            } catch (IOException e) {
            }
        }

        return found;
    }

    /**
     * Called from the adapter filter's performFiltering. The query is built from the text box's
     * current content and returns whatever places were parsed, or an empty list on any failure.
     */
    private List<CityResult> QueryYahooPlaces(String city_name) {
        List<CityResult> result = new ArrayList<>();

        final String xmlTagPlace = "place";
        final String xmlTagWoeid = "woeid";
        final String xmlTagTitle = "name";
        final String xmlTagState = "admin1";
        final String xmlTagCountry = "country";

        // For example, "New York" is encoded to "New%20York", so the URL ends in
        // text=%22New%20York%22&format=xml.
        String uriPlace = Uri.encode(txt_cityname.getText().toString());
        yahooPlaceAPIsQuery = yahooPlaceApisBase + "%22" + uriPlace + "%22" + yahooapisFormat;

        URL url = null;
        String currentTag = null;
        String tagName = null;

        try {
            url = new URL(yahooPlaceAPIsQuery);
        } catch (MalformedURLException e) {
        }


        try {
            // Any failure from here on, including a url left null by a malformed address, lands in
            // the catch. The method then returns the places collected so far.
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.connect();

            // Only an HTTP 200 response is parsed. Any other code returns an empty list.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpConn.getInputStream();

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new InputStreamReader(httpConn.getInputStream()));
                int event = parser.getEventType();
                CityResult cty = null;

                while (event != XmlPullParser.END_DOCUMENT) {
                    // getName is null for TEXT events. Text is matched through currentTag, and the
                    // END_TAG test calls equals on the constant, so null is handled.
                    tagName = parser.getName();

                    switch (event) {
                        case XmlPullParser.START_TAG:
                            // Each place start tag opens a fresh CityResult. Every start tag also
                            // records its name in currentTag for the text events that follow.
                            if (tagName.equals(xmlTagPlace))
                                cty = new CityResult();
                            currentTag = tagName;
                            break;

                        case XmlPullParser.TEXT:
                            // Text goes into the CityResult opened by the latest place tag, chosen
                            // by the most recent start tag name.
                            if (xmlTagWoeid.equals(currentTag))
                                cty.setWoeid(parser.getText());
                            else if (xmlTagTitle.equals(currentTag))
                                cty.setCityName(parser.getText());
                            else if (xmlTagState.equals(currentTag))
                                cty.setState(parser.getText());
                            else if (xmlTagCountry.equals(currentTag))
                                cty.setCountry(parser.getText());
                            break;

                        case XmlPullParser.END_TAG:
                            // A place is added at its closing tag, so the list keeps the order of
                            // the response.
                            if (xmlTagPlace.equals(tagName))
                                result.add(cty);
                            break;
                    }

                    event = parser.next();
                }
            }
            httpConn.disconnect();
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * The checks run in order: a speech key, then a connection, then a woeid when weather is on.
     * Only after all three does it save and broadcast.
     */
    public void onTestClicked(View view) {
        utils.get_speech_prefs();

        // Unchecking disable means the saved line has b_disable false when the test goes on to
        // save.
        sw_disable.setChecked(false);

        if (utils.s_api_key.isEmpty()) {
            Toast.makeText(getApplicationContext(), "You need to setup the Speech preferences.", Toast.LENGTH_LONG).show();

            Intent intent = new Intent(getApplicationContext(), SpeechSettingsActivity.class);
            startActivity(intent);
        } else if (!utils.is_internet_connected(this)) {
            Toast.makeText(getApplicationContext(), "No Internet connection.", Toast.LENGTH_LONG).show();
        } else if (sw_speak_weather.isChecked() && s_woeid.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please enter a city name.", Toast.LENGTH_SHORT).show();
            txt_cityname.setFocusable(true);
        } else {

            if (save_form_data()) {
                Toast.makeText(getApplicationContext(), "Please wait...", Toast.LENGTH_LONG).show();

                Intent intent = new Intent();
                // Broadcast only after a successful save. The woeid travels in the speak_city
                // extra.
                intent.setAction("com.renrero.powertools.goodmorning");

                intent.putExtra("speak_city", s_woeid);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Holds the latest search results. The filter replaces cityList in publishResults and
     * notifies, and the overrides below read cityList rather than the superclass's list.
     */
    private class CityAdapter extends ArrayAdapter<CityResult> implements Filterable {
        private List<CityResult> cityList = new ArrayList<>();
        private Context ctx;

        public CityAdapter(Context context, List<CityResult> citys) {
            super(context, R.layout.cityresult_layout, citys);
            this.cityList = citys;
            this.ctx = context;
        }

        @Override
        public CityResult getItem(int position) {
            // A null list yields a null item and, through getCount, zero rows.
            return (cityList != null ? cityList.get(position) : null);
        }

        @Override
        public int getCount() {
            return (cityList != null ? cityList.size() : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            if (result == null) {
                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = inflater.inflate(R.layout.cityresult_layout, parent, false);
            }
            TextView tv = (TextView) result.findViewById(R.id.txtCityName);
            // Each row reads "city,state,country WOEID n", or "city,country WOEID n" when the
            // state is empty.
            if (!cityList.get(position).getStateName().isEmpty()) {
                tv.setText(cityList.get(position).getCityName() + "," + cityList.get(position).getStateName() + "," + cityList.get(position).getCountry() + " WOEID " + cityList.get(position).getWoeid());
            }
            else {
                tv.setText(cityList.get(position).getCityName() + "," + cityList.get(position).getCountry() + " WOEID " + cityList.get(position).getWoeid());
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the result object's hashCode, or 0 when there is no list.
            return (cityList != null ? cityList.get(position).hashCode() : 0);
        }

        @Override
        public Filter getFilter() {
            Filter cityFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // Searches only when the text has two or more characters. Shorter input
                    // publishes results whose values are null.
                    if (constraint != null && constraint.length() >= 2) {
                        List<CityResult> cityResultList = QueryYahooPlaces(constraint.toString());
                        results.values = cityResultList;
                        results.count = cityResultList.size();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // A null value sets the list to null, so getCount returns 0 and the dropdown
                    // empties.
                    cityList = (List<CityResult>) results.values;
                    notifyDataSetChanged();
                }
            };
            return cityFilter;
        }
    }






    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // A picked time goes through the same formatter as onCreate, updating the label, the
        // stored time and the activation time together.
        format_time(hourOfDay, minute);
    }

    /**
     * Builds the stored 24-hour "HH:mm" text and a 12-hour label from the same inputs. For
     * example, 7 and 5 give "07:05" and "7:05 AM"; 13 and 30 give "13:30" and "1:30 PM"; 12 and 0
     * give "12:00" and "12:00 PM".
     */
    void format_time(int hourOfDay, int minute) {
        // Display the time correctly
        boolean pm = (hourOfDay > 11);
        String display = "" + hourOfDay;
        s_change_time = "";
        if (hourOfDay < 10) {
            s_change_time = "0" + hourOfDay;
        } else {
            s_change_time = "" + hourOfDay;
            if (hourOfDay == 12)
                display = "12";
            else if (hourOfDay > 12)
                display = "" + (hourOfDay - 12);
        }
        if (minute < 10) {
            s_change_time = s_change_time + ":0" + minute;
            display = display + ":0" + minute;
        } else {
            s_change_time = s_change_time + ":" + minute;
            display = display + ":" + minute;
        }
        if (pm)
            display = display + " PM";
        else
            display = display + " AM";

        tv_time.setText(display);

        // Sets today's date to the chosen hour and minute with seconds and milliseconds at zero,
        // so only the time of day is compared.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Calendar now = Calendar.getInstance();
        // The comparison is strict, so a time equal to now, or earlier, moves to tomorrow. For
        // example, at 08:00 a choice of 07:05 gives tomorrow at 07:05 plus one day's milliseconds.
        if (now.getTimeInMillis() < calendar.getTimeInMillis())
            s_activation_time = Long.toString(calendar.getTimeInMillis());
        else
            s_activation_time = Long.toString(calendar.getTimeInMillis() + TimeUnit.DAYS.toMillis(1));

    }

    public void setTimeClicked(View view) {
        // Any exception thrown while showing the dialog is caught, and the screen carries on.
        try {
            timePickerDialog.show();
        } catch (Exception ex) {
            String str = ex.getMessage();
        }
    }
}
