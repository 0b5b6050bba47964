/*
 * Drives MyService, LockForAntiTheft, PatternLockFAT and DetailsForAnti under Robolectric and
 * checks the state they leave behind. That state is the alarmRing preference, the MediaPlayer
 * shadows, the music volume, the vibrator, the strobe's flag, the started and stopped service
 * intents, and toasts. Time moves through the main looper's shadow, so the delayed ring is seen
 * both before and after it fires.
 */
package com.valvoto.Antitheft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valvoto.mobilesecurity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.paperdb.Paper;

import static com.valvoto.Antitheft.TestSupport.app;
import static com.valvoto.Antitheft.TestSupport.nextActivity;
import static com.valvoto.Antitheft.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm and the screens that stop it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Every MediaPlayer built during a test, in creation order. MyService creates its player with
     * new, so this list is how the tests reach it.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void recordPlayers() {
        // Set before each test so the list fills as soon as each player is constructed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static boolean ringing() {
        // The alarm's ringing state, read as the alarmRing preference.
        return prefs().getBoolean("alarmRing", false);
    }

    @Test
    public void alarmRingsAfterTheDelayWithTheStoredSoundVolumeVibrationAndFlash() throws Exception {
        Uri sound = Uri.parse("file:///sdcard/Music/siren.mp3");
        // The shadow player accepts only data sources registered with media info; here that is a
        // 1000 ms sound with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // These literal keys must equal the Constants values MyService reads, or the service falls
        // back to its defaults and the checks fail. commit writes the values synchronously before
        // the service starts.
        prefs().edit().putLong("delay", 5).putInt("volume", 7).putString("audioPath", sound.toString())
                .putBoolean("checkVibror", true).putBoolean("checkFlash", true).commit();
        ServiceController<MyService> alarm = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        assertTrue(ringing());
        // The lock screen is started from a service, so its intent needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((nextActivity(LockForAntiTheft.class).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The stored delay of 5 s is 5000 ms; at 4900 ms the ring has not run, so no player exists
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(players.isEmpty());

        // The last 100 ms reaches 5000 ms and runs startRinging.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(app(), sound), player.getDataSource());
        assertTrue(players.get(0).isLooping());
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // 7 is the stored volume index, not the stream's maximum.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        StrobeRunner strobe = StrobeRunner.getInstance();
        // The strobe starts on its own thread, so this waits up to 100 × 10 ms = 1 s for it.
        for (int i = 0; i < 100 && !strobe.isRunning; i++) Thread.sleep(10);
        assertTrue(strobe.isRunning);

        alarm.destroy();
        // END means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        // Allows up to 2 s for the thread to finish its current sleep and release the camera.
        for (int i = 0; i < 200 && strobe.isRunning; i++) Thread.sleep(10);
        assertFalse(strobe.isRunning);
        assertFalse(ringing());
    }

    @Test
    public void alarmWithNoChosenSoundRingsTheDefaultAlarm() {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), alarmSound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // With no delay stored, the ring is posted with delay 0 and runs on the next idle.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(app(), alarmSound), shadowOf(players.get(0)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void onlyTheRightPasswordStopsTheAlarm() {
        prefs().edit().putString("password", "1234").commit();
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        // The lock screen is built from the very intent the service started.
        LockForAntiTheft lock = Robolectric.buildActivity(LockForAntiTheft.class, nextActivity(LockForAntiTheft.class)).setup().get();
        EditText password = lock.findViewById(R.id.lockPassword);
        password.setText("0000");
        lock.findViewById(R.id.unlockBtn).performClick();
        assertEquals(lock.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        // A wrong try stops no service and leaves the alarm ringing.
        assertNull(shadowOf(app()).getNextStoppedService());
        assertTrue(ringing());

        password.setText("1234");
        lock.findViewById(R.id.unlockBtn).performClick();
        assertUnlocked(lock);
    }

    private static void assertUnlocked(Activity lock) {
        // getNextStoppedService returns stops in call order, which fixes unlock's order: MyService
        // first, then NoiseDetector.
        assertEquals(MyService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(NoiseDetector.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(ringing());
        // A successful unlock must also return to AntiTheft.
        nextActivity(AntiTheft.class);
        assertTrue(lock.isFinishing());
    }

    private static void draw(PatternLock screen, int... dots) {
        ViewGroup grid = screen.findViewById(R.id.patternGrid);
        // Grid child n is dot n, so the digits passed here are the pattern's characters.
        for (int dot : dots) grid.getChildAt(dot).performClick();
        screen.findViewById(R.id.patternDone).performClick();
    }

    @Test
    public void onlyTheRightPatternStopsTheAlarm() {
        Paper.init(app());
        // Paper needs init before its book is used; the stored pattern is "0124".
        Paper.book().write("pattern_code", "0124");
        prefs().edit().putBoolean("checkPattern", true).commit();
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        PatternLockFAT lock = Robolectric.buildActivity(PatternLockFAT.class, nextActivity(PatternLockFAT.class)).setup().get();
        // "0125" differs only in its last dot and is refused with the wrong-pattern toast.
        draw(lock, 0, 1, 2, 5);
        assertEquals(lock.getString(R.string.wrong_pattern), ShadowToast.getTextOfLatestToast());
        assertTrue(ringing());

        // The exact pattern "0124" must unlock the same way the password does.
        draw(lock, 0, 1, 2, 4);
        assertUnlocked(lock);
    }

    @Test
    public void patternDotsAreMarkedUnlessHidden() {
        // With checkHidePattern unset, a touched dot is disabled as its mark.
        PatternLockFAT shown = Robolectric.buildActivity(PatternLockFAT.class).setup().get();
        ViewGroup grid = shown.findViewById(R.id.patternGrid);
        grid.getChildAt(3).performClick();
        assertFalse(grid.getChildAt(3).isEnabled());

        // The switch is written before the next screen is built, since the screen reads it in
        // onCreate.
        prefs().edit().putBoolean("checkHidePattern", true).commit();
        PatternLockFAT hidden = Robolectric.buildActivity(PatternLockFAT.class).setup().get();
        grid = hidden.findViewById(R.id.patternGrid);
        grid.getChildAt(3).performClick();
        assertTrue(grid.getChildAt(3).isEnabled());
    }

    @Test
    public void leavingTheDetailsScreenAsksForTheOwnersUnlock() {
        // Back on the details screen must lead to the owner's unlock screen, each time marked with
        // backPressed. That is the password screen by default and the pattern screen once
        // checkPattern is on.
        Intent details = new Intent(app(), DetailsForAnti.class).putExtra("charge", true);
        Robolectric.buildActivity(DetailsForAnti.class, details).setup().get().onBackPressed();
        assertTrue(nextActivity(LockForAntiTheft.class).getBooleanExtra("backPressed", false));

        prefs().edit().putBoolean("checkPattern", true).commit();
        Robolectric.buildActivity(DetailsForAnti.class, details).setup().get().onBackPressed();
        assertTrue(nextActivity(PatternLockFAT.class).getBooleanExtra("backPressed", false));
    }
}
