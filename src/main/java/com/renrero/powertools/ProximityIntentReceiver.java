/*
 * Handles geofence proximity broadcasts by finding the matching location in geofence_profiles.txt
 * under the app folder and carrying out the actions stored for it. onReceive loads preferences and
 * drops events during startup, then check_location_profile scans the "::"-separated lines.
 * Arrivals use fields 0–21 and departures fields 22–43, each gated by weekday flags and a disable
 * flag. A qualifying row's values are copied into static fields, which apply_location_action then
 * reads, so those fields must be filled before it runs. change_sound_profile applies rows from
 * sound_profiles.txt in a similar way.
 */
package com.renrero.powertools;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Vibrator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

public class ProximityIntentReceiver extends BroadcastReceiver {

	static Vibrator myVibrator;
	/**
	 * One player shared by all broadcasts; prepare_media_player creates it lazily and reuses it
	 * afterwards.
	 */
	static MediaPlayer myMediaPlayer = null;
	/**
	 * Set only after start() succeeds and cleared again in done_ringtone.
	 */
	static boolean b_playing_ringtone = false;
	/**
	 * -1 means no saved music volume; done_ringtone restores the stream only when this holds
	 * another value.
	 */
	static int currentVolume = -1;
	/**
	 * Kept static because the player's completion callback and apply_location_action need a
	 * context after onReceive has returned.
	 */
	static Context g_context;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored first so that every helper called below uses this broadcast's context.
		g_context = context;
		try {
			if (intent != null) {
				// True on arrival, false on departure; an intent without the extra is treated as a
				// departure.
				Boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
				String location = intent.getStringExtra("location_name");
				utils.get_pref_record(false, g_context);

				// While the startup flag is set, events are logged and dropped with no action.
				if (utils.b_starting_up) {
					utils.write_log("ProximityIntentReceiver: in startup."
							+ "  ignoring events.");
					return;
				}

				if (entering) {
					utils.write_log("ProximityIntentReceiver: Entering location: "
							+ location);
				} else {
					utils.write_log("ProximityIntentReceiver: Leaving location: "
							+ location);
				}

				Calendar rightNow = Calendar.getInstance();

				// A null location_name extra throws here; the catch below only logs it. Trimming
				// lets the "name::" prefix match despite surrounding spaces.
				location = location.trim();
				check_location_profile(location, rightNow, entering);
			}
		} catch (Exception e) {
			utils.write_log("ProximityIntentReceiver Receive(): Err " + e.getMessage());
		}
	}

	/**
	 * Fields from here down hold the row currently being applied; each match overwrites them, and
	 * the weekday flags are reused for both directions.
	 */
	static String s_app_name = "";
	static String s_app_package_name = "default";
	static String s_profile_name = "";
	static String s_original_profile_name = "";
	static String s_ringtone = "default";
	static String s_sound_profile_name = "none";
	static String s_sms_message = "default", s_sms_number = "default", s_note = "default";
	static boolean b_mon = false, b_tue = false, b_wed = false, b_thr = false, b_fri = false, b_sat = false, b_sun = false, b_disable = false,
			b_vibrate = false, b_show_notification = false, b_send_sms = false;
	/**
	 * i_ringtone 0 means s_ringtone is a direct data source, and a higher value indexes
	 * utils.s_ringtones; for i_wifi and i_bluetooth, 0 means leave unchanged.
	 */
	static int i_ringtone = 0, i_wifi = 0, i_bluetooth = 0;

	/**
	 * Returns true only when a row qualified and its actions ran; the break stops at the first
	 * qualifying line.
	 */
	private boolean check_location_profile(String location_name, Calendar rightNow, boolean entering) {
		String inName = utils.s_app_folder_path + "/geofence_profiles.txt";
		File infile;

		boolean found = false;
		infile = new File(inName);
		utils.write_log("in check_location_profile() ");
		BufferedReader in = null;
		try {
			InputStream instream = new FileInputStream(infile);
			in = new BufferedReader(new InputStreamReader(instream));
			String line = in.readLine();
			// Reading stops at end of file or at the first empty line, so lines after a blank one
			// are never checked.
			while (line != null && !line.isEmpty()) {
				// The "::" suffix keeps "Home" from matching a line for "Homework".
				if (line.startsWith(location_name + "::")) {
					// split drops trailing empty fields, so a short line throws an index error,
					// and the catch below then ends the whole scan.
					String[] items = line.split("::");
					boolean ok = false;
					// DAY_OF_WEEK runs from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
					int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
					if (entering) {
						// Field 10 true disables arrival actions for this row; the scan then moves
						// on to later lines.
						if (Boolean.parseBoolean(items[10]) == false) {
							s_original_profile_name = items[0];
							s_ringtone = items[1];
							i_ringtone = Integer.parseInt(items[2]);
							b_mon = Boolean.parseBoolean(items[3]);
							b_tue = Boolean.parseBoolean(items[4]);
							b_wed = Boolean.parseBoolean(items[5]);
							b_thr = Boolean.parseBoolean(items[6]);
							b_fri = Boolean.parseBoolean(items[7]);
							b_sat = Boolean.parseBoolean(items[8]);
							b_sun = Boolean.parseBoolean(items[9]);

							// Only today's weekday can match, so the chain acts as an OR of the
							// selected days.
							if (b_mon && dayOfWeek == Calendar.MONDAY) {
								ok = true;
							} else if (b_tue && dayOfWeek == Calendar.TUESDAY) {
								ok = true;
							} else if (b_wed && dayOfWeek == Calendar.WEDNESDAY) {
								ok = true;
							} else if (b_thr && dayOfWeek == Calendar.THURSDAY) {
								ok = true;
							} else if (b_fri && dayOfWeek == Calendar.FRIDAY) {
								ok = true;
							} else if (b_sat && dayOfWeek == Calendar.SATURDAY) {
								ok = true;
							} else if (b_sun && dayOfWeek == Calendar.SUNDAY) {
								ok = true;
							}

							// If today is not selected, the loop continues and a later line for
							// the same location may still apply.
							if (ok) {
								utils.write_log("Entering: " + location_name);
                                    /*
                                     i[11]: b_show_notification
                                     i[12]: b_vibrate
                                     i[13]: i_wifi (0...no change 1... set WiFi State On 2... set WiFi State Off)
                                     i[14]: i_bluetooth (0...no change 1... set BT State On 2... set BT State Off)
                                     s_sound_profile_name: Normal, Silent, Vibrate, Do nothing or a custom profile name
									 */

								b_show_notification = Boolean.parseBoolean(items[11]);
								b_vibrate = Boolean.parseBoolean(items[12]);
								i_wifi = Integer.parseInt(items[13]);
								i_bluetooth = Integer.parseInt(items[14]);
								s_app_name = items[15];
								s_app_package_name = items[16];
								b_send_sms = Boolean.parseBoolean(items[17]);
								s_sms_message = items[18];
								s_sms_number = items[19];
								s_sound_profile_name = items[20];
								s_note = items[21];

								// The statics above must be set before this call, because
								// apply_location_action takes all its inputs from them.
								apply_location_action(entering);
								found = true;
								break;
							}
						}
					} else {
						// The departure half mirrors the arrival layout shifted by 22, with its
						// disable flag at index 32 tested together with the day.
						s_original_profile_name = items[22];
						s_ringtone = items[23];
						i_ringtone = Integer.parseInt(items[24]);
						b_mon = Boolean.parseBoolean(items[25]);
						b_tue = Boolean.parseBoolean(items[26]);
						b_wed = Boolean.parseBoolean(items[27]);
						b_thr = Boolean.parseBoolean(items[28]);
						b_fri = Boolean.parseBoolean(items[29]);
						b_sat = Boolean.parseBoolean(items[30]);
						b_sun = Boolean.parseBoolean(items[31]);
						b_disable = Boolean.parseBoolean(items[32]);

						if (b_mon && dayOfWeek == Calendar.MONDAY) {
							ok = true;
						} else if (b_tue && dayOfWeek == Calendar.TUESDAY) {
							ok = true;
						} else if (b_wed && dayOfWeek == Calendar.WEDNESDAY) {
							ok = true;
						} else if (b_thr && dayOfWeek == Calendar.THURSDAY) {
							ok = true;
						} else if (b_fri && dayOfWeek == Calendar.FRIDAY) {
							ok = true;
						} else if (b_sat && dayOfWeek == Calendar.SATURDAY) {
							ok = true;
						} else if (b_sun && dayOfWeek == Calendar.SUNDAY) {
							ok = true;
						}

						if (ok && !b_disable) {
							utils.write_log("Exiting: " + location_name);
                                /*
                                 i[33]: b_show_notification
                                 i[34]: b_vibrate
                                 i[35]: i_wifi (0...no change 1... set WiFi State On 2... set WiFi State Off)
                                 i[36]: i_bluetooth (0...no change 1... set BT State On 2... set BT State Off)
                                 s_sound_profile_name: Normal, Silent, Vibrate, Do nothing or a custom profile name
                                 */
							b_show_notification = Boolean.parseBoolean(items[33]);
							b_vibrate = Boolean.parseBoolean(items[34]);
							i_wifi = Integer.parseInt(items[35]);
							i_bluetooth = Integer.parseInt(items[36]);
							s_app_name = items[37];
							s_app_package_name = items[38];
							b_send_sms = Boolean.parseBoolean(items[39]);
							s_sms_message = items[40];
							s_sms_number = items[41];
							s_sound_profile_name = items[42];
							s_note = items[43];

							apply_location_action(entering);
							found = true;
							break;
						}
					}
				}

				line = in.readLine();
			}

			in.close();
		} catch (Exception ex) {
			utils.write_log("ProximityIntentReceiver check_location_profile(): Err " + ex.getMessage());
		} finally {
			// Also closes the reader on the exception path; closing a reader that is already
			// closed has no effect.
			try { if (in != null) in.close(); } catch (Exception e) {}
		}

		return found;
	}

	/**
	 * The first call creates the player and registers the listener. Later calls stop and reset it
	 * so setDataSource is allowed again, since MediaPlayer accepts a new source only in the idle
	 * state.
	 */
	void prepare_media_player() {
		if (myMediaPlayer == null) {
			myMediaPlayer = new MediaPlayer();
			if (myMediaPlayer != null) {

				myMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.stop();
						// When playback ends, the player is released through done_ringtone, which
						// restores volume and resets it.
						done_ringtone();
					}
				});
			}
		} else {
			myMediaPlayer.stop();
			myMediaPlayer.reset();
		}

		start_player();
	}

	public void start_player() {
		// apply_location_action calls this only when i_ringtone > 0, so on that path the asset
		// branch is taken.
		if (i_ringtone == 0) {
			try {
				myMediaPlayer.setDataSource(s_ringtone);
				myMediaPlayer.prepare();
				myMediaPlayer.start();
				b_playing_ringtone = true;
			} catch (Exception ex) {
			}
		} else {
			try {
				// The asset's offset and length select its bytes inside the package file.
				AssetFileDescriptor afd = g_context.getAssets().openFd(utils.s_ringtones[i_ringtone]);
				myMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				myMediaPlayer.prepare();
				myMediaPlayer.start();
				b_playing_ringtone = true;
			} catch (Exception ex) {
			}
		}
	}

	private void done_ringtone() {
		utils.write_log("done_ringtone()");
		if (currentVolume != -1) {
			AudioManager audio = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);
			// Restore the saved music stream volume
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
			currentVolume = -1;
		}
		// Resets the player to idle so the next prepare_media_player can load a new source.
		myMediaPlayer.reset();
		b_playing_ringtone = false;
	}

	void apply_location_action(boolean b_entering) {
		if (i_ringtone > 0) {
			prepare_media_player();
		}

		if (b_vibrate) {
			myVibrator = (Vibrator) ProximityIntentReceiver.g_context.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 2000 ms.
			myVibrator.vibrate(2000);
		}

		// An empty name or "default" means no app; if the package has no launch intent, the start
		// fails and the error is ignored.
		if (s_app_package_name.isEmpty() == false && s_app_package_name.equals("default") == false) {
			try {
				Intent launchIntent = ProximityIntentReceiver.g_context.getPackageManager().getLaunchIntentForPackage(s_app_package_name);
				ProximityIntentReceiver.g_context.startActivity(launchIntent);
			} catch (Exception ex) {
			}
		}
		// A value of 1 enables the adapter only when it is off; any other positive value disables
		// it only when it is on.
		if (i_bluetooth > 0) {
			try {
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (null != bluetoothAdapter) {
					if (i_bluetooth == 1) {
						if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) bluetoothAdapter.enable();
					} else {
						if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
							bluetoothAdapter.disable();
						}
					}
				}
			} catch (Exception e) {
			}
		}
		if (i_wifi > 0) {
			try {
				WifiManager manager = (WifiManager) ProximityIntentReceiver.g_context.getSystemService(Context.WIFI_SERVICE);
				// A value of 2 turns WiFi off; any other positive value turns it on.
				if (i_wifi == 2) {
					manager.setWifiEnabled(false);
				} else {
					manager.setWifiEnabled(true);
				}
			} catch (Exception e) {
			}
		}

		// Any name other than the three modes and "Do nothing", including an empty string, goes to
		// utils.change_custom_sound_profile.
		AudioManager audio = (AudioManager) ProximityIntentReceiver.g_context.getSystemService(Context.AUDIO_SERVICE);
		try {
			if (s_sound_profile_name.equals("Normal")) {
				audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			} else if (s_sound_profile_name.equals("Silent")) {
				audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			} else if (s_sound_profile_name.equals("Vibrate")) {
				audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			} else if (s_sound_profile_name.equals("Do nothing")) {
				;
			} else {
				// custom sound profile
				utils.change_custom_sound_profile(s_sound_profile_name);
			}
		} catch (Exception e) {
		}

		if (b_show_notification) {
			// The id is the millisecond-of-second, 0 to 999.
			int id = Calendar.getInstance().get(Calendar.MILLISECOND);
			if (b_entering) {
				utils.show_notifiation(ProximityIntentReceiver.g_context, id, "You arrived at location:", s_original_profile_name,
						R.drawable.ic_location_32x32, "geofence");
			} else {
				utils.show_notifiation(ProximityIntentReceiver.g_context, id, "You exited location:", s_original_profile_name,
						R.drawable.ic_location_32x32, "geofence");
			}
		}
	}

	/**
	 * Reads field 1 as the mode, fields 3–6 as volume percentages, 7–13 as weekdays and 15–18 as
	 * per-stream enable flags; the first row for today returns true.
	 */
	private boolean change_sound_profile(String profile_name) {
		String inName = utils.s_app_folder_path + "/sound_profiles.txt";
		File infile = null;

		boolean found = false;
		infile = new File(inName);
		utils.write_log("in change_sound_profile() ");
		try {
			InputStream instream = new FileInputStream(infile);
			BufferedReader in = new BufferedReader(new InputStreamReader(instream));
			String line = in.readLine();
			while (line != null && !line.isEmpty()) {
				if (line.startsWith(profile_name + "::")) {
					String[] items = line.split("::");
					// Mode 0 sets individual stream volumes, while 1–3 set the normal, silent or
					// vibrate ringer; any other mode changes nothing but still counts as found.
					int i_profile_mode = Integer.parseInt(items[1]);
					int i_media_vol = Integer.parseInt(items[3]);
					int i_alarm_vol = Integer.parseInt(items[4]);
					int i_ring_vol = Integer.parseInt(items[5]);
					int i_notification_vol = Integer.parseInt(items[6]);
					boolean b_mon = Boolean.parseBoolean(items[7]);
					boolean b_tue = Boolean.parseBoolean(items[8]);
					boolean b_wed = Boolean.parseBoolean(items[9]);
					boolean b_thr = Boolean.parseBoolean(items[10]);
					boolean b_fri = Boolean.parseBoolean(items[11]);
					boolean b_sat = Boolean.parseBoolean(items[12]);
					boolean b_sun = Boolean.parseBoolean(items[13]);
					boolean b_media = Boolean.parseBoolean(items[15]);
					boolean b_alarm = Boolean.parseBoolean(items[16]);
					boolean b_ringtone = Boolean.parseBoolean(items[17]);
					boolean b_notification = Boolean.parseBoolean(items[18]);

					boolean ok = false;
					Calendar c = Calendar.getInstance();
					int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
					if (b_mon && dayOfWeek == Calendar.MONDAY) {
						ok = true;
					} else if (b_tue && dayOfWeek == Calendar.TUESDAY) {
						ok = true;
					} else if (b_wed && dayOfWeek == Calendar.WEDNESDAY) {
						ok = true;
					} else if (b_thr && dayOfWeek == Calendar.THURSDAY) {
						ok = true;
					} else if (b_fri && dayOfWeek == Calendar.FRIDAY) {
						ok = true;
					} else if (b_sat && dayOfWeek == Calendar.SATURDAY) {
						ok = true;
					} else if (b_sun && dayOfWeek == Calendar.SUNDAY) {
						ok = true;
					}

					if (ok) {
						utils.write_log("in change_sound_profile() change mode to: " + i_profile_mode);
						AudioManager audio = (AudioManager) ProximityIntentReceiver.g_context.getSystemService(Context.AUDIO_SERVICE);
						switch (i_profile_mode) {
						case 0: // custom
							float vol;
							int iSetValue, iMaxValue;
							if (b_media) {
								// Percentages scale the stream maximum and are truncated: 50% of a
								// maximum of 15 gives 7.5, so 7 is set.
								vol = (float) i_media_vol / 100;
								iMaxValue = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
								iSetValue = (int) (iMaxValue * vol);
								audio.setStreamVolume(AudioManager.STREAM_MUSIC, iSetValue, 0);
							}
							if (b_alarm) {
								vol = (float) i_alarm_vol / 100;
								iMaxValue = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
								iSetValue = (int) (iMaxValue * vol);
								audio.setStreamVolume(AudioManager.STREAM_ALARM, iSetValue, 0);
							}
							if (b_ringtone) {
								vol = (float) i_ring_vol / 100;
								iMaxValue = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
								iSetValue = (int) (iMaxValue * vol);
								audio.setStreamVolume(AudioManager.STREAM_RING, iSetValue, 0);
							}
							if (b_notification) {
								vol = (float) i_notification_vol / 100;
								iMaxValue = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
								iSetValue = (int) (iMaxValue * vol);
								audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, iSetValue, 0);
							}
							break;
						case 1:
							audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							break;
						case 2:
							audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							break;
						case 3:
							audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
							break;
						}

						found = true;
						break;
					}
				}

				line = in.readLine();
			}

			// Any exception is swallowed, and the method then returns found as it stood.
			in.close();
		} catch (Exception ex) {
		}

		return found;
	}

}
