/*
 * Watches wired-headset plug broadcasts while running and, once a plug-in has been seen, starts
 * MyService with action "charge" and a "service" extra of true when the headset is pulled out.
 * onStartCommand sets up the preferences and lock sound before registering the receiver that reads
 * them, marks the widget orange, and on Android O and later goes foreground. onDestroy turns the
 * widget green, unregisters the receiver, stops the sound and may broadcast a restart request to
 * this package.
 */
package com.valvoto.Antitheft.Services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.valvoto.Antitheft.MyAudioManager;
import com.valvoto.Antitheft.MyService;
import com.valvoto.Antitheft.MyWidgetUpdater;
import com.valvoto.Antitheft.NotificationUtils;
import com.valvoto.Antitheft.Utils.Constants;
import com.valvoto.mobilesecurity.R;

public class HeadsetService extends Service {

    /**
     * Records that a plug-in was seen; only while it is true does an unplug start MyService.
     */
    boolean isHeadsetPlugged = false;

    IntentFilter headsetFilter;
    HeadsetReceiver headsetReceiver;
    public MyAudioManager myAudioManager;
    /**
     * Last "state" extra received: 1 for plugged, 0 for unplugged, -1 when the extra is absent.
     */
    int state;
    private SharedPreferences sharedPreferences;
    private MyWidgetUpdater myWidgetUpdater;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sharedPreferences = createDeviceProtectedStorageContext().getSharedPreferences(Constants.FILE_NAME, Context.MODE_PRIVATE);
        } else {
            sharedPreferences = getSharedPreferences(Constants.FILE_NAME, Context.MODE_PRIVATE);
        }
        myAudioManager = new MyAudioManager();
        myAudioManager.onStart(this, R.raw.lock_sound);

        // onReceive handles only the first action; broadcasts carrying the second one pass through
        // without effect.
        headsetFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        headsetFilter.addAction("android.intent.action.ACTION_HEADSET_PLUG");
        // A second start of the running service keeps the receiver it has.
        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetReceiver();
            // The headset-plug broadcast is sticky, so registering delivers the most recent plug
            // state at once; with no headset attached that first delivery has state 0 and the flag
            // false, which shows the plug-your-earphone toast.
            registerReceiver(headsetReceiver, headsetFilter);
        }


        myWidgetUpdater = new MyWidgetUpdater();
        myWidgetUpdater.init(this);
        myWidgetUpdater.updateWidget(R.id.iv_headset_widget, R.drawable.headset_orange);



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1,
                    new NotificationUtils(this).
                            getAndroidChannelNotification(getString(R.string.app_name),
                                    getString(R.string.automatic_headset_detection_ativated)));
        }
        return START_REDELIVER_INTENT;

    }

    /**
     * Example: state 0 at registration shows the toast; plugging in (state 1) sets the flag and
     * may play the sound; unplugging (state 0) clears it and starts MyService if it is not
     * running. A state of -1 with the flag set does nothing, and a plug-in never starts MyService
     * because state is then 1, not 0.
     */
    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
                state = intent.getIntExtra("state", -1);
                if (state == 1) {
                    isHeadsetPlugged = true;
                    // As for the charger: only while MyService is not running and the sound-effect
                    // switch is on. An unset switch counts as on.
                    if (!isMyServiceRunning(MyService.class, getApplicationContext()) &&
                            sharedPreferences.getBoolean(Constants.SWITCH_SOUND_EFFECT_PREF, true)) {
                        myAudioManager.play();
                    }
                }
                // Unplugging after a plug-in starts the alarm service
                if (isHeadsetPlugged) {
                    if (state == 0) {
                        isHeadsetPlugged = false;

                        if (!isMyServiceRunning(MyService.class, getApplicationContext())) {
                            Intent i = new Intent(getApplicationContext(), MyService.class)
                                    .putExtra("service", true);
                            i.setAction("charge");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(i);
                            } else {
                                context.startService(i);
                            }
                        }

                    }
                } else
                    Toast.makeText(getApplicationContext(), getString(R.string.plug_your_earphone), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Separate try blocks: unregisterReceiver throws if the receiver was never registered, and
        // the fields are null if onStartCommand never ran; each failure is logged and the
        // remaining steps still run.
        try {
            myWidgetUpdater.updateWidget(R.id.iv_headset_widget, R.drawable.headset_green);

        } catch (Exception w) {
            w.printStackTrace();
        }
        try {
            unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            e.printStackTrace();

        }


        try {
            myAudioManager.onStop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sendHeadsetBroadcast();


        super.onDestroy();
    }

    /**
     * Re-reads the preferences so it does not depend on onStartCommand having run; the
     * auto-headset switch defaults to off and the RestartHeadset broadcast is restricted to this
     * app's package.
     */
    private void sendHeadsetBroadcast() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sharedPreferences = createDeviceProtectedStorageContext().getSharedPreferences(Constants.FILE_NAME, Context.MODE_PRIVATE);
            } else {
                sharedPreferences = getSharedPreferences(Constants.FILE_NAME, Context.MODE_PRIVATE);
            }
            if (sharedPreferences.getBoolean(Constants.SWITCH_AUTO_HEADSET_PREF, false)) {
                sendBroadcast(new Intent("ben.benbaz.com.RestartHeadset").setPackage(getPackageName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches running services by fully qualified class name; true on the first match, false when
     * none matches.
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

    /**
     * Any call to unregisterComponentCallbacks on this service also unregisters the headset
     * receiver before the superclass handles the callback.
     */
    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        unregisterReceiver(headsetReceiver);
        super.unregisterComponentCallbacks(callback);
    }
}
