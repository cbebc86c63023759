/*
 * Shows the notification screen inside BaseActivity's frame: it inflates its layout into
 * frame_content, sets the header title, and builds a three-tab pager of predict, result and promo
 * fragments. setupViewPager must fill the adapter before tabLayout.setupWithViewPager creates the
 * tabs, and setTabCustomView runs last to give each tab the adapter's custom view. logout and
 * updateWebview are overridden with empty bodies.
 */
package com.talsanor.naga303;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.talsanor.naga303.adapter.ViewPagerAdapter;
import com.talsanor.naga303.fragment.NotifPredictFragment;
import com.talsanor.naga303.fragment.NotifPromoFragment;
import com.talsanor.naga303.fragment.NotifResultFragment;
import com.google.android.material.tabs.TabLayout;

public class NotifActivity extends BaseActivity implements View.OnClickListener {
    private TabLayout tabLayout;
    private ViewPagerAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The context and the ACTIVITY preference are set before super.onCreate and the preference
        // again after it, so the last value written is this class's simple name.
        setContext(this);
        updateSharedPref("ACTIVITY", getClass().getSimpleName());

        super.onCreate(savedInstanceState);
        updateSharedPref("ACTIVITY", getClass().getSimpleName());

        // activity_notif goes into the frame_content container, so its views join the window and
        // are found by the lookups below.
        FrameLayout frameLayout = findViewById(R.id.frame_content);
        getLayoutInflater().inflate(R.layout.activity_notif, frameLayout);

        TextView txtHeaderTitle = findViewById(R.id.txt_header_title);
        ImageView imgBack = findViewById(R.id.img_back);
        ViewPager viewPager = findViewById(R.id.viewpager);

        tabLayout = findViewById(R.id.layout_tabs);

        txtHeaderTitle.setText(getString(R.string.header_notification));

        NotifActivity activity = this;
        imgBack.setOnClickListener(v -> activity.finish());

        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        setTabCustomView();
    }

    /**
     * Tab i gets adapter.getTabView(i); this relies on the tabs already existing from
     * setupWithViewPager.
     */
    private void setTabCustomView() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(adapter.getTabView(i));
        }
    }

    /**
     * Fragment order sets tab order: predict at 0, result at 1, promo at 2.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), this);
        adapter.addFragment(new NotifPredictFragment(), getString(R.string.notif_tab_predict));
        adapter.addFragment(new NotifResultFragment(), getString(R.string.notif_tab_result));
        adapter.addFragment(new NotifPromoFragment(), getString(R.string.notif_tab_promo));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void logout() {
        //DO NOTHING
    }

    @Override
    public void updateWebview() {
        //DO NOTHING
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            default:
                break;
        }

        // The back image is handled here, then every click is passed on to BaseActivity.onClick.
        super.onClick(v);
    }

    @Override
    protected void onResume() {
        super.setBottomNaviMenu();
        super.onResume();
    }
}
