/*
 * Presents the anti-theft options screen, where each tappable layout turns a detection service on
 * or off (charger, headset, pocket, motion) or, for noise, opens the details screen once
 * microphone permission is held. Service state is never cached: isMyServiceRunning asks the system
 * each time, and changeTextColor repaints every option's title and description from that answer
 * after each toggle and on every resume. A running service is not stopped while its "switchAuto…"
 * flag in the "sharedTrack" preferences is true; a toast is shown instead. The static
 * ringgingAlarm writes the "alarmRing" flag into the same preferences, and onCreate clears it to
 * false each time the screen is created.
 */
package com.valvoto.Antitheft;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valvoto.Antitheft.Services.ChargeService;
import com.valvoto.Antitheft.Services.HeadsetService;
import com.valvoto.mobilesecurity.R;

public class AntiTheft extends AppCompatActivity {
    /**
     * Holds the key of the last chosen option. Only the noise path passes it on, to startLock,
     * where it becomes the boolean extra name that DetailsForAnti checks with hasExtra.
     */
    public String extras = null;
    LinearLayout chargeLayout, motionLayout, headsetLayout;
    /**
     * One shared fade, from full opacity to 0.3, replayed on whichever option view chooseOption
     * receives.
     */
    private AlphaAnimation layoutClick = new AlphaAnimation(1, .3f);
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Ties the RECORD_AUDIO request made in chooseOption to its answer in
     * onRequestPermissionsResult; results carrying any other code are ignored there.
     */
    private static final int MY_PERMISSIONS_RECORD_AUDIO = 15;
    public TextView titleMotion, dscMotion;
    private TextView titleCharge, dscCharge, titleHeadset, dscHeadset, dscPocket, titlePocket;

