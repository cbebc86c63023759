package com.talsanor.naga303.setting;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.talsanor.naga303.BaseActivity;
import com.talsanor.naga303.Connection;
import com.talsanor.naga303.MainActivity;
import com.talsanor.naga303.R;
import com.talsanor.naga303.utils.PreferenceConnector;
import com.talsanor.naga303.utils.SecureHelper;
import com.pro100svitlo.fingerprintAuthHelper.FahListener;
import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * Account settings screen for the remember-password switch and fingerprint login. Both flows
 * confirm the password with the server before SecureHelper stores credentials. They read their
 * state from the REMEMBER_ME and FINGERPRINT_ACTIVE preferences.
 */
public class SettingAccActivity extends BaseActivity implements View.OnClickListener, FahListener {
    private Switch swtchRememberPass;
    private Button btnSetFingerprint;
    private View rootView;
    private FingerprintAuthHelper mFah;
    /**
     * Holds the dialog shown last. The Cancel, Submit and Back handlers close it through this
     * field, which create() assigns before show().
     */
    private AlertDialog alertDialog = null;
    private SecureHelper secureHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContext(this);
        updateSharedPref("ACTIVITY", getClass().getSimpleName());
        // initialize content view
        super.onCreate(savedInstanceState);

        // There is no setContentView here. frame_content must already exist after super.onCreate,
        // so every findViewById follows that call.
        FrameLayout contentFrameLayout = findViewById(R.id.frame_content);
        getLayoutInflater().inflate(R.layout.activity_settings_acc, contentFrameLayout);
        // First child of the content view, used as the snackbar anchor for messages outside a
        // dialog.
        rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        // initialize all reference of widgets
        ConstraintLayout layoutRowFingerprint = findViewById(R.id.layout_row_fingerprint);
        TextView txtTitle = findViewById(R.id.txt_header_title);
        TextView txtRemovePass = findViewById(R.id.txt_delete_password);
        btnSetFingerprint = findViewById(R.id.btn_set_fingerprint);
        TextView txtDelInitFingerprint = findViewById(R.id.txt_delete_fingerprint);
        ImageView imgBack = findViewById(R.id.img_back);
        swtchRememberPass = findViewById(R.id.swtch_remember_pass);
        //Initialize secure helper
        secureHelper = new SecureHelper(mContext);

