/*
 * Checks a typed password against the stored one and, on a match, tears the alarm down through
 * unlock. PatternLockFAT shares unlock, which stops both services, clears the ringing flag,
 * returns to AntiTheft and finishes the lock screen it was given.
 */
package com.valvoto.Antitheft;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoto.mobilesecurity.R;

/**
 * The password unlock screen: the password stored in the settings stops the alarm.
 */
public class LockForAntiTheft extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.antitheft_activity_lock);
        final EditText password = findViewById(R.id.lockPassword);
        findViewById(R.id.unlockBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the exact typed text with the password read from device-protected
                // preferences, so case and surrounding spaces count.
                if (password.getText().toString().equals(MyService.preferences(LockForAntiTheft.this)
                        .getString("password", ""))) {
                    unlock(LockForAntiTheft.this);
                } else {
                    // Clearing the field makes every retry start from an empty input.
                    password.setText("");
                    Toast.makeText(LockForAntiTheft.this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stops the alarm and the noise detector, the one detection with no stop on the home screen,
     * and goes back to the home screen.
     */
    static void unlock(Activity activity) {
        // AlarmTest expects this order, MyService stopped before NoiseDetector. Stopping a service
        // that is not running does nothing.
        activity.stopService(new Intent(activity, MyService.class));
        activity.stopService(new Intent(activity, NoiseDetector.class));
        AntiTheft.ringgingAlarm(activity, false);
        activity.startActivity(new Intent(activity, AntiTheft.class));
        activity.finish();
    }
}
