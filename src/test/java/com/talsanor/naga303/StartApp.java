package com.talsanor.naga303;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the host here, as Android would, with the stand-in backend: the
 * launcher intent opens MainActivity, which hands on to the login screen; prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** The device's id, as Android gives one. */
    static final String DEVICE_ID = "5f2b9c41d07e38aa";

    /** Launches the app and follows it to the activity it opens. */
    static LoginActivity launch() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talsanor.naga303");
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    @Test
    public void start() throws Exception {
        Backend.start();
        try {
            LoginActivity login = launch();
            System.out.println("Screen: " + login.getClass().getSimpleName());
            print(login.getWindow().getDecorView());
        } finally {
            Backend.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
