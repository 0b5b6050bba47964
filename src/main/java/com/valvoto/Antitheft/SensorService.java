/*
 * Picks a threshold from the sensitivity switches at each start and, after a delay, registers for
 * accelerometer events. Each event compares the magnitude of the acceleration with gravity and
 * starts the alarm when the gap exceeds the threshold. onDestroy cancels a pending registration
 * and unregisters.
 */
package com.valvoto.Antitheft;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.valvoto.Antitheft.Utils.Constants;
import com.valvoto.mobilesecurity.R;

/**
 * Motion detection: from motionDelaySec seconds after its start (30 when unset) it watches the
 * accelerometer, and a movement over the stored sensitivity's threshold starts the alarm.
 */
public class SensorService extends Service implements SensorEventListener {
    /**
     * How far, in m/s², the acceleration may stray from gravity at each sensitivity: high reacts
     * to the smallest movement, and anything neither high nor low counts as medium.
     */
    static final float HIGH_THRESHOLD = 0.5f, MEDIUM_THRESHOLD = 1.5f, LOW_THRESHOLD = 3f;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SensorManager sensorManager;
    private float threshold;
    private final Runnable watch = new Runnable() {
        @Override
        public void run() {
            // Registration itself is delayed, so no readings arrive at all during the grace
            // period.
            sensorManager.registerListener(SensorService.this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationUtils.startForeground(this, 3, R.string.motion_detection_activated);
        SharedPreferences sharedPreferences = MyService.preferences(this);
        // High wins if both switches are on; with neither, the medium threshold is used.
        if (sharedPreferences.getBoolean(Constants.IS_HIGH_PREFERENCE, false)) {
            threshold = HIGH_THRESHOLD;
        } else if (sharedPreferences.getBoolean(Constants.IS_LOW_PREFERENCE, false)) {
            threshold = LOW_THRESHOLD;
        } else {
            threshold = MEDIUM_THRESHOLD;
        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // A repeated start unregisters and cancels the pending registration, so the delay restarts
        // and the listener is never registered twice.
        sensorManager.unregisterListener(this);
        handler.removeCallbacks(watch);
        // The delay is stored in seconds, so the default of 30 becomes 30000 ms.
        handler.postDelayed(watch, sharedPreferences.getLong(Constants.MOTION_DELAY_ACTIVATION, 30) * 1000);
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // At rest the magnitude is about 9.81 m/s². With medium, a reading of 11.5 differs by
        // 1.69, which is over 1.5 and fires; 10.5 differs by 0.69 and does not. Free fall, near 0,
        // also fires.
        if (Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH) > threshold) {
            // Events keep coming while the alarm rings, and startAlarm returns at once for each of
            // them.
            MyService.startAlarm(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(watch);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        super.onDestroy();
    }
}
