/*
 * Lets the user pick a list font type and size, previews them on two sample text views, and stores
 * the choice as one line in a text file in the app folder. onCreate loads the saved indexes
 * through get_prefs before selecting them in the spinners. The spinner listeners update the shared
 * i_font_type and i_font_size fields and the preview. Leaving through the back key or the action
 * bar home button calls save_form_data, which writes those fields back with save_prefs and
 * finishes with a reverse slide.
 */
package com.renrero.powertools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PrefsPowerToolsActivity extends AppCompatActivity
{
	Spinner spinner_fonttype, spinner_fontsize;
	TextView tv_title, tv_descr;

	ArrayList<PInfo> m_fonts = null;
	/**
	 * These are spinner positions, not sizes or font names; they index utils.i_fontsize and the
	 * utils.s_font_type arrays. The defaults 6 and 0 remain when no saved file can be read.
	 */
	int i_font_size = 6, i_font_type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
		setContentView(R.layout.layout_prefs_power_tools);

		setTitle("Power Tools Preference");
		setupActionBar();

		utils.get_pref_record(false, getApplicationContext());

		// Must run before the spinners are set up so that the saved indexes are the ones selected
		// below.
		get_prefs();

		tv_title = (TextView) findViewById(R.id.tv_sample_title);
		tv_descr = (TextView) findViewById(R.id.tv_sample_descr);

		// ==========================================================================
		// Set up font type spinner
		spinner_fonttype = (Spinner) findViewById(R.id.spinner_font_type);
		spinner_fonttype.setSelection(i_font_type);

		spinner_fonttype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				i_font_type = position;

				Typeface typeFace;

				// Position 0 maps to the built-in sans serif face. Other positions load asset
				// fonts whose paths sit at the same index in the regular and bold arrays, with the
				// bold face going to the title.
				if (position == 0)
				{
					tv_title.setTypeface(Typeface.SANS_SERIF);
					tv_descr.setTypeface(Typeface.SANS_SERIF);
				}
				else
				{
					typeFace = Typeface.createFromAsset(PrefsPowerToolsActivity.this.getAssets(), utils.s_font_type[position]);
					Typeface typeFaceBold = Typeface.createFromAsset(PrefsPowerToolsActivity.this.getAssets(), utils.s_font_type_bold[position]);

					if (typeFaceBold != null)
						tv_title.setTypeface(typeFaceBold);

					if (typeFace != null)
						tv_descr.setTypeface(typeFace);
				}
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// ==========================================================================
		// Set up font size spinner
		spinner_fontsize = (Spinner) findViewById(R.id.spinner_font);
		spinner_fontsize.setSelection(i_font_size);

		spinner_fontsize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				i_font_size = position;

				tv_title.setTextSize(utils.i_fontsize[i_font_size]);
				// The description is kept 2 units smaller than the title; for a table entry of 16,
				// the title gets 16 and the description 14.
				tv_descr.setTextSize(utils.i_fontsize[i_font_size] - 2);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// ==========================================================================
		// Replaces the home-as-up indicator in the action bar with the accept icon
		Handler h = new Handler();

		// Posting defers the icon swap until after onCreate returns, so it runs on the main thread
		// once the current message is done.
		h.post(new Runnable() {
			@Override
			public void run() {

				ActionBar actionbar = getSupportActionBar();

				if (actionbar != null)
					actionbar.setHomeAsUpIndicator(R.drawable.ic_action_accept);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_sound_profiles, menu);
		return true;
	}

	/**
	 * Set up the {@link android.support.v7.app.ActionBar}, if there is one.
	 */
	private void setupActionBar()
	{
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean b_ret = false;

		// Back is always consumed by returning true so the default handling does not also close
		// the activity. save_form_data returns true unconditionally, so finish runs each time.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			if (save_form_data())
			{
				finish();
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
			}

			b_ret = true;
		}
		else
			b_ret = super.onKeyDown(keyCode, event);

		return b_ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The up button behaves like back: it saves, then closes with the right-slide transition.
		if (item.getItemId() == android.R.id.home)
		{
			if (save_form_data())
			{
				finish();
				overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
			}
		}
		else if (id == R.id.action_help)
		{
			AlertDialog ad = new AlertDialog.Builder(PrefsPowerToolsActivity.this)
					.setTitle("Power Tools Help")
					.setMessage("This is Power Tools Preferences.\n\nChange the text font size and font color for listviews.")
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
								}
							}).create();
			ad.show();
		}
		else
			return super.onOptionsItemSelected(item);

		return true;
	}

	private boolean save_form_data()
	{
		String data;
		// The size is re-read from the spinner, while the type relies on the listener having
		// stored it. A size of 6 and a type of 0 are saved as "prefs::6::0", which get_prefs
		// splits on "::".
		i_font_size = spinner_fontsize.getSelectedItemPosition();
		data = "prefs::" + i_font_size + "::" + i_font_type;

		save_prefs(data);

		return true;
	}

	public void save_prefs(String new_data)
	{
		String path;

		try
		{
			path = utils.s_app_folder_path + "/prefs_powertools.txt";

			// Passing false opens the file for overwrite, so it holds only the latest line. An
			// IOException is swallowed, so the caller gets no signal.
			FileWriter fw = new FileWriter(path, false);
			String data = new_data + "\r\n";
			fw.write(data);
			fw.close();
		}
		catch (IOException ioe)
		{
		}
	}

	private boolean get_prefs()
	{
		String[] items;
		String line = "";
		boolean b_ret = false;

		String inName = utils.s_app_folder_path + "/prefs_powertools.txt";

		File infile = new File(inName);

		try
		{
			InputStream instream = new FileInputStream(infile);

			BufferedReader in = new BufferedReader(new InputStreamReader(instream));

			line = in.readLine();

			if (line != null && !line.isEmpty())
			{
				// Only the first line is read. "prefs::6::0" splits into ["prefs", "6", "0"];
				// index 0 is a tag, and indexes 1 and 2 hold size and type. A missing file or a
				// non-number lands in the catch, and the fields keep their earlier values.
				items = line.split("::");

				if (items.length > 0)
				{
					b_ret = true;
					i_font_size = Integer.parseInt(items[1]);
					i_font_type = Integer.parseInt(items[2]);
				}
			}

			in.close();
		}
		catch (Exception e)
		{
		}

		return b_ret;
	}

	void get_system_fonts()
	{
		// Builds a new adapter from the names of the system fonts reported by FontListParser and
		// sets it on the font type spinner, replacing its entries.
		List<FontListParser.SystemFont> fonts = FontListParser.safelyGetSystemFonts();
		ArrayAdapter<String> aArrayAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item);
		aArrayAdapter.setDropDownViewResource(R.layout.spinner_item);

		for (int i = 0; i < fonts.size(); i++)
			aArrayAdapter.add(fonts.get(i).name);

		spinner_fonttype.setAdapter(aArrayAdapter);
	}
}
