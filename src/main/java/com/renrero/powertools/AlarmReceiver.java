package com.renrero.powertools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The minute tick: ptService arms a repeating one-minute alarm to this receiver (explicit intent,
 * no extras), and the app's timed work runs here.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        utils.g_context = context;
        utils.get_pref_record(false, context);
    }
}
