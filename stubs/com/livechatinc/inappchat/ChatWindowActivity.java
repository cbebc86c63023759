package com.livechatinc.inappchat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the LiveChat in-app chat window, a service that can't be had here. It only shows
 * the licence, group and visitor name it was started with.
 */
public class ChatWindowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("LiveChat\nlicence: " + getIntent().getStringExtra("KEY_LICENCE_NUMBER")
                + "\ngroup: " + getIntent().getStringExtra("KEY_GROUP_ID")
                + "\nvisitor: " + getIntent().getStringExtra("KEY_VISITOR_NAME"));
        setContentView(text);
    }
}
