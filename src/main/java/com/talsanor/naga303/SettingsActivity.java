/*
 * Settings screen that places its layout inside the content frame of the base activity and routes
 * taps to the settings sub-screens. onCreate inflates the layout into the frame, sets the header
 * title and registers this activity as the click listener for the back icon and the four setting
 * rows. onClick opens the matching screen or closes this one, then passes every click on to the
 * base class. onResume refreshes the bottom navigation menu before the base class resumes.
 */
package com.talsanor.naga303;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.talsanor.naga303.setting.SettingAccActivity;
import com.talsanor.naga303.setting.SettingCustomizeActivity;
import com.talsanor.naga303.setting.SettingNotifActivity;

public class SettingsActivity extends BaseActivity implements View.OnClickListener{

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // The context and the stored "ACTIVITY" name are set before super.onCreate runs.
        this.setContext(this);
        this.updateSharedPref("ACTIVITY", this.getClass().getSimpleName());
        super.onCreate(savedInstanceState);
        // The frame_content view is not inflated in this class, so it must already exist once
        // super.onCreate returns. The settings layout is added to that frame as a child.
        FrameLayout frameLayout = findViewById(R.id.frame_content);
        getLayoutInflater().inflate(R.layout.activity_settings,frameLayout);

        ConstraintLayout layoutRowAcc = findViewById(R.id.layout_row_account);
        ConstraintLayout layoutRowSecurity = findViewById(R.id.layout_row_security);
        ConstraintLayout layoutRowNotification = findViewById(R.id.layout_row_notification);
        ConstraintLayout layoutRowCustomize = findViewById(R.id.layout_row_customize);
        TextView textView = findViewById(R.id.txt_header_title);
        ImageView imageView = findViewById(R.id.img_back);

        textView.setText(getString(R.string.header_settings));
        imageView.setOnClickListener(this);
        layoutRowAcc.setOnClickListener(this);
        layoutRowSecurity.setOnClickListener(this);
        layoutRowNotification.setOnClickListener(this);
        layoutRowCustomize.setOnClickListener(this);
    }

    /**
     * Overridden as a no-op, so a logout call from the base class does nothing on this screen.
     */
    @Override
    public void logout() {
        //do nothing
    }

    /**
     * Overridden as a no-op, so this screen has no web view to refresh.
     */
    @Override
    public void updateWebview() {
        //do nothing
    }

    @Override
    public void onClick(View view) {
        // Each case opens one settings screen. The back icon finishes this activity and returns to
        // the previous screen.
        switch (view.getId()){
            case R.id.img_back:
                finish();
                break;
            case R.id.layout_row_account:
                startActivity(new Intent(this, SettingAccActivity.class));
                break;
            case R.id.layout_row_security:
                startActivity(new Intent(this, SettingAccActivity.class));
                break;
            case R.id.layout_row_notification:
                startActivity(new Intent(this, SettingNotifActivity.class));
                break;
            case R.id.layout_row_customize:
                startActivity(new Intent(this, SettingCustomizeActivity.class));
                break;
            default:
                break;
        }
        // Runs for every click, including those handled above, so the base class still receives
        // clicks on its own views.
        super.onClick(view);
    }

    @Override
    protected void onResume() {
        // The bottom navigation menu is set on every resume, before super.onResume, so it is
        // current each time this screen comes back to the front.
        super.setBottomNaviMenu();
        super.onResume();
    }
}