        //Check fingerprint status compatibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mFah == null) {
                mFah = new FingerprintAuthHelper.Builder(mContext, this).build();
                if (!mFah.isHardwareEnable()) {
                    layoutRowFingerprint.setVisibility(View.GONE);
                }
            } else {
                responseErrSnack(rootView, R.string.fingerprint_err_no_fingerprint_hardware);
            }
        }

        // bind onClickListener for all widgets
        imgBack.setOnClickListener(this);

        swtchRememberPass.setOnClickListener(this);
        txtRemovePass.setOnClickListener(this);
        btnSetFingerprint.setOnClickListener(this);
        if (txtDelInitFingerprint != null) {
            txtDelInitFingerprint.setOnClickListener(this);
        }

        //Initialize strings
        String deletePass = getString(R.string.settings_acc_delete_pass);
        String deleteFingerprint = getString(R.string.settings_acc_delete_fingerprint);

        //Initialize dynamic strings
        txtTitle.setText(getString(R.string.header_account));
        // fromHtml so markup in the string resources is rendered.
        txtRemovePass.setText(Html.fromHtml(deletePass));
        txtDelInitFingerprint.setText(Html.fromHtml(deleteFingerprint));

        //Control password button status
        if (isRememberMe()) {
            // The switch starts unchecked when REMEMBER_ME was never written.
            swtchRememberPass.setChecked(true);
        }

        //Control fingerprint button status
        if (isFingerprint()) {
            // While fingerprint login is active, the set button stays grey and unclickable until
            // fingerprint is removed.
            btnSetFingerprint.setClickable(false);
            btnSetFingerprint.setBackground(getResources().getDrawable(R.drawable.corner_rounded_gray));
        }
    }

    //Get RememberMe from shared pref
    private boolean isRememberMe() {
        return PreferenceConnector.readBoolean(mContext, "REMEMBER_ME", false);
    }

    //Get boolean Fingerprinting status
    private boolean isFingerprint() {
        return PreferenceConnector.readBoolean(mContext, "FINGERPRINT_ACTIVE", false);
    }

    //Show remember password authentication
    private void showRememberDialog() {
        //Initialize AlertDialog instance
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

        // Asks for the password before remember-me is enabled. The switch is already checked when
        // this opens, so Cancel and Back uncheck it again. Success stores the credentials with a
        // 7-day due date.
        String dialogTitle = getResources().getString(R.string.dialog_title);
        final EditText pass;

        dialogBuilder.setTitle(dialogTitle);

        //Initialize fields in dialog
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_pass_input, null);
        pass = dialogView.findViewById(R.id.edit_password);
        dialogBuilder.setView(dialogView);

        //Initialize buttons transaction
        Button mCancel = dialogView.findViewById(R.id.btn_cancel);
        mCancel.setOnClickListener(v -> {
            swtchRememberPass.setChecked(false);
            alertDialog.cancel();
        });

        Button mSubmit = dialogView.findViewById(R.id.btn_submit);
        mSubmit.setOnClickListener(v -> {
            //Create variables
            String username = PreferenceConnector.readString(mContext, "USERNAME", "");
            // An empty password keeps the dialog open with an error. A rejected password keeps it
            // open with LoginFunc's message.
            String password = pass.getText().toString();

            //Validate Fields
            if(!"".equals(password)){
                //Validate Login to server
                if(LoginFunc(dialogView,password)){
                    rememberMe(username, password, 7);
                    responseSnack(rootView, R.string.dialog_success);
                    alertDialog.cancel();
                }
            } else {
                responseErrSnack(dialogView, R.string.err_password_empty);
            }
        });
        // Returning false leaves the key event unconsumed, so default Back handling still runs
        // after the switch is reset.
        dialogBuilder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                swtchRememberPass.setChecked(false);
                alertDialog.cancel();
            }
            return false;
        });
        //Create alert dialog object via builder
        alertDialog = dialogBuilder.create();

        //To prevent cancel from touch outside
        alertDialog.setCanceledOnTouchOutside(false);
        //Show the dialog
        alertDialog.show();
    }

    //Show fingerprint authentication
    private void showFingerprintDialog() {
        //Initialize AlertDialog instance
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

        // Used only when remember-me is off, so nothing is stored yet. The verified password is
        // saved so fingerprint login has credentials to use. onClick greyed the set button before
        // opening this, so Cancel and Back restore it.
        String dialogTitle = getResources().getString(R.string.dialog_title);
        final EditText pass;

        dialogBuilder.setTitle(dialogTitle);

        //Initialize fields in dialog
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_pass_input, null);
        pass = dialogView.findViewById(R.id.edit_password);
        dialogBuilder.setView(dialogView);

        //Initialize buttons transaction
        Button mCancel = dialogView.findViewById(R.id.btn_cancel);
        mCancel.setOnClickListener(v -> {
            btnSetFingerprint.setClickable(true);
            btnSetFingerprint.setBackground(getResources().getDrawable(R.drawable.corner_rounded_base));
            alertDialog.cancel();
        });

        Button mSubmit = dialogView.findViewById(R.id.btn_submit);
        mSubmit.setOnClickListener(v -> {
            //Create variables
            String username = PreferenceConnector.readString(mContext, "USERNAME", "");
            String password = pass.getText().toString();

            //Validate Fields
            if(!"".equals(password)){
                //Validate Login to server
                if(LoginFunc(dialogView,password)){
                    //Add username and password, for fingerprint authentication
                    secureHelper.secureCredentials(password, username);
                    //Add boolean value finge print status
                    PreferenceConnector.writeBoolean(mContext, "FINGERPRINT_ACTIVE", true);
                    // FINGERPRINT_ACTIVE is written only after the server accepted the password
                    // and the credentials were saved.
                    responseSnack(rootView, R.string.settings_acc_succ_set_fingerprint);
                    //Close the dialog
                    alertDialog.cancel();
                }
            } else {
                responseErrSnack(dialogView, R.string.err_password_empty);
            }
        });
        dialogBuilder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                btnSetFingerprint.setClickable(true);
                btnSetFingerprint.setBackground(getResources().getDrawable(R.drawable.corner_rounded_base));
                alertDialog.cancel();
            }
            return false;
        });
        //Create alert dialog object via builder
        alertDialog = dialogBuilder.create();

        //To prevent cancel from touch outside
        alertDialog.setCanceledOnTouchOutside(false);
        //Show the dialog
        alertDialog.show();
    }

    //Show fingerprint warning
    private void showFingerprintWarn() {
        //Initialize AlertDialog instance
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

        //Initialize fields in dialog
        LayoutInflater inflater = getLayoutInflater();
        // Shown when no fingerprint is enrolled. Setting opens the system security settings to
        // enrol one; Cancel and Back re-enable the set button.
        View dialogView = inflater.inflate(R.layout.dialog_fingerprint_warn, null);
        dialogBuilder.setView(dialogView);

        //Initialize buttons transaction
        Button mCancel = dialogView.findViewById(R.id.btn_cancel);
        mCancel.setOnClickListener(v -> {
            btnSetFingerprint.setClickable(true);
            btnSetFingerprint.setBackground(getResources().getDrawable(R.drawable.corner_rounded_base));
            alertDialog.cancel();
        });

        Button mSetting = dialogView.findViewById(R.id.btn_setting);
        // mFah is dereferenced here. This dialog opens only from the onClick branch where mFah is
        // non-null.
        mSetting.setOnClickListener(v -> {
            //Close dialog
            alertDialog.cancel();
            //Open security settings
            mFah.openSecuritySettings();
        });

        dialogBuilder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                btnSetFingerprint.setClickable(true);
                btnSetFingerprint.setBackground(getResources().getDrawable(R.drawable.corner_rounded_base));
                alertDialog.cancel();
            }
            return false;
        });

        //Create alert dialog object via builder
        alertDialog = dialogBuilder.create();

        //To prevent cancel from touch outside
        alertDialog.setCanceledOnTouchOutside(false);
        //Show the dialog
        alertDialog.show();
    }

    //Call a method to turn on remember user and pass to true and save to shared preference
    private void rememberMe(String username, String pass, int days) {
        // Acts only when no due date is stored yet. If REMEMBER_DUE_DATE is already set, neither
        // the date nor the credentials are rewritten. days goes to both getDueDate and
        // updateRememberPref.
        if("".equals(PreferenceConnector.readString(this, "REMEMBER_DUE_DATE", ""))){
            //Add Remember Due Date preference
            String dueDate = secureHelper.getDueDate(days);
            secureHelper.updateRememberPref(true, dueDate, days);

            //Add username and password to secure storage
            secureHelper.secureCredentials(pass, username);
        }
    }

    //Call login function to server and validate the password of the saved username
    private boolean LoginFunc(View view, String pass) {
        //call connection function
        String username = PreferenceConnector.readString(mContext, "USERNAME", "");
        // Positional request for getConfiguration. Keep this order: package number, package name,
        // package, username, password, UID.
        String[] params = {MainActivity.PACKAGENUMBER, MainActivity.PACKAGENAME, MainActivity.PACKAGE, username, pass, MainActivity.UID};
        Connection connection = new Connection();
        String response = null;
        // Blocks the click handler until getConfiguration returns. An ExecutionException or
        // InterruptedException is logged and answered "0", as a network failure is.
        while (response == null) {
            try {
                response = connection.getConfiguration(params);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                response = "0";
            }
        }
        Log.d("CONFIGURATION", response);
        //action based on login status
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // "0" means the login was refused and "3" means maintenance; any other response counts
            // as success. Objects.equals exists from API 19; below that plain equals is used, and
            // that branch shows no toast.
            if (Objects.equals(response, "0")) {
                responseErrSnack(view, R.string.err_invalid_login);
                return false;
            } else if (Objects.equals(response, "3")) {
                responseErrSnack(view, R.string.err_maintainance_login);
                Toast.makeText(mContext, "ARENAJAYA SEDANG MAINTENANCE MOHON DICOBA SESAAT LAGI", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                overridePendingTransition(0, 0);
                return true;
            }
        } else {
            if (response.equals("0")) {
                responseErrSnack(view, R.string.err_invalid_login);
                return false;
            } else if (response.equals("3")) {
                responseErrSnack(view, R.string.err_maintainance_login);
                return false;
            } else {
                overridePendingTransition(0, 0);
                return true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //Enable fingerprint login, asking for the password when needed
            case R.id.btn_set_fingerprint:
                if (mFah != null) {
                    // With remember-me off there are no stored credentials, so the password dialog
                    // collects them. With it on, the stored ones are reused and only the flag is
                    // set.
                    if (mFah.isFingerprintEnrolled()) {//if user have registered/ at least one fingerprint (check user fingerprint)
                        if (!isRememberMe()) {
                            showFingerprintDialog();
                            // Made unclickable while the dialog is open. The dialog's Cancel and
                            // Back restore it; on success it stays grey.
                            btnSetFingerprint.setClickable(false);
                            btnSetFingerprint.setBackground(getResources().getDrawable(R.drawable.corner_rounded_gray));
                        } else {
                            //Enabling Fingerprint Status
                            PreferenceConnector.writeBoolean(mContext, "FINGERPRINT_ACTIVE", true);
                            responseSnack(rootView, R.string.settings_acc_succ_set_fingerprint);
                            //Disble fingerprint action and button
                            btnSetFingerprint.setClickable(false);
                            btnSetFingerprint.setBackground(getResources().getDrawable(R.drawable.corner_rounded_gray));
                        }
                    } else {//if user don't have any registered fingerprint
                        showFingerprintWarn();
                    }
                } else {
                    responseErrSnack(rootView, R.string.fingerprint_err_no_fingerprint_hardware);
                }
                break;

            case R.id.img_back:
                finish();
                break;

            //Open and close dialog and change pref and cipher
            case R.id.swtch_remember_pass:
                Switch swtchView = (Switch) v;
                // The click arrives after the switch toggled, so isChecked is the new state. With
                // fingerprint active the credentials already exist, so only a new 7-day due date
                // is set. Unchecking is refused and the switch is forced back on; the
                // delete-password text is the way to turn it off.
                if (swtchView.isChecked() && !isFingerprint()) {
                    //ask for the password
                    showRememberDialog();
                } else if (swtchView.isChecked() && isFingerprint()) {
                    //set due date for 7 days
                    String dueDate = secureHelper.getDueDate(7);
                    secureHelper.updateRememberPref(true, dueDate, 7);
                    responseSnack(rootView, R.string.dialog_success);
                } else {
                    swtchView.setChecked(true);
                    responseErrSnack(rootView, R.string.settings_acc_err_delete_pass);
                }
                break;

            //Delete saved password based on fingerprint status
            case R.id.txt_delete_password:
                // Without fingerprint, the stored credentials are deleted. With fingerprint they
                // stay for fingerprint login, and only the remember pref is reset to off, an empty
                // date and 0 days.
                if (!isFingerprint()) {
                    secureHelper.deleteData();
                } else {
                    secureHelper.updateRememberPref(false, "", 0);
                }
                swtchRememberPass.setChecked(false);
                responseSnack(rootView, R.string.settings_acc_succ_delete_pass);
                break;

            case R.id.txt_delete_fingerprint:
                if (mFah != null) {
                    // Without hardware, or when canListen(false) is false, the click does nothing
                    // and shows no message.
                    if (mFah.isHardwareEnable() && mFah.canListen(false)) {
                        // Credentials are kept while remember-me still uses them.
                        if (!isRememberMe()) {
                            secureHelper.deleteData();
                        }
                        //Disabling Fingerprint Status
                        PreferenceConnector.writeBoolean(mContext, "FINGERPRINT_ACTIVE", false);
                        responseSnack(rootView, R.string.settings_acc_succ_delete_fingerprint);
                        //Enable fingerprint action and button
                        btnSetFingerprint.setClickable(true);
                        btnSetFingerprint.setBackground(getResources().getDrawable(R.drawable.corner_rounded_base));
                    }
                } else {
                    responseErrSnack(rootView, R.string.fingerprint_err_no_fingerprint_hardware);
                }
                break;
        }
        // Base handling runs for every click, after the cases above.
        super.onClick(v);
    }

    @Override
    public void onFingerprintStatus(boolean success, int i, @androidx.annotation.Nullable CharSequence message) {

    }

    @Override
    public void onFingerprintListening(boolean listening, long millisLeft) {
    }

    @Override
    protected void onResume() {
        super.setBottomNaviMenu();
        super.onResume();
    }

    @Override
    public void logout() {

    }

    @Override
    public void updateWebview() {

    }
}
