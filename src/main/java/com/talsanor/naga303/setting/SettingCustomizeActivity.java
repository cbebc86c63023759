/*
 * Builds a settings screen with one row per stored navigation entry, each row holding an icon, an
 * upper-case name and a switch, all laid out in code with a ConstraintSet. Entries come from
 * NavigationDataSource, which is opened only around each read. Switch states map onto the string
 * preferences keyed by each BottomNaviKey: turning an entry on writes its name into the first key
 * holding an empty string, and turning it off empties the key holding that name. On create, a key
 * whose value matches a stored navigation name turns that row's switch on. The FIRST_OPEN flag,
 * cleared on create and resume and set on pause, changes which turn-ons are refused.
 */
package com.talsanor.naga303.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;

import com.ahmadrosid.svgloader.SvgLoader;
import com.talsanor.naga303.BaseActivity;
import com.talsanor.naga303.R;
import com.talsanor.naga303.enumCol.BottomNaviKey;
import com.talsanor.naga303.storage.navigation.Navigation;
import com.talsanor.naga303.storage.navigation.NavigationDataSource;
import com.talsanor.naga303.utils.PreferenceConnector;

import java.util.List;

public class SettingCustomizeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SettingCustomizeActivity.class.getName();
    private Context mContext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContext(this);
        mContext = this;
        updateSharedPref("ACTIVITY", getClass().getSimpleName());
        // initialize content view
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = findViewById(R.id.frame_content);
        getLayoutInflater().inflate(R.layout.activity_settings_customize, contentFrameLayout);

        // initialize all reference of fields

        TextView txtTitle = findViewById(R.id.txt_header_title);

        ConstraintLayout layoutConstraint = findViewById(R.id.layout_constraint);

        ImageView imgBack = findViewById(R.id.img_back);

        NavigationDataSource dataSource = new NavigationDataSource(mContext);

        dataSource.open();
        List<Navigation> navigation = dataSource.getNavigation();
        dataSource.close();

        // setViewItem places each row below the row whose navigation id is one lower, so rows
        // stack by id with id 1 at the top.
        for(int x = 0; x < navigation.size(); x++) {
            setViewItem(layoutConstraint, navigation.get(x));
        }

        //Initialize dynamic strings
        txtTitle.setText(getString(R.string.header_customize));

        // bind onClickListener for all fields
        imgBack.setOnClickListener(this);

        // set switchbutton on true when has user set
        for (BottomNaviKey key : BottomNaviKey.values()) {
            // Each key holds either a navigation name or an empty string, and an empty string
            // marks a free key.
            String preval = PreferenceConnector.readString(mContext, key.toString(), "");
            if (!"".equals(preval)) {
                setSwitchButton(preval, layoutConstraint);
            }
        }
        // Remove this boolean when app first open
        if (isFirstRun()) {
            // onCreate and onResume clear FIRST_OPEN and onPause sets it. So it is false while the
            // screen is shown, and true after any pause until the screen is back.
            PreferenceConnector.writeBoolean(mContext, "FIRST_OPEN", false);
        }
    }

    /**
     * Adds the icon and the row straight to the ConstraintLayout and the name and switch inside
     * the row, then sets the constraints. View ids are the navigation id plus 100, 200, 300 or
     * 400, e.g. id 3 gives icon 103, row 203, text 303 and switch 403, so ids below 100 keep rows
     * apart.
     */
    @SuppressLint("ResourceType")
    private void setViewItem(ConstraintLayout layout, Navigation navi) {
        ConstraintSet set = new ConstraintSet();
        Guideline guideline1 = findViewById(R.id.guide_img_scroll);
        Guideline guideline2 = findViewById(R.id.guide_layout_scroll);

        int navId = navi.getId();

        ImageView img = createImgView(navi);
        layout.addView(img);

        RelativeLayout relativeLayout = createChildLayout(navi);
        layout.addView(relativeLayout);

        TextView txtView = createTxtView(navi);
        RelativeLayout.LayoutParams views = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        views.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        views.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        relativeLayout.addView(txtView, views);

        Switch switchbutton = createSwtch(navi);
        RelativeLayout.LayoutParams btn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        btn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        btn.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        relativeLayout.addView(switchbutton, btn);

        // Cloning after the addView calls takes the new views into the set, and applyTo writes all
        // connections back to the layout.
        set.clone(layout);

        // The icon is centred vertically on its row and horizontally on guideline1.
        set.connect(img.getId(), ConstraintSet.TOP, relativeLayout.getId(), ConstraintSet.TOP);
        set.connect(img.getId(), ConstraintSet.BOTTOM, relativeLayout.getId(), ConstraintSet.BOTTOM);
        set.connect(img.getId(), ConstraintSet.LEFT, guideline1.getId(), ConstraintSet.LEFT);
        set.connect(img.getId(), ConstraintSet.RIGHT, guideline1.getId(), ConstraintSet.RIGHT);

        // For id 2 the row's top goes to the bottom of view 201, the row above; an id of 0 or less
        // gets no top constraint.
        if (navId > 1) {
            set.connect(relativeLayout.getId(), ConstraintSet.TOP, relativeLayout.getId()-1, ConstraintSet.BOTTOM);
        } else if (navId == 1){
            set.connect(relativeLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        }
        set.connect(relativeLayout.getId(), ConstraintSet.LEFT, guideline2.getId(), ConstraintSet.LEFT);
        set.connect(relativeLayout.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);

        set.applyTo(layout);
    }

    private ImageView createImgView(Navigation navi) {
        ImageView item = new ImageView(mContext);

        item.setId(navi.getId()+100);
        SvgLoader.pluck()
                .with(this)
                .setPlaceHolder(R.mipmap.ic_launcher,R.mipmap.ic_launcher)
                .load(navi.getIconUrl(), item);
        // The size is 64 by 64 pixels, not dp.
        item.setLayoutParams(new ConstraintLayout.LayoutParams(64, 64));

        return item;
    }

    private RelativeLayout createChildLayout(Navigation navi) {
        // MATCH_CONSTRAINT lets the row stretch from guideline2 to the parent's right edge, as
        // connected in setViewItem.
        ConstraintLayout.LayoutParams layParam = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout item = new RelativeLayout(mContext);

        item.setId(navi.getId()+200);

        item.setTag("layout_" + navi.getName());
        // Rows after the first get a small top margin to leave a gap below the previous row.
        if (navi.getId() > 1) layParam.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.padding_tiny), 0, 0);
        item.setLayoutParams(layParam);

        item.setBackground(getResources().getDrawable(R.drawable.bg_base_line_second));
        int padding = getResources().getDimensionPixelOffset(R.dimen.padding_small_normal);
        item.setPadding(getResources().getDimensionPixelOffset(R.dimen.padding_normal_20), padding, 0, padding);

        return item;
    }

    private TextView createTxtView(Navigation navi) {
        TextView item = new TextView(mContext);

        item.setId(navi.getId()+300);
        item.setTag("txtView_" + navi.getName()); // based on navigation name
        item.setAllCaps(true);
        item.setText(navi.getName());
        item.setTextColor(getResources().getColor(R.color.white));

        return item;
    }

    private Switch createSwtch(Navigation navi) {
        Switch item = new Switch(mContext);
        // based on navigation id
        item.setId(navi.getId()+400);
        item.setTag("switch_" + navi.getName()); // based on navigation name
        // A Switch toggles before calling its click listener, so isChecked here is the new state.
        item.setOnClickListener( v -> procedSwitch(item.isChecked(), navi.getName(), item));
        return item;
    }

    /**
     * Returns the last RelativeLayout child whose tag is "layout_" + navi. With no match, a new
     * detached layout is returned instead of null.
     */
    private RelativeLayout getLayoutByTag(ViewGroup layout, String navi) {
        int count = layout.getChildCount();

        RelativeLayout item = new RelativeLayout(mContext);

        for (int i = 0; i < count; i++) {
            View v = layout.getChildAt(i);

            if (v instanceof RelativeLayout) {
                String tag = v.getTag().toString();
                if(tag != null && tag.equals("layout_" + navi)) {
                    item = (RelativeLayout) v;
                }
            }
        }
        return item;
    }

    /**
     * Returns the last Switch among the direct children; with none, a new detached Switch, on
     * which setChecked has no visible effect.
     */
    private Switch getViewByTag(ViewGroup layout) {
        int count = layout.getChildCount();

        Switch item = new Switch(mContext);

        for (int i = 0; i < count; i++) {
            View v = layout.getChildAt(i);

            if (v instanceof Switch) {
                item = (Switch) v;
            }
        }
        return item;
    }

    /**
     * Checks the switch only when navi is a current navigation name; the row is found by its tag
     * and the switch within it. A name with no row gets a detached layout, so nothing visible
     * changes.
     */
    private void setSwitchButton(String navi, ViewGroup layout) {
        NavigationDataSource dataSource = new NavigationDataSource(mContext);

        dataSource.open();
        List<String> naviName = dataSource.getNavigationName();
        dataSource.close();

        for(int x = 0; x < naviName.size(); x++) {
            if (navi.equals(naviName.get(x))) {
                Switch switchButton = getViewByTag(getLayoutByTag(layout, navi));
                switchButton.setChecked(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
        }
        super.onClick(v);
    }

    /**
     * The checks run in order: an entry already stored is unchecked again, and so is any turn-on
     * when no key is free; otherwise the name fills the first free key, and turning off empties
     * its key. While FIRST_OPEN is true a refused turn-on stays checked but writes nothing. E.g.
     * with keys holding "A", "" and "B", turning on "C" writes it into the second key, after which
     * turning on any other name is unchecked again.
     */
    private void procedSwitch(boolean isOn, String pref, Switch view) {
        if (isOn && isValueAvailable(pref) && !isFirstRun()) {
            view.setChecked(false);
        } else if (isOn && !isValueAvailable("") && !isFirstRun()) {
            view.setChecked(false);
        } else if (isOn && isValueAvailable("") && !isValueAvailable(pref)) {
            setPrefValue("", pref);
        } else if (!isOn) {
            setPrefValue(pref, "");
        }
    }

    /**
     * Writes setValue into the first key, in BottomNaviKey order, whose value equals defValue, and
     * stops there; with no match nothing is written.
     */
    private void setPrefValue(String defValue, String setValue) {
        for (BottomNaviKey key : BottomNaviKey.values()) {
            if (defValue.equals(PreferenceConnector.readString(mContext, key.toString(), ""))) {
                PreferenceConnector.writeString(mContext, key.toString(), setValue);
                break;
            }
        }
    }

    /**
     * True when any key holds exactly navi, so isValueAvailable("") asks whether a free key
     * exists.
     */
    private boolean isValueAvailable(String navi) {
        boolean val = false;

        for (BottomNaviKey key : BottomNaviKey.values()) {
            String preval = PreferenceConnector.readString(mContext, key.toString(), "");
            if (navi.equals(preval)) {
                val = true;
                break;
            }
        }
        return val;
    }

    /**
     * A flag never written reads as false.
     */
    private boolean isFirstRun() {
        return PreferenceConnector.readBoolean(mContext, "FIRST_OPEN", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared while the screen is in front, so turn-ons are checked for duplicates and free
        // keys.
        PreferenceConnector.writeBoolean(mContext, "FIRST_OPEN", false);
    }

    @Override
    protected void onPause() {
        // Stays true from this pause until the next onCreate or onResume.
        PreferenceConnector.writeBoolean(mContext, "FIRST_OPEN", true);
        super.onPause();
    }

    @Override
    public void updateWebview() {

    }

    @Override
    public void logout() {

    }
}
