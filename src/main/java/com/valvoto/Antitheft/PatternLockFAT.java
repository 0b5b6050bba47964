/*
 * Turns PatternLock into a checker: the same grid, with marking set by a stored switch, and a
 * drawn pattern compared with the saved one.
 */
package com.valvoto.Antitheft;

import android.widget.Toast;

import com.valvoto.Antitheft.Utils.Constants;
import com.valvoto.mobilesecurity.R;

import io.paperdb.Paper;

/**
 * The pattern unlock screen: the pattern that PatternLock stored stops the alarm. With the hide
 * switch on, touched dots are not marked.
 */
public class PatternLockFAT extends PatternLock {
    @Override
    protected boolean hideDots() {
        return sharedPreferences.getBoolean(Constants.CHECK_HIDE_PATTERN_PREF, false);
    }

    @Override
    protected void onPatternDrawn(String drawn) {
        // Any length is compared here, without the MIN_DOTS check. A wrong pattern only shows the
        // error, and a match runs the shared unlock.
        if (drawn.equals(Paper.book().read("pattern_code"))) {
            LockForAntiTheft.unlock(this);
        } else {
            Toast.makeText(this, R.string.wrong_pattern, Toast.LENGTH_SHORT).show();
        }
    }
}
