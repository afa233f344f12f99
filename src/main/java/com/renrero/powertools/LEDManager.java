/*
 * Keeps one shared queue of LED profiles in static fields and blinks the notification light for
 * each of them on a background AsyncTask. addLED appends a profile and starts the task if none is
 * running. The task visits the profiles in turn and flashes each colour of a profile's
 * dash-separated code with notification 88, keeping the light on for the profile's delay and then
 * off for the same delay. Once a profile has played more times than its repeat entry allows, it is
 * removed. When the list empties, the task is cancelled or LEDStop sets the kill flag, removeAll
 * resets the state. The task uses the manager and notification that initNotification builds, so
 * that call must run before the first addLED.
 */
package com.renrero.powertools;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;

import java.util.ArrayList;

public class LEDManager {

	/**
	 * Replaced on every getInstance call, so initNotification uses the most recently passed
	 * context.
	 */
	static Context mContext;
	static ArrayList<LEDModel> mLEDs;
	static int mCurrentLED;
	static boolean mIsStarted;
	static boolean mKillLEDTask;
    static Vibrator myVibrator;
    static NotificationManager notificationManager = null;
    static Notification notification = null;

    /**
     * Indexed by LEDModel.mRepeat; indexes 0 to 25 match the setup screen's seek bar range.
     */
    final static int[] i_repeat_times = {0,1,2,3,4,5,6,7,8,9,10,15,20,25,30,50,100,200,300,400,500,600,700,800,900,1000};
    /**
     * Delays in milliseconds, indexed by LEDModel.mDelay; for example, index 4 gives 500 ms on and
     * 500 ms off.
     */
    final static int[] i_led_delay = {100,200,300,400,500,600,700,800,900,1000,2000,3000,4000,5000};
    final static int[] i_led_colors = {0, 0, Color.BLUE, Color.CYAN,Color.GREEN,Color.MAGENTA,Color.RED,Color.WHITE,Color.YELLOW};


    //this is AsyncTask that will control LED
    static AsyncTask mLEDTask;

	// initialize instance
    private static LEDManager ourInstance = new LEDManager();

	// Get LEDManager instance
	public static LEDManager getInstance(Context context) {
		mContext = context;
		return ourInstance;
	}

	/**
	 * Runs once from the static initializer, so the static queue and flags start empty and idle.
	 */
	private LEDManager() {
		mLEDs = new ArrayList<LEDModel>();
		mCurrentLED = 0;
		mIsStarted = false;
		mKillLEDTask = false;
    }

