/*
 * Shows one fixed layout and does nothing else: the screen keeps no state, handles no input and
 * calls nothing in the rest of the app.
 */
package com.valvoto.Antitheft;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoto.mobilesecurity.R;

/**
 * Shows the app's privacy policy.
 */
public class GooglePolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.antitheft_activity_policy);
    }
}
