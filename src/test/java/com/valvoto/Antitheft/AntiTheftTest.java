/*
 * Robolectric tests for the home screen: its option rows, its menu and the screens they open. Each
 * option click is checked by what it starts or stops: a service, a permission request, an activity
 * or a toast. The TestSupport helpers nextActivity, nextService and running read from and set up
 * the shadow application's queues of started components. Several tests empty the started-activity
 * queue first, so that a null from getNextStartedActivity reflects only what the test's own clicks
 * did and not the screens opened at startup.
 */
package com.valvoto.Antitheft;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.valvoto.Antitheft.Services.ChargeService;
import com.valvoto.mobilesecurity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static com.valvoto.Antitheft.TestSupport.app;
import static com.valvoto.Antitheft.TestSupport.nextActivity;
import static com.valvoto.Antitheft.TestSupport.nextService;
import static com.valvoto.Antitheft.TestSupport.prefs;
import static com.valvoto.Antitheft.TestSupport.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, its menu, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftTest {
    private AntiTheft home;

    @Before
    public void openHome() {
        // setup() runs create, start and resume. On a first run this also queues the how-it-works
        // screen, which the first test consumes.
        home = Robolectric.buildActivity(AntiTheft.class).setup().get();
    }

    @Test
    public void firstRunShowsTheOptionsAndHowItWorksUntilItIsClosed() {
        for (int option : new int[]{R.id.chage_layout, R.id.headset_layout, R.id.motion_layout,
                R.id.pocket_layout, R.id.noise_layout, R.id.googlePolicy}) {
            assertNotNull(home.findViewById(option));
        }
        // On a first run the home screen opens HowItWorkActivity by itself, and closing that
        // screen finishes it.
        Intent howItWork = nextActivity(HowItWorkActivity.class);
        HowItWorkActivity screen = Robolectric.buildActivity(HowItWorkActivity.class, howItWork).setup().get();
        screen.findViewById(R.id.closeHowItWork).performClick();
        assertTrue(screen.isFinishing());

        // A second home screen started after the close must start no activity, so the how-it-works
        // screen appears only until it has been closed once.
        Robolectric.buildActivity(AntiTheft.class).setup();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void chargerOptionStartsChargeServiceAndStopsItUnlessAutoIsOn() {
        home.findViewById(R.id.chage_layout).performClick();
        // The first click on the charger row starts ChargeService.
        nextService(ChargeService.class);

        // From here the service counts as running. With "switchAutoCharger" on, a click only shows
        // a toast and stops nothing, so the automatic detection keeps its service.
        running(ChargeService.class);
        prefs().edit().putBoolean("switchAutoCharger", true).commit();
        home.findViewById(R.id.chage_layout).performClick();
        assertEquals(home.getString(R.string.turn_off_auto_charger_detection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStoppedService());

        // With the auto switch off, the same click stops the running service.
        prefs().edit().putBoolean("switchAutoCharger", false).commit();
        home.findViewById(R.id.chage_layout).performClick();
        assertEquals(ChargeService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void motionAndPocketOptionsStartTheirServices() {
        home.findViewById(R.id.motion_layout).performClick();
        // The motion row first asks for confirmation in a dialog, so nothing is started until the
        // positive button is pressed.
        assertNull(shadowOf(app()).getNextStartedService());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled because the start is not expected to happen synchronously
        // inside the dialog click.
        shadowOf(Looper.getMainLooper()).idle();
        nextService(SensorService.class);

        home.findViewById(R.id.pocket_layout).performClick();
        // The pocket row starts PocketService directly, with no dialog.
        nextService(PocketService.class);
    }

    @Test
    public void noiseOptionAsksForTheMicrophoneThenOpensTheDetails() {
        home.findViewById(R.id.noise_layout).performClick();
        // Without the microphone permission, the noise row only requests RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // The queue is emptied so the null check after the denial sees only what the denial itself
        // started.
        shadowOf(app()).clearNextStartedActivities();
        // Request code 15 with a denial must show the grant-permission toast and open nothing.
        home.onRequestPermissionsResult(15, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(home.getString(R.string.please_grant_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // Once the permission is held, the same click skips the request and opens DetailsForAnti
        // with the "noise" extra set.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        home.findViewById(R.id.noise_layout).performClick();
        assertTrue(nextActivity(DetailsForAnti.class).getBooleanExtra("noise", false));
    }

    @Test
    public void menuSharesRatesAndOpensHowItWorksAndFeedback() {
        shadowOf(app()).clearNextStartedActivities();
        shadowOf(home).clickMenuItem(R.id.item1);
        // Sharing goes through a chooser. The real share intent travels inside it as EXTRA_INTENT,
        // and its text must include the store page address.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details"));

        // Rating opens a market details URI carrying the app's package id.
        shadowOf(home).clickMenuItem(R.id.item_rate);
        assertEquals("market://details?id=com.valvoto.mobilesecurity",
                shadowOf(app()).getNextStartedActivity().getDataString());

        shadowOf(home).clickMenuItem(R.id.hw_work_item);
        nextActivity(HowItWorkActivity.class);
        shadowOf(home).clickMenuItem(R.id.item2);
        nextActivity(FeedbackActivity.class);
    }

    @Test
    public void policyButtonShowsThePolicy() {
        // Emptied first so nextActivity finds the policy intent and not the activities queued at
        // startup.
        shadowOf(app()).clearNextStartedActivities();
        home.findViewById(R.id.googlePolicy).performClick();
        Intent policy = nextActivity(GooglePolicyActivity.class);
        GooglePolicyActivity screen = Robolectric.buildActivity(GooglePolicyActivity.class, policy).setup().get();
        ArrayList<View> shown = new ArrayList<>();
        // findViewsWithText matches text case-insensitively, so exactly one view containing
        // "Privacy policy" must be present on the policy screen.
        screen.getWindow().getDecorView().findViewsWithText(shown, "Privacy policy", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    @Test
    public void feedbackMailsBothFieldsAndRefusesAnEmptyOne() {
        shadowOf(app()).clearNextStartedActivities();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedbackSubject)).setText("Alarm");
        // Only the subject is filled, so sending is refused with the error toast and nothing is
        // started.
        feedback.findViewById(R.id.send_feedback).performClick();
        assertEquals(feedback.getString(R.string.feedback_error_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        ((EditText) feedback.findViewById(R.id.feedbackMsg)).setText("It rings");
        feedback.findViewById(R.id.send_feedback).performClick();
        // With both fields filled, the started intent is a chooser that wraps the mail intent. Its
        // recipient, subject and body come from the fixed address and the two fields.
        Intent mail = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Alarm", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It rings", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
