/*
 * One strobe object is shared by the whole process: getInstance hands it out, any thread may run
 * it, and it loops the torch until another thread sets requestStop. The volatile flags let the
 * alarm service stop it and tests watch it across threads. A camera failure sets errorMessage and
 * asks the settings screen to show it.
 */
package com.valvoto.Antitheft;

import android.hardware.Camera;

/**
 * The shared flash strobe. Run on its own thread, it turns the camera torch on for delayOn ms and
 * off for delayOff ms until requestStop is set.
 */
public class StrobeRunner implements Runnable {
    /**
     * getInstance creates it on first use and is synchronized, so two threads cannot create two
     * instances.
     */
    private static StrobeRunner instance;

    public volatile boolean requestStop = false;
    public volatile boolean isRunning = false;
    public volatile double delayOn = 250;
    public volatile double delayOff = 250;
    /**
     * The settings screen that shows errorMessage, or null.
     */
    public AntiTheftSettings controller;
    /**
     * The last camera error, "" when none.
     */
    public String errorMessage = "";

    public static synchronized StrobeRunner getInstance() {
        if (instance == null) {
            instance = new StrobeRunner();
        }
        return instance;
    }

    @Override
    public void run() {
        // A thread started while another one runs returns at once, leaving the camera with the
        // first thread.
        if (isRunning) return;
        isRunning = true;
        requestStop = false;
        Camera camera = null;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            camera.startPreview();
            while (!requestStop) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                // The delays are cast to long, so 250.7 sleeps 250 ms; with the defaults, one
                // on-off cycle takes 500 ms.
                Thread.sleep((long) delayOn);
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                Thread.sleep((long) delayOff);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop, and the flag is set again so the thread's owner can
            // still see it.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // Camera.open returns null on a device without a back camera.
            errorMessage = "Error connecting to camera flash.";
            if (controller != null) {
                // Posted rather than run here, because this code runs on the strobe's background
                // thread.
                controller.mHandler.post(controller.mShowToastRunnable);
            }
        } finally {
            // The camera is stopped and released on every exit and isRunning is cleared, so a
            // later run can open the camera again.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
            }
            isRunning = false;
        }
    }
}
