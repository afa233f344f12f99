/*
 * Edits, creates or deletes one mail filter, each stored as a single line in gmail_filters.txt
 * inside utils.s_app_folder_path. onCreate either loads the line named by the "filter_name" extra
 * into the activity's fields through get_filter, or pre-fills the name and address from "new_spam"
 * extras, and then pushes those fields into the widgets. Saving goes through save_form_data, which
 * validates the input, packs the fields into an eleven-field "::"-separated line and passes it to
 * save_filter, which rewrites or appends to the file. Ringtone preview uses one shared MediaPlayer
 * and the b_mp3_playing flag. The b_startup flag, cleared by a two-second timer, stops callbacks
 * fired during setup from playing sound or overwriting loaded values.
 */
package com.renrero.powertools;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.sun.mail.imap.IMAPStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions public class EditGMailFilterActivity extends AppCompatActivity  {

  /**
   * Id of the contact last picked; retrieveContactEmail sets it and uses it as the selection
   * argument of the email query.
   */
  String contactID;
  EditText et_filter_name, et_phone, et_keyword;
  Spinner ringtone_spinner, spinner_type, spinner_match, spinner_folder;
  RelativeLayout rlayout_phone, rlayout_keyword, rlayout_ringtone, rlayout_folder;
  SeekBar repeatSeek;
  Switch sw_vibrate, sw_disable;
  ArrayAdapter<String> folder_aArrayAdapter;

  /**
   * True only when get_filter found the named filter; it decides whether save_filter rewrites or
   * appends, and whether the delete menu item shows.
   */
  boolean b_edit_user = false;
  /**
   * Name the filter had when the screen opened; save_filter drops every line whose first field
   * equals it.
   */
  String s_orignal_name = "";
  /**
   * Values loaded from, or saved to, the filter line; s_ringtone holds a picked file path and
   * starts as "default" for a new filter.
   */
  String s_keyword = "", s_email = "", s_filter_name = "", s_ringtone = "default", s_spam_folder = "";
  /**
   * Music stream volume that stop_mp3 restores; -1 means there is nothing to restore.
   */
  int currentVolume = -1;
  /**
   * b_startup is true until the timer task or the first onPlayClicked call clears it;
   * b_mp3_playing tracks whether the shared player is sounding.
   */
  boolean b_startup = true, b_mp3_playing = false;

  /**
   * i_type 0 is an address filter, 1 a keyword filter, and any other value also shows the ringtone
   * section; i_ringtone position 0 means the file held in s_ringtone.
   */
  int i_type = 0, i_match = 0, i_ringtone = 0, i_ringtone_repeat = 0, i_selected_folder = 0;
  boolean b_vibrate = false, b_disable = false;

  /**
   * Request code for the audio picker; the contact picker uses the literal 88 instead.
   */
  private static final int FILE_SELECT_CODE = 10;
  MediaPlayer myMediaPlayer = null;
  Timer timer = new Timer();

  /**
   * Runs once on the timer's thread two seconds after onCreate, closing the startup window and
   * cancelling the timer so its thread ends.
   */
  class Task extends TimerTask {
    @Override public void run() {
      b_startup = false;
      EditGMailFilterActivity.this.timer.cancel();
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    setContentView(R.layout.layout_edit_email_filter);
    setupActionBar();

    // One player is reused for every preview; on completion it calls stop_mp3, so the flag, button
    // label and volume reset when playback ends.
    myMediaPlayer = new MediaPlayer();
    if (myMediaPlayer != null) {
      myMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
          stop_mp3();
        }
      });
    }

    utils.get_pref_record(false, this);

    // With no extras the form opens blank as a new filter; "new_spam" pre-fills name and address,
    // otherwise "filter_name" names an existing filter to load.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      boolean new_spam;
      new_spam = extras.getBoolean("new_spam", false);
      if (new_spam) {
        s_orignal_name = extras.getString("name", "");
        s_email = extras.getString("email", "");
      } else {
        s_orignal_name = extras.getString("filter_name", "");
        if (!s_orignal_name.isEmpty()) {
          // If no line matches, b_edit_user stays false and saving appends a new filter instead of
          // replacing one.
          b_edit_user = get_filter(s_orignal_name);
        }
      }
    }

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    rlayout_phone = (RelativeLayout) findViewById(R.id.rlayout_phone);
    rlayout_keyword = (RelativeLayout) findViewById(R.id.rlayout_keyword);
    rlayout_ringtone = (RelativeLayout) findViewById(R.id.rlayout_ringtone);
    rlayout_folder = (RelativeLayout) findViewById(R.id.rlayout_filter_file);

    et_filter_name = (EditText) findViewById(R.id.et_filter_name);
    et_phone = (EditText) findViewById(R.id.et_phone);
    et_keyword = (EditText) findViewById(R.id.et_keyword);
    spinner_match = (Spinner) findViewById(R.id.spinner_match_type);
    sw_vibrate = (Switch) findViewById(R.id.cbox_vibrate);
    sw_disable = (Switch) findViewById(R.id.cbox_disable);

    // The fields must be filled before this point, because this is the only place they are pushed
    // into the widgets.
    et_filter_name.setText(s_orignal_name);
    et_phone.setText(s_email);
    et_keyword.setText(s_keyword);
    spinner_match.setSelection(i_match);
    sw_vibrate.setChecked(b_vibrate);
    sw_disable.setChecked(b_disable);

    setTitle("Edit Filter");

    ringtone_spinner = (Spinner) findViewById(R.id.settings_spinner_ringtone);
    spinner_folder = (Spinner) findViewById(R.id.spinner_folder);
    // i_selected_folder is 1 only when the loaded filter stored "File to Spam"; otherwise it is 0.
    spinner_folder.setSelection(i_selected_folder);
    if (ringtone_spinner != null) {
      ringtone_spinner.setSelection(i_ringtone);
      // Spinners also report a selection on their first layout, so this runs at startup;
      // OnRingtoneSelected previews only after b_startup clears.
      ringtone_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          if (EditGMailFilterActivity.this.b_mp3_playing) {
            stop_mp3();
          }
          EditGMailFilterActivity.this.OnRingtoneSelected(view);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
    }

    spinner_type = (Spinner) findViewById(R.id.spinner_sms_block_type);
    if (spinner_type != null) {
      spinner_type.setSelection(i_type);
      spinner_type.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // Also fires on first layout, which makes the visible sections match the loaded type.
          EditGMailFilterActivity.this.OnTypeSelected(position);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
    }

    final TextView repeatTxt = (TextView) findViewById(R.id.settings_repeat_txt);
    repeatSeek = (SeekBar) findViewById(R.id.settings_repeat_seek);
    repeatSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
      }

      // progress indexes utils.s_repeat_times, so that array needs at least 26 entries for a
      // maximum of 25; during startup only the label changes, keeping the loaded repeat count.
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        repeatTxt.setText(utils.s_repeat_times[progress]);
        if (!EditGMailFilterActivity.this.b_startup) {
          EditGMailFilterActivity.this.i_ringtone_repeat = progress;
        }
      }
    });
    // Range 0 to 25; the stored count is applied after the listener is attached so the label shows
    // it at once.
    repeatSeek.setMax(25);
    repeatSeek.setProgress(i_ringtone_repeat);

    // Below KitKat the warning row is hidden.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlayout_warning);
      if (layout != null) layout.setVisibility(View.GONE);
    }

    // Posted so it runs after the current setup message; it swaps the up arrow for an accept icon
    // because the home button saves (see onOptionsItemSelected).
    Handler h = new Handler();
    h.post(new Runnable() {
      @Override public void run() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.setHomeAsUpIndicator(R.drawable.ic_action_accept);
      }
    });

    // Applies the disable switch's loaded state to the settings block; the view argument is not
    // read there.
    onDisableClicked(null);

    // Starts the two-second startup window that Task ends.
    timer.schedule(new Task(), 2000);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Frees the shared player; it must not be used after this.
    myMediaPlayer.release();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_edit_sms_blocker, menu);
    // Deleting only makes sense for a filter that already exists in the file.
    if (!b_edit_user) {
      MenuItem delete_menu = menu.findItem(R.id.action_soundprofile_delete);
      if (delete_menu != null) delete_menu.setVisible(false);
    }
    return true;
  }

  private void setupActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * Back never closes the screen directly: it stops any preview and asks first. Cancel discards
   * the edits and closes; OK closes only if save_form_data passes validation, otherwise the form
   * stays open on the faulty field. The key is always consumed.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;
    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
      if (b_mp3_playing) {
        stop_mp3();
      }
      new SweetAlertDialog(EditGMailFilterActivity.this, SweetAlertDialog.WARNING_TYPE)
          .setTitleText("Power Tools")
          .setContentText("Save changes before close screen?")
          .setCancelText("Cancel")
          .setConfirmText("OK")
          .showCancelButton(true)
          .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override public void onClick(SweetAlertDialog sDialog) {
              sDialog.cancel();
              finish();
              overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
          })
          .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override public void onClick(SweetAlertDialog sDialog) {
              sDialog.cancel();
              if (save_form_data()) {
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
              }
            }
          })
          .show();

    } else {
      result = super.onKeyDown(keyCode, event);
    }

    return result;
  }

  /**
   * Runs only once READ_CONTACTS is granted, through the dispatcher; it opens the contact picker,
   * whose result comes back to onActivityResult as request 88.
   */
  @NeedsPermission(Manifest.permission.READ_CONTACTS) void CheckContactPermission() {
    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    startActivityForResult(intent, 88);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The generated dispatcher turns the grant result into a call to CheckContactPermission or
    // showDeniedForPhone.
    EditGMailFilterActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
  }

  @OnPermissionDenied(Manifest.permission.READ_CONTACTS) void showDeniedForPhone() {
    Toast.makeText(this, "Read Contacts permission denied.", Toast.LENGTH_SHORT).show();
  }

  /**
   * Shown when the system suggests explaining the request; proceed asks for the permission again
   * and cancel gives up.
   */
  @OnShowRationale(Manifest.permission.READ_CONTACTS) void showRationaleForPhone(final PermissionRequest request) {
    new SweetAlertDialog(EditGMailFilterActivity.this, SweetAlertDialog.WARNING_TYPE)
        .setTitleText("Read Contacts Permission")
        .setContentText("Power Tools need permission to read the Contacts database.")
        .setConfirmText("OK")
        .setCancelText("Cancel")
        .showCancelButton(true)
        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override public void onClick(SweetAlertDialog sDialog) {
            sDialog.cancel();
            request.proceed();
          }
        })
        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
          @Override public void onClick(SweetAlertDialog sDialog) {
            sDialog.cancel();
            request.cancel();
          }
        })
        .show();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    switch (id) {
      // The home (accept) button saves; if validation fails the screen stays open, but the event
      // still counts as handled.
      case android.R.id.home:
        if (save_form_data()) {
          finish();
          overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
          return true;
        }
        return true;
      case R.id.action_soundprofile_delete:
        new SweetAlertDialog(EditGMailFilterActivity.this, SweetAlertDialog.WARNING_TYPE)
            .setTitleText("Power Tools")
            .setContentText("Delete filter " + s_orignal_name + "?")
            .setConfirmText("OK")
            .setCancelText("Cancel")
            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
              @Override public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                if (EditGMailFilterActivity.this.b_mp3_playing) {
                  stop_mp3();
                }
                // An empty line with the delete flag makes save_filter copy every other filter and
                // write nothing in place of this one.
                save_filter(EditGMailFilterActivity.this.s_orignal_name, "", true);
                finish();
              }
            })
            .show();
        break;
      case R.id.action_lookup:
        // The generated method checks for or requests READ_CONTACTS, then calls
        // CheckContactPermission.
        EditGMailFilterActivityPermissionsDispatcher.CheckContactPermissionWithCheck(this);
        break;
      case R.id.action_help:
        new AlertDialog.Builder(EditGMailFilterActivity.this).setTitle("Text Message Help").setMessage(
            "Enter the filter name, select the Action and enter the phone number or keywords.\n\n"
                + "\u25BA When entering a phone number DO NOT put SPACE in the number.  The SPACE is to separate multiple numbers"
                + "\n\n"
                + "\u25BA A match is TRUE when the phone number or the keyword matches the text message.\n\n"
                + "\u25BA Use the wildcard * for filtering. Eg: *456 will block all phone numbers ending in 456 or 1800* will block all numbers starting with 1800.  This is useful to block area codes.\n\n"
                + "\u25BA When entering keywords separate each keyword with a comma\n\n"
                + "\u25BA Select the match type for the keyword.\n\n"
                + "\u25BA To save changes select the Green check mark\n\n"
                + "\u25BA To cancel changes press the back arrow key").setCancelable(false)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
              }
            })
            .create()
            .show();
        return true;
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Reads the widgets into the fields, checks them by type, normalises them and writes the filter.
   * It returns false after a toast and focusing the field when input is missing. Type 0 needs an
   * address, type 1 a keyword, and any other type needs either one, plus a picked file when the
   * ringtone spinner is at position 0. Ringtone index and repeat count are read from the widgets
   * only for that last type; otherwise the loaded values are kept.
   */
  private boolean save_form_data() {
    s_filter_name = et_filter_name.getText().toString().trim();
    if (s_filter_name.isEmpty()) {
      Toast.makeText(EditGMailFilterActivity.this, "Enter a filter name.", Toast.LENGTH_SHORT).show();
      et_filter_name.requestFocus();
      return false;
    }

    i_type = spinner_type.getSelectedItemPosition();
    s_email = et_phone.getText().toString().trim();
    s_keyword = et_keyword.getText().toString().trim();
    s_spam_folder = spinner_folder.getSelectedItem().toString();

    if (i_type == 0) {
      if (s_email.isEmpty()) {
        Toast.makeText(EditGMailFilterActivity.this, "Enter a email address.", Toast.LENGTH_SHORT).show();
        et_phone.requestFocus();
        return false;
      }
    } else if (i_type == 1) {
      if (s_keyword.isEmpty()) {
        Toast.makeText(EditGMailFilterActivity.this, "Enter at least one keyword.", Toast.LENGTH_SHORT).show();
        et_keyword.requestFocus();
        return false;
      }
    } else {
      if (s_email.isEmpty() && s_keyword.isEmpty()) {
        Toast.makeText(EditGMailFilterActivity.this, "Enter a email address or a keyword.", Toast.LENGTH_SHORT).show();
        et_phone.requestFocus();
        return false;
      }
      i_ringtone = ringtone_spinner.getSelectedItemPosition();
      i_ringtone_repeat = repeatSeek.getProgress();
      // Position 0 is the custom-file entry, which needs a picked path in s_ringtone.
      if (i_ringtone == 0 && s_ringtone.isEmpty()) {
        Toast.makeText(EditGMailFilterActivity.this, "You need to select a ringtone.", Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    i_match = spinner_match.getSelectedItemPosition();
    b_vibrate = sw_vibrate.isChecked();
    b_disable = sw_disable.isChecked();

    // Placeholders keep every field non-empty: String.split drops trailing empty strings, so an
    // empty folder would shorten the array and items[10] would fail in get_filter, which maps
    // these back to empty.
    if (s_email.isEmpty()) s_email = "EMPTY";
    if (s_keyword.isEmpty()) s_keyword = "EMPTY";
    if (s_ringtone.isEmpty()) s_ringtone = "EMPTY";
    if (s_spam_folder.isEmpty()) s_spam_folder = "n/a";

    // Each filter must stay on one line, and the reading loops stop at the first blank line.
    s_keyword = s_keyword.replaceAll("\r", "");
    s_keyword = s_keyword.replaceAll("\n", "");
    s_email = s_email.replaceAll("\r", "");
    s_email = s_email.replaceAll("\n", "");
    // Colons are dropped from the name and address because "::" separates fields; for example "a:"
    // followed by the separator gives ":::", which splits in the wrong place.
    s_filter_name = s_filter_name.replaceAll(":", "");
    s_email = s_email.replaceAll(":", "");
    // Keyword colons are escaped rather than dropped, and get_filter turns "&#58" back into ":".
    // For example, "re:sale" is stored as "re&#58sale".
    s_keyword = s_keyword.replaceAll(":", "&#58");

    // For example, a new keyword filter named "Promo" with keyword "sale" becomes
    // "Promo::EMPTY::sale::1::0::false::default::0::0::false::" followed by the chosen folder
    // name.
    String new_data =
        s_filter_name + "::" +
            s_email + "::" +
            s_keyword + "::" +
            i_type + "::" +
            i_match + "::" +
            b_vibrate + "::" +
            s_ringtone + "::" +
            i_ringtone + "::" +
            i_ringtone_repeat + "::" +
            b_disable + "::" +
            s_spam_folder;

    // Keyed by the original name, so a renamed filter's old line is removed and the new one
    // written.
    save_filter(s_orignal_name, new_data, false);
    if (b_mp3_playing) {
      stop_mp3();
    }

    return true;
  }

  /**
   * Index 0 shows address and folder, 1 shows keyword and folder, and any other index shows
   * address, keyword and ringtone without a folder; this matches the checks in save_form_data.
   */
  public void OnTypeSelected(int index) {
    if (index == 0) {
      rlayout_phone.setVisibility(View.VISIBLE);
      rlayout_keyword.setVisibility(View.GONE);
      rlayout_ringtone.setVisibility(View.GONE);
      rlayout_folder.setVisibility(View.VISIBLE);
    } else if (index == 1) {
      rlayout_phone.setVisibility(View.GONE);
      rlayout_keyword.setVisibility(View.VISIBLE);
      rlayout_ringtone.setVisibility(View.GONE);
      rlayout_folder.setVisibility(View.VISIBLE);
    } else {
      rlayout_ringtone.setVisibility(View.VISIBLE);
      rlayout_phone.setVisibility(View.VISIBLE);
      rlayout_keyword.setVisibility(View.VISIBLE);
      rlayout_folder.setVisibility(View.GONE);
    }
  }

  /**
   * Reads lines until end of file or the first blank line, takes the first line that starts with
   * the name followed by "::", splits it into the eleven fields and maps placeholders back to
   * empty strings. Errors such as a missing file are swallowed.
   */
  private boolean get_filter(String filter_name) {
    String inName = utils.s_app_folder_path + "/gmail_filters.txt";
    boolean found = false;
    File infile = new File(inName);
    try {
      InputStream instream = new FileInputStream(infile);

      BufferedReader in = new BufferedReader(new InputStreamReader(instream));

      String line = in.readLine();
      while (line != null && !line.isEmpty()) {
        // The separator in the prefix stops "Work" from matching a line for "Workplace".
        if (line.startsWith(filter_name + "::")) {
          String[] items = line.split("::");
          if (items.length > 0) {
            found = true;
            s_orignal_name = items[0];
            s_email = items[1];
            s_keyword = items[2];
            i_type = Integer.parseInt(items[3]);
            i_match = Integer.parseInt(items[4]);
            b_vibrate = Boolean.parseBoolean(items[5]);
            s_ringtone = items[6];
            i_ringtone = Integer.parseInt(items[7]);
            i_ringtone_repeat = Integer.parseInt(items[8]);
            b_disable = Boolean.parseBoolean(items[9]);
            s_spam_folder = items[10];

            // Only "File to Spam" maps to folder position 1; any other stored folder leaves
            // position 0.
            if (s_spam_folder.equals("File to Spam")) {
              i_selected_folder = 1;
            }

            if (s_email.equals("EMPTY")) s_email = "";
            if (s_keyword.equals("EMPTY")) s_keyword = "";
            // Both "default" and the placeholder become empty, so save_form_data treats them as no
            // file picked.
            if (s_ringtone.equals("default") || s_ringtone.equals("EMPTY")) s_ringtone = "";
            if (s_spam_folder.equals("n/a")) s_spam_folder = "";

            s_keyword = s_keyword.replaceAll("&#58", ":");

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

  /**
   * For an existing filter whose file exists, it copies every line whose first field differs from
   * old_data into a temp file, stopping at end of file or the first empty line, then adds new_data
   * unless deleting, and swaps the files. Otherwise it appends new_data. It is synchronized on the
   * activity.
   */
  private synchronized void save_filter(String old_data, String new_data, boolean delete_user) {
    String inName = utils.s_app_folder_path + "/gmail_filters.txt";
    String outName = utils.s_app_folder_path + "/gmail_filters.tmp";
    File infile = new File(inName);
    File outfile = new File(outName);

    if (b_edit_user && infile.exists()) {
      try {
        InputStream instream = new FileInputStream(infile);
        BufferedReader in = new BufferedReader(new InputStreamReader(instream));
        PrintWriter out = new PrintWriter(outfile);

        String line = in.readLine();
        while (line != null && !line.isEmpty()) {
          String[] items = line.split("::");
          if (items.length > 0) {
            if (!items[0].equals(old_data)) {
              out.println(line);
            }
          }
          line = in.readLine();
        }

        // The replacement is written last, so an edited filter moves to the end of the file.
        if (!delete_user) {
          out.println(new_data);
        }

        in.close();

        out.flush();
        out.close();

        // The original is deleted before the rename so the temp file can take its name.
        infile.delete();
        outfile.renameTo(infile);
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
      }
    } else {
      try {
        Writer output;
        // The second argument opens the file in append mode; readLine in get_filter accepts the
        // "\r\n" ending.
        output = new BufferedWriter(new FileWriter(inName, true));
        output.append(new_data + "\r\n");
        output.close();
      } catch (Exception e) {
      }
    }
  }

  @Override public void onActivityResult(int reqCode, int resultCode, Intent data) {
    super.onActivityResult(reqCode, resultCode, data);

    switch (reqCode) {
      case FILE_SELECT_CODE:
        if (resultCode == RESULT_OK) {
          // FileUtils.getPath turns the picked audio URI into a path that is used both for preview
          // and for saving; an empty result only raises a toast.
          Uri uri = data.getData();
          s_ringtone = FileUtils.getPath(this, uri);
          if (s_ringtone == null || s_ringtone.isEmpty()) {
            Toast.makeText(this, "Unable to get the filepath.", Toast.LENGTH_LONG).show();
          }
        }
        break;
      case 88:
        if (resultCode == RESULT_OK) {
          Uri contactData = data.getData();
          // The picked contact fills the address first, then its display name fills the filter
          // name.
          retrieveContactEmail(contactData);

          String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
              ContactsContract.CommonDataKinds.Phone._ID };
          Cursor cursor = getContentResolver().query(contactData, projection, null, null, null);
          if (cursor != null) {
            if (cursor.moveToFirst()) {
              s_filter_name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
              if (!s_filter_name.isEmpty()) {
                et_filter_name.setText(s_filter_name);
              }
              // An address was just filled in, so the type switches to 0, the address filter.
              spinner_type.setSelection(0);
            }
            cursor.close();
          }
        }
        break;
    }
  }

  private void retrieveContactEmail(Uri uriContact) {

    Cursor cursorID =
        getContentResolver().query(uriContact, new String[] { ContactsContract.Contacts._ID }, null,
            null, null);

    if (cursorID.moveToFirst()) {
      contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
      cursorID.close();

      try {
        Cursor cursorEmail = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS }, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ? AND "
                + ContactsContract.CommonDataKinds.Email.TYPE + " = " + ContactsContract.CommonDataKinds.Email.TYPE_HOME, new String[] { contactID },
            null);

        if (cursorEmail.moveToFirst()) {
          String email_found = cursorEmail.getString(cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
          if (!email_found.isEmpty()) {
            String typed_emails = et_phone.getText().toString().trim();
            if (!typed_emails.isEmpty()) {
              email_found = typed_emails + "," + email_found.replaceAll(" ", "");
            } else {
              email_found = email_found.replaceAll(" ", "");
            }
            et_phone.setText(email_found);
          }
        }
        cursorEmail.close();
      } catch (Exception e) {
        Toast.makeText(this, "Error getting contact.", Toast.LENGTH_SHORT).show();
      }
    } else {
      cursorID.close();
    }
  }

  /**
   * Stops and resets the shared player, clears the flag, resets the button label, and restores the
   * saved music volume if one was recorded.
   */
  public void stop_mp3() {
    myMediaPlayer.stop();
    myMediaPlayer.reset();
    b_mp3_playing = false;
    Button play_but = (Button) findViewById(R.id.settings_playbutton);
    if (play_but != null) play_but.setText("Play");
    if (currentVolume != -1) {
      AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
      currentVolume = -1;
    }
  }

  /**
   * Toggles the preview. While b_startup is set, the first call only ends the startup window and
   * plays nothing. Position 0 plays the file in s_ringtone; any other position plays the asset
   * that utils.s_ringtones names at that index. On failure the exception is caught and the flag
   * stays false.
   */
  public void onPlayClicked(View view) {
    if (b_mp3_playing) {
      stop_mp3();
    } else {
      if (b_startup) {
        b_startup = false;
        return;
      }
      if ((ringtone_spinner.getSelectedItemPosition() == 0) && (s_ringtone == null || s_ringtone.equals("default"))) {
        Toast.makeText(EditGMailFilterActivity.this, "Select a ringtone first.", Toast.LENGTH_SHORT).show();
        return;
      }
      Button play_but = (Button) findViewById(R.id.settings_playbutton);
      if (ringtone_spinner.getSelectedItemPosition() == 0) {
        try {
          myMediaPlayer.stop();
          // reset returns the player to the idle state, which setDataSource requires.
          myMediaPlayer.reset();
          myMediaPlayer.setDataSource(s_ringtone);
          myMediaPlayer.prepare();
          myMediaPlayer.start();
          b_mp3_playing = true;
          if (play_but != null) play_but.setText("Stop");
        } catch (Exception e) {
          e.getMessage();
        }
      } else {
        try {
          myMediaPlayer.reset();
          // Offset and length are passed because an asset's data can sit inside the package file
          // rather than in a file of its own.
          AssetFileDescriptor descriptor =
              getAssets().openFd(utils.s_ringtones[ringtone_spinner.getSelectedItemPosition()]);
          myMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
          // Once setDataSource returns, the player no longer needs the caller's descriptor.
          descriptor.close();
          myMediaPlayer.prepare();
          myMediaPlayer.start();
          b_mp3_playing = true;
          if (play_but != null) play_but.setText("Stop");
        } catch (Exception e) {
          e.getMessage();
        }
      }
    }
  }

  /**
   * Position 0 shows the row for choosing a custom file; any other position hides that row and,
   * after startup, previews the built-in tone.
   */
  public void OnRingtoneSelected(View view) {
    LinearLayout layout = (LinearLayout) findViewById(R.id.settings_LinearLayout01);
    i_ringtone = ringtone_spinner.getSelectedItemPosition();
    if (i_ringtone != 0) {
      layout.setVisibility(View.GONE);
      if (!b_startup) {
        onPlayClicked(view);
      }
    } else {
      layout.setVisibility(View.VISIBLE);
    }
  }

  public void onSelectRingtoneClicked(View view) {
    showFileChooser();
  }

  /**
   * Lets the user pick any audio content; the result arrives in onActivityResult under
   * FILE_SELECT_CODE.
   */
  private void showFileChooser() {
    Intent intent_upload = new Intent();
    intent_upload.setType("audio/*");
    intent_upload.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(intent_upload, FILE_SELECT_CODE);
  }

  /**
   * A disabled filter hides the whole settings block; saving still stores the other values.
   */
  public void onDisableClicked(View view) {
    RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.rlayouts);
    if (sw_disable.isChecked()) {
      rlayout.setVisibility(View.GONE);
    } else {
      rlayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Uses the stored credentials to connect over IMAPS and builds a folder adapter with "Delete
   * message" first, followed by each folder that holds messages other than the inbox. It records
   * the position of the stored folder in i_selected_folder. It always returns "OK"; with empty
   * credentials it returns early and changes nothing.
   */
  private class get_gmail_AsyncTask extends AsyncTask<String, Void, String> {

    @Override protected String doInBackground(String... urls) {

      utils.get_gmail_prefs();

      if (utils.s_gmail_email.isEmpty() || utils.s_gmail_password.isEmpty()) {
        return "OK";
      }

      Properties props = new Properties();
      props.setProperty("mail.store.protocol", "imaps");
      Session session = Session.getDefaultInstance(props, null);
      IMAPStore imapStore = null;
      try {
        imapStore = (IMAPStore) session.getStore("imaps");
        imapStore.connect("imap.mail.yahoo.com", utils.s_gmail_email, utils.s_gmail_password);

        folder_aArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item);
        folder_aArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        int i = 1;
        i_selected_folder = 0;
        folder_aArrayAdapter.add("Delete message");
        // list("*") returns folders at every depth, not just top-level ones.
        Folder folders[] = imapStore.getDefaultFolder().list("*");
        for (Folder folder : folders) {
          if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
            if (!folder.getFullName().equalsIgnoreCase("inbox")) {
              folder_aArrayAdapter.add(folder.getFullName());
              if (s_spam_folder.equals(folder.getFullName())) {
                // Positions start at 1 because "Delete message" is at 0; for example, with folders
                // Archive and Spam, a stored "Spam" selects position 2.
                i_selected_folder = i;
              }
              i++;
            }
          }
        }
      } catch (MessagingException e) {
      }

      try {
        imapStore.close();
      } catch (MessagingException e) {
      }

      return "OK";
    }

    @Override protected void onPostExecute(String result) {
      Handler h = new Handler();
      // onPostExecute already runs on the UI thread; posting only defers the adapter swap to the
      // next message.
      h.post(new Runnable() {
        @Override public void run() {
          spinner_folder.setAdapter(folder_aArrayAdapter);
          if (i_selected_folder != -1) spinner_folder.setSelection(i_selected_folder);
        }
      });
    }
  }
}
