/*
 * Stand-in for the material-intro library, which no registry here serves: a slide of the
 * onboarding screen, with only the builder members that the app calls.
 */
package com.heinrichreimersoftware.materialintro.slide;

public class SimpleSlide {
    public final CharSequence title;
    public final CharSequence description;
    public final CharSequence buttonCtaLabel;
    /** Drawable and colour resource ids. */
    public final int image;
    public final int background;
    public final int backgroundDark;
    /** Recorded only: the stand-in shows every slide without scrolling. */
    public final boolean scrollable;

    private SimpleSlide(Builder builder) {
        title = builder.title;
        description = builder.description;
        buttonCtaLabel = builder.buttonCtaLabel;
        image = builder.image;
        background = builder.background;
        backgroundDark = builder.backgroundDark;
        scrollable = builder.scrollable;
    }

    public static class Builder {
        private CharSequence title;
        private CharSequence description;
        private CharSequence buttonCtaLabel;
        private int image;
        private int background;
        private int backgroundDark;
        private boolean scrollable = true;

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder description(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder buttonCtaLabel(CharSequence buttonCtaLabel) {
            this.buttonCtaLabel = buttonCtaLabel;
            return this;
        }

        public Builder image(int image) {
            this.image = image;
            return this;
        }

        public Builder background(int background) {
            this.background = background;
            return this;
        }

        public Builder backgroundDark(int backgroundDark) {
            this.backgroundDark = backgroundDark;
            return this;
        }

        public Builder scrollable(boolean scrollable) {
            this.scrollable = scrollable;
            return this;
        }

        /**
         * Builds without any checks: the material-intro builder throws IllegalArgumentException
         * when no background colour was set, while this stub accepts it and leaves background at
         * 0.
         */
        public SimpleSlide build() {
            return new SimpleSlide(this);
        }
    }
}
