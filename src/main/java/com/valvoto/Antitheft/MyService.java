/*
 * Runs the alarm as a service. startAlarm starts it only when it is not running. onStartCommand
 * shows the foreground notice, marks the alarm as ringing, opens the pattern or password screen
 * and schedules startRinging on the main handler. startRinging sets the volume and starts the
 * looping player, the vibration and the strobe; onDestroy undoes each of these and clears the
 * ringing flag. preferences gives every class the same storage.
 */
package com.valvoto.Antitheft;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;

import com.valvoto.Antitheft.Utils.Constants;
import com.valvoto.mobilesecurity.R;

import java.io.IOException;

/**
 * The alarm. Started, it opens the unlock screen and, after the stored delay, rings until it is
 * destroyed: the chosen sound or the default alarm on the music stream at the stored volume, with
 * vibration and the flash strobe when those are on.
 */
public class MyService extends Service {
    /**
     * Uses a main-looper handler, so startRinging runs on the main thread and onDestroy can still
     * cancel a pending ring.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ring = new Runnable() {
        @Override
        public void run() {
            startRinging();
        }
    };
    private SharedPreferences sharedPreferences;
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private StrobeRunner strobeRunner;

    /**
     * The app's preferences, in device-protected storage from API 24 as the screens open them.
     */
    public static SharedPreferences preferences(Context context) {
        // From API 24 the device-protected context is used, so the settings stay readable before
        // the user's first unlock after a reboot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = context.createDeviceProtectedStorageContext();
        }
        return context.getSharedPreferences(Constants.FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Starts the alarm unless it runs already; the detectors call it on a detection.
     */
    public static void startAlarm(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Any running instance ends the call, so repeated detections never restart the alarm or
        // reset its delay.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MyService.class.getName().equals(service.service.getClassName())) {
                return;
            }
        }
        Intent alarm = new Intent(context.getApplicationContext(), MyService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(alarm);
        } else {
            context.startService(alarm);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 2 keeps this notice apart from the detectors' foreground notices, which use ids 3, 4
        // and 5.
        NotificationUtils.startForeground(this, 2, R.string.alarm_ringing);
        sharedPreferences = preferences(this);
        AntiTheft.ringgingAlarm(this, true);
        Class<?> lockScreen = sharedPreferences.getBoolean(Constants.CHECK_PATTERN_PREF, false)
                ? PatternLockFAT.class : LockForAntiTheft.class;
        startActivity(new Intent(this, lockScreen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Once ringing has begun, a repeated start only reopens the lock screen. Before that, the
        // pending ring is replaced, so the delay counts from the latest start.
        if (mediaPlayer == null) {
            handler.removeCallbacks(ring);
            // The delay is stored in seconds, so 5 becomes 5000 ms. With no delay stored, the ring
            // is posted at once.
            handler.postDelayed(ring, sharedPreferences.getLong("delay", 0) * 1000);
        }
        return START_STICKY;
    }

    private void startRinging() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The stored volume is an index on the music stream, and with none stored the stream goes
        // to its maximum. Flag 0 shows no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sharedPreferences.getInt(Constants.PREFERENCE_VOLUME,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
        String audioPath = sharedPreferences.getString("audioPath", null);
        Uri sound = audioPath != null ? Uri.parse(audioPath)
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(this, sound);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        if (sharedPreferences.getBoolean(Constants.CHECK_VIBRATOR_PREF, false)) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The pattern repeats from index 0: no wait, 1 s on, 0.5 s off, until cancel is
            // called.
            vibrator.vibrate(new long[]{0, 1000, 500}, 0);
        }
        if (sharedPreferences.getBoolean(Constants.CHECK_FLASH_PREF, false)) {
            strobeRunner = StrobeRunner.getInstance();
            new Thread(strobeRunner).start();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the pending ring so that a delayed alarm cannot start after the service is gone.
        handler.removeCallbacks(ring);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (strobeRunner != null) {
            // Stopping is cooperative: the strobe thread sees the flag after its current sleep and
            // then releases the camera.
            strobeRunner.requestStop = true;
        }
        AntiTheft.ringgingAlarm(this, false);
        super.onDestroy();
    }
}
