package com.renrero.powertools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by ptService for SCREEN_ON and SCREEN_OFF: hands the change to ptService (its
 * overlay) and AppMonitorService (its timer) as "screen_on" / "screen_off".
 */
public class ScreenReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String extra = Intent.ACTION_SCREEN_ON.equals(intent.getAction()) ? "screen_on" : "screen_off";

        Intent i = new Intent(context, ptService.class);
        i.putExtra(extra, true);
        context.startService(i);

        Intent monitor = new Intent(context, AppMonitorService.class);
        monitor.putExtra(extra, true);
        context.startService(monitor);
    }
}
