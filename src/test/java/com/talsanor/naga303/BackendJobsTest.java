/*
 * Robolectric tests that drive app screens, a service and the Connection class against the backend
 * process that Backend starts once per class and stops after it. Results are read from
 * preferences, SecureHelper and shadow activities. Requests sent off the main thread are confirmed
 * by polling the backend's log file through awaitLog. Backend.set edits the backend's data file
 * between steps, and each such change is undone in a finally block so later tests see the original
 * values. Every test except the location test calls StartApp.launch before the code it checks.
 */
package com.talsanor.naga303;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talsanor.naga303.google.FireBaseIDService;
import com.talsanor.naga303.setting.SettingAccActivity;
import com.talsanor.naga303.utils.PreferenceConnector;
import com.talsanor.naga303.utils.SecureHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs, beside start and login, that talk to the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    /**
     * The Robolectric application that preferences, SecureHelper, system services and broadcasts
     * share within each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        // If a process is already recorded, Backend.start returns at once, so one backend serves
        // the whole class.
        Backend.start();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // Stops the process by its pid and clears the pid, so the next test class starts a new
        // process on a freshly copied data file.
        Backend.stop();
    }

    /** Waits for the stand-in to log the line, as the app posts off the main thread. */
    private static void awaitLog(String line) throws Exception {
        // Rereads the whole log on each round, up to 100 rounds of 100 ms, which is about ten
        // seconds.
        for (int i = 0; !Backend.log().contains(line); i++) {
            // On timeout the failure message is the full log, which shows every request the
            // backend did receive.
            assertTrue(Backend.log(), i < 100);
            Thread.sleep(100);
        }
    }

    @Test
    public void rememberSwitchChecksPasswordWithBackend() {
        StartApp.launch();
        // The dialog only takes a password, so the user id that the check needs is set here in
        // preferences.
        PreferenceConnector.writeString(app, "USERNAME", "budi");
        SettingAccActivity acc = Robolectric.buildActivity(SettingAccActivity.class).setup().get();
        acc.findViewById(R.id.swtch_remember_pass).performClick();
        // The latest dialog is the one that the switch click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText pass = dialog.findViewById(R.id.edit_password);
        // This password does not match the backend data for the user, so the dialog must stay open
        // and REMEMBER_ME must stay false.
        pass.setText("salah");
        dialog.findViewById(R.id.btn_submit).performClick();
        assertTrue(dialog.isShowing());
        assertFalse(PreferenceConnector.readBoolean(app, "REMEMBER_ME", false));
        // This password matches the backend data for the user: BackendLoginTest restores user.budi
        // to it. No looper idling follows the click, so the result must already be in place when
        // performClick returns.
        pass.setText("rahasia1");
        dialog.findViewById(R.id.btn_submit).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(PreferenceConnector.readBoolean(app, "REMEMBER_ME", false));
        // The expected date is computed at assertion time with the same getDueDate(7) call.
        assertEquals(new SecureHelper(app).getDueDate(7), PreferenceConnector.readString(app, "REMEMBER_DUE_DATE", ""));
        // The accepted password must be readable back from SecureHelper under the user id.
        assertEquals("rahasia1", new SecureHelper(app).getCredentials("budi"));
    }

    @Test
    public void setFingerprintChecksPasswordWithBackend() {
        StartApp.launch();
        // The sensor state is put in place before setup() creates the screen.
        fingerSensor();
        PreferenceConnector.writeString(app, "USERNAME", "budi");
        SettingAccActivity acc = Robolectric.buildActivity(SettingAccActivity.class).setup().get();
        View button = acc.findViewById(R.id.btn_set_fingerprint);
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_password)).setText("rahasia1");
        dialog.findViewById(R.id.btn_submit).performClick();
        assertTrue(PreferenceConnector.readBoolean(app, "FINGERPRINT_ACTIVE", false));
        // After fingerprint login is activated, the button is expected to stop taking clicks.
        assertFalse(button.isClickable());
        assertEquals("rahasia1", new SecureHelper(app).getCredentials("budi"));
    }

    /** Plays a fingerprint sensor with one enrolled finger. */
    private ShadowFingerprintManager fingerSensor() {
        // Declares the feature in the shadow package manager. This is separate from the hardware
        // flag that is set on the manager below.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // One enrolled fingerprint, so the manager reports that fingerprints are enrolled.
        sensor.setDefaultFingerprints(1);
        // Returned so that a test can trigger failed or successful authentication.
        return sensor;
    }

    @Test
    public void tokenRefreshStoresPostsAndBroadcasts() throws Exception {
        StartApp.launch();
        List<String> received = new ArrayList<>();
        // Registered before the service runs so that the local broadcast is not missed; the list
        // collects the token extra of each broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("token"));
            }
        }, new IntentFilter("registrationComplete"));
        // startCommand(0, 1) passes no flags and start id 1 to the service.
        Robolectric.buildService(FireBaseIDService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // Preferences file androidrace, opened in private mode (0), key regId.
        assertEquals(token, app.getSharedPreferences("androidrace", 0).getString("regId", null));
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // the receiver's list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(token), received);
        // The post of the token to the backend is checked last, through its log line.
        awaitLog("device " + StartApp.DEVICE_ID + " firebase=" + token);
    }

    @Test
    public void fingerprintLogsInWithStoredPassword() throws Exception {
        ShadowFingerprintManager sensor = fingerSensor();
        // Seeded before StartApp.launch, so the login screen is created with fingerprint login
        // active and a password already stored for the user.
        PreferenceConnector.writeString(app, "USERNAME", "budi");
        PreferenceConnector.writeBoolean(app, "FINGERPRINT_ACTIVE", true);
        new SecureHelper(app).secureCredentials("rahasia1", "budi");
        LoginActivity login = StartApp.launch();
        login.findViewById(R.id.txt_login_fingerprint).performClick();
        // The intent from the fingerprint link is reused to build FingerPrintActivity.
        Intent intent = shadowOf(login).getNextStartedActivity();
        FingerPrintActivity finger = Robolectric.buildActivity(FingerPrintActivity.class, intent).setup().get();
        TextView status = finger.findViewById(R.id.txt_fingerprint_status);

        // A failed match only changes the status text and starts no activity.
        sensor.authenticationFails();
        assertEquals("Sidik jari tidak dikenali", status.getText().toString());
        assertNull(shadowOf(finger).getNextStartedActivity());

        // With maintenance set in the backend data, a matched finger is refused with the
        // maintenance message. The finally block restores the flag even if the assertion fails, so
        // later tests are not refused.
        Backend.set("maintenance", "true");
        try {
            sensor.authenticationSucceeds();
            assertEquals(finger.getString(R.string.err_maintainance_login), status.getText().toString());
        } finally {
            Backend.set("maintenance", "false");
        }
        // A second match, now with maintenance off, signs in with the stored password. It opens
        // BrowseActivity for the stored user and finishes this screen.
        sensor.authenticationSucceeds();
        Intent browse = shadowOf(finger).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("budi", browse.getStringExtra("Username"));
        assertTrue(finger.isFinishing());
    }

    @Test
    public void locationsArePostedWithDeviceId() throws Exception {
        // Connection is used directly, with no launched screen.
        Connection connection = new Connection();
        // Each argument is a value and a device id joined by "&". The expected log lines show that
        // the part after "&" is taken as the device id.
        connection.RegisterDeviceLocation("-6.2,106.8&dev42");
        connection.RegisterAPILocation("Jakarta&dev42");
        // Each line is awaited on its own, and contains() makes the order in which the posts
        // arrive irrelevant.
        awaitLog("device dev42 location=-6.2,106.8");
        awaitLog("device dev42 gapi=Jakarta");
    }

    @Test
    public void blockedHostIsReportedAndHomeReloads() throws Exception {
        // The extras that BrowseActivity is built with here: the user id and a login prompt
        // address on the API host.
        Intent login = new Intent().putExtra("Username", "budi").putExtra("loginprompt", "https://api.webhost.example/p");
        StartApp.launch();
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, login).setup().get();
        WebView web = browse.findViewById(R.id.webView);
        web.loadUrl("https://www.naga303.example/lobby");
        // This intercepted URL carries ref=r77, which the later report is expected to include.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://www.naga303.example/ajkdfnbakjbcjkabckj.php?ref=r77");
        // The WebView is told not to load the blocked page itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://blocked.example/x"));
        // After the blocked host, the WebView is expected to load the API home page with id 12.
        assertEquals("https://api.webhost.example/indexv2.php?id=12", shadowOf(web).getLastLoadedUrl());
        // The report reaches the backend off the main thread, so its log line is awaited.
        awaitLog("report id=12 ref=r77");
    }
}
