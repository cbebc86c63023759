/*
 * Shows the notification settings menu inside the base screen's frame_content container, with
 * three rows that each open a separate settings screen for predictions, results or promotions. The
 * activity itself is the click listener for the rows and the back icon, and it passes every click
 * on to BaseActivity afterwards.
 */
package com.talsanor.naga303.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.talsanor.naga303.BaseActivity;
import com.talsanor.naga303.R;

public class SettingNotifActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The context and the ACTIVITY entry are set before super.onCreate runs. frame_content is
        // looked up only after it, since this class sets no content view of its own.
        setContext(this);
        updateSharedPref("ACTIVITY", getClass().getSimpleName());
        super.onCreate(savedInstanceState);

        FrameLayout mainContainer = findViewById(R.id.frame_content);
        getLayoutInflater().inflate(R.layout.activity_settings_notif,mainContainer);

        ConstraintLayout layoutRowPredict = findViewById(R.id.layout_row_predict);
        ConstraintLayout layoutRowResult = findViewById(R.id.layout_row_result);
        ConstraintLayout layoutRowPromo = findViewById(R.id.layout_row_promo);

        TextView txtHeaderTitle = findViewById(R.id.txt_header_title);
        ImageView imgBack = findViewById(R.id.img_back);

        txtHeaderTitle.setText(getString(R.string.header_notification));
        imgBack.setOnClickListener(this);
        layoutRowPredict.setOnClickListener(this);
        layoutRowResult.setOnClickListener(this);
        layoutRowPromo.setOnClickListener(this);
    }

    @Override
    public void updateWebview() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void onClick(View view) {
        // Each row starts its screen on top of this one, so going back from there returns here.
        // The back icon finishes this screen instead.
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.layout_row_predict:
                startActivity(new Intent(this,SettingPredictActivity.class));
                break;
            case R.id.layout_row_result:
                startActivity(new Intent(this,SettingResultActivity.class));
                break;
            case R.id.layout_row_promo:
                startActivity(new Intent(this,SettingPromoActivity.class));
                break;
        }
        // Every click, whether a case above matched or not, is also handed to BaseActivity.
        super.onClick(view);
    }

    @Override
    protected void onResume() {
        // Bottom navigation is set up again on each resume, before the base onResume.
        super.setBottomNaviMenu();
        super.onResume();
    }
}
