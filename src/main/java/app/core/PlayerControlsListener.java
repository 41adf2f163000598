/*
 * Click handler for the player controls. Kind 0 closes the player, kind 1 toggles play and pause,
 * kind 2 cycles the playback speed, and any other kind toggles whether the controls are visible.
 */
package app.core;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.View;

import app.refs.Intrinsics;

import com.quameren.android.PlayerActivity;

public final class PlayerControlsListener implements View.OnClickListener {
    public final int kind;
    public final PlayerActivity activity;

    public PlayerControlsListener(PlayerActivity playerActivity, int i) {
        this.kind = i;
        this.activity = playerActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PlayerActivity playerActivity = this.activity;
        switch (this.kind) {
            case 0:
                float[] fArr = PlayerActivity.SPEEDS;
                playerActivity.finish();
                return;
            case 1:
                MediaPlayer mediaPlayer = playerActivity.mediaPlayer;
                // Clicks are ignored when there is no player or it is not yet prepared.
                if (mediaPlayer != null && playerActivity.prepared) {
                    if (mediaPlayer.isPlaying()) {
                        playerActivity.pause();
                        return;
                    } else {
                        playerActivity.play();
                        return;
                    }
                } else {
                    return;
                }
            case 2:
                // cycle to the next playback speed; fall back to the first one if the player rejects it
                playerActivity.speedIndex = (playerActivity.speedIndex + 1) % 5;
                MediaPlayer mediaPlayer2 = playerActivity.mediaPlayer;
                // An unprepared player is treated like a missing one, so only the index and the
                // label change.
                if (mediaPlayer2 == null || !playerActivity.prepared) {
                    mediaPlayer2 = null;
                }
                if (mediaPlayer2 != null) {
                    boolean isPlaying = mediaPlayer2.isPlaying();
                    try {
                        PlaybackParams playbackParams = mediaPlayer2.getPlaybackParams();
                        float[] fArr2 = PlayerActivity.SPEEDS;
                        mediaPlayer2.setPlaybackParams(playbackParams.setSpeed(fArr2[playerActivity.speedIndex]));
                        // Pauses again if the player was paused before the change, so adjusting
                        // speed does not leave it playing.
                        if (!isPlaying) {
                            mediaPlayer2.pause();
                        }
                    } catch (Exception e) {
                        playerActivity.speedIndex = 0;
                        try {
                            // The retry at the first speed may also fail; that error is dropped
                            // and the index stays 0.
                            mediaPlayer2.setPlaybackParams(mediaPlayer2.getPlaybackParams().setSpeed(PlayerActivity.SPEEDS[0]));
                            if (!isPlaying) {
                                mediaPlayer2.pause();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                // The label and the hide timer are updated on every path, even when no player was
                // touched.
                playerActivity.updateSpeedLabel();
                playerActivity.scheduleHide();
                return;
            default:
                View view2 = playerActivity.controls;
                if (view2 != null) {
                    // Visibility 0 is VISIBLE, so visible controls are hidden and hidden or gone
                    // controls are shown.
                    playerActivity.setControlsVisible(view2.getVisibility() != 0);
                    return;
                } else {
                    // Reached only if controls is read before PlayerActivity has assigned it.
                    Intrinsics.throwUninitializedPropertyAccessException("controls");
                    throw null;
                }
        }
    }
}
