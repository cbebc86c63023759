/*
 * Runs the login screen: it checks the typed user id and password, sends them through Connection,
 * and on an accepted reply opens BrowseActivity with that reply and the credentials. onCreate
 * wires the views and restores the remembered user id and password from PreferenceConnector and
 * SecureHelper. It shows the fingerprint link only on capable devices and fetches a JSON config
 * whose chat license, register URL and user agent feed the forgot-password and register links and
 * the "external_data" preferences. The Enter key and the sign-in button run the same checks, swap
 * the form for a spinner and call LoginFunc two seconds later. LoginFunc turns the reply code into
 * an error dialog, or on success settles remember-me storage through rememberMe or SecureHelper
 * before leaving.
 */
package com.talsanor.naga303;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.talsanor.naga303.utils.PreferenceConnector;
import com.talsanor.naga303.utils.SecureHelper;
import com.livechatinc.inappchat.ChatWindowActivity;
import com.pro100svitlo.fingerprintAuthHelper.FahListener;
import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the sign-in button, the remember-me checkbox and the
 * fingerprint link, choosing the action by view id in onClick; the two FahListener callbacks have
 * empty bodies.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener,
        FahListener {

    private Context mContext;
    private TextView txtForgetPassword, txtRegister, txtFingerprint, txtVersion, txtConnectServer;
    private Button btnSignIn;
    private PackageInfo packageInfo;
    /**
     * liveChatLicense, registerUrl and useragent come from the remote config in onCreate and stay
     * null when it can't be fetched or parsed; urlinpos comes from the launching intent; username
     * mirrors the USERNAME preference.
     */
    private String liveChatLicense, registerUrl, urlinpos, username, useragent;
    private EditText edtPassword, edtUserid;
    private ProgressBar loadingLogin;
    private CheckBox checkShowPass;
    private AppCompatCheckBox checkRememberMe;
    private ConstraintLayout layoutLogin;

    private SecureHelper secureHelper;
    /**
     * Built only when fingerprint hardware is detected, so it stays null on devices without a
     * sensor.
     */
    private FingerprintAuthHelper mFah;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requests a fullscreen window, which hides the status bar, before the layout is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.login_activity);
        mContext = this;

        secureHelper = new SecureHelper(mContext);

        //getting intent data
        Bundle extras = getIntent().getExtras();
        // Without extras, or without that key, urlinpos stays null.
        if (extras != null) {
            urlinpos = extras.getString("urlinpos");
        }

        // packageInfo only feeds the version label set further down.
        packageInfo = null;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        layoutLogin = findViewById(R.id.layout_login);
        txtFingerprint = findViewById(R.id.txt_login_fingerprint);
        txtForgetPassword = findViewById(R.id.txt_forget_password);
        txtRegister = findViewById(R.id.txt_register);
        txtVersion = findViewById(R.id.txt_version);
        txtConnectServer=findViewById(R.id.txt_connect_server);
        loadingLogin = findViewById(R.id.loading_login);

        edtPassword = findViewById(R.id.edit_password);
        edtUserid = findViewById(R.id.edit_userid);

        btnSignIn = findViewById(R.id.btn_sign_in);

        checkRememberMe = findViewById(R.id.checkbox_remember_me);
        checkShowPass = findViewById(R.id.checkbox_show_pass);

        String setFp = this.getString(R.string.login_with_fingerprint);
        String setfg = this.getString(R.string.login_forget_password);
        String setReg = this.getString(R.string.login_register);
        // The three link strings are resource text parsed as HTML, so markup in them is rendered
        // as styling rather than shown as tags.
        txtFingerprint.setText(Html.fromHtml(setFp));
        txtForgetPassword.setText(Html.fromHtml(setfg));
        txtRegister.setText(Html.fromHtml(setReg));

        // Starting state: form shown, spinner and server message hidden; each login attempt swaps
        // these, and LoginFunc swaps them back on an error reply.
        layoutLogin.setVisibility(View.VISIBLE);
        loadingLogin.setVisibility(View.GONE);
        txtConnectServer.setVisibility(View.GONE);
        txtVersion.setText(this.getString(R.string.splash_version, packageInfo.versionName));

        // Must run before the restore block below: it sets the checkbox and, when REMEMBER_ME was
        // never written, resets the remember pref, so readBoolean then falls back to false and no
        // password is restored.
        validateRememberMe();

        // restore the saved password for the remembered user
        if (PreferenceConnector.readBoolean(this, "REMEMBER_ME", false)) {
            String un = PreferenceConnector.readString(this, "USERNAME", "");
            // The saved password is looked up under the user id stored in USERNAME, the same value
            // later placed in the user id field.
            String pass = secureHelper.getCredentials(un);
            edtPassword.setText(pass);
        }

        // The fingerprint link is shown only when hardware is detected, enabled, and the helper
        // reports it can listen; every other case hides it.
        if (FingerprintManagerCompat.from(getApplicationContext()).isHardwareDetected()) {
            mFah = new FingerprintAuthHelper.Builder(mContext, this).build();
            if (mFah.isHardwareEnable() && mFah.canListenByUser()) {
                txtFingerprint.setVisibility(View.VISIBLE);
            } else {
                txtFingerprint.setVisibility(View.GONE);
            }
        } else {
            txtFingerprint.setVisibility(View.GONE);
        }

        // username is "" when nothing has been saved, and it is also sent as the visitor name to
        // the chat screen.
        username = getUserName();
        edtUserid.setText(username);

        final LoginActivity activity = this;
        edtPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled; the key-up and all other keys return
                // false so the EditText processes them normally.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Both branches do the same work; the API check only chooses Objects.equals,
                    // which needs API 19, over String.equals.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Only an exactly empty field is rejected; a user id made of spaces passes
                        // and goes to the server.
                        if (Objects.equals(edtUserid.getText().toString(), "")) {
                            loginResponseDialog(
                                    getResources().getString(R.string.err_username_empty)
                            );
                        } else if (Objects.equals(edtPassword.getText().toString(), "")) {
                            loginResponseDialog(
                                    getResources().getString(R.string.err_password_empty)
                            );
                        } else {
                            // The form is hidden before the delay, so the spinner and server
                            // message are all the user sees until LoginFunc restores the form on
                            // an error reply.
                            loadingLogin.setVisibility(View.VISIBLE);
                            txtConnectServer.setVisibility(View.VISIBLE);
                            layoutLogin.setVisibility(View.GONE);
                            View view = getCurrentFocus();
                            if (view != null) {
                                InputMethodManager inputManager = (InputMethodManager)
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            // new Handler() binds to the looper of the current thread, the main
                            // thread here, so LoginFunc runs there 2000 ms later with the UI
                            // already switched.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LoginFunc();
                                }
                            }, 2000);
                        }
                    } else {
                        if (edtUserid.getText().toString().equals("")) {
                            loginResponseDialog(
                                    getResources().getString(R.string.err_username_empty)
                            );
                        } else if (edtPassword.getText().toString().equals("")) {
                            loginResponseDialog(
                                    getResources().getString(R.string.err_password_empty)
                            );
                        } else {
                            loadingLogin.setVisibility(View.VISIBLE);
                            txtConnectServer.setVisibility(View.VISIBLE);
                            layoutLogin.setVisibility(View.GONE);
                            View view = getCurrentFocus();
                            if (view != null) {
                                InputMethodManager inputManager = (InputMethodManager)
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LoginFunc();
                                }
                            }, 2000);
                        }
                    }
                    // Enter is consumed whether validation passed or failed, so no newline or
                    // editor action follows.
                    return true;
                }
                return false;
            }
        });

        // Checked shows the password as plain text; unchecked masks it again.
        checkShowPass.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                edtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        // fetch remote configuration (live chat license, register url, user agent)
        JSONObject jsonResult = null;

        try {
            // get() makes onCreate wait until getUrl finishes; getUrl returns null on any network
            // or JSON failure, so jsonResult is null then too.
            jsonResult = new getUrl().execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        if (jsonResult != null) {
            // getString throws at the first missing key and the rest are skipped: with
            // livechat_license present but register missing, registerUrl and useragent both stay
            // null.
            try {
                liveChatLicense = jsonResult.getString("livechat_license");
                registerUrl = jsonResult.getString("register");
                useragent = jsonResult.getString("user_agent");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Copies the license and user agent into the "external_data" preferences; a null value
        // passed to putString removes that key instead of storing it.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(
                "external_data", MODE_PRIVATE).edit();
        editor.putString("live_chat_license", liveChatLicense);
        editor.putString("user_agent", useragent);
        editor.apply();

        // Forgot password opens the chat window in group "0" with the fetched license and the
        // saved username, not the text currently typed.
        txtForgetPassword.setOnClickListener(view -> {
            final Intent intent = new Intent(activity, ChatWindowActivity.class);
            intent.putExtra("KEY_GROUP_ID", "0");
            intent.putExtra("KEY_LICENCE_NUMBER", liveChatLicense);
            intent.putExtra("KEY_VISITOR_NAME", username);
            intent.putExtra("naga303", "Android App");
            startActivity(intent);
        });

        // Register opens SingleBrowser at the fetched URL, which is null if the config failed.
        txtRegister.setOnClickListener(view -> {
            final Intent intent = new Intent(activity, SingleBrowser.class);
            intent.putExtra("url", registerUrl);
            startActivityForResult(intent, 0);
        });

        // All three route into onClick, which picks the action by view id.
        btnSignIn.setOnClickListener(this);
        checkRememberMe.setOnClickListener(this);
        txtFingerprint.setOnClickListener(this);

        checkShowPass.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                edtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
    }

    /**
     * Returns the stored USERNAME, or "" when none has been written.
     */
    private String getUserName() {
        return PreferenceConnector.readString(this, "USERNAME", "");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs on the main thread through the delayed Handler: it reads both fields, asks Connection
     * for a reply code, and maps that code to an error dialog or to a move into BrowseActivity.
     */
    private void LoginFunc() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The field values are read now, when the delayed call runs, not at the moment of the tap.
        final String userd = edtUserid.getText().toString();
        final String pass = edtPassword.getText().toString();

        loadingLogin.setVisibility(View.VISIBLE);
        txtConnectServer.setVisibility(View.VISIBLE);
        // Connection receives the three MainActivity package values, then the user id and
        // password, then MainActivity.UID, in this order.
        String[] params = {MainActivity.PACKAGENUMBER, MainActivity.PACKAGENAME,
                MainActivity.PACKAGE, userd, pass, MainActivity.UID};

        Connection connection = new Connection();
        String response = null;
        // Exceptions are logged and answered "1", a connection error, so response is never null
        // after the loop.
        while (response == null) {
            // A null return without an exception leads straight to another call, with no delay or
            // retry limit.
            try {
                response = connection.getConfiguration(params);
            } catch (ExecutionException e) {
                e.printStackTrace();
                response = "1";
            } catch (InterruptedException e) {
                e.printStackTrace();
                response = "1";
            }
        }

        Log.d("CONFIGURATION", response);

        // Both branches are identical. Objects.equals needs API 19, and the else branch can use
        // response.equals because response is non-null here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Four codes are errors, each shown in its own dialog after the form is restored: "0"
            // invalid login, "1" connection failure, "3" maintenance, "15" blocked id. Every other
            // reply counts as success; for example "abc" is passed on as the loginprompt extra.
            if (Objects.equals(response, "0")) {
                layoutLogin.setVisibility(View.VISIBLE);
                loadingLogin.setVisibility(View.GONE);
                txtConnectServer.setVisibility(View.GONE);
                loginResponseDialog(getResources().getString(R.string.err_invalid_login));
            } else if (Objects.equals(response, "1")) {
                layoutLogin.setVisibility(View.VISIBLE);
                loadingLogin.setVisibility(View.GONE);
                txtConnectServer.setVisibility(View.GONE);
                loginResponseDialog(getResources().getString(R.string.err_conn_api_login));
            } else if (Objects.equals(response, "3")) {
                layoutLogin.setVisibility(View.VISIBLE);
                loadingLogin.setVisibility(View.GONE);
                txtConnectServer.setVisibility(View.GONE);
                loginResponseDialog(getResources().getString(R.string.err_maintainance_login));
            } else if (Objects.equals(response, "15")) {
                layoutLogin.setVisibility(View.VISIBLE);
                loadingLogin.setVisibility(View.GONE);
                txtConnectServer.setVisibility(View.GONE);
                loginResponseDialog(getResources().getString(R.string.err_blocked_id));
            } else {
                // The extras carry the raw reply and the typed credentials into BrowseActivity.
                final Intent intent = new Intent(LoginActivity.this, BrowseActivity.class);
                intent.putExtra("loginprompt", response);
                intent.putExtra("Username", userd);
                intent.putExtra("Password", pass);
                // Sets RUNNING to "false" before the remember-me handling and before this screen
                // closes.
                LoginAct(userd);

                // With remember-me checked the credentials go through rememberMe; otherwise, with
                // FINGERPRINT_ACTIVE set, only updateRememberPref(false, "", 0) is called, and
                // deleteData runs only when fingerprint is off.
                if (checkRememberMe.isChecked()) {
                    rememberMe(userd, pass);
                } else {
                    boolean fingerprintActive =
                            PreferenceConnector.readBoolean(mContext, "FINGERPRINT_ACTIVE", false);
                    if (fingerprintActive) {
                        secureHelper.updateRememberPref(false, "", 0);
                    } else {
                        secureHelper.deleteData();
                    }
                }

                // The login screen finishes, BrowseActivity starts with its extras, and
                // overridePendingTransition(0, 0) turns off the switch animation.
                finish();
                startActivityForResult(intent, 0);
                overridePendingTransition(0, 0);
            }
        } else {
            if (response.equals("0")) {
                layoutLogin.setVisibility(View.VISIBLE);
                loadingLogin.setVisibility(View.GONE);
                txtConnectServer.setVisibility(View.GONE);
                loginResponseDialog(getResources().getString(R.string.err_invalid_login));
            } else if (response.equals("1")) {
                layoutLogin.setVisibility(View.VISIBLE);
                loadingLogin.setVisibility(View.GONE);
                txtConnectServer.setVisibility(View.GONE);
                loginResponseDialog(getResources().getString(R.string.err_conn_api_login));
            } else if (response.equals("3")) {
                layoutLogin.setVisibility(View.VISIBLE);
                loadingLogin.setVisibility(View.GONE);
                txtConnectServer.setVisibility(View.GONE);
                loginResponseDialog(getResources().getString(R.string.err_maintainance_login));
            } else if (response.equals("15")) {
                layoutLogin.setVisibility(View.VISIBLE);
                loadingLogin.setVisibility(View.GONE);
                txtConnectServer.setVisibility(View.GONE);
                loginResponseDialog(getResources().getString(R.string.err_blocked_id));
            } else {
                final Intent intent = new Intent(LoginActivity.this, BrowseActivity.class);
                intent.putExtra("loginprompt", response);
                intent.putExtra("Username", userd);
                intent.putExtra("Password", pass);
                LoginAct(userd);

                if (checkRememberMe.isChecked()) {
                    rememberMe(userd, pass);
                } else {
                    boolean fingerprintActive =
                            PreferenceConnector.readBoolean(mContext, "FINGERPRINT_ACTIVE", false);
                    if (fingerprintActive) {
                        secureHelper.updateRememberPref(false, "", 0);
                    } else {
                        secureHelper.deleteData();
                    }
                }

                finish();
                startActivityForResult(intent, 0);
                overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Shows the message in upper case in a dialog that back or an outside tap can't dismiss, only
     * its OK button.
     */
    private void loginResponseDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(message.toUpperCase())
                .setCancelable(false)
                .setPositiveButton(
                        "OK",
                        (dialog, which) -> dialog.cancel()
                );

        alertDialogBuilder.create().show();
    }

    /**
     * Writes RUNNING = "false" into the preferences file named "true", the same write
     * onBackPressed makes.
     */
    private void LoginAct(String userd) {
        final SharedPreferences pref = getSharedPreferences("true", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("RUNNING", "false");

        editor.apply();

    }

    private void UpdateLogix(String userd) {
        PreferenceConnector.writeString(this, "USERNAME", userd);
        username = getUserName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Objects.equals(username, "0")) {
                username = "";
            } else {
                edtPassword.setText("");
                edtPassword.requestFocus();
            }
        } else {
            if (username.equals("0")) {
                username = "";
            } else {
                edtPassword.setText("");
                edtPassword.requestFocus();
            }
        }


        edtUserid.setText(username);

    }

    /**
     * Back marks RUNNING as "false", closes this screen, then ends the whole app process instead
     * of returning to an earlier screen.
     */
    @Override
    public void onBackPressed()
    {
        final SharedPreferences pref = getSharedPreferences("true", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("RUNNING", "false");

        editor.apply();
        finish();
        Process.killProcess(Process.myPid());
    }

    /**
     * Static, so the task holds no reference to the activity; onCreate runs it once and waits for
     * its result.
     */
    private static class getUrl extends AsyncTask<String, String, JSONObject> {

        @Override
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        protected JSONObject doInBackground(String... strings) {
            JSONObject json = null;
            // Each run builds a new OkHttpClient and makes one GET to the fixed config endpoint.
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url("https://api.cloud.example/auth/endpoint_url.php?id=12")
                    .build();

            // try-with-resources closes the response; an IO error or a body that isn't a JSON
            // object is logged and null is returned.
            try (Response response = client.newCall(request).execute()) {
                json = new JSONObject(response.body().string());
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        @Override
        public void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Syncs the checkbox with REMEMBER_ME: when the key was never written the box is cleared and
     * the remember pref reset, otherwise the box shows the stored value. The key itself is written
     * by the checkbox click in onClick.
     */
    public void validateRememberMe() {
        if (!PreferenceConnector.isKeyAvailable(this, "REMEMBER_ME")) {
            checkRememberMe.setChecked(false);
            secureHelper.updateRememberPref(false, "", 0);
        } else if (PreferenceConnector.isKeyAvailable(this, "REMEMBER_ME")) {
            boolean remember = PreferenceConnector.readBoolean(this, "REMEMBER_ME", false);
            checkRememberMe.setChecked(remember);
        }
    }

    /**
     * The value 7 goes to getDueDate and is also stored with the pref. With no due date saved,
     * this sets one and stores the credentials. With a due date and a different user than
     * USERNAME, it wipes the data and stores again. For the same user, the password is stored
     * again, so a changed one replaces the old.
     */
    private void rememberMe(String userd, String pass) {
        int days = 7;
        String rememberDueDate = PreferenceConnector.readString(this, "REMEMBER_DUE_DATE", "");
        // The due date is set only in the first-time branch or when the user changes, so repeat
        // logins by the same user keep the existing date.
        if("".equals(rememberDueDate)) {
            secureHelper.updateRememberPref(true, secureHelper.getDueDate(days), days);
            secureHelper.secureCredentials(pass, userd);
        } else {
            // The typed id is compared with USERNAME as stored before this login; an id that
            // differs only in letter case counts as a different user.
            if(!userd.equals(PreferenceConnector.readString(mContext, "USERNAME", ""))) {
                secureHelper.deleteData();

                secureHelper.updateRememberPref(true, secureHelper.getDueDate(days), days);
            }
            secureHelper.secureCredentials(pass, userd);
        }
    }

    /**
     * The warning is suppressed because the switch uses R.id values as case labels.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Same empty-field checks, UI swap and delayed LoginFunc as the Enter handler on the
            // password field.
            case R.id.btn_sign_in:
                View focusedView = getCurrentFocus();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (Objects.equals(edtUserid.getText().toString(), "")) {
                        loginResponseDialog(
                                getResources().getString(R.string.err_username_empty)
                        );
                    } else if (Objects.equals(edtPassword.getText().toString(), "")) {
                        loginResponseDialog(
                                getResources().getString(R.string.err_password_empty)
                        );
                    } else {
                        loadingLogin.setVisibility(View.VISIBLE);
                        txtConnectServer.setVisibility(View.VISIBLE);
                        layoutLogin.setVisibility(View.GONE);
                        if (focusedView != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService
                                    (Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LoginFunc();
                            }
                        }, 2000);
                    }
                } else {
                    if (edtUserid.getText().toString().equals("")) {
                        loginResponseDialog(
                                getResources().getString(R.string.err_username_empty)
                        );
                    } else if (edtPassword.getText().toString().equals("")) {
                        loginResponseDialog(
                                getResources().getString(R.string.err_password_empty)
                        );
                    } else {
                        loadingLogin.setVisibility(View.VISIBLE);
                        txtConnectServer.setVisibility(View.VISIBLE);
                        layoutLogin.setVisibility(View.GONE);
                        if (focusedView != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService
                                    (Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LoginFunc();
                            }
                        }, 2000);
                    }
                }

                break;
            // The choice is saved as soon as the box is clicked, before any login, so
            // validateRememberMe shows it on the next start even if that login fails.
            case R.id.checkbox_remember_me:
                boolean rememberMeVal = checkRememberMe.isChecked();
                PreferenceConnector.writeBoolean(mContext, "REMEMBER_ME", rememberMeVal);

                break;
            // Fingerprint login needs the typed id to equal the stored USERNAME and
            // FINGERPRINT_ACTIVE to be true; for example, stored "abc" with "abd" typed shows the
            // first toast, and a match with the flag off shows the second.
            case R.id.txt_login_fingerprint:
                boolean fingerprintActive =
                        PreferenceConnector.readBoolean(mContext, "FINGERPRINT_ACTIVE", false);

                if(!edtUserid.getText().toString().equals(
                        PreferenceConnector.readString(mContext, "USERNAME", ""))
                ) {
                    Toast.makeText(mContext,
                            "Please login and activate fingerprint feature from account settings first",
                            Toast.LENGTH_SHORT
                    ).show();
                } else {
                    if (!fingerprintActive) {
                        Toast.makeText(mContext,
                                "Please activate fingerprint feature from account settings",
                                Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        Intent i = new Intent(this, FingerPrintActivity.class);
                        startActivity(i);
                    }
                }

            default:
                break;
        }
    }

    @Override
    public void onFingerprintStatus(boolean b, int i, @Nullable CharSequence charSequence) {

    }

    @Override
    public void onFingerprintListening(boolean b, long l) {

    }
}
