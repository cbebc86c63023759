/*
 * Plays a sound from the app's raw resources as a ringtone and wakes a sleeping screen, as static
 * helpers that each take a Context.
 */
package com.talsanor.naga303.mime;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

public class FunctionJava {

    public static void playNotificationSound(Context context, String audio){
        try{
            Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + audio);
            Ringtone r = RingtoneManager.getRingtone(context, alarmSound);
            r.play();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static void turnOnScreen(Context context){
        // turn on screen
        PowerManager powermanager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        boolean result = false;

        // isInteractive exists from API 20; older devices use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            result = powermanager.isInteractive();
        } else {
            result = powermanager.isScreenOn();
        }

        if(!result){
            PowerManager.WakeLock wl = powermanager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "myApp:notificationLock");
            // The timeout releases the lock after 3000 ms.
            wl.acquire(3000); //set your time in milliseconds
        }
    }
}
