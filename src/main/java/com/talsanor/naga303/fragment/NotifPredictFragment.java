/*
 * Shows the signed-in user's stored prediction notifications in a list. onCreateView inflates the
 * layout and fills the ListView once through loadData. loadData reads the saved username and
 * queries the notification store for the prediction type. Nothing in this class refreshes the list
 * afterwards.
 */
package com.talsanor.naga303.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talsanor.naga303.R;
import com.talsanor.naga303.adapter.CustomListViewAdapter;
import com.talsanor.naga303.enumCol.NotificationType;
import com.talsanor.naga303.storage.notification.Notification;
import com.talsanor.naga303.storage.notification.NotificationDataSource;
import com.talsanor.naga303.utils.PreferenceConnector;

import java.util.ArrayList;

public class NotifPredictFragment extends Fragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notif_predict, container, false);

        ListView list = view.findViewById(R.id.listview);
        CustomListViewAdapter adapter = new CustomListViewAdapter(getActivity(), loadData());
        list.setAdapter(adapter);


        return view;
    }

    /**
     * Opens the data source, runs the query and closes the source before returning, so the adapter
     * receives a finished list. With no saved USERNAME, the query runs with "" as the user.
     */
    private ArrayList<Notification> loadData() {
        String username = PreferenceConnector.readString(getActivity(), "USERNAME", "");
        NotificationDataSource ds = new NotificationDataSource(getActivity());
        ds.open();
        ArrayList<Notification> data = ds.getNotifByType(username, NotificationType.PREDICTION.toString());
        ds.close();
        return data;
    }
}
