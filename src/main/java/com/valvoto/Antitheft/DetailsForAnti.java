/*
 * Shows an animated title and description for the protection named by the launching Intent, and
 * starts that protection's service if it is not already running. The Intent is read only for which
 * keys are present ("charge", "head", "motion", "noise", "pocketAlarm"), never for their values.
 * The image view is kept in a static field, so setCanChangeImage can switch the microphone icon.
 * Leaving with back always goes through a lock screen, chosen by the "checkPattern" preference,
 * and then finishes this screen.
 */
package com.valvoto.Antitheft;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoto.Antitheft.Services.ChargeService;
import com.valvoto.Antitheft.Services.HeadsetService;
import com.valvoto.mobilesecurity.R;

public class DetailsForAnti extends AppCompatActivity {
    TextView countDownTimerTv;
    /**
     * Static, so it is shared by all instances and points at the view of the most recently created
     * screen; each onCreate reassigns it.
     */
    static ImageView imageView;
    SharedPreferences sharedPreferences;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.antitheft_activity_details);



        // Uses the same storage choice as AntiTheft, so "checkPattern" is read from the store that
        // the other screens write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceContext = createDeviceProtectedStorageContext();
            sharedPreferences = deviceContext.getSharedPreferences("sharedTrack",
                    MODE_PRIVATE);
        } else {
            sharedPreferences = getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        }
        imageView = findViewById(R.id.imgVw);
        TypeWriterTextView titleTV = findViewById(R.id.detailsTilte);
        TypeWriterTextView detailTV = findViewById(R.id.detailsDesc);

        // Both views are emptied and given per-character delays before the animated text starts:
        // 50 for the title and 20 for the description, so the title types more slowly.
        titleTV.setText("");
        titleTV.setCharacterDelay(50);
        detailTV.setText("");
        detailTV.setCharacterDelay(20);

        // These checks are independent if-blocks, not else-if, so every key present in the Intent
        // runs its own block.
        if (getIntent().hasExtra("charge")) {
            titleTV.displayTextWithAnimation(getResources().getString(R.string.titlebatt));
            detailTV.displayTextWithAnimation(getResources().getString(R.string.dscBatt));
            // The guard means reopening this screen never sends a second start to a service that
            // is already running.
            if (!isMyServiceRunning(ChargeService.class, getApplicationContext())) {
                startService(new Intent(getApplicationContext(), ChargeService.class));
            }
        }

        if (getIntent().hasExtra("head")) {
            titleTV.displayTextWithAnimation(getResources().getString(R.string.titleHeadset));
            detailTV.displayTextWithAnimation(getResources().getString(R.string.dscHeadset));
            if (!isMyServiceRunning(HeadsetService.class, getApplicationContext())) {
                startService(new Intent(getApplicationContext(), HeadsetService.class));
            }
        }
        if (getIntent().hasExtra("motion")) {
            titleTV.displayTextWithAnimation(getResources().getString(R.string.titleMotion));
            detailTV.displayTextWithAnimation(getResources().getString(R.string.dscMotion));
            try {
                imageView.setBackgroundResource(R.drawable.unfreeze_phone);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isMyServiceRunning(SensorService.class, getApplicationContext())) {
                startService(new Intent(getApplicationContext(), SensorService.class));
            }
        }
        if (getIntent().hasExtra("noise")) {
            countDownTimerTv = new TextView(this);
            titleTV.displayTextWithAnimation(getResources().getString(R.string.titleNoiseD));
            detailTV.displayTextWithAnimation(getResources().getString(R.string.dscNoiseD));

            // Setting the icon sits in a try block; a failure is only printed, and the service is
            // still started below.
            try {
                imageView.setBackgroundResource(R.drawable.micro_deac);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isMyServiceRunning(NoiseDetector.class, getApplicationContext())) {
                startService(new Intent(getApplicationContext(), NoiseDetector.class));
            }
        }

        if (getIntent().hasExtra("pocketAlarm")) {
            titleTV.displayTextWithAnimation(getResources().getString(R.string.titlePocket));
            detailTV.displayTextWithAnimation(getResources().getString(R.string.dscPocket));
            if (!isMyServiceRunning(PocketService.class, getApplicationContext())) {
                startService(new Intent(getApplicationContext(), PocketService.class));
            }
        }
    }

    /**
     * Only true changes anything, switching to the active microphone icon; false leaves the
     * current image in place.
     */
    public void setCanChangeImage(boolean x) {
        if (x) {
            try {
                imageView.setBackgroundResource(R.drawable.micro_act);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same check as in AntiTheft: it matches the class name against each running service's
     * component class.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void setCountDownTimerTv() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Both branches open a lock screen with backPressed=true, slide it down into view and finish
     * this screen. A true "checkPattern" chooses PatternLockFAT; false or missing chooses
     * LockForAntiTheft.
     */
    public void onBackPressed() {
        if (sharedPreferences.getBoolean("checkPattern", false)){
            startActivity(new Intent(getApplicationContext(), PatternLockFAT.class)
                    .putExtra("backPressed",true));
            overridePendingTransition(R.anim.slide_down_in, R.anim.slide_up_out);
            finish();
            super.onBackPressed();
        }else{
                startActivity(new Intent(getApplicationContext(), LockForAntiTheft.class)
                        .putExtra("backPressed",true));
                overridePendingTransition(R.anim.slide_down_in, R.anim.slide_up_out);
                finish();
                super.onBackPressed();
        }

    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
