/*
 * Polls the microphone from a main-thread handler. onStartCommand schedules the first poll after
 * the stored noise delay, and that first poll opens the recorder. Each poll reads whatever audio
 * has arrived, starts the alarm if any sample is loud and schedules the next poll. onDestroy
 * cancels polling and frees the recorder.
 */
package com.valvoto.Antitheft;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.valvoto.mobilesecurity.R;

/**
 * Noise detection: from noiseDelay seconds after its start it listens to the microphone, and a
 * sound above LOUD starts the alarm. RECORD_AUDIO is granted before DetailsForAnti starts it.
 */
public class NoiseDetector extends Service {
    private static final int SAMPLE_RATE = 8000;
    /**
     * The peak amplitude, out of 32767, that counts as a loud sound.
     */
    static final int LOUD = 20000;
    /**
     * At 8000 Hz, about 1600 new samples arrive between two polls 200 ms apart.
     */
    private static final long LISTEN_PERIOD_MS = 200;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioRecord recorder;
    private short[] buffer;
    private final Runnable listen = new Runnable() {
        @Override
        public void run() {
            // The recorder is created lazily, so the microphone is only opened once the delay has
            // passed.
            if (recorder == null) {
                startListening();
            }
            // Non-blocking, so the main thread never waits. It returns only what is already
            // buffered, possibly 0, and a negative error code skips the loop.
            int read = recorder.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
            for (int i = 0; i < read; i++) {
                // Math.abs on a short works on an int, so -32768 gives 32768 without overflow; a
                // sample of -25000 counts as loud.
                if (Math.abs(buffer[i]) > LOUD) {
                    // startAlarm returns at once while the alarm runs, so a long noise does not
                    // restart it.
                    MyService.startAlarm(NoiseDetector.this);
                    break;
                }
            }
            // Polling continues after a detection, so the detector stays armed while the alarm
            // rings.
            handler.postDelayed(this, LISTEN_PERIOD_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationUtils.startForeground(this, 5, R.string.noise_detection_activated);
        // A repeated start cancels the pending poll, so the delay counts again from the new start.
        handler.removeCallbacks(listen);
        handler.postDelayed(listen, MyService.preferences(this)
                .getLong(AntiTheftSettings.NOISE_DELAY_PREF, 0) * 1000);
        // If the system kills the service, the intent is redelivered and the delayed poll is
        // scheduled again.
        return START_REDELIVER_INTENT;
    }

    private void startListening() {
        // getMinBufferSize returns bytes, and the same number is used as the length of the short
        // array.
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        buffer = new short[size];
        recorder.startRecording();
        // The details screen's image view is static, so any instance shows the active microphone.
        new DetailsForAnti().setCanChangeImage(true);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(listen);
        // recorder is set only when the first poll runs, so a service stopped during the delay has
        // nothing to release.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
        }
        super.onDestroy();
    }
}
