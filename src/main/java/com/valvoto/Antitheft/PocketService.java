/*
 * Listens to the proximity sensor while running and keeps one flag. A reading below the sensor's
 * range arms the flag, and the next full-range reading clears it and starts the alarm. onDestroy
 * unregisters the listener.
 */
package com.valvoto.Antitheft;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.valvoto.mobilesecurity.R;

/**
 * Pocket detection: the proximity sensor reading near (in a pocket) and then far (taken out)
 * starts the alarm.
 */
public class PocketService extends Service implements SensorEventListener {
    private SensorManager sensorManager;
    private boolean inPocket = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationUtils.startForeground(this, 4, R.string.pocket_detection_activated);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Unregistering first keeps a repeated start from registering the listener twice.
        sensorManager.unregisterListener(this);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Many sensors report only near (0) and far (their maximum range).
        if (event.values[0] < event.sensor.getMaximumRange()) {
            inPocket = true;
        } else if (inPocket) {
            // Clearing the flag means the phone must be covered again before it can fire again.
            inPocket = false;
            MyService.startAlarm(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        super.onDestroy();
    }
}
