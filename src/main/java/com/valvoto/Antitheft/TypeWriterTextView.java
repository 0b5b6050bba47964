/*
 * Animates text with one self-reposting runnable on the view's own queue; displayTextWithAnimation
 * resets the state and schedules that runnable.
 */
package com.valvoto.Antitheft;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that types its text out one character at a time.
 */
public class TypeWriterTextView extends AppCompatTextView {
    private CharSequence mText = "";
    private int index;
    private long characterDelay = 100;
    private final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // Each run shows one more character and reposts itself. For "Hi" at 100 ms, it shows
            // "H" at 100 ms and "Hi" at 200 ms, and the run at 300 ms stops.
            if (index < mText.length()) {
                setText(mText.subSequence(0, ++index));
                postDelayed(this, characterDelay);
            }
        }
    };

    public TypeWriterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void displayTextWithAnimation(CharSequence text) {
        mText = text;
        index = 0;
        setText("");
        // Cancelling the pending run keeps an earlier animation from interleaving with the new
        // text.
        removeCallbacks(characterAdder);
        postDelayed(characterAdder, characterDelay);
    }

    public void setCharacterDelay(long millis) {
        characterDelay = millis;
    }
}
