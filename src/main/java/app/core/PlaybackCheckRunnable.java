/*
 * Runnable for PlayerActivity. Kind 0 closes the player, and any other kind hides the controls
 * while playback is running and the user is not seeking.
 */
package app.core;

import android.media.MediaPlayer;

import com.quameren.android.PlayerActivity;

public final class PlaybackCheckRunnable implements Runnable {
    public final int kind;
    public final PlayerActivity activity;

    public PlaybackCheckRunnable(PlayerActivity playerActivity, int i) {
        this.kind = i;
        this.activity = playerActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PlayerActivity playerActivity = this.activity;
        switch (this.kind) {
            case 0:
                float[] fArr = PlayerActivity.SPEEDS;
                playerActivity.finish();
                return;
            default:
                MediaPlayer mediaPlayer = playerActivity.mediaPlayer;
                // With no player, paused playback or a seek in progress, the controls stay as they
                // are.
                if (mediaPlayer != null && mediaPlayer.isPlaying() && !playerActivity.seeking) {
                    playerActivity.setControlsVisible(false);
                    return;
                }
                return;
        }
    }
}
