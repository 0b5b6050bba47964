/*
 * Robolectric tests for two screens: the details screen, whose title and description appear
 * character by character, and the three-slide onboarding. The details test advances the main
 * looper clock to watch the text build up, then checks the final strings. The onboarding test
 * finds buttons and titles by their visible text and clicks Next until the last slide closes the
 * activity.
 */
package com.valvoto.Antitheft;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valvoto.Antitheft.Services.HeadsetService;
import com.valvoto.VPN.activity.IntroActivity;
import com.valvoto.mobilesecurity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

import static com.valvoto.Antitheft.TestSupport.app;
import static com.valvoto.Antitheft.TestSupport.nextService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The details screen's typed text and the onboarding. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void detailsScreenTypesItsTextAndStartsItsDetection() {
        // The "head" extra selects the headset details and starts HeadsetService when the screen
        // opens.
        DetailsForAnti details = Robolectric.buildActivity(DetailsForAnti.class,
                new Intent(app(), DetailsForAnti.class).putExtra("head", true)).setup().get();
        nextService(HeadsetService.class);
        TextView title = details.findViewById(R.id.detailsTilte);
        TextView text = details.findViewById(R.id.detailsDesc);
        // After 150 ms only the first three characters of the title are shown. Five more seconds
        // are enough for both texts to be complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("Hea", title.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(details.getString(R.string.titleHeadset), title.getText().toString());
        assertEquals(details.getString(R.string.dscHeadset), text.getText().toString());
    }

    /**
     * Collects the views whose text contains the given text, ignoring case, and drops those not
     * currently shown, so a count of 1 means exactly one visible match.
     */
    private static ArrayList<View> shown(IntroActivity intro, String text) {
        ArrayList<View> views = new ArrayList<>();
        intro.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.removeIf(view -> !view.isShown());
        return views;
    }

    @Test
    public void onboardingWalksThreeSlidesWithNextAndTheLastClosesIt() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The first slide shows no Back button and exactly one Next button.
        assertTrue(shown(intro, "Back").isEmpty());
        assertEquals(1, shown(intro, "NEXT").size());
        // Each title must be visible exactly once before Next is clicked. "NEXT" and "Next" find
        // the same button because matching ignores case.
        for (String title : new String[]{"Easy and Secure", "Lots of  Servers", "Start Now!! Enjoy"}) {
            assertEquals(1, shown(intro, title).size());
            assertFalse(intro.isFinishing());
            shown(intro, "Next").get(0).performClick();
        }
        // The click on the third slide's Next finishes the onboarding.
        assertTrue(intro.isFinishing());
    }
}
