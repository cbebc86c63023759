/*
 * List adapter for notification rows. Each Notification shows its title, message and date, and its
 * row background reflects its read state. Row views are reused through a ViewHolder kept in the
 * view's tag. Tapping a row opens DetailNotifActivity with that notification's id, title, date and
 * body as extras.
 */
package com.talsanor.naga303.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.talsanor.naga303.DetailNotifActivity;
import com.talsanor.naga303.R;
import com.talsanor.naga303.storage.notification.Notification;

import java.util.ArrayList;

/**
 * Custom Notif List Adapter (Customize Title, Info, Date, etc.)
 */
public class CustomListViewAdapter extends ArrayAdapter<Notification> {

    /**
     * The same list is given to ArrayAdapter, so getCount and getItem stay consistent when it
     * changes.
     */
    private final ArrayList<Notification> notifList;
    private final Context mContext;

    public CustomListViewAdapter(@NonNull Context context, ArrayList<Notification> dataList) {
        super(context, R.layout.row_notif, dataList);
        this.notifList = dataList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return notifList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final View result;

        final Notification notif = getItem(position);

        // Views are inflated and looked up only for a new row. A recycled row reuses the
        // ViewHolder stored in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_notif, parent, false);
            viewHolder.layoutRow = convertView.findViewById(R.id.layout_row);
            viewHolder.txtTitle = convertView.findViewById(R.id.txt_title);
            viewHolder.txtDate = convertView.findViewById(R.id.txt_time_date);
            viewHolder.txtInfo = convertView.findViewById(R.id.txt_info);
            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }
        // A read notification's row is grey and an unread one's white, also when the row is
        // recycled from another position.
        if(notif.getIsRead())
            viewHolder.layoutRow.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray));
        else viewHolder.layoutRow.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        viewHolder.txtTitle.setText(notif.getTitle());
        viewHolder.txtInfo.setText(notif.getNotifMessage());
        viewHolder.txtDate.setText(notif.getDate());
        // The listener is replaced on every bind. This way a recycled row opens the notification
        // now shown at this position, not the one it showed before.
        viewHolder.layoutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen gets only the fields passed as extras: messageId, title, date,
                // and the body under "content".
                Intent it = new Intent(mContext,DetailNotifActivity.class);
                it.putExtra("messageId",notif.getMessageId());
                it.putExtra("title",notif.getTitle());
                it.putExtra("date",notif.getDate());
                it.putExtra("content",notif.getBody());
                mContext.startActivity(it);
            }
        });

        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        ConstraintLayout layoutRow;
        TextView txtDate,txtInfo,txtTitle;
    }
}
