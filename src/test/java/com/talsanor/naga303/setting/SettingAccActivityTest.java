/*
 * Robolectric tests of the account settings screen, all against local state. Before each test a
 * user name is stored and the password is saved through SecureHelper, which the tests expect to
 * find in the file named by Constant.CREDIT_DATA. open() then writes the remember-me and
 * fingerprint preferences and builds the activity, and click() performs a click and drains the
 * main looper. The asserts read the preferences, the file, the switches and the snackbar text.
 * Each test that uses sensor() calls it before open(), because the activity is built and set up
 * inside open().
 */
package com.talsanor.naga303.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.talsanor.naga303.R;
import com.talsanor.naga303.utils.Constant;
import com.talsanor.naga303.utils.PreferenceConnector;
import com.talsanor.naga303.utils.SecureHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screen's jobs that need no server; the sensor is Robolectric's fingerprint shadow. */
@RunWith(RobolectricTestRunner.class)
public class SettingAccActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Presence of this file tells whether an action removed the saved credentials.
     */
    private final File credit = new File(ctx.getFilesDir(), Constant.CREDIT_DATA);

    @Before
    public void storedUser() {
        PreferenceConnector.writeString(ctx, "USERNAME", "budi");
        // Saving the password again for each test means every test starts with the credit file
        // present.
        new SecureHelper(ctx).secureCredentials("rahasia", "budi");
    }

    private void sensor(boolean hardware, int fingers) {
        // Both the package feature flag and the FingerprintManager shadow are set, so a check
        // through either one sees the same hardware state.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, hardware);
        ShadowFingerprintManager fm = Shadow.extract(ctx.getSystemService(FingerprintManager.class));
        fm.setIsHardwareDetected(hardware);
        // Number of enrolled fingers the shadow reports; 0 means the hardware is present but
        // nothing is enrolled.
        fm.setDefaultFingerprints(fingers);
    }

    private SettingAccActivity open(boolean remember, boolean fingerprint) {
        // A remembered password gets due date 01/01/2030 and duration 7; a password that is not
        // remembered gets an empty date and 0.
        new SecureHelper(ctx).updateRememberPref(remember, remember ? "01/01/2030" : "", remember ? 7 : 0);
        PreferenceConnector.writeBoolean(ctx, "FINGERPRINT_ACTIVE", fingerprint);
        // setup() runs create, start, post-create, resume and makes the activity visible, so the
        // screen reflects the preferences written just above.
        return Robolectric.buildActivity(SettingAccActivity.class).setup().get();
    }

    private static void click(SettingAccActivity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs work posted by the click, such as showing the snackbar,
        // before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    /** Text of the snackbar on screen, or null. */
    private static String snack(View v) {
        if (v.getId() == R.id.snackbar_text) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            // Walks the children from last to first, so among several matches the view added last
            // wins.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                String s = snack(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    private static void assertSnack(SettingAccActivity a, int msg) {
        // Compares the resolved string of msg with the snackbar text; when no snackbar is shown,
        // snack gives null and the assertion fails.
        assertEquals(a.getString(msg), snack(a.getWindow().getDecorView()));
    }

    private boolean pref(String key) {
        return PreferenceConnector.readBoolean(ctx, key, false);
    }

    @Test
    public void deletePasswordWithoutFingerprintDeletesStoredFile() {
        SettingAccActivity a = open(true, false);
        Switch remember = a.findViewById(R.id.swtch_remember_pass);
        assertTrue(remember.isChecked());
        click(a, R.id.txt_delete_password);
        assertFalse(credit.exists());
        assertFalse(pref("REMEMBER_ME"));
        // The default "x" makes this check prove the key holds an empty string rather than being
        // absent.
        assertEquals("", PreferenceConnector.readString(ctx, "REMEMBER_DUE_DATE", "x"));
        assertFalse(remember.isChecked());
        assertSnack(a, R.string.settings_acc_succ_delete_pass);
    }

    @Test
    public void deletePasswordWithFingerprintKeepsStoredFile() {
        SettingAccActivity a = open(true, true);
        click(a, R.id.txt_delete_password);
        assertTrue(credit.exists());
        // The stored password is still readable for the user, so only the remember-me preferences
        // were cleared.
        assertEquals("rahasia", new SecureHelper(ctx).getCredentials("budi"));
        assertFalse(pref("REMEMBER_ME"));
        assertEquals("", PreferenceConnector.readString(ctx, "REMEMBER_DUE_DATE", "x"));
        assertTrue(pref("FINGERPRINT_ACTIVE"));
        assertFalse(((Switch) a.findViewById(R.id.swtch_remember_pass)).isChecked());
    }

    @Test
    public void uncheckingRememberIsRefused() {
        SettingAccActivity a = open(true, false);
        // Clicking the checked switch tries to uncheck it; the screen refuses, leaving the switch,
        // the preference and the file as they were, and shows the error snackbar.
        click(a, R.id.swtch_remember_pass);
        assertTrue(((Switch) a.findViewById(R.id.swtch_remember_pass)).isChecked());
        assertTrue(pref("REMEMBER_ME"));
        assertTrue(credit.exists());
        assertSnack(a, R.string.settings_acc_err_delete_pass);
    }

    @Test
    public void checkingRememberWithFingerprintSetsSevenDayDueDateWithoutAsking() {
        SettingAccActivity a = open(false, true);
        click(a, R.id.swtch_remember_pass);
        // With fingerprint active no password dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
        // Expected date is today plus 6 days in dd/MM/yyyy, while the stored duration is 7: a
        // click on the 1st of a month is expected to store the 7th.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, 6);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(due.getTime()),
                PreferenceConnector.readString(ctx, "REMEMBER_DUE_DATE", ""));
        assertEquals(7, PreferenceConnector.readInt(ctx, "REMEMBER_DURATION", 0));
        assertTrue(pref("REMEMBER_ME"));
        assertSnack(a, R.string.dialog_success);
    }

    @Test
    public void checkingRememberWithoutFingerprintAsksPasswordAndCancelUnchecks() {
        SettingAccActivity a = open(false, false);
        click(a, R.id.swtch_remember_pass);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancelling the password dialog closes it and turns the switch back off without saving
        // remember-me.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(((Switch) a.findViewById(R.id.swtch_remember_pass)).isChecked());
        assertFalse(pref("REMEMBER_ME"));
    }

    @Test
    public void noFingerprintHardwareHidesTheRow() {
        // Without fingerprint hardware the whole row is expected to be gone, not just disabled.
        sensor(false, 0);
        SettingAccActivity a = open(false, false);
        assertEquals(View.GONE, a.findViewById(R.id.layout_row_fingerprint).getVisibility());
    }

    @Test
    public void noEnrolledFingerWarnsAndSettingOpensSecuritySettings() {
        sensor(true, 0);
        SettingAccActivity a = open(true, false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_row_fingerprint).getVisibility());
        click(a, R.id.btn_set_fingerprint);
        Dialog warn = ShadowDialog.getLatestDialog();
        assertTrue(warn.isShowing());
        // The warning's setting button is expected to close the warning and start the system
        // security settings, while the fingerprint preference stays off.
        warn.findViewById(R.id.btn_setting).performClick();
        assertFalse(warn.isShowing());
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(pref("FINGERPRINT_ACTIVE"));
    }

    @Test
    public void setFingerprintWithRememberOnActivatesAtOnce() {
        sensor(true, 1);
        SettingAccActivity a = open(true, false);
        click(a, R.id.btn_set_fingerprint);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(pref("FINGERPRINT_ACTIVE"));
        // Once fingerprint is active the set button stops being clickable; the delete and cancel
        // tests check that it comes back.
        assertFalse(a.findViewById(R.id.btn_set_fingerprint).isClickable());
        assertSnack(a, R.string.settings_acc_succ_set_fingerprint);
    }

    @Test
    public void setFingerprintWithRememberOffAsksPasswordAndCancelRestoresButton() {
        sensor(true, 1);
        SettingAccActivity a = open(false, false);
        click(a, R.id.btn_set_fingerprint);
        // The button is disabled while the password dialog is open and becomes clickable again
        // after cancel.
        assertFalse(a.findViewById(R.id.btn_set_fingerprint).isClickable());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(a.findViewById(R.id.btn_set_fingerprint).isClickable());
        assertFalse(pref("FINGERPRINT_ACTIVE"));
    }

    @Test
    public void deleteFingerprintWithoutRememberDeletesStoredFile() {
        sensor(true, 1);
        SettingAccActivity a = open(false, true);
        // Opened with fingerprint already active, the set button starts out non-clickable.
        assertFalse(a.findViewById(R.id.btn_set_fingerprint).isClickable());
        click(a, R.id.txt_delete_fingerprint);
        assertFalse(pref("FINGERPRINT_ACTIVE"));
        // With remember-me off, deleting the fingerprint also removes the credit file, since
        // nothing else uses the stored password.
        assertFalse(credit.exists());
        assertTrue(a.findViewById(R.id.btn_set_fingerprint).isClickable());
        assertSnack(a, R.string.settings_acc_succ_delete_fingerprint);
    }

    @Test
    public void deleteFingerprintWhileRememberUsesPasswordKeepsIt() {
        sensor(true, 1);
        SettingAccActivity a = open(true, true);
        click(a, R.id.txt_delete_fingerprint);
        assertFalse(pref("FINGERPRINT_ACTIVE"));
        // With remember-me on, the stored password stays readable and remember-me stays set after
        // the fingerprint is removed.
        assertEquals("rahasia", new SecureHelper(ctx).getCredentials("budi"));
        assertTrue(pref("REMEMBER_ME"));
    }

    @Test
    public void deleteFingerprintWithNoEnrolledFingerDoesNothing() {
        sensor(true, 0);
        SettingAccActivity a = open(false, true);
        // With no finger enrolled the delete does nothing: the preference stays on and the file
        // stays.
        click(a, R.id.txt_delete_fingerprint);
        assertTrue(pref("FINGERPRINT_ACTIVE"));
        assertTrue(credit.exists());
    }
}
