/*
 * Shows a fixed explanation screen. Its close button records in the plain preferences file that
 * the user has seen it, and then closes the screen.
 */
package com.valvoto.Antitheft;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoto.Antitheft.Utils.Constants;
import com.valvoto.mobilesecurity.R;

/**
 * Explains the detections and the alarm. AntiTheft opens it by itself until it is closed once.
 */
public class HowItWorkActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.antitheft_activity_how_it_work);
        findViewById(R.id.closeHowItWork).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Normal storage, where AntiTheft.onCreate reads it.
                getSharedPreferences(Constants.FILE_NAME, MODE_PRIVATE).edit()
                        .putBoolean(Constants.HAS_SEEN_HIW_PREF, true).apply();
                // apply writes to disk later, but it updates the in-memory preferences at once. A
                // read made right after finish therefore already sees true.
                finish();
            }
        });
    }
}
