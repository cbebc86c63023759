/*
 * A one-step screen: onCreate inflates the error layout and copies the intent's string extra into
 * the txt_error view, without touching storage or the network.
 */
package com.talsanor.naga303;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the message passed as the "ERROR" extra.
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        TextView txtError = findViewById(R.id.txt_error);
        txtError.setText(getIntent().getStringExtra("ERROR"));
    }
}
