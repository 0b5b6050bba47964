/*
 * Robolectric tests for the five detectors: charger, headset, motion, pocket and noise. They also
 * cover the widget icon and the restart of a stopped detector. Each test builds the detector
 * service directly, then feeds it broadcasts, sensor events or audio samples through Robolectric
 * shadows. An alarm counts as raised when MyService is started. Media players are recorded as they
 * are created, so a test can check whether the lock sound was started. The main looper is idled
 * explicitly, because broadcasts, delays and polling all run as posted work.
 */
package com.valvoto.Antitheft;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ImageView;

import com.valvoto.Antitheft.Services.ChargeService;
import com.valvoto.Antitheft.Services.HeadsetService;
import com.valvoto.mobilesecurity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.valvoto.Antitheft.TestSupport.app;
import static com.valvoto.Antitheft.TestSupport.nextService;
import static com.valvoto.Antitheft.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The five detectors, their widget icons and their restart. */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
    /**
     * Holds the shadow of every MediaPlayer created in the current test, in creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * Registers the lock_sound resource with a 200 ms duration and no preparation delay, so the
     * shadow player can play it. Without this entry the shadow player would have no media info for
     * that data source.
     */
    @Before
    public void recordPlayers() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.valvoto.mobilesecurity/" + R.raw.lock_sound),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Sends the broadcast, then idles the main looper, so registered receivers have run before the
     * test asserts anything.
     */
    private void send(Intent broadcast) {
        app().sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks only at the first player created. It throws IndexOutOfBoundsException if no player has
     * been created yet.
     */
    private boolean soundPlayed() {
        return players.get(0).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void chargerUnpluggedAfterPlugInRingsTheAlarm() {
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(ChargeService.class).create().startCommand(0, 1);
        // Unplugging before any plug-in must not raise the alarm. Only a disconnect that follows a
        // connect counts.
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertNull(shadowOf(app()).getNextStartedService());

        // Connecting arms the detector and plays the lock sound. The next disconnect starts
        // MyService with the action "charge".
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(soundPlayed());
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals("charge", nextService(MyService.class).getAction());
    }

    @Test
    public void headsetUnpluggedAfterPlugInRingsTheAlarmAndPlaysNoSoundWhenSwitchedOff() {
        // With "switchSoundEffect" off, arming the detector must start no sound.
        prefs().edit().putBoolean("switchSoundEffect", false).commit();
        Robolectric.buildService(HeadsetService.class).create().startCommand(0, 1);
        Intent plug = new Intent("android.intent.action.HEADSET_PLUG");
        // The same Intent is reused, and each putExtra overwrites "state". State 0 before any
        // plug-in only shows the plug-your-earphone toast.
        send(plug.putExtra("state", 0));
        assertEquals(app().getString(R.string.plug_your_earphone), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());

        send(plug.putExtra("state", 1));
        assertTrue(!soundPlayed());
        send(plug.putExtra("state", 0));
        // The headset alarm also starts MyService with the action "charge".
        assertEquals("charge", nextService(MyService.class).getAction());
    }

    @Test
    public void widgetIconIsOrangeWhileChargerDetectionRuns() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // Creates a widget of SecurityWidget so the service's updates to it can be read back.
        int widget = widgets.createWidget(SecurityWidget.class, R.layout.security_widget);
        ServiceController<ChargeService> charger = Robolectric.buildService(ChargeService.class).create().startCommand(0, 1);
        ImageView icon = widgets.getViewFor(widget).findViewById(R.id.iv_charger_widget);
        assertEquals(R.drawable.charger_orange, shadowOf(icon.getDrawable()).getCreatedFromResId());
        charger.destroy();
        // The view is looked up again after destroy, so the check sees the widget's current views
        // rather than the earlier reference. The icon goes from orange while the service runs to
        // green once it stops.
        icon = widgets.getViewFor(widget).findViewById(R.id.iv_charger_widget);
        assertEquals(R.drawable.charger_green, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void stoppedServiceRestartsOnlyWithItsAutoSwitchOn() {
        // A destroyed HeadsetService with no auto switch set starts nothing. The idle lets any
        // posted restart run before the null check.
        Robolectric.buildService(HeadsetService.class).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());

        // With "switchAutoCharger" on, destroying ChargeService leads to it being started again.
        prefs().edit().putBoolean("switchAutoCharger", true).commit();
        Robolectric.buildService(ChargeService.class).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        nextService(ChargeService.class);
    }

    /**
     * Must be called before the service is created, so the service finds the sensor when it
     * registers its listener.
     */
    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /**
     * Delivers one event with the given values to every listener currently registered for any
     * sensor.
     */
    private void sense(Sensor sensor, float... values) {
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    @Test
    public void movementOverTheSensitivityAfterTheDelayRingsTheAlarm() {
        prefs().edit().putLong("motionDelaySec", 10).commit();
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        // This large reading comes during the 10-second arming delay and must be ignored.
        sense(accelerometer, 0, 0, 20);
        // Advances the clock past the "motionDelaySec" delay so the detector is armed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Readings are built around gravity, 9.81, plus the threshold. A reading 0.1 below that
        // limit raises no alarm, and 0.1 above it starts MyService.
        sense(accelerometer, 0, 1, 9.81f + SensorService.MEDIUM_THRESHOLD - 0.1f);
        assertNull(shadowOf(app()).getNextStartedService());

        sense(accelerometer, 0, 0, 9.81f + SensorService.MEDIUM_THRESHOLD + 0.1f);
        nextService(MyService.class);
    }

    @Test
    public void highSensitivityReactsToASmallerMovement() {
        // "isHight" picks the high sensitivity. A reading 0.1 over gravity plus HIGH_THRESHOLD is
        // then enough after a one-second delay.
        prefs().edit().putLong("motionDelaySec", 1).putBoolean("isHight", true).commit();
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sense(accelerometer, 0, 0, 9.81f + SensorService.HIGH_THRESHOLD + 0.1f);
        nextService(MyService.class);
    }

    @Test
    public void takenOutOfThePocketRingsTheAlarm() {
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, a reading of 5 means nothing is near and 0 means something is
        // covering the sensor.
        shadowOf(proximity).setMaximumRange(5);
        Robolectric.buildService(PocketService.class).create().startCommand(0, 1);
        // Uncovered at start, and then covered, raise nothing. Only the return to uncovered after
        // being covered, which is taking the phone out of the pocket, starts MyService.
        sense(proximity, 5);
        assertNull(shadowOf(app()).getNextStartedService());
        sense(proximity, 0);
        assertNull(shadowOf(app()).getNextStartedService());
        sense(proximity, 5);
        nextService(MyService.class);
    }

    @Test
    public void loudSoundAfterTheNoiseDelayRingsTheAlarm() {
        // The noise delay is 3 seconds. Opening DetailsForAnti with "noise" starts NoiseDetector.
        prefs().edit().putLong(AntiTheftSettings.NOISE_DELAY_PREF, 3).commit();
        DetailsForAnti details = Robolectric.buildActivity(DetailsForAnti.class,
                new Intent(app(), DetailsForAnti.class).putExtra("noise", true)).setup().get();
        nextService(NoiseDetector.class);
        // A one-element array, so the anonymous source below can read a level that the test
        // changes later.
        final short[] level = {NoiseDetector.LOUD - 1};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Every read fills the requested range with the current level and reports the full
                // size as read.
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, level[0]);
                return sizeInShorts;
            }
        });
        Robolectric.buildService(NoiseDetector.class).create().startCommand(0, 1);
        ImageView microphone = details.findViewById(R.id.imgVw);
        // At 2.9 s, still inside the 3-second delay, the microphone icon shows the inactive image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(R.drawable.micro_deac, shadowOf(microphone.getBackground()).getCreatedFromResId());

        // At 3.9 s the detector is listening and the icon is active. A level of LOUD - 1 still
        // raises no alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.micro_act, shadowOf(microphone.getBackground()).getCreatedFromResId());
        assertNull(shadowOf(app()).getNextStartedService());

        // One step above LOUD must start MyService within the next 200 ms of polling.
        level[0] = NoiseDetector.LOUD + 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        nextService(MyService.class);
    }
}
