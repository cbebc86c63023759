/*
 * The fingerprint helper is built once in onCreate, started in onResume and stopped in onPause, so
 * the sensor is only watched while the screen is in front. Its status callback either runs the
 * login or writes the sensor's message into the status view. The login blocks until a result code
 * arrives, then either shows a status string or starts BrowseActivity.
 */
package com.talsanor.naga303;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.talsanor.naga303.utils.PreferenceConnector;
import com.talsanor.naga303.utils.SecureHelper;
import com.pro100svitlo.fingerprintAuthHelper.FahListener;
import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper;

import java.util.concurrent.ExecutionException;

/**
 * Fingerprint login. A matching finger logs the stored user in with the stored password, as
 * LoginActivity.LoginFunc does, and opens BrowseActivity; anything else shows its message and
 * stays.
 */
public class FingerPrintActivity extends AppCompatActivity implements FahListener {
    private FingerprintAuthHelper mFah;
    private TextView txtStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint);
        txtStatus = findViewById(R.id.txt_fingerprint_status);
        txtStatus.setText(R.string.fingerprint_touch_sensor);
        // The activity is both the context and the listener, so the helper's results arrive in
        // onFingerprintStatus.
        mFah = new FingerprintAuthHelper.Builder(this, this).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFah.startListening();
    }

    @Override
    protected void onPause() {
        // Listening stops before super.onPause, so the sensor does not report while the screen is
        // hidden.
        mFah.stopListening();
        super.onPause();
    }

    @Override
    public void onFingerprintStatus(boolean success, int errorType, @Nullable CharSequence message) {
        if (success) {
            loginFunc();
        } else {
            txtStatus.setText(message);
        }
    }

    @Override
    public void onFingerprintListening(boolean listening, long millisLeft) {
    }

    private void loginFunc() {
        String userd = PreferenceConnector.readString(this, "USERNAME", "");
        // The password is looked up by username, so it is the one saved for whatever USERNAME
        // currently holds.
        String pass = new SecureHelper(this).getCredentials(userd);
        String[] params = {MainActivity.PACKAGENUMBER, MainActivity.PACKAGENAME,
                MainActivity.PACKAGE, userd, pass, MainActivity.UID};
        String response = null;
        // The loop repeats only while the call answers null. A thrown exception sets "1", which
        // ends the loop and selects the connection-error message below.
        while (response == null) {
            try {
                response = new Connection().getConfiguration(params);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                response = "1";
            }
        }

        switch (response) {
            case "0":
                txtStatus.setText(R.string.err_invalid_login);
                break;
            case "1":
                txtStatus.setText(R.string.err_conn_api_login);
                break;
            case "3":
                txtStatus.setText(R.string.err_maintainance_login);
                break;
            case "15":
                txtStatus.setText(R.string.err_blocked_id);
                break;
            // Any code not listed above counts as success: the raw response goes on as
            // "loginprompt" with the credentials, and finish() drops this screen from the back
            // stack.
            default:
                Intent intent = new Intent(this, BrowseActivity.class);
                intent.putExtra("loginprompt", response);
                intent.putExtra("Username", userd);
                intent.putExtra("Password", pass);
                startActivity(intent);
                finish();
                break;
        }
    }
}
