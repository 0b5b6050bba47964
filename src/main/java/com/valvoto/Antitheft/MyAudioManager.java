/*
 * Wraps one MediaPlayer whose life runs from onStart to onStop; play may be called any number of
 * times in between.
 */
package com.valvoto.Antitheft;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one short raw sound, such as the detectors' plug-in sound.
 */
public class MyAudioManager {
    private MediaPlayer mediaPlayer;

    /**
     * Must run before play; until it does, the player is null and play does nothing.
     */
    public void onStart(Context context, int rawId) {
        mediaPlayer = MediaPlayer.create(context, rawId);
    }

    /**
     * Plays the sound from its start. MediaPlayer.create returns null when the sound cannot be
     * prepared, and then nothing plays.
     */
    public void play() {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
    }

    /**
     * Releases and clears the player, so a later play or a second onStop does nothing.
     */
    public void onStop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
