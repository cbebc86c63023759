/*
 * Pager adapter for three tabs: prediction, result and promotion. Fragments and their page titles
 * are added in pairs through addFragment, and the pager reads them by position. getTabView builds
 * a custom tab view with an icon and an enum title from fixed arrays indexed by the same position.
 * It adds a badge showing how many unread notifications of the tab's types the stored user has.
 * The badge count is read from NotificationDataSource each time a tab view is built.
 */
package com.talsanor.naga303.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.talsanor.naga303.R;
import com.talsanor.naga303.enumCol.NotificationType;
import com.talsanor.naga303.enumCol.ViewPagerTitle;
import com.talsanor.naga303.storage.notification.NotificationDataSource;
import com.talsanor.naga303.utils.PreferenceConnector;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom View Pager Adapter
 */

public class ViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept in step with fragmentListTitle by addFragment, so index i in both lists refers to the
     * same page.
     */
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> fragmentListTitle = new ArrayList<>();
    private final Context context;

    /**
     * Indexed by tab position together with tabTitles. The positions passed to getTabView must be
     * 0 to 2, and the fragments must be added in the same order.
     */
    private final int tabIcon[] = {
            R.drawable.ic_prediksi,
            R.drawable.ic_keluaran,
            R.drawable.ic_promopesan
    };

    private final ViewPagerTitle tabTitles[] = {
            ViewPagerTitle.PREDICTION,
            ViewPagerTitle.RESULT,
            ViewPagerTitle.PROMOTION
    };

    public ViewPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    public void addFragment(Fragment fragment, String title) {
        // Adding both in one call keeps the fragment and title lists the same length.
        fragmentList.add(fragment);
        fragmentListTitle.add(title);
    }

    public View getTabView(int position) {

        List<String> notifTypeList = new ArrayList<>();
        View view = LayoutInflater.from(context).inflate(R.layout.tab_custom, null);

        ImageView tabImage = view.findViewById(R.id.img_tab);
        TextView tabTitle = view.findViewById(R.id.txt_tab_title);
        TextView txtBadge = view.findViewById(R.id.txt_badge);

        // The icon and text come from the fixed arrays, not from the titles given to addFragment.
        tabImage.setImageResource(tabIcon[position]);
        tabTitle.setText(tabTitles[position].toString());

        switch(tabTitles[position]) {
            case PREDICTION:
                notifTypeList.add(NotificationType.PREDICTION.toString());
                displayNotifCount(txtBadge, notifTypeList);
                break;
            case RESULT:
                notifTypeList.add(NotificationType.RESULT.toString());
                displayNotifCount(txtBadge, notifTypeList);
                break;
            // The promotion tab counts three notification types together: PROMOTION, BONUS and
            // INFO.
            case PROMOTION:
                notifTypeList.add(NotificationType.PROMOTION.toString());
                notifTypeList.add(NotificationType.BONUS.toString());
                notifTypeList.add(NotificationType.INFO.toString());
                displayNotifCount(txtBadge, notifTypeList);
                break;
            default:
                break;
        }

        return view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The page title is the string passed to addFragment for this position.
        return fragmentListTitle.get(position);
    }

    /**
     * A data source is opened and closed on every call. A single type is counted with the per-type
     * query, and more than one type with the promotion query over the whole list. The long result
     * is cast to int.
     */
    private void displayNotifCount(TextView textView, List<String> notifTypeList) {
        int counter = 0;
        // The username stored under "USERNAME" limits the count to that user's notifications.
        String username = PreferenceConnector.readString(context, "USERNAME", "");
        NotificationDataSource notificationDataSource = new NotificationDataSource(context);
        notificationDataSource.open();

        if (notifTypeList.size()==1) {
            counter = (int) notificationDataSource.countAllUnreadNotifByType(username, notifTypeList.get(0));
        } else {
            counter = (int) notificationDataSource.countAllUnreadNotifByPromo(username, notifTypeList);
        }

        notificationDataSource.close();

        textView.setText(String.valueOf(counter));
        // Example: a count of 0 hides the badge, while a count of 3 shows "3".
        if (counter < 1) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
        }
    }
}
