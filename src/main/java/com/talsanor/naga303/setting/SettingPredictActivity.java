/*
 * Lets the user pick which pools belong to a filter saved under the FILTER_PREDICT preference,
 * stored as a Gson list of lowercase names. onCreate reads the pools from PoolDataSource and adds
 * an icon and a switch for each into parentLayout, stacking them with ConstraintSet; a switch
 * starts checked when its cut-down name is in the saved list. Every pool switch click, and every
 * tap on swtch_predict_all, rewrites the whole preference through read-modify-write helpers. The
 * all switch is kept in step, turning off when a pool is picked and back on when no pool switch
 * stays checked.
 */
package com.talsanor.naga303.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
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
import com.talsanor.naga303.storage.pool.Pool;
import com.talsanor.naga303.storage.pool.PoolDataSource;
import com.talsanor.naga303.utils.PreferenceConnector;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SettingPredictActivity extends BaseActivity {

    private static final String TAG = "SettingPredictActivity";
    /**
     * Receives the generated icons and switches. isAllChildUncheck and setAllCheck scan every
     * Switch child found in it.
     */
    private ConstraintLayout parentLayout;
    /**
     * Switch standing for all pools. Pool switch clicks flip it as well as the user.
     */
    private Switch swtchFilterAll;
    private Context mContext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContext(this);
        mContext = this;
        updateSharedPref("ACTIVITY", getClass().getSimpleName());
        super.onCreate(savedInstanceState);

        FrameLayout mainContainer = findViewById(R.id.frame_content);
        getLayoutInflater().inflate(R.layout.activity_settings_notif_predict, mainContainer);

        TextView txtHeaderTitle = findViewById(R.id.txt_header_title);
        parentLayout = findViewById(R.id.layout_constraint);

        swtchFilterAll = findViewById(R.id.swtch_predict_all);
        ImageView imgBack = findViewById(R.id.img_back);

        // The pool list is read once per creation, and the data source is closed before any views
        // are built.
        PoolDataSource dataSource = new PoolDataSource(mContext);
        dataSource.open();
        List<Pool> listPool = dataSource.getPool();
        dataSource.close();
        String filter = PreferenceConnector.readString(mContext, "FILTER_PREDICT", "");

        // A saved non-empty filter means not every pool is shown
        if (!"".equals(filter) && !"[]".equals(filter)){
            swtchFilterAll.setChecked(false);
        }

        // Pools are added in list order, but each switch's top is linked to the switch of the pool
        // whose id is one lower, so the column follows ids rather than list position.
        for(int i=0; i<listPool.size(); i++){
            setViewItem(parentLayout, listPool.get(i));
        }

        txtHeaderTitle.setText(getString(R.string.header_prediction));
        swtchFilterAll.setOnClickListener(this);
        imgBack.setOnClickListener(this);
    }

    /**
     * Adds one pool's icon and switch to parentLayout. The icon is centred vertically on its
     * switch and horizontally on guide_img_scroll, while the switch spans from guide_layout_scroll
     * to the parent's right edge.
     */
    @SuppressLint("ResourceType")
    private void setViewItem(ConstraintLayout parentLayout, Pool pool){

        ConstraintSet constraintSet = new ConstraintSet();
        Guideline guide_img_scroll = findViewById(R.id.guide_img_scroll);
        Guideline guide_layout_scroll = findViewById(R.id.guide_layout_scroll);

        int idxPool = pool.getId();
        ImageView imgView = createImgView(pool);
        parentLayout.addView(imgView);

        Switch swtch = createSwtch(pool);
        RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        parentLayout.addView(swtch);

        // Cloned only after both views are added, because clone copies the constraints of the
        // children present at that moment. applyTo writes the whole set back, so earlier rows keep
        // their links.
        constraintSet.clone(parentLayout);

        constraintSet.connect(imgView.getId(), ConstraintSet.TOP, swtch.getId(), ConstraintSet.TOP);
        constraintSet.connect(imgView.getId(), ConstraintSet.BOTTOM, swtch.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(imgView.getId(), ConstraintSet.LEFT, guide_img_scroll.getId(), ConstraintSet.LEFT);
        constraintSet.connect(imgView.getId(), ConstraintSet.RIGHT, guide_img_scroll.getId(), ConstraintSet.RIGHT);

        // Example: pool id 3 gives switch id 403, which is hooked below view 402, the switch of
        // pool 2. A pool with id 0 or below gets no top link at all.
        if (idxPool>1) {
            constraintSet.connect(swtch.getId(), ConstraintSet.TOP, swtch.getId()-1, ConstraintSet.BOTTOM);
        } else if(idxPool==1) {
            // Pool 1 is pinned to the parent's top.
            constraintSet.connect(swtch.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        }
        constraintSet.connect(swtch.getId(), ConstraintSet.LEFT, guide_layout_scroll.getId(), ConstraintSet.LEFT);
        constraintSet.connect(swtch.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        constraintSet.applyTo(parentLayout);
    }

    private ImageView createImgView(Pool pool){
        ImageView view = new ImageView(mContext);
        // Icon ids are the pool id plus 100 and switch ids the pool id plus 400, so the two ranges
        // stay apart for pool ids below 300.
        view.setId(pool.getId() + 100);
        SvgLoader.pluck()
                .with(this)
                .setPlaceHolder(R.mipmap.ic_launcher, R.mipmap.ic_launcher)
                .load(pool.getIconUrl(), view);

        // Fixed 64 by 64 size, in pixels, which is the unit LayoutParams takes.
        ConstraintLayout.LayoutParams layParam = new ConstraintLayout.LayoutParams(
                64 ,64);
        view.setLayoutParams(layParam);
        return view;
    }

    private Switch createSwtch(Pool pool){
        // MATCH_CONSTRAINT lets the switch stretch between the left guideline and the parent's
        // right edge.
        ConstraintLayout.LayoutParams layParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

        // The saved list holds lowercase names with their last six characters cut off, so the same
        // cut is made here before comparing.
        String swtchName = getFilterName(pool.getName());
        ArrayList<String> filter = this.getPredictFilter();

        Switch swtch = new Switch(mContext);
        swtch.setId(pool.getId()+400);
        swtch.setTag("switch_"+pool.getName());
        swtch.setAllCaps(true);
        swtch.setText(pool.getName());
        swtch.setTextColor(getResources().getColor(R.color.white));

        // A null list, from an empty or absent preference, leaves the switch unchecked. A match
        // anywhere in the list checks it.
        if (filter!=null){
            for(int j=0; j<filter.size(); j++){
                if (filter.get(j).equals(swtchName.toLowerCase())){
                    swtch.setChecked(true);
                }
            }
        }

        // Only pools after the first get the small top margin, so pool 1 sits flush with the
        // parent's top.
        if(pool.getId()>1){
            layParams.setMargins(0,getResources().getDimensionPixelOffset(R.dimen.padding_tiny),0,0);
        }
        swtch.setLayoutParams(layParams);
        swtch.setBackground(getResources().getDrawable(R.drawable.bg_base_line_second));

        int padSmallNormal = getResources().getDimensionPixelOffset(R.dimen.padding_small_normal);
        swtch.setPadding(
                getResources().getDimensionPixelOffset(R.dimen.padding_normal_20),
                padSmallNormal,
                0,
                padSmallNormal);

        // Runs after the click has already toggled the switch, so isChecked is the new state. If
        // the all switch was on and a pool is picked, all turns off. If the last checked pool is
        // cleared, all turns back on. Otherwise the name is only added or removed.
        swtch.setOnClickListener(view -> {
            boolean isChecked = swtch.isChecked();
            String filterName = getFilterName(swtch.getText().toString());

            if (swtchFilterAll.isChecked() && isChecked) {
                swtchFilterAll.setChecked(false);
                setPredictFilter(filterName);
            } else if (!isChecked && isAllChildUncheck(parentLayout)) {
                swtchFilterAll.setChecked(true);
                removePredictFilter(filterName);
            } else {
                if(isChecked){
                    setPredictFilter(filterName);
                } else {
                    removePredictFilter(filterName);
                }
            }
        });
        return swtch;
    }

    /**
     * Returns true when no Switch in the container is checked, including when it holds none.
     */
    private boolean isAllChildUncheck(ConstraintLayout parentLayout){
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            View child = parentLayout.getChildAt(i);
            if (child instanceof Switch ) {
                Switch swtcBtn = (Switch) child;
                if (swtcBtn.isChecked()) return false;
            }
        }
        return true;
    }

    /**
     * setChecked is not a click, so the pool switches' own listeners do not run here, and only
     * this loop updates the filter.
     */
    private void setAllCheck(ConstraintLayout parentLayout, boolean value){
        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            View child = parentLayout.getChildAt(i);
            if (child instanceof Switch ) {
                Switch swtcBtn = (Switch) child;
                swtcBtn.setChecked(value);

                String filterName = getFilterName(swtcBtn.getText().toString());
                if(value == true){
                    setPredictFilter(filterName);
                } else {
                    removePredictFilter(filterName);
                }
            }
        }
    }

    /**
     * Drops the last six characters; for example, a ten-character name keeps its first four. A
     * name shorter than six characters makes substring throw.
     */
    private String getFilterName(String poolText){
        return poolText.substring(0,poolText.length()-6);
    }

    /**
     * Adds the lowercased name even if the list already has it, then stores the whole list again
     * as JSON.
     */
    private void setPredictFilter(String value){
        ArrayList<String> filter = this.getPredictFilter();
        Gson gson = new Gson();
        if(filter==null) filter = new ArrayList<>();
        filter.add(value.toLowerCase());
        String json = gson.toJson(filter);
        PreferenceConnector.writeString(mContext, "FILTER_PREDICT", json);
    }

    /**
     * Gson returns null for an empty string, so callers get null when nothing has been saved yet.
     */
    private ArrayList<String> getPredictFilter(){
        String filter = PreferenceConnector.readString(mContext, "FILTER_PREDICT", "");
        Gson gson = new Gson();
        return gson.fromJson(filter, new TypeToken<ArrayList<String>>(){}.getType());
    }

    private void removePredictFilter(String value){
        ArrayList<String> filter = this.getPredictFilter();
        Gson gson = new Gson();
        if(filter==null) filter = new ArrayList<>();
        // ArrayList.remove drops only the first equal entry, so a name that was added twice is
        // still listed once afterwards.
        filter.remove(value.toLowerCase());
        String json = gson.toJson(filter);
        PreferenceConnector.writeString(mContext, "FILTER_PREDICT", json);
    }

    @Override
    public void updateWebview() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.swtch_predict_all:
                // A Switch toggles before its click listener runs. Turning the all switch on
                // therefore passes false here and clears every pool switch, while turning it off
                // checks them all.
                setAllCheck(parentLayout, !swtchFilterAll.isChecked());
                break;
        }
        super.onClick(view);
    }

    @Override
    protected void onResume() {
        // The bottom navigation is rebuilt before the base onResume each time this screen returns.
        super.setBottomNaviMenu();
        super.onResume();
    }
}
