/*
 * Robolectric tests for the anti-theft settings screen and the pattern lock it opens. Each test
 * builds the screen through openSettings(). Where a test needs a reopened screen, it destroys the
 * controller and calls openSettings() again, so values must come back from the shared preferences
 * read by prefs() or from the Paper book. The tests drive the real views by id, then check toasts,
 * started intents and stored keys. The pattern test also moves between two activities: the switch
 * launches PatternLock, and on resume the settings screen reads back what PatternLock stored.
 */
package com.valvoto.Antitheft;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvoto.Antitheft.Services.ChargeService;
import com.valvoto.mobilesecurity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import io.paperdb.Paper;

import static com.valvoto.Antitheft.TestSupport.app;
import static com.valvoto.Antitheft.TestSupport.nextActivity;
import static com.valvoto.Antitheft.TestSupport.nextService;
import static com.valvoto.Antitheft.TestSupport.prefs;
import static com.valvoto.Antitheft.TestSupport.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and the pattern it sets. */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftSettingsTest {
    /**
     * Kept as a field so a test can pause, stop and destroy the current screen before
     * openSettings() builds a new one.
     */
    private ActivityController<AntiTheftSettings> controller;
    private AntiTheftSettings settings;

    /**
     * Runs before every test, and tests also call it directly to reopen the screen. Either way the
     * stored pattern is cleared first, so a pattern from an earlier test or an earlier screen
     * never leaks in.
     */
    @Before
    public void openSettings() {
        // Paper must be initialised with the application context before Paper.book() is used, both
        // here and inside the activity.
        Paper.init(app());
        Paper.book().delete("pattern_code");
        // setup() takes the activity through create, start and resume, so its listeners are
        // attached and its stored values are loaded before a test touches a view.
        controller = Robolectric.buildActivity(AntiTheftSettings.class).setup();
        settings = controller.get();
    }

    /**
     * Generic so callers can assign the result to the view type they need without a cast. A wrong
     * id gives null, or a ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return settings.findViewById(id);
    }

    @Test
    public void controlsStoreTheirValuesAndShowThemOnReopen() {
        ((RadioButton) view(R.id.low_radio)).setChecked(true);
        ((CompoundButton) view(R.id.soundEffectSwitch)).setChecked(false);
        ((CompoundButton) view(R.id.vibror_check)).setChecked(true);
        ((SeekBar) view(R.id.delay)).setProgress(5);
        ((SeekBar) view(R.id.noise_delay)).setProgress(7);
        ((SeekBar) view(R.id.motion_delay_seek)).setProgress(12);
        ((SeekBar) view(R.id.volumeSeekBar)).setProgress(3);
        ((EditText) view(R.id.pwd)).setText("abcd");
        // The values set above are only checked after this save click. The four-character password
        // "abcd" is long enough to be accepted, unlike the three-character one in
        // shortPasswordIsRefused.
        view(R.id.sv_num_email_btn).performClick();
        assertEquals(settings.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

        // The full teardown followed by a fresh build proves the values come from storage and not
        // from views that were kept alive.
        controller.pause().stop().destroy();
        openSettings();
        assertTrue(((RadioButton) view(R.id.low_radio)).isChecked());
        assertFalse(((CompoundButton) view(R.id.soundEffectSwitch)).isChecked());
        assertTrue(((CompoundButton) view(R.id.vibror_check)).isChecked());
        // Seek bar progress 5 shows as "Delay 05 s", so single-digit delays are zero-padded to two
        // digits. Progress 12 below shows as "12" unchanged.
        assertEquals("Delay 05 s", ((TextView) view(R.id.delayTv)).getText().toString());
        assertEquals("Delay 07 s", ((TextView) view(R.id.noiseDelayTv)).getText().toString());
        assertEquals("Delay 12 s", ((TextView) view(R.id.motion_delay_tv)).getText().toString());
        // The volume label shows the bare progress number with no prefix or padding.
        assertEquals("3", ((TextView) view(R.id.volumeTextView)).getText().toString());
        assertEquals("abcd", ((EditText) view(R.id.pwd)).getText().toString());
    }

    @Test
    public void upGoesBackHome() {
        // The toolbar up button, android.R.id.home, must start the AntiTheft home activity rather
        // than only finishing this screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(AntiTheft.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shortPasswordIsRefused() {
        ((EditText) view(R.id.pwd)).setText("abc");
        // A three-character password fails the length check, so the save shows the too-short
        // toast.
        view(R.id.sv_num_email_btn).performClick();
        assertEquals(settings.getString(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        // Checks that nothing was written under "password", so a refused save must not store a
        // partial value.
        assertNull(prefs().getString("password", null));
    }

    @Test
    public void autoSwitchStartsAndStopsItsService() {
        ((CompoundButton) view(R.id.autoChargerSwitch)).setChecked(true);
        // Checking the switch both starts ChargeService and stores the switch state under
        // "switchAutoCharger".
        nextService(ChargeService.class);
        assertTrue(prefs().getBoolean("switchAutoCharger", false));

        // Unchecking must stop the service, which the next line checks through the application's
        // stopped-service queue.
        running(ChargeService.class);
        ((CompoundButton) view(R.id.autoChargerSwitch)).setChecked(false);
        assertEquals(ChargeService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void flashAsksForTheCameraAndStoresTheAnswer() {
        ((CompoundButton) view(R.id.flash_check)).setChecked(true);
        // Checking the flash box first asks for the camera permission. The stored flag stays false
        // until the permission result arrives.
        assertEquals(Manifest.permission.CAMERA, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(prefs().getBoolean("checkFlash", false));
        // The permission is granted on the shadow application before the callback is delivered, so
        // any permission check the activity makes inside the callback also passes. Request code 12
        // is what the activity is expected to handle.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        settings.onRequestPermissionsResult(12, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs().getBoolean("checkFlash", false));
    }

    /** A camera that another app holds: opening it throws, as on a device. */
    @Implements(Camera.class)
    public static class BusyCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("camera in use");
        }
    }

    /**
     * A camera failure during loading must not abort the rest of the load.
     */
    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraStillLoadsTheStoredSettings() {
        // commit() writes synchronously, so the values are in place before the screen is rebuilt
        // and reads them.
        prefs().edit().putBoolean("checkFlash", true).putBoolean("checkVibror", true).commit();
        controller.pause().stop().destroy();
        openSettings();
        // This exact text is the toast the activity shows when opening the camera throws.
        assertEquals("Error connecting to camera flash.", ShadowToast.getTextOfLatestToast());
        assertTrue(((CompoundButton) view(R.id.vibror_check)).isChecked());
        // The vibrator box being restored and the frequency seek bar having a listener show that
        // loading carried on past the failed camera open.
        assertNotNull(shadowOf((SeekBar) view(R.id.SeekBarFreq)).getOnSeekBarChangeListener());
    }

    @Test
    public void audioFileIsPickedAndReset() {
        // Granting storage access up front lets the browse click go straight to the picker instead
        // of a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        view(R.id.browseAudio).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", pick.getType());
        // Delivers a successful pick with a content URI, as the picker would.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/audio/42")));
        assertEquals("content://media/audio/42", prefs().getString("audioPath", null));
        // The label is the selected_file string followed by the URI's last path segment, here
        // "42", not the full URI.
        assertEquals(settings.getString(R.string.selected_file) + "42", ((TextView) view(R.id.audioPath)).getText().toString());

        // Reset removes the "audioPath" key entirely, so a later read returns the null default.
        view(R.id.reset).performClick();
        assertNull(prefs().getString("audioPath", null));
    }

    @Test
    public void frequencyBarSetsTheStrobeDelays() {
        StrobeRunner strobe = StrobeRunner.getInstance();
        // Starting values with a 75 to 25 on/off split, a period of 100, so the rescaling is
        // visible.
        strobe.delayOn = 75;
        strobe.delayOff = 25;
        SeekBar frequency = view(R.id.SeekBarFreq);
        // The listener is called directly with fromUser true, as if the user had dragged the bar
        // to progress 11.
        shadowOf(frequency).getOnSeekBarChangeListener().onProgressChanged(frequency, 11, true);
        // Progress 11 must give a stored frequency of 2. The delays become 375 and 125, which sum
        // to 500, or 1000 / 2, and keep the earlier 3:1 on/off ratio.
        assertEquals(375, strobe.delayOn, 0.001);
        assertEquals(125, strobe.delayOff, 0.001);
        assertEquals(2f, prefs().getFloat("freq", 0), 0.001);
    }

    /**
     * With no stored pattern, the switch cannot stay on: it sends the user to PatternLock and only
     * counts as on once a pattern exists.
     */
    @Test
    public void patternSwitchWithNoPatternOpensPatternLockUntilOneIsSet() {
        CompoundButton patternSwitch = view(R.id.pattern_check);
        // With no stored pattern, checking the switch launches PatternLock and must not yet store
        // "checkPattern" as true.
        patternSwitch.setChecked(true);
        Intent setPattern = nextActivity(PatternLock.class);
        assertFalse(prefs().getBoolean("checkPattern", false));

        // Returning to the screen without a pattern unchecks the switch. Nothing new is started,
        // so no second PatternLock is opened on resume.
        controller.pause().resume();
        assertFalse(patternSwitch.isChecked());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Checking again launches PatternLock once more. That intent is then used to build the
        // PatternLock screen itself.
        patternSwitch.setChecked(true);
        PatternLock patternLock = Robolectric.buildActivity(PatternLock.class, nextActivity(PatternLock.class)).setup().get();
        android.view.ViewGroup grid = patternLock.findViewById(R.id.patternGrid);
        // The dots are the grid's children by index. Three dots are below the minimum length, so
        // Done shows the too-short toast and stores nothing.
        for (int dot : new int[]{6, 3, 0}) grid.getChildAt(dot).performClick();
        patternLock.findViewById(R.id.patternDone).performClick();
        assertEquals(patternLock.getString(R.string.pattern_too_short), ShadowToast.getTextOfLatestToast());
        assertNull(Paper.book().read("pattern_code"));

        // The refused attempt must not carry over. The stored code is exactly the four new indices
        // in click order, 6, 3, 0, 1, giving "6301", and PatternLock finishes.
        for (int dot : new int[]{6, 3, 0, 1}) grid.getChildAt(dot).performClick();
        patternLock.findViewById(R.id.patternDone).performClick();
        assertEquals("6301", Paper.book().read("pattern_code"));
        assertTrue(patternLock.isFinishing());
        // Once a pattern is stored, resuming the settings screen keeps the switch on, shows the
        // edit-pattern control and stores "checkPattern" as true.
        controller.pause().resume();
        assertTrue(patternSwitch.isChecked());
        assertEquals(View.VISIBLE, view(R.id.editPattern).getVisibility());
        assertTrue(prefs().getBoolean("checkPattern", false));
    }
}
