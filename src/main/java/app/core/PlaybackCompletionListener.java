/*
 * At the end of playback, records a saved position of 0, refreshes the play button and shows the
 * controls.
 */
package app.core;

import android.media.MediaPlayer;

import com.quameren.android.PlayerActivity;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PlayerActivity activity;

    public PlaybackCompletionListener(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    public final void onCompletion(MediaPlayer mediaPlayer) {
        float[] fArr = PlayerActivity.SPEEDS;
        this.activity.savePosition(Integer.valueOf(0));
        this.activity.updatePlayButton();
        this.activity.setControlsVisible(true);
    }
}
