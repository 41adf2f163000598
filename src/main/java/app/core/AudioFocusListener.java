/*
 * Pauses the player activity when audio focus is lost, whether transiently or permanently; any
 * other focus change, including regaining focus, leaves playback as it is.
 */
package app.core;

import android.media.AudioManager;

import com.quameren.android.PlayerActivity;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final PlayerActivity activity;

    public AudioFocusListener(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    public final void onAudioFocusChange(int i) {
        float[] fArr = PlayerActivity.SPEEDS;
        // pause on transient or permanent loss of audio focus
        if (i == -2 || i == -1) {
            this.activity.pause();
        }
    }
}
