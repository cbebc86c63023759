/*
 * Everything shown comes from the launching intent's extras, so the caller must supply title,
 * date, content and messageId. The read flag is written through a NotificationDataSource that is
 * opened for this single update and closed straight after, so no database handle outlives
 * onCreate.
 */
package com.talsanor.naga303;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talsanor.naga303.storage.notification.NotificationDataSource;
import com.talsanor.naga303.utils.PreferenceConnector;

/**
 * Shows one notification's title, date and content, and marks it read for the stored user.
 */
public class DetailNotifActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_notif);

        Bundle extras = getIntent().getExtras();
        TextView txtTitle = findViewById(R.id.txt_detail_title);
        TextView txtDate = findViewById(R.id.txt_detail_date);
        TextView txtContent = findViewById(R.id.txt_detail_content);
        txtTitle.setText(extras.getString("title"));
        txtDate.setText(extras.getString("date"));
        txtContent.setText(extras.getString("content"));

        // Rows are matched by the USERNAME preference together with the messageId extra, so only
        // that user's copy of the message changes.
        String username = PreferenceConnector.readString(this, "USERNAME", "");
        NotificationDataSource dataSource = new NotificationDataSource(this);
        dataSource.open();
        dataSource.updateNotifRead(username, extras.getString("messageId"));
        dataSource.close();
    }
}
