/*
 * An Android service that turns text into speech, either text passed in the start intent or queued
 * incoming messages stored one per line in sms.txt in the app folder. Control runs from
 * onStartCommand to GetSpeech, then through read_sms and get_speech, which looks up the sender's
 * contact name, to an AsyncTask that builds a VoiceRSS request URL and saves the returned audio
 * with downloadFile. onPostExecute then sets the volume and plays the file, and the player's
 * completion listener calls done_speech. done_speech either drops the spoken line and speaks the
 * next one, or calls stop_service. The methods pass state to each other through the instance
 * fields: current phone, sender name, message, speech file path, task and saved volume. Shaking
 * the device during playback stops the whole chain.
 */
package com.renrero.powertools;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SpeechService extends Service implements AccelerometerListener
{
	public static final String inputFormat = "HH:mm";
	/**
	 * Parses "HH:mm" strings for the speaking-hours check; only parseDate uses it, with both the
	 * configured start and end times and the current time.
	 */
	SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat, Locale.US);

	MediaPlayer myMediaPlayer = null;
	/**
	 * Path of the downloaded audio, set in doInBackground and deleted by stop_service.
	 */
	String mySpeech_file = "";
	String g_sender_name = "";
	String g_phone = "";
	String g_message = "";
	String s_speak_text = "";
	AsyncTask g_download_task;
	Context g_context;
	boolean b_show_ui = false;
	boolean b_is_speaking = false;
	/**
	 * True when speaking text passed in the start intent rather than queued messages; it makes
	 * done_speech skip the queue and keeps stop_service from deleting sms.txt.
	 */
	boolean b_speak_normal_text = false;
	/**
	 * Music stream volume saved just before playback, so that done_speech and stop_service can
	 * restore it; -1 means nothing has been saved yet.
	 */
	int     currentVolume = -1;
	int     i_device_facing = -1;

	@Override
	//*****************************************************
	public void onFlip(int direction)
	{
		// Only stores the reported direction in i_device_facing.
		i_device_facing = direction;
	}

	@Override
	//*****************************************************
	public void onAccelerationChanged(float x, float y, float z)
	{
	}

	@Override
	//*****************************************************
	public void onShake(float force)
	{
		utils.write_log("Accelerometer Motion detected.");
		// A shake only counts while audio is playing (b_is_speaking is set in onPostExecute and
		// cleared on completion or stop), so it never cancels a download that is still running.
		if (b_is_speaking)
		{
			stop_service();
		}
		else
		{
			utils.write_log("Speech is not speaking.");
		}
	}
	
	@Override
	//*****************************************************
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	//*****************************************************
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		g_context = this;
		// start service with pending text ...
		if (null != intent)
		{
			// Preferences must be loaded before the api key test below, because that test and
			// GetSpeech both read utils fields filled by these calls.
			utils.get_pref_record(false, this);
			utils.get_speech_prefs();
			utils.write_log("Service started:");

			if (utils.s_api_key.isEmpty())
			{
				stopSelf();
			}
			else
			{
				// If the extra is missing or empty, GetSpeech is called with empty phone and
				// message, and that sends it to the sms.txt queue.
				s_speak_text = intent.getStringExtra("speak_text");
				if (null == s_speak_text)
				{
					s_speak_text = "";
				}
                b_speak_normal_text = false;
				if (null != s_speak_text && !s_speak_text.isEmpty())
				{
                    b_speak_normal_text = true;
					// user entered text to speak from UI
					GetSpeech(this, 88, s_speak_text, "", false);
				}
				else
				{
					// incoming message
					GetSpeech(this, 0, s_speak_text, "", false);
				}
			}
		}
		// A null intent does nothing, and START_NOT_STICKY keeps the system from restarting the
		// service with a null intent after it is killed.
		return START_NOT_STICKY;
	}

	@Override
	//*****************************************************
	public void onDestroy()
	{
		utils.write_log("Service stopped:");
	}

	// *****************************************************************************
	@Override
	//*****************************************************
	public IBinder onBind(Intent intent)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	// *****************************************************************************
	public void GetSpeech(Context context, int type, String phone, String message, boolean show_ui)
	{
		b_show_ui = show_ui;
		// if normal ringer and speaking enabled
        if (type != 88) // not self text
        {
            if (utils.b_speak_on_normal_mode)
            {
                AudioManager myAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (null != myAudioManager)
                {
                    if (myAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                    {
                        utils.write_log("in GetSpeech() ringer is silent or vibrate.");
                        return;
                    }
                }
            }
        }
		utils.write_log("in GetSpeech().");
        if (type != 88) // not self text
        {
            // When both are empty, the message comes from the first line of sms.txt; read_sms
            // fills g_phone and g_message, and false ends the run through done_speech.
            if (message.isEmpty() && phone.isEmpty())
            {
                // no message passed in
                // try to kick off reading of any unread notifications in sms.txt
                if (!read_sms())
                {
                    // no messages to read
                    done_speech();
                    return;
                }
            }else {
                g_message = message;
                g_phone = phone;
            }
        }

		// Listening starts before playback so that onShake can stop speech; stop_service stops the
		// listener again.
		if (AccelerometerManager.isSupported(this))
		{
			//Start Accelerometer Listening
			utils.write_log("Accelerometer started.");
			AccelerometerManager.startListening(this);
		}

		myMediaPlayer = new MediaPlayer();
		if (null != myMediaPlayer)
		{
			// When playback finishes, the player is reset for reuse, and done_speech decides
			// whether another queued message follows or the service stops.
			myMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					utils.is_getting_speech(true, false, g_context);
					b_is_speaking = false;
                    mp.stop();
                    mp.reset();
					done_speech();
				}
			});
            // Intent text needs no contact lookup, so the task starts at once; messages first go
            // through get_speech for the ringtone and contact checks.
            if (type == 88)
            {
                g_download_task = new get_speech_AsyncTask().execute("");
            } else {
				get_speech();
            }
		}
		else
		{
			utils.write_log("in GetSpeech(). Can't create mediaPlayer");
		}
	}

	//*****************************************************
	private boolean read_sms()
	{
		utils.write_log("in read_sms()");
		// we have a sms message - parse it out and see if it's ready to be read
		String file = utils.s_app_folder_path + "/sms.txt";
		File infile = new File(file);
		if (infile.exists())
		{
			try
			{
				InputStream instream = new FileInputStream(infile);

             BufferedReader in = new BufferedReader(new InputStreamReader(instream));
				String line = in.readLine();
				in.close();
				if (null != line && !line.isEmpty())
				{
					String[] items = line.split(":z:");
					// A line that has no separator, or more than one, yields false and is not
					// spoken.
					if (items.length == 2)
					{
						g_message = items[1];
						g_phone = items[0];
						// With the whitelist setting on, this always returns false; otherwise the
						// result depends on whether the current time falls within the speaking
						// hours.
						boolean b_speak = !utils.b_speak_whitelist;
						if (b_speak)
							b_speak = is_date_good(); // test if our speaking hours are valid
						return (b_speak);  // if we're speaking or spoke okay
					}
				}
			}
			catch (Exception localException)
			{
			}
		}
		return (false);
	}

	//*****************************************************
	private void get_speech()
	{
		utils.is_getting_speech(true, true, g_context);
		// Speech only goes ahead when the default ringtone starts with utils.s_default_mp3;
		// otherwise the service stops and the message is not spoken.
		if (utils.get_default_ringtone(g_context).startsWith(utils.s_default_mp3))
		{
			g_phone = utils.stripNonDigits(g_phone);
			g_sender_name = getContactName(g_context, g_phone);
			// With "speak if known" on, a sender missing from Contacts is skipped, and done_speech
			// moves on to the next queued line.
			if (utils.b_speak_if_known && g_sender_name.isEmpty())
			{
				utils.write_log("get_speech(): sender is NOT in Contacts.");
				done_speech();
			}
			else
			{
				if (g_sender_name.isEmpty())
				{
					// Unknown senders are announced by their digits-only number.
					g_sender_name = g_phone;
				}
				g_download_task = new get_speech_AsyncTask().execute("");
			}
		}
		else
		{
			utils.is_getting_speech(true, false, g_context);
			stop_service();
		}
	}

	//*****************************************************
	// hides the api key before text goes to the log
	private static String hide_key(String text)
	{
		String key = utils.s_api_key;
		// Returns the text unchanged when it or the key is null or the key is empty, so log lines
		// keep their content.
		if (null == text || null == key || key.isEmpty())
		{
			return text;
		}
		return text.replace(key, "****");
	}

	//*****************************************************
	// encodes text for use as a query parameter value
	private static String encode_query_value(String text)
	{
		try
		{
			// URLEncoder uses form encoding, which turns spaces into "+", so these become "%20"; a
			// literal plus in the text is encoded as "%2B" and survives, for example "a b+c"
			// becomes "a%20b%2Bc".
			return URLEncoder.encode(text.replace('\n', ' ').replace('\r', ' '), "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
			return "";
		}
	}

	//*****************************************************
	public boolean downloadFile(String fileURL, String outfilename)
	{
		utils.write_log("in downloadFile()");
		boolean ok = false;
		HttpURLConnection httpConn = null;
		try
		{
			URL url = new URL(fileURL);
			httpConn = (HttpURLConnection) url.openConnection();
			// Nothing is written to the output file unless the status is 200, so a false return
			// means the file may not exist.
			int responseCode = httpConn.getResponseCode();
			// always check HTTP response code first
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				InputStream inputStream = httpConn.getInputStream();
				int BUFFER_SIZE = 4096;
				FileOutputStream outputStream = new FileOutputStream(outfilename);

				int bytesRead = -1;
				byte[] buffer = new byte[BUFFER_SIZE];
				// Copies the response body to outfilename in 4096-byte chunks until end of stream.
				while ((bytesRead = inputStream.read(buffer)) != -1)
				{
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.close();
				inputStream.close();
				ok = true;
			}
			else
			{
				utils.write_log("in downloadFile() Error code: " + responseCode + "\r\n" + hide_key(fileURL));
				// Only runs with a toast when GetSpeech was called with show_ui true;
				// onStartCommand always passes false.
				if (b_show_ui)
				{
					Toast.makeText(g_context, "Error with the request.  Make sure the API Key is entered correctly.", Toast.LENGTH_SHORT).show();
				}
			}
			httpConn.disconnect();
		}
		catch (IOException e)
		{
			utils.write_log("in downloadFile() ERR: " + e.getMessage() + "\r\n" + hide_key(fileURL));
			if (null != httpConn)
			{
				httpConn.disconnect();
			}
		}
		utils.write_log("in downloadFile() done");
		return ok;
	}

	//*****************************************************
	private String getContactName(Context context, String number)
	{
		String name = "";
		String[] projection = new String[]
				{
						ContactsContract.PhoneLookup.DISPLAY_NAME,
						ContactsContract.PhoneLookup._ID
				};
		// PhoneLookup matches the number the way the contacts provider compares phone numbers; the
		// first match's display name is returned, or "" when there is no match or the cursor is
		// null.
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
			cursor.close();
		}
		return name;
	}

	//*****************************************************
	void done_speech()
	{
		utils.write_log("in done_speech()");
		// Intent text has no queue, so it goes straight to stop_service.
		if (!b_speak_normal_text)
		{
			// Without an internet connection the queue is left alone here, and stop_service then
			// deletes sms.txt.
			if (utils.is_internet_connected(g_context))
			{
				// go on with the next message if internet is on and there are more messages to say
				boolean more_messages = false;
				String inName = utils.s_app_folder_path + "/sms.txt";
				String outName = utils.s_app_folder_path + "/sms.tmp";
				File infile = new File(inName);
				File outfile = new File(outName);
				try
				{
					InputStream instream = new FileInputStream(infile);
                 BufferedReader in = new BufferedReader(new InputStreamReader(instream));
					PrintWriter out = new PrintWriter(outfile);
					// skip first line since we already used it
					in.readLine();
					String line = in.readLine();
					while (null != line && !line.isEmpty())
					{
						// keep this message for later
						out.println(line);
						// read in next line (if any)
						line = in.readLine();
						more_messages = true;
					}
					in.close();
					out.flush();
					out.close();
					// Lines after an empty line are lost, because the original file is deleted and
					// replaced by sms.tmp, or removed when nothing is left.
					infile.delete();
					if (more_messages)
					{
						// remaining messages become the new sms file
						outfile.renameTo(infile);
					}
					else
					{
						outfile.delete();
					}
				}
				catch (Exception localException)
				{
				}

				// if we still have messages then speak the next one
				if (more_messages)
				{
					try
					{
						// Blocks the calling thread for 2 seconds between messages.
						Thread.sleep(2000); // wait 2 seconds before reading next message
					}
					catch (Exception err)
					{
					}
					// read_sms re-reads the new first line; if that line may not be spoken now,
					// the recursive done_speech drops it and tries the next, so the loop ends when
					// the file runs out.
					if (read_sms())
					{
						utils.write_log("in done_speech(). More messages to speak.");
						get_speech();
						return;
					}
					else
					{
						// not supposed to speak but maybe speak the next message
						done_speech();
						return;
					}
				}

				// return volume to previous value.
				if (currentVolume != -1)
				{
					AudioManager audio = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
				}
			}
		}
		// stop service
		stop_service();
	}

	//*****************************************************
	void stop_service()
	{
		utils.write_log("in stop_service()");
		// return volume to previous value.
		if (currentVolume != -1)
		{
			AudioManager audio = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
		}
		if (g_download_task != null)
		{
            utils.write_log("in stop_service(). Cancelling task");
            // cancel(true) interrupts doInBackground if it is still running, and onPostExecute is
            // then not called.
            g_download_task.cancel(true);
		}
		if (null != myMediaPlayer)
		{
			b_is_speaking = false;
			myMediaPlayer.stop();
			// The player is released, not reset, so a later GetSpeech call creates a new one.
			myMediaPlayer.release();
		}
		File f = new File(mySpeech_file);
		if (f.exists())
		{
			f.delete();
		}
        if (!b_speak_normal_text)
        {
            // Remaining queued messages are discarded whenever a message run stops, including a
            // stop caused by a shake.
            File f1 = new File(utils.s_app_folder_path + "/sms.txt");
            if (f1.exists())
            {
                f1.delete();
            }
        }
		if (AccelerometerManager.isListening())
		{
			//Stop Accelerometer Listening
			utils.write_log("Accelerometer stopped.");
			AccelerometerManager.stopListening();
		}
		stopSelf();
	}

	private class get_speech_AsyncTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			String message = "";
			utils.write_log("in doInBackground()");
			// Maps the speed setting index 0 to 4 onto the r parameter, for example index 1 gives
			// -2 and index 2 gives 0.
			int lspeed[] = {-5, -2, 0, 2, 5};
			// api key from user
			String key = utils.s_api_key;
			String url = "";
			String page = "";
            if (b_speak_normal_text)
            {
                page = "https://api.voicerss.org/?key=" + key + "&src=" + encode_query_value(s_speak_text) + "&hl=" + utils.g_speech_lang[utils.i_speech_language] +
						"&f=" + utils._audio_format[utils.i_audio_format] + "&r=" + (lspeed[utils.i_speech_speed]);
            }
            else
            {
                if (utils.b_full_version)
                {
                    // Queued messages are wrapped in an announcement that names the sender or,
                    // failing that, the number.
                    message = "You have a new message from " + g_sender_name + ".  " + g_message;
                } else
                {
                    message = "This is a trial version.  You have a new message from " + g_sender_name + ".  " + g_message;
                }
				// Language indices 6 to 10 have '#' replaced with the word " number " before
				// encoding.
				if (utils.i_speech_language > 5 && utils.i_speech_language < 11)
				{
					// for these languages read # as a word
					message = message.replaceAll("#", " number ");
				}
                page = "https://api.voicerss.org/?key=" + key + "&src=" + encode_query_value(message) + "&hl=" + utils.g_speech_lang[utils.i_speech_language] +
						"&f=" + utils._audio_format[utils.i_audio_format] + "&r=" + (lspeed[utils.i_speech_speed]);
            }
			// Only characters left unencoded in the key and the table-driven parameters can still
			// contain spaces or line breaks at this point, because the text value has already been
			// encoded.
			url = page.replaceAll(" ", "%20").replaceAll("\n", "%20").replaceAll("\r", "%20");
			utils.write_log("in doInBackground() URL " + hide_key(url));
			// Every download goes to the same test.mp3, and any old copy is deleted first.
			String filename = "test.mp3";
			mySpeech_file = utils.s_app_folder_path + "/" + filename;
			File f = new File(mySpeech_file);
			if (f.exists())
			{
				f.delete();
			}
			try
			{
				if (downloadFile(url, mySpeech_file))
				{
					return "ok";
				}
				utils.write_log("in doInBackground() download err " + mySpeech_file);
			}
			catch (Exception e)
			{
				utils.write_log("in doInBackground() ERR: " + e.getMessage());
			}
			return "err";
		}

		@Override
		protected void onPostExecute(String result)
		{
			utils.write_log("in onPostExecute() result=" + result);
            // Also checks the task field for cancellation, so a stop that came in during the
            // download does not start playback.
            if (result.equals("ok") && !g_download_task.isCancelled())
			{
				try
				{
					utils.write_log("in onPostExecute() Speaking");
					// change volume to preset volume
					float vol = utils.i_volume / 100.0f;
					AudioManager audio = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);
					currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
					int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					int presetVolume = (int) (maxVolume * vol);
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, presetVolume, 0);
					b_is_speaking = true;
					myMediaPlayer.reset();
					myMediaPlayer.setDataSource(mySpeech_file);
					// because of volume 0-100%
					myMediaPlayer.setVolume(vol, vol);
					myMediaPlayer.prepare();
					myMediaPlayer.start();
					// On success the chain continues from the completion listener set in
					// GetSpeech, not from the done_speech call below.
					return;
				}
				catch (Exception e)
				{
					utils.is_getting_speech(true, false, g_context);
					if (b_show_ui || b_speak_normal_text)
					{
						Toast.makeText(g_context, "Error with the request.  Make sure the API Key is entered correctly.", Toast.LENGTH_SHORT).show();
					}
					utils.write_log("in onPostExecute() Err: " + e.getMessage());
				}
			}

			// error reading
			done_speech();
		}
	}

	private boolean is_date_good()
	{
		utils.write_log("in is_date_good()");
		if (utils.b_activate_247)
		{
			utils.write_log("in is_date_good() 24/7 enabled");
			return true;
		}
		else
		{
			// otherwise test to see if time is in correct range
			Calendar now = Calendar.getInstance();
			// Hour and minute are joined without zero padding, for example "9:5", so that the
			// current time parses to a Date on the same base day as the configured times.
			Date date = parseDate(now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE));
			Date dateCompareOne = parseDate(utils.s_start_time);
			Date dateCompareTwo = parseDate(utils.s_end_time);

			now.setTime(dateCompareOne);
			int dateOneHour = now.get(Calendar.HOUR_OF_DAY);
			now.setTime(dateCompareTwo);
			int dateTwoHour = now.get(Calendar.HOUR_OF_DAY);
			// end time is past midnight
			if (dateCompareOne.after(dateCompareTwo))
			{
				// add one day to end for comparing. if end is 2, then it's 2am tomorrow
				now.add(Calendar.DAY_OF_MONTH, 1);
				dateCompareTwo = now.getTime();
				// and so does a time before the start (1am)
				if (date.before(dateCompareOne))
					date = new Date(date.getTime() + 24 * 60 * 60 * 1000);
			}
			utils.write_log("in is_date_good() " + dateCompareOne + " " + dateCompareTwo);

			// Both bounds are strict, so a time equal to the start or end minute is outside the
			// window.
			if (date.after(dateCompareOne) && date.before(dateCompareTwo))
			{
				utils.write_log("in is_date_good() time good");
				return true;
			}
			else
			{
				utils.write_log("in is_date_good() time is no good");
				return false;
			}
		}
	}

	private Date parseDate(String date)
	{
		Date date1;
		try
		{
			date1 = inputParser.parse(date);
		}
		catch (ParseException e)
		{
			// A string that cannot be parsed becomes the epoch instant, and is then compared like
			// any other time.
			date1 = new Date(0);
		}
		return date1;
	}
}
