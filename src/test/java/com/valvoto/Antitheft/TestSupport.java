/*
 * Gathers the Robolectric set-up that tests repeat so each test states only what it checks.
 * Preferences come from MyService.preferences, the running-service list is set on the shadow
 * ActivityManager, and started intents are read off the shadow application's queues in the order
 * the app started them.
 */
package com.valvoto.Antitheft;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What several tests share: the app's preferences, the services Android lists as running, and
 * the class of the next screen or service the app started.
 */
final class TestSupport {
    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Goes through MyService.preferences rather than naming a store here, so tests read and
        // write whatever store that method opens.
        return MyService.preferences(app());
    }

    /** Robolectric lists no running service unless told, as getRunningServices on a device would. */
    static void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), service);
            infos.add(info);
        }
        // Each call replaces the whole list, so running() with no arguments leaves no service
        // listed.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    static Intent nextActivity(Class<?> expected) {
        // The shadow removes the intent it returns, so a second call checks the next start, and
        // null means nothing else was started.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // With no intent, the expected class name is compared with null, so the assertion fails
        // instead of throwing a NullPointerException.
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    static Intent nextService(Class<?> expected) {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }
}
