/*
 * Watches charger connect and disconnect broadcasts while running and, when the charger is pulled
 * after a connect was seen, starts MyService with action "charge" unless it already runs.
 * onStartCommand loads the preferences and the lock sound before registering the inner receiver,
 * which reads both on each broadcast. The widget icon is orange while the service runs and green
 * after destroy, when resources are released and a restart request may be broadcast.
 */
package com.valvoto.Antitheft.Services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.valvoto.Antitheft.MyAudioManager;
import com.valvoto.Antitheft.MyService;
import com.valvoto.Antitheft.MyWidgetUpdater;
import com.valvoto.Antitheft.NotificationUtils;
import com.valvoto.Antitheft.Utils.Constants;
import com.valvoto.mobilesecurity.R;

public class ChargeService extends Service {

    /**
     * Set on power-connected and cleared after the next disconnect, so a disconnect with no
     * connect seen since registration, or a second disconnect in a row, starts nothing.
     */
    private boolean wasCharging = false;

    IntentFilter intentFilter;
    ChagerReceiver chagerReceiver;
    private MyAudioManager myAudioManager;
    private SharedPreferences sharedPreferences;
    private MyWidgetUpdater myWidgetUpdater;

    @Override
    public IBinder onBind(Intent intent) {
        // The service only supports being started; any attempt to bind to it throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(service);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Device-protected storage on Android N and later can be read before the first unlock
            // after boot.
            sharedPreferences = createDeviceProtectedStorageContext().getSharedPreferences(Constants.FILE_NAME, Context.MODE_PRIVATE);
        } else {
            sharedPreferences = getSharedPreferences(Constants.FILE_NAME, Context.MODE_PRIVATE);
        }
        myAudioManager = new MyAudioManager();
        myAudioManager.onStart(this, R.raw.lock_sound);

        // Battery-changed broadcasts also reach the receiver but match neither of its branches, so
        // they have no effect.
        intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // A second start of the running service keeps the receiver it has.
        if (chagerReceiver == null) {
            chagerReceiver = new ChagerReceiver();

            registerReceiver(chagerReceiver, intentFilter);
        }


        myWidgetUpdater = new MyWidgetUpdater();
        myWidgetUpdater.init(this);
        myWidgetUpdater.updateWidget(R.id.iv_charger_widget, R.drawable.charger_orange);
        

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service launched through startForegroundService on Android O and later must call
            // startForeground soon or the system stops it.
            startForeground(1,
                    new NotificationUtils(this).
                            getAndroidChannelNotification(getString(R.string.app_name),
                                    getString(R.string.automatic_charger_detection_activated)));
        }
        // If the process is killed, the system restarts the service and redelivers its last start
        // intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Each cleanup step has its own try, so a failure such as a null field when onStartCommand
        // never ran does not skip the later steps or the restart broadcast.
        try {
            myWidgetUpdater.updateWidget(R.id.iv_charger_widget, R.drawable.charger_green);

        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if (chagerReceiver != null) {
                unregisterReceiver(chagerReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        try {
            myAudioManager.onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sendChargeBroadcast();

        super.onDestroy();
    }

    /**
     * Example: connect sets wasCharging; a disconnect then starts MyService if it is not running
     * and clears the flag; a further disconnect does nothing. The unqualified
     * startForegroundService call resolves to the enclosing service's method.
     */
    public class ChagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                wasCharging = true;
                // With MyService stopped and the sound-effect key never written, getBoolean
                // returns its default true, so the lock sound plays on connect.
                if (!isMyServiceRunning(MyService.class, getApplicationContext()) &&
                        sharedPreferences.getBoolean(Constants.SWITCH_SOUND_EFFECT_PREF, true)) {
                    myAudioManager.play();
                }

            }

            // Unplugging after a connect starts the alarm service
            if (wasCharging && intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                if (!isMyServiceRunning(MyService.class, getApplicationContext())) {
                        Intent service = new Intent(context.getApplicationContext(), MyService.class);
                        service.setAction("charge");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(service);
                    } else {
                            context.startService(service);
                        }
                    }

                wasCharging = false;
            }

        }
    }

    /**
     * Reloads the preferences instead of trusting the field, so it works even if onStartCommand
     * never ran. The auto-charger switch defaults to off, and setPackage keeps the RestartCharger
     * broadcast inside this app.
     */
    private void sendChargeBroadcast() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sharedPreferences = createDeviceProtectedStorageContext().getSharedPreferences(Constants.FILE_NAME, Context.MODE_PRIVATE);
            } else {
                sharedPreferences = getSharedPreferences(Constants.FILE_NAME, Context.MODE_PRIVATE);
            }
            if (sharedPreferences.getBoolean(Constants.SWITCH_AUTO_CHARGER_PREF, false)) {
                sendBroadcast(new Intent("ben.benbaz.com.RestartCharger").setPackage(getPackageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares the fully qualified class name with each running service the system reports;
     * returns true on the first match, false if none matches or the list is empty.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
