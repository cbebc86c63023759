/*
 * Launches the app through StartApp.launch without starting Backend, and expects the login
 * screen's txt_version to show splash_version formatted with 1.0.0.
 */
package com.talsanor.naga303;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherIntentReachesLoginWithVersion() {
        LoginActivity login = StartApp.launch();
        TextView version = login.findViewById(R.id.txt_version);
        assertEquals(login.getString(R.string.splash_version, "1.0.0"), version.getText().toString());
    }
}
