/*
 * Stand-in for the material-intro library, which no registry here serves: an onboarding screen
 * with only the members that the app calls. It shows the slides one at a time (image, title,
 * description, background colour); Back and Next move between them, and Next or the
 * call-to-action button on the last slide closes the screen.
 */
package com.heinrichreimersoftware.materialintro.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity {
    /** Tint modes of the call-to-action button: its background, or its text, in the slide's dark colour. */
    public static final int BUTTON_CTA_TINT_MODE_BACKGROUND = 1;
    public static final int BUTTON_CTA_TINT_MODE_TEXT = 2;

    private final List<SimpleSlide> slides = new ArrayList<>();
    private int position = 0;
    private int buttonCtaTintMode = BUTTON_CTA_TINT_MODE_BACKGROUND;
    private LinearLayout page;
    private LinearLayout buttonBar;
    private ImageView image;
    private TextView title;
    private TextView description;
    private Button buttonBack;
    private Button buttonNext;
    private Button buttonCta;

    /**
     * Builds the page from plain views with no ViewPager, so slides change only through the
     * buttons and cannot be swiped as they can in the library.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        image = new ImageView(this);
        title = new TextView(this);
        title.setTextSize(24);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        description = new TextView(this);
        description.setTextColor(Color.WHITE);
        description.setGravity(Gravity.CENTER);
        description.setPadding(48, 24, 48, 48);
        buttonBack = button("Back", -1);
        buttonCta = button("", 1);
        buttonNext = button("Next", 1);
        buttonBar = new LinearLayout(this);
        buttonBar.setGravity(Gravity.CENTER);
        buttonBar.addView(buttonBack);
        buttonBar.addView(buttonCta);
        buttonBar.addView(buttonNext);
        page.addView(image);
        page.addView(title);
        page.addView(description);
        page.addView(buttonBar);
        setContentView(page);
    }

    private Button button(String label, final int step) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position + step >= slides.size()) {
                    finish();
                } else if (position + step >= 0) {
                    position += step;
                    showSlide();
                }
            }
        });
        return button;
    }

    public void setButtonBackVisible(boolean visible) {
        buttonBack.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonNextVisible(boolean visible) {
        buttonNext.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonCtaVisible(boolean visible) {
        buttonCta.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonCtaTintMode(int tintMode) {
        buttonCtaTintMode = tintMode;
        showSlide();
    }

    public void addSlide(SimpleSlide slide) {
        slides.add(slide);
        showSlide();
    }

    private void showSlide() {
        if (slides.isEmpty()) return;
        SimpleSlide slide = slides.get(position);
        int dark = ContextCompat.getColor(this, slide.backgroundDark);
        page.setBackgroundColor(ContextCompat.getColor(this, slide.background));
        buttonBar.setBackgroundColor(dark);
        image.setImageResource(slide.image);
        title.setText(slide.title);
        description.setText(slide.description);
        buttonCta.setText(slide.buttonCtaLabel);
        if (buttonCtaTintMode == BUTTON_CTA_TINT_MODE_TEXT) {
            buttonCta.setTextColor(dark);
        } else {
            buttonCta.setBackgroundColor(dark);
        }
    }
}
