/*
 * Starts the FireBaseMessaging service for every broadcast this receiver gets, whatever the
 * intent's action, and then logs it.
 */
package com.talsanor.naga303.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class autostart extends BroadcastReceiver {

    public void onReceive(Context context, Intent receivedIntent)
    {
        Intent intent = new Intent(context, FireBaseMessaging.class);
        context.startService(intent);
        Log.i("Autostart", "started");
    }
}
