/*
 * Each time MediaPlayer reports a size change, stores the new video width and height on the player
 * activity before calling updateVideoSize.
 */
package app.core;

import android.media.MediaPlayer;

import com.quameren.android.PlayerActivity;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final PlayerActivity activity;

    public VideoSizeListener(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i2) {
        PlayerActivity playerActivity = this.activity;
        playerActivity.videoWidth = i;
        playerActivity.videoHeight = i2;
        playerActivity.updateVideoSize();
    }
}
