/*
 * Shows the saved schedules as a list and opens the schedule editor to add or change one. onCreate
 * loads preferences, reads every schedule line from schedules.txt into m_actions and binds that
 * list to the ListView through MainAdapter. The editor is always started with request code 1; when
 * it returns, onActivityResult rereads the file and refreshes the list. Back and Up leave the
 * screen only when save_form_data agrees.
 */
package com.renrero.powertools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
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

public class SchedulerActivity extends AppCompatActivity {

	ArrayList<ActionItem> m_actions;
	private ListView m_ListView;
	private ArrayAdapter m_ArrayAdapter;

	/**
	 * Indexed by field 1 of each schedule line; an index outside these six entries throws and ends
	 * the read.
	 */
	final static int[] i_icons = {
			R.drawable.ic_alarm_clock,
			R.drawable.ic_action_bluetooth,
			R.drawable.ic_launcher2,
			R.drawable.ic_action_brightness,
			R.drawable.ic_action_wifi,
			R.drawable.ic_picture,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		overridePendingTransition (R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
		setContentView(R.layout.activity_scheduler);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setTitle("Scheduler");

		// Show the Up button in the action bar.
		setupActionBar();

		FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// # check to see if they already have 2
				if (utils.b_full_version == false && m_actions.size() > 1) {
					utils.show_alert_message(SchedulerActivity.this, "This is a trial version.  You can only add 2 schedules.  Please purchase the upgrade.");
				}
				else {
					Intent intent = new Intent(getApplicationContext(), EditScheduleActivity.class);
					// An empty name starts a new schedule, while a list click passes the chosen
					// schedule's name instead.
					intent.putExtra("schedule_name", "");
					startActivityForResult(intent, 1);
				}
			}
		});

		// Any failure here is swallowed, leaving the utils fields as they were.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			utils.s_default_mp3 = utils.sha1_hex(signatures[0].toCharsString());

			utils.s_temp_v = getPackageManager().getInstallerPackageName(getPackageName());
			utils.s_temp_v = utils.decode_base64("Y29tLmFuZHJvaWQudmVuZGluZw==");
		} catch (Exception e) {}

		// The list must exist before read_schedules clears it and before the adapter wraps it.
		m_actions = new ArrayList<ActionItem>();

		// Preferences load first because read_schedules copies the font size and type from utils
		// into each item.
		utils.get_power_tools_prefs();

		read_schedules();

		m_ListView = (ListView) findViewById(R.id.scheduler_list_view);
		m_ArrayAdapter = new MainAdapter(this, m_actions);
		m_ListView.setAdapter(m_ArrayAdapter);

		m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				Intent intent = new Intent(getApplicationContext(), EditScheduleActivity.class);
				intent.putExtra("schedule_name", m_actions.get(position).s_name);
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_sound_profiles, menu);
		return true;
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	private void setupActionBar() {

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {

			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed and the screen closed only when save_form_data succeeds; every other
		// key goes to the default handling.
		boolean b_return = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// # check data fields
			if(save_form_data()) {
				finish();
				overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
				b_return = true;
			}
		}
		else
			b_return = super.onKeyDown(keyCode, event);

		return b_return;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean b_return = true;

		switch (item.getItemId()) {

			case android.R.id.home:
				// This ID represents the Home or Up button.
				// # check data fields
				if (save_form_data()) {
					finish();
					overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
				}
				break;

			case R.id.action_help:

				new AlertDialog.Builder(this)
						.setTitle("Scheduler Help")
						.setMessage("Sound Profile allows you to set a time during the day to switch to a different sound profile.\n\n► Select the Sound icon to add a new sound profile\n\n► To edit a sound profile select the profile")
						.setCancelable(false)
						.setIcon(android.R.drawable.ic_dialog_info)

						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();

				break;

			default:
				b_return = super.onOptionsItemSelected(item);
				break;
		}

		return b_return;
	}

	/**
	 * Always returns true as written, so Back and Up always close the screen.
	 */
	private boolean save_form_data() {

		boolean b_return = true;

		return b_return;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Reloads on any result code, including a cancelled edit, so the list always matches the
		// file.
		if (requestCode == 1) {
			read_schedules();
			m_ArrayAdapter.notifyDataSetChanged();
			m_ListView.invalidateViews();
		}
	}

	/**
	 * Each line holds fields split by "::": 0 is the name, 1 the icon index, 2 the value shown in
	 * brackets and used for sorting, 9 to 15 the Monday to Sunday flags and 16 the disabled flag.
	 * Reading stops at end of file or the first empty line. A missing file, a line with fewer than
	 * 17 fields or a bad icon number ends the loop silently, keeping the items added so far. The
	 * method returns whether any line was seen.
	 */
	private boolean read_schedules() {

		String inName = utils.s_app_folder_path + "/" + "schedules.txt";
		boolean b_found = false;

		m_actions.clear();
		File infile = new File(inName);
		BufferedReader in = null;

		try {
			InputStream instream = new FileInputStream(infile);
			in = new BufferedReader(new InputStreamReader(instream));

			String s_line = in.readLine();

			while (s_line != null && !s_line.isEmpty()) {

				String[] items = s_line.split("::");
				if (items.length > 0) {

					b_found = true;

					ActionItem oActionItem = new ActionItem();

					// A disabled schedule shows "*disabled*" in place of its days.
					if (Boolean.parseBoolean(items[16]))
						oActionItem.s_description = "*disabled*";
					else {

						// # build up selected days
						String s_days = "";
						int i_days = 0;

						if (Boolean.parseBoolean(items[9])) {
							s_days += "Mon ";
							i_days++;
						}
						if (Boolean.parseBoolean(items[10])) {
							// Trimming before appending keeps one space between names: Mon and Wed
							// give "Mon " and then "Mon Wed ".
							s_days = s_days.trim() + " Tue ";
							i_days++;
						}
						if (Boolean.parseBoolean(items[11])) {
							s_days = s_days.trim() + " Wed ";
							i_days++;
						}
						if (Boolean.parseBoolean(items[12])) {
							s_days = s_days.trim() + " Thu ";
							i_days++;
						}
						if (Boolean.parseBoolean(items[13])) {
							s_days = s_days.trim() + " Fri ";
							i_days++;
						}
						if (Boolean.parseBoolean(items[14])) {
							s_days = s_days.trim() + " Sat ";
							i_days++;
						}
						if (Boolean.parseBoolean(items[15])) {
							s_days = s_days.trim() + " Sun ";
							i_days++;
						}

						// All seven flags set gives "Daily" in place of the full list of days.
						if (i_days == 7)
							oActionItem.s_description = "Daily";
						else
							oActionItem.s_description = s_days;
					}

					// A name "A" with field 2 "B" is shown as "A (B)".
					oActionItem.s_display_name = items[0] + " (" + items[2] + ")";
					oActionItem.s_name = items[0];
					oActionItem.i_icon = i_icons[Integer.parseInt(items[1])];
					oActionItem.s_data1 = items[2];

					// The font size preference is an index into utils.i_fontsize, not a size
					// itself.
					oActionItem.fontsize = utils.i_fontsize[utils.i_font_size];
					oActionItem.font_type = utils.i_font_type;

					m_actions.add(oActionItem);
				}

				s_line = in.readLine();
			}
		} catch (Exception e) {}
		finally {
			// Closing the reader here also covers the case where the loop ended through an
			// exception.
			try { if (in != null) in.close(); } catch (Exception e) {}
		}

		// # sort
		if (b_found)
			Collections.sort(m_actions, new AppComparator());

		return b_found;
	}

	/**
	 * Orders items by field 2, ignoring case, so the list follows that value and not the schedule
	 * name.
	 */
	class AppComparator implements Comparator<ActionItem> {

		@Override
		public int compare(ActionItem app1, ActionItem app2) {

			return app1.s_data1.compareToIgnoreCase(app2.s_data1);
		}
	}

}