    /**
     * Dispatches on the id of the tapped view. The four service options share one rule: not
     * running means start it, running with its auto flag false means stop it, and running with the
     * flag true means show a toast and leave it running. Motion is the exception on start, since
     * it asks first. An id outside the switch only plays the tap animation.
     */
    public void chooseOption(View v) {
        SharedPreferences sharedPreferences;
        // On API 24 and later the preferences come from device-protected storage, which can be
        // read before the user unlocks after a reboot. Older releases have only normal storage.
        // The "sharedTrack" file name is the same in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceContext = createDeviceProtectedStorageContext();
            sharedPreferences = deviceContext.getSharedPreferences("sharedTrack",
                    MODE_PRIVATE);
        } else {
            sharedPreferences = getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        }
        v.startAnimation(layoutClick);
        switch (v.getId()) {
            case R.id.chage_layout:

                extras = "charging";
                // Example: with the charger service stopped, a tap starts it and recolors the
                // labels; a second tap with switchAutoCharger false stops it again.
                if (!isMyServiceRunning(ChargeService.class, getApplicationContext())) {
                    startService(new Intent(getApplicationContext(), ChargeService.class));
                    changeTextColor();
                } else {
                    // The default of false means a missing key never blocks stopping.
                    if (sharedPreferences.getBoolean("switchAutoCharger", false) == false) {
                        stopService(new Intent(getApplicationContext(), ChargeService.class));
                        changeTextColor();
                    } else {
                        Toast.makeText(this, getString(R.string.turn_off_auto_charger_detection), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.headset_layout:
                extras = "headset";
                if (!isMyServiceRunning(HeadsetService.class, getApplicationContext())) {
                    startService(new Intent(getApplicationContext(), HeadsetService.class));
                    changeTextColor();
                } else {
                    if (sharedPreferences.getBoolean("switchAutoHeadset", false) == false) {
                        stopService(new Intent(getApplicationContext(), HeadsetService.class));
                        changeTextColor();
                    } else {
                        Toast.makeText(this, R.string.turn_off_auto_headset_detection, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.motion_layout:
                // Motion is not started directly: showAlertDialog explains the feature and starts
                // SensorService only when the user presses "ok".
                if (!isMyServiceRunning(SensorService.class, getApplicationContext())) {
                    showAlertDialog();
                } else {
                    if (sharedPreferences.getBoolean("switchAutoMotion", false) == false) {
                        stopService(new Intent(getApplicationContext(), SensorService.class));
                        changeTextColor();
                    } else {
                        Toast.makeText(this, R.string.turn_off_auto_motion_detection, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.pocket_layout:
                if (!isMyServiceRunning(PocketService.class, getApplicationContext())) {
                    startService(new Intent(getApplicationContext(), PocketService.class));
                    changeTextColor();
                } else {
                    if (sharedPreferences.getBoolean("switchAutoPocket", false) == false) {
                        stopService(new Intent(getApplicationContext(), PocketService.class));
                        changeTextColor();
                    } else {
                        Toast.makeText(this, getString(R.string.turn_off_auto_pocket_detection), Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case R.id.noise_layout:


                // Permission is checked on every tap. When it is missing, the request is answered
                // asynchronously in onRequestPermissionsResult, which continues to startLock with
                // the same "noise" key. No service is started here; DetailsForAnti starts
                // NoiseDetector.
                if (ContextCompat.checkSelfPermission(AntiTheft.this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AntiTheft.this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            MY_PERMISSIONS_RECORD_AUDIO);
                } else {
                    extras = "noise";

                    startLock(extras);
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById calls below, or they return null.
        setContentView(R.layout.antitheft_activity_anti_option);

        SharedPreferences prefs = getSharedPreferences("sharedTrack",
                MODE_PRIVATE);

        // First-run flag: while it is false or missing, HowItWorkActivity opens on top of this
        // screen at every creation.
        boolean howitwork = prefs.getBoolean("howItWork", false);

        if (!howitwork) {
            //start how it work
            startActivity(new Intent(getApplicationContext(), HowItWorkActivity.class));
        }

        chargeLayout = findViewById(R.id.chage_layout);
        motionLayout = findViewById(R.id.motion_layout);
        headsetLayout = findViewById(R.id.headset_layout);
        titleCharge = findViewById(R.id.chargerTitleTextView);
        titleHeadset = findViewById(R.id.headsetTitleTextView);
        titlePocket = findViewById(R.id.titlePocket);
        titleMotion = findViewById(R.id.motion_title_tv);
        dscCharge = findViewById(R.id.chargerDscTextView);
        dscHeadset = findViewById(R.id.headsetDscTextView);
        dscPocket = findViewById(R.id.dscPocket);
        dscMotion = findViewById(R.id.motion_dsc_tv);

        // Relies on all eight text views being assigned above; it paints the initial colors from
        // the services that are running now.
        changeTextColor();

        final Button policyButton = findViewById(R.id.googlePolicy);
        policyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(AntiTheft.this, GooglePolicyActivity.class));

            }
        });
        // Clears "alarmRing" on every creation. A failure is only printed, and the screen carries
        // on.
        try {
            ringgingAlarm(this, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        // Recolors on return because services may have been started or stopped while this screen
        // was hidden, for example by DetailsForAnti.
        changeTextColor();
        super.onResume();
    }


    /**
     * Checks each of the four services separately, so the system's service list is queried four
     * times per call. Each running service gets the active color and each stopped one gets white,
     * on both its title and its description.
     */
    private void changeTextColor() {
        if (isMyServiceRunning(ChargeService.class, getApplicationContext())) {
            titleCharge.setTextColor(getResources().getColor(R.color.activBtnColor));
            dscCharge.setTextColor(getResources().getColor(R.color.activBtnColor));
        } else {
            titleCharge.setTextColor(getResources().getColor(R.color.white));
            dscCharge.setTextColor(getResources().getColor(R.color.white));
        }
        if (isMyServiceRunning(HeadsetService.class, getApplicationContext())) {
            titleHeadset.setTextColor(getResources().getColor(R.color.activBtnColor));
            dscHeadset.setTextColor(getResources().getColor(R.color.activBtnColor));
        } else {
            titleHeadset.setTextColor(getResources().getColor(R.color.white));
            dscHeadset.setTextColor(getResources().getColor(R.color.white));
        }
        if (isMyServiceRunning(PocketService.class, getApplicationContext())) {
            titlePocket.setTextColor(getResources().getColor(R.color.activBtnColor));
            dscPocket.setTextColor(getResources().getColor(R.color.activBtnColor));
        } else {
            titlePocket.setTextColor(getResources().getColor(R.color.white));
            dscPocket.setTextColor(getResources().getColor(R.color.white));
        }
        if (isMyServiceRunning(SensorService.class, getApplicationContext())) {
            titleMotion.setTextColor(getResources().getColor(R.color.activBtnColor));
            dscMotion.setTextColor(getResources().getColor(R.color.activBtnColor));
        } else {
            titleMotion.setTextColor(getResources().getColor(R.color.white));
            dscMotion.setTextColor(getResources().getColor(R.color.white));
        }
    }


    /**
     * The argument becomes an extra name with the value true. DetailsForAnti only tests whether
     * the key is present, so "noise" selects its noise branch. The new screen slides in from the
     * right.
     */
    private void startLock(String o) {
        Intent intent = new Intent(getApplicationContext(), DetailsForAnti.class);
        intent.putExtra(o, true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults, which happens when the request is interrupted, falls into the
        // denial branch just like an explicit refusal.
        if (requestCode == MY_PERMISSIONS_RECORD_AUDIO) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                extras = "noise";
                startLock(extras);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.please_grant_permission), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Plays a brief fade to 0.8 on the tapped view, then opens AntiTheftSettings with the same
     * slide transition as startLock.
     */
    public void openAtSettings(View v) {
        v.startAnimation(new AlphaAnimation(1, .8f));
        startActivity(new Intent(this, AntiTheftSettings.class));
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /**
     * Compares the fully qualified class name with the component class of each running service.
     * Integer.MAX_VALUE means the list is not capped. On newer Android releases this call returns
     * only the app's own services, which is all this check needs.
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

    /**
     * Builds the dialog on the activity, because an AlertDialog needs an activity context. "ok"
     * starts SensorService and recolors the labels; cancel dismisses the dialog without starting
     * anything.
     */
    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AntiTheft.this);
        builder.setTitle(getString(R.string.send_msg_dialog_title));
        builder.setMessage(getString(R.string.dscMotion));
        builder.setPositiveButton(
                "ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startService(new Intent(getApplicationContext(), SensorService.class));
                        changeTextColor();
                    }
                });
        builder.setNegativeButton(getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Tries the market: scheme first. If no installed app handles it, startActivity throws
     * ActivityNotFoundException and the web store page for the same package id is opened instead.
     */
    private void rateMyApp() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21, so it is added only there. The flags
        // below keep the store out of this app's back stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Static so any Context can call it. It picks storage the same way chooseOption does. apply()
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void ringgingAlarm(Context context, boolean ring) {
        SharedPreferences sharedPreferences;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context deviceContext = context.createDeviceProtectedStorageContext();
            sharedPreferences = deviceContext.getSharedPreferences("sharedTrack",
                    MODE_PRIVATE);
        } else {
            sharedPreferences = context.getSharedPreferences("sharedTrack", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("alarmRing", ring);
        editor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Handled items break out of the switch and return false; unmatched ids go to the
            // superclass.
            case R.id.item1:
                shareMyApp();
                break;
            case R.id.hw_work_item:
                startActivity(new Intent(getApplicationContext(), HowItWorkActivity.class));
                break;
            case R.id.item2:
                startActivity(new Intent(getApplicationContext(), FeedbackActivity.class));
                overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);

                break;
            case R.id.item_rate:
                rateMyApp();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }


    /**
     * Sends fixed plain text through a chooser, so the user picks the target app every time.
     */
    private void shareMyApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody =
                "Track My Phone: https://play.google.com/store/apps/details?id=com.example.trackmyphone";
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, this.getString(R.string.share_via)));
    }
}
