/*
 * Robolectric tests of the login screen against the backend process from Backend. They cover what
 * the first launch stores, successful and refused sign-ins, checks on empty fields, remember-me
 * storage, and the chat and register links. signIn is the shared path: it fills both fields,
 * clicks sign in, advances the main looper two seconds and returns the next started activity.
 * assertRefused checks each refusal, dismisses its dialog and expects the form to show again.
 * Backend data and MainActivity.PACKAGE are changed only inside try blocks whose finally restores
 * them.
 */
package com.talsanor.naga303;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.livechatinc.inappchat.ChatWindowActivity;
import com.talsanor.naga303.storage.navigation.NavigationDataSource;
import com.talsanor.naga303.storage.pool.PoolDataSource;
import com.talsanor.naga303.utils.Constant;
import com.talsanor.naga303.utils.PreferenceConnector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and login against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class BackendLoginTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Starts one backend for the class; the call returns at once if a process is already
        // recorded.
        Backend.start();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // Ends the process so that the next class begins on a freshly copied data file.
        Backend.stop();
    }

    /** Types the id and password and signs in; answers what the screen started, or null. */
    static Intent signIn(LoginActivity login, String user, String pass) {
        ((EditText) login.findViewById(R.id.edit_userid)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(pass);
        // The click only starts the sign-in; the reply is handled through the main looper.
        login.findViewById(R.id.btn_sign_in).performClick();
        // Two seconds of simulated looper time let posted callbacks and delayed tasks run. If
        // nothing started an activity, getNextStartedActivity returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void startFillsStoresAndRegistersDevice() throws Exception {
        // The launch makes the startup requests, and the stored navigation, pools, blocked domains
        // and script are read afterwards.
        StartApp.launch();
        NavigationDataSource pages = new NavigationDataSource(RuntimeEnvironment.getApplication());
        // Each data source is opened before it is read and closed after.
        pages.open();
        assertEquals("/deposit", pages.getUrlByName("deposit"));
        // Eight navigation entries, matching the eight drawer titles that BaseFrameTest expects.
        assertEquals(8, pages.getNavigation().size());
        pages.close();
        PoolDataSource pools = new PoolDataSource(RuntimeEnvironment.getApplication());
        pools.open();
        // The first pool row must be the one the backend sent, with id 1.
        assertEquals("Sydney Pools", pools.getPool().get(0).getName());
        assertEquals(1, pools.getPool().get(0).getId());
        pools.close();
        // The preference holds the backend's text as given, braces and quotes included, not a
        // parsed list of domains.
        assertEquals("{\"blocked.example,phish.example\"}", PreferenceConnector.readString(
                RuntimeEnvironment.getApplication(), PreferenceConnector.BLOKED_DOMAIN, ""));
        // Compared with the init_js value read from the backend's data, so the test does not
        // depend on the script's text.
        assertEquals(Backend.get("init_js"), PreferenceConnector.readString(
                RuntimeEnvironment.getApplication(), PreferenceConnector.JAVA_SCRIPT, ""));
        String log = Backend.log();
        // The log is used as the assertion message, so a failure shows every request the backend
        // saw.
        assertTrue(log, log.contains("device " + StartApp.DEVICE_ID + " register="));
        assertTrue(log, log.contains("device " + StartApp.DEVICE_ID + " devicetype="));
    }

    @Test
    public void rightCredentialsOpenBrowseWithPromptAndUser() {
        Intent next = signIn(StartApp.launch(), "budi", "rahasia1");
        assertEquals(BrowseActivity.class.getName(), next.getComponent().getClassName());
        // Only the prefix is compared; the token after it is not checked.
        assertTrue(next.getStringExtra("loginprompt").startsWith(
                "https://api.webhost.example/auth/loginprompt.php?id=12&user=budi&token="));
        assertEquals("budi", next.getStringExtra("Username"));
    }

    @Test
    public void eachRefusalShowsItsDialogAndKeepsTheForm() throws Exception {
        LoginActivity login = StartApp.launch();
        // Each row holds a user id, a password and the expected message resource. The first row is
        // a wrong password; the second is a user refused with the blocked-id message.
        Object[][] cases = {
                {"budi", "salah", R.string.err_invalid_login},
                {"tono", "kunci33", R.string.err_blocked_id},
        };
        for (Object[] c : cases) {
            // The same login screen is reused, so each case also checks that the form recovers
            // from the previous refusal.
            assertNull(signIn(login, (String) c[0], (String) c[1]));
            assertRefused(login, (int) c[2]);
        }
        // Maintenance refuses even credentials that match.
        Backend.set("maintenance", "true");
        try {
            assertNull(signIn(login, "budi", "rahasia1"));
            assertRefused(login, R.string.err_maintainance_login);
        } finally {
            Backend.set("maintenance", "false");
        }
        // Reached without the launcher, the request names no package the backend can read.
        String pkg = MainActivity.PACKAGE;
        // MainActivity.PACKAGE is a static field, so it is saved and restored to keep its earlier
        // value for later tests.
        MainActivity.PACKAGE = null;
        try {
            assertNull(signIn(login, "budi", "rahasia1"));
            // Without a package, the expected message is the API connection error.
            assertRefused(login, R.string.err_conn_api_login);
        } finally {
            MainActivity.PACKAGE = pkg;
        }
    }

    private static void assertRefused(LoginActivity login, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is compared in upper case, which is how the dialog is expected to show it.
        assertEquals(login.getString(message).toUpperCase(), shadowOf(dialog).getMessage().toString());
        // Clicking the positive button must bring the form back and hide the loading view.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loading_login).getVisibility());
    }

    @Test
    public void emptyFieldsAskWithoutRequest() throws Exception {
        LoginActivity login = StartApp.launch();
        // A snapshot of the log taken before the attempts; an unchanged log afterwards shows that
        // no request was sent for empty fields.
        String before = Backend.log();
        assertNull(signIn(login, "", "rahasia1"));
        assertEquals(login.getString(R.string.err_username_empty).toUpperCase(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // An empty password gets its own message, checked in the same way as the empty user id.
        assertNull(signIn(login, "budi", ""));
        assertEquals(login.getString(R.string.err_password_empty).toUpperCase(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(before, Backend.log());
    }

    @Test
    public void enterSubmitsAndShowPasswordToggles() {
        LoginActivity login = StartApp.launch();
        EditText password = login.findViewById(R.id.edit_password);
        ((EditText) login.findViewById(R.id.edit_userid)).setText("budi");
        password.setText("rahasia1");
        View show = login.findViewById(R.id.checkbox_show_pass);
        // Each click of the show-password box switches the transformation; the second click
        // switches it back.
        show.performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        show.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Enter on the password field is expected to submit like the sign-in button; only the
        // ACTION_DOWN event is dispatched.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BrowseActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rememberMeKeepsPasswordEncryptedUntilUnticked() throws Exception {
        LoginActivity login = StartApp.launch();
        // Remember-me is ticked before signing in, so the sign-in stores the credentials.
        login.findViewById(R.id.checkbox_remember_me).performClick();
        Intent browse = signIn(login, "budi", "rahasia1");
        Robolectric.buildActivity(BrowseActivity.class, browse).create();
        File stored = new File(login.getFilesDir(), Constant.CREDIT_DATA);
        // Read as ISO-8859-1 so that every byte maps to one char, and a plain-text search works on
        // binary content.
        String file = new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1");
        // Neither the password nor the user id, from which its key is made, is in the file.
        assertFalse(file.contains("rahasia1"));
        assertFalse(file.contains("budi"));

        // A fresh launch must refill the password field from the stored file.
        login = StartApp.launch();
        assertEquals("rahasia1", ((EditText) login.findViewById(R.id.edit_password)).getText().toString());
        // A changed password replaces the remembered one.
        Backend.set("user.budi", "baru55");
        try {
            // Signing in with the new password must rewrite the stored credentials.
            signIn(login, "budi", "baru55");
            login = StartApp.launch();
            assertEquals("baru55", ((EditText) login.findViewById(R.id.edit_password)).getText().toString());
        } finally {
            Backend.set("user.budi", "rahasia1");
        }
        // Unticking before the next sign-in must delete the file and leave the password field
        // empty on the next launch.
        login.findViewById(R.id.checkbox_remember_me).performClick();
        signIn(login, "budi", "rahasia1");
        assertFalse(stored.exists());
        assertEquals("", ((EditText) StartApp.launch().findViewById(R.id.edit_password)).getText().toString());
    }

    @Test
    public void linksOpenChatWithLicenceAndRegisterPage() {
        // The chat link passes the stored user id as the visitor name, so it is written before
        // launch.
        PreferenceConnector.writeString(RuntimeEnvironment.getApplication(), "USERNAME", "budi");
        LoginActivity login = StartApp.launch();
        login.findViewById(R.id.txt_forget_password).performClick();
        Intent chat = shadowOf(login).getNextStartedActivity();
        assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("8812345", chat.getStringExtra("KEY_LICENCE_NUMBER"));
        assertEquals("budi", chat.getStringExtra("KEY_VISITOR_NAME"));
        // Register opens the in-app browser on the register page of the API host.
        login.findViewById(R.id.txt_register).performClick();
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(SingleBrowser.class.getName(), register.getComponent().getClassName());
        assertEquals("https://api.webhost.example/register", register.getStringExtra("url"));
    }
}
