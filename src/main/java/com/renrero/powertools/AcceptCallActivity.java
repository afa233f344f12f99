package com.renrero.powertools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

/**
 * Started by IncomingCallReciever for "Pickup + Hangup": answers the ringing call, then hangs up
 * after the delay that IncomingCallReciever.i_hangup_delay picks from the hang-up delay labels.
 */
public class AcceptCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final IncomingCallReciever receiver = new IncomingCallReciever();
        receiver.answerPhoneHeadsethook(this, new Intent().putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));

        // A label starts with its number of seconds, e.g. "6 seconds".
        String s_delay = getResources().getStringArray(R.array.hangup_delay_arrays)[IncomingCallReciever.i_hangup_delay];
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                receiver.hangup_call();
                finish();
            }
        }, Integer.parseInt(s_delay.split(" ")[0]) * 1000);
    }
}