    public void initNotification() {
        if (notificationManager==null) {
            notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // From Lollipop on, the notification is built with a sound, vibration and maximum
            // priority; older systems get a bare notification with only an icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Notification.Builder notifBuilder = new Notification.Builder(mContext);
                notifBuilder.setSmallIcon(R.drawable.ic_bell_32x32);
                notifBuilder.setContentTitle("");
                String uri = "android.resource://" + mContext.getPackageName() + "/" + R.raw.led_tone;
                notifBuilder.setSound(Uri.parse(uri));
                notifBuilder.setVibrate(new long[]{5000});
                notifBuilder.setContentText("");
                notifBuilder.setPriority(Notification.PRIORITY_MAX);
                notification = notifBuilder.build();

            } else {
                notification = new Notification();
                notification.icon = R.drawable.ic_bell_32x32;
            }
            // Applied on both paths; FLAG_SHOW_LIGHTS makes ledARGB, which the task sets before
            // each notify, drive the light.
            notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;
            notification.priority = Notification.PRIORITY_HIGH;
        }
    }


    public void addLED(LEDModel ledModel) {
		mLEDs.add(ledModel);
		if (!mIsStarted) {
			startLED();
		}
	}

	public void removeAll() {
		mLEDs.clear();
		mCurrentLED = 0;
		mIsStarted = false;
		mKillLEDTask = false;
	}

    public void LEDStop() {
        // The task checks this flag between blinks, so it ends after the current wait; removeAll
        // then clears the flag. With no task running there is nothing to stop, and a flag left
        // set would end the next task at once.
        if (mIsStarted)
            mKillLEDTask = true;
    }

    private class startLEDTask extends AsyncTask <Void, Void, Void> {
		private int counter=0;

		@Override
		protected void onPreExecute () {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// With an empty queue, the task resets the state at once so that the next addLED can
			// start a new task.
			if (mLEDs.size()==0) {
                removeAll();
			} else {
                try {

                    // wait(ms) requires holding this object's monitor, so the whole loop runs
                    // inside the lock and each wait acts as a timed pause.
                    synchronized (this) {
                        while (!this.isCancelled() && !mKillLEDTask) {
                            // The colour code is parsed again for each pass, so it follows the
                            // current profile after the index moves on.
                            final ArrayList<Integer> ledColors = parseCustomColors(mLEDs.get(mCurrentLED).mCustomLed);
                            for (int i=0; i<ledColors.size();i++) {
                                if (this.isCancelled() || mKillLEDTask) break;
                                final int color = ledColors.get(i);

                                notification.ledARGB = color;
                                notificationManager.notify(88,notification);
                                this.wait(i_led_delay[mLEDs.get(mCurrentLED).mDelay]);
                                notificationManager.cancel(88);
                                this.wait(i_led_delay[mLEDs.get(mCurrentLED).mDelay]);
                            }
                            mLEDs.get(mCurrentLED).incrementLEDCount(1);
                            // The count is compared after it is incremented; with mRepeat 2,
                            // i_repeat_times[2] is 2, so the profile is removed after its third
                            // pass.
                            if (mLEDs.get(mCurrentLED).mCurrentCount>i_repeat_times[mLEDs.get(mCurrentLED).mRepeat]) {
                                mLEDs.remove(mCurrentLED);
                                if (mLEDs.size()==0) break;
                            }
                            mCurrentLED++;
                            // Wraps the index back to the first profile, so the profiles play in
                            // round-robin order.
                            if (mCurrentLED > mLEDs.size()-1) {
                                mCurrentLED = 0;
                            }


                            this.wait(1000);	/* wait for 1000 milliseconds */
                            if (this.isCancelled()) break;

                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the loop, and removeAll below still resets the state.
                    e.toString();
                }
                // Clears mIsStarted and the kill flag, so the next addLED starts a new task.
                removeAll();

			}
			return null;
		}
	}

	private void startLED() {
		mIsStarted = true;
		// Sets the flag before execute, so an addLED call that arrives in between does not start a
		// second task.
		mLEDTask =  new startLEDTask().execute();
	}


    /**
     * Splits the code on "-" and maps each of B, C, G, M, R, Y and W to a Color constant, skipping
     * any other token. For example, "R-G-X" gives RED and GREEN, and "" gives an empty list, so
     * that pass blinks nothing but still counts. A null code throws inside the try, and the result
     * is an empty list.
     */
    private ArrayList<Integer> parseCustomColors(String customColors) {
        ArrayList<Integer> colors = new ArrayList<Integer>();
        try {
            String[] colorlist = customColors.split("-");
            for (int i=0;i<colorlist.length;i++) {
                if (colorlist[i].equals("B")) {
                    colors.add(Color.BLUE);
                } else if (colorlist[i].equals("C")) {
                    colors.add(Color.CYAN);
                } else if (colorlist[i].equals("G")) {
                    colors.add(Color.GREEN);
                } else if (colorlist[i].equals("M")) {
                    colors.add(Color.MAGENTA);
                } else if (colorlist[i].equals("R")) {
                    colors.add(Color.RED);
                } else if (colorlist[i].equals("Y")) {
                    colors.add(Color.YELLOW);
                } else if (colorlist[i].equals("W")) {
                    colors.add(Color.WHITE);
                }
            }
        } catch (Exception ignore) { }

        return colors;
    }

}
