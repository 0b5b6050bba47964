/*
 * Builds a grid of nine buttons and collects the indexes of the touched dots in order, without
 * repeats. On Done it resets the grid and hands the drawn string to onPatternDrawn. This class
 * saves the pattern; PatternLockFAT keeps the same grid and overrides hideDots and onPatternDrawn
 * to check the pattern instead.
 */
package com.valvoto.Antitheft;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valvoto.Antitheft.Utils.Constants;
import com.valvoto.mobilesecurity.R;

import io.paperdb.Paper;

/**
 * Sets the owner's pattern: dots of a 3x3 grid touched in order, stored in Paper's book under
 * pattern_code as the string of their indexes (0 to 8).
 */
public class PatternLock extends AppCompatActivity {
    static final int MIN_DOTS = 4;
    /**
     * Each touched index is one character, so touching dots 0, 4 and 8 builds "048".
     */
    private final StringBuilder pattern = new StringBuilder();
    protected SharedPreferences sharedPreferences;
    private GridLayout grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.antitheft_activity_pattern);
        // Paper must be initialised before onPatternDrawn calls Paper.book().
        Paper.init(this);
        sharedPreferences = MyService.preferences(this);
        // Runs after sharedPreferences is set, because PatternLockFAT's hideDots reads it.
        final boolean hideDots = hideDots();
        grid = findViewById(R.id.patternGrid);
        // Dots are added in index order, so grid child i is dot i; AlarmTest draws patterns
        // through that mapping.
        for (int i = 0; i < 9; i++) {
            final String dotIndex = String.valueOf(i);
            Button dot = new Button(this);
            dot.setText("●");
            dot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Single-digit indexes make indexOf an exact membership test. A repeated touch
                    // adds nothing, which matters when hidden dots stay clickable.
                    if (pattern.indexOf(dotIndex) < 0) {
                        pattern.append(dotIndex);
                        // A touched dot is marked by greying it out.
                        if (!hideDots) v.setEnabled(false);
                    }
                }
            });
            grid.addView(dot);
        }
        findViewById(R.id.patternDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String drawn = pattern.toString();
                // The string is taken before the builder is cleared and every dot is re-enabled,
                // so each try, good or bad, starts on a fresh grid.
                pattern.setLength(0);
                for (int i = 0; i < grid.getChildCount(); i++) {
                    grid.getChildAt(i).setEnabled(true);
                }
                onPatternDrawn(drawn);
            }
        });
    }

    protected boolean hideDots() {
        return false;
    }

    protected void onPatternDrawn(String drawn) {
        // For example, "012" has three dots and is refused; four dots such as "0124" is the
        // shortest length accepted.
        if (drawn.length() < MIN_DOTS) {
            Toast.makeText(this, R.string.pattern_too_short, Toast.LENGTH_SHORT).show();
            return;
        }
        Paper.book().write("pattern_code", drawn);
        // Setting this flag makes MyService open the pattern screen instead of the password
        // screen.
        sharedPreferences.edit().putBoolean(Constants.CHECK_PATTERN_PREF, true).apply();
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
        finish();
    }
}
