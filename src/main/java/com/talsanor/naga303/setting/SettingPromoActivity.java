/*
 * Shows one switch bound to the FILTER_PROMO boolean preference, which defaults to false, plus a
 * back icon that finishes the screen.
 */
package com.talsanor.naga303.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talsanor.naga303.BaseActivity;
import com.talsanor.naga303.R;
import com.talsanor.naga303.utils.PreferenceConnector;

public class SettingPromoActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContext(this);
        updateSharedPref("ACTIVITY", getClass().getSimpleName());
        super.onCreate(savedInstanceState);

        FrameLayout mainContainer = findViewById(R.id.frame_content);
        getLayoutInflater().inflate(R.layout.activity_settings_notif_promo,mainContainer);

        TextView txtHeaderTitle = findViewById(R.id.txt_header_title);
        Switch swtchFilterPromo = findViewById(R.id.swtch_promo);
        ImageView imgBack = findViewById(R.id.img_back);

        swtchFilterPromo.setChecked(PreferenceConnector.readBoolean(mContext, "FILTER_PROMO", false));

        // The stored value is applied before this listener is attached, so the initial setChecked
        // writes nothing back. After that, each change, by tap or by code, is saved at once.
        swtchFilterPromo.setOnCheckedChangeListener((view, isChecked) -> PreferenceConnector.writeBoolean(mContext, "FILTER_PROMO", isChecked));
        imgBack.setOnClickListener(btnBackOnClickListener);
        txtHeaderTitle.setText(getString(R.string.header_promo_message));
    }

    /**
     * A field initializer, so the listener already exists when onCreate assigns it to the back
     * icon.
     */
    private View.OnClickListener btnBackOnClickListener = view -> finish();

    @Override
    protected void onResume() {
        // Bottom navigation is set up again before the base onResume.
        super.setBottomNaviMenu();
        super.onResume();
    }

    @Override
    public void updateWebview() {

    }

    @Override
    public void logout() {

    }
}
