/*
 * Wraps a service as a Context to build its foreground notification. startForeground creates the
 * channel on each call and gives the service a notification titled with the app name, under the
 * caller's id. Below Android O it does nothing, and the service stays a background service.
 */
package com.valvoto.Antitheft;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.valvoto.mobilesecurity.R;

/**
 * Builds the notification that the services pass to startForeground, on the app's own channel.
 */
public class NotificationUtils extends ContextWrapper {
    /**
     * Every foreground notice shares this channel; a different id would create a new channel next
     * to the existing one.
     */
    public static final String ANDROID_CHANNEL_ID = "com.valvoto.mobilesecurity.DETECTION";

    public NotificationUtils(Context base) {
        super(base);
    }

    /**
     * Makes the service a foreground service showing this text, as Android O and later require of
     * a service started with startForegroundService.
     */
    static void startForeground(Service service, int id, int textId) {
        // Each service passes its own id, 2 to 5, so the notices stay separate and each replaces
        // only its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationUtils(service).getAndroidChannelNotification(
                    service.getString(R.string.app_name), service.getString(textId)));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification getAndroidChannelNotification(String title, String body) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that exists already changes nothing.
        manager.createNotificationChannel(new NotificationChannel(ANDROID_CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, ANDROID_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .build();
    }
}
