/*
 * Sets up a three-page onboarding walkthrough on the material-intro library's IntroActivity.
 * onCreate first configures the navigation buttons, then adds slides in the order they will be
 * paged through. Each page is a SimpleSlide built from a title, description, image and two
 * background colors.
 */
package com.valvoto.VPN.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.valvoto.mobilesecurity.R;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

public class IntroActivity extends com.heinrichreimersoftware.materialintro.app.IntroActivity{
    SharedPreferences prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        // Hiding Back while showing Next lets the user move only forward through the slides, and
        // hiding the call-to-action button leaves the per-slide buttonCtaLabel values without a
        // visible button here.
        setButtonBackVisible(false);
        setButtonNextVisible(true);
        setButtonCtaVisible(false);
        setButtonCtaTintMode(BUTTON_CTA_TINT_MODE_TEXT);

        // In the first slide, background and backgroundDark share one color, and scrollable(false)
        // keeps the slide content fixed.
        addSlide(
                new SimpleSlide.Builder()
                .title("Easy and Secure")
                .description("VPN is very easy,People wont be able to track your online activity")
                        .image(R.drawable.ic_048_safe)
                        .background(R.color.colorPrimaryDark)
                        .backgroundDark(R.color.colorPrimaryDark)
                        .scrollable(false)
                        .buttonCtaLabel("NEXT")
                        .build());
        // The second slide uses the lighter primary color, with the darker one as backgroundDark.
        addSlide(
                new SimpleSlide.Builder()
                        .backgroundDark(R.color.colorPrimaryDark)
                        .background(R.color.colorPrimary)
                        .image(R.drawable.ic_029_networking)
                        .title("Lots of  Servers")
                        .description("Choose from a lot of servers across the globe.")

                        .buttonCtaLabel("NEXT")
                        .scrollable(false)
                        .build());
        // The final slide swaps the second slide's two colors. Pages follow addSlide order, so
        // this call must stay last.
        addSlide(
                new SimpleSlide.Builder()
                        .background(R.color.colorPrimaryDark)
                        .backgroundDark(R.color.colorPrimary)
                        .image(R.drawable.ic_044_key)
                        .title("Start Now!! Enjoy")
                        .buttonCtaLabel("LETS GO")
                        .scrollable(false)
                        .description("So, what are you waiting guys? Start and unblock the sites and apps that are blocked in your country!")
                        .build());

    }

}
