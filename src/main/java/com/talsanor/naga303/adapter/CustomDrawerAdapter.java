/*
 * List adapter for the navigation drawer. Each Navigation item becomes a row with an SVG icon
 * loaded from its URL, its name in upper case, and a close button that shuts the drawer. Row views
 * are reused through a ViewHolder stored in the view's tag, so each field is set again on every
 * bind.
 */
package com.talsanor.naga303.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ahmadrosid.svgloader.SvgLoader;
import com.talsanor.naga303.R;
import com.talsanor.naga303.storage.navigation.Navigation;

import java.util.ArrayList;

/**
 * Custom Drawer List Adapter (Customize Icon & Title)
 */
public class CustomDrawerAdapter extends ArrayAdapter<Navigation> {

    /**
     * The same list is given to ArrayAdapter, so getCount and getItem read the same data.
     */
    private final ArrayList<Navigation> naviList;
    private final Context mContext;
    private final DrawerLayout drawerLayout;

    public CustomDrawerAdapter(@NonNull Context context, ArrayList<Navigation> dataList, DrawerLayout drawerLayout) {
        super(context, R.layout.drawer_list_item, dataList);
        this.naviList = dataList;
        this.mContext = context;
        this.drawerLayout = drawerLayout;
    }

    @Override
    public int getCount() {
        return naviList.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is supplied. Otherwise its cached
        // ViewHolder is read from the tag.
        ViewHolder viewHolder;
        final View result;

        final Navigation dataModel = getItem(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_list_item, parent, false);
            viewHolder.txtTitle = convertView.findViewById(R.id.title);
            viewHolder.imgIcon = convertView.findViewById(R.id.icon);
            viewHolder.imgClose = convertView.findViewById(R.id.btn_nav_close);
            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // The context is cast to Activity, so this adapter must be built with an Activity context.
        SvgLoader.pluck()
                .with((Activity) mContext)
                .setPlaceHolder(R.mipmap.ic_launcher,R.mipmap.ic_launcher)
                .load(dataModel.getIconUrl(), viewHolder.imgIcon);
        viewHolder.txtTitle.setText(dataModel.getName().toUpperCase());
        // Position 0 makes the button visible, and any title other than HOME hides it. For
        // example, row 0 titled HOME shows it, while row 0 titled PROMO ends up hidden.
        if(position==0)
            viewHolder.imgClose.setVisibility(View.VISIBLE);
        if(!viewHolder.txtTitle.getText().toString().equals("HOME"))
            viewHolder.imgClose.setVisibility(View.GONE);

        viewHolder.imgClose.setOnClickListener(v -> {
            drawerLayout.closeDrawers();
        });

        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        TextView txtTitle;
        ImageView imgIcon, imgClose;
    }
}
