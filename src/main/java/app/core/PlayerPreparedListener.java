/*
 * Once the MediaPlayer is prepared, marks the activity as prepared and sizes the seek bar and
 * total-time label from the duration. It resumes from the entry's saved position when that
 * position qualifies, then starts playback and posts the progress task.
 */
package app.core;

import android.media.MediaPlayer;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.refs.Intrinsics;
import app.vault.VaultEntry;

import com.quameren.android.PlayerActivity;

public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final PlayerActivity activity;
    public final VaultEntry request;

    public PlayerPreparedListener(PlayerActivity playerActivity, VaultEntry vaultEntry) {
        this.activity = playerActivity;
        this.request = vaultEntry;
    }

    public final void onPrepared(MediaPlayer mediaPlayer) {
        float[] fArr = PlayerActivity.SPEEDS;
        Intrinsics.checkNotNull(mediaPlayer);
        PlayerActivity playerActivity = this.activity;
        playerActivity.prepared = true;
        ProgressBar progressBar = playerActivity.seekBar;
        if (progressBar != null) {
            int duration = mediaPlayer.getDuration();
            // getDuration can be negative when no duration is known, so the seek bar maximum is
            // clamped to 0.
            if (duration < 0) {
                duration = 0;
            }
            progressBar.setMax(duration);
            TextView textView = playerActivity.timeTotal;
            if (textView != null) {
                textView.setText(PlayerActivity.formatTime(mediaPlayer.getDuration()));
                // resume from the saved position unless it is near the start or the end
                long j = this.request.positionMs;
                // With a 600000 ms duration, the window is 3000 to 569999 ms: 120000 resumes
                // there, while 2000 or 580000 start from the beginning.
                if (3000 <= j && j < ((long) (((double) mediaPlayer.getDuration()) * 0.95d))) {
                    mediaPlayer.seekTo((int) j);
                }
                playerActivity.play();
                playerActivity.updateProgress();
                playerActivity.setControlsVisible(true);
                playerActivity.handler.post(playerActivity.progressTask);
                return;
            }
            // A missing seek bar or total-time label means those views were not assigned before
            // preparation finished.
            Intrinsics.throwUninitializedPropertyAccessException("timeAll");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("seek");
        throw null;
    }
}
