/*
 * Connects the seek bar to the player: dragging updates the time label live, and the seek itself
 * runs only on release, and only once the player is prepared.
 */
package app.core;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import com.quameren.android.PlayerActivity;

public final class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener {
	public final PlayerActivity activity;

	public PlayerSeekListener(PlayerActivity activity) { this.activity = activity; }

	@Override public void onProgressChanged(SeekBar s, int p, boolean user) {
		if (!user) return;
		activity.timeNow.setText(PlayerActivity.formatTime(p));
	}

	@Override public void onStartTrackingTouch(SeekBar s) {
		activity.seeking = true;
		// Cancelling the pending hide keeps the controls visible while dragging; scheduleHide
		// restarts it on release.
		activity.handler.removeCallbacks(activity.hideControlsTask);
	}

	@Override public void onStopTrackingTouch(SeekBar s) {
		activity.seeking = false;
		int to = s.getProgress();
		MediaPlayer mediaPlayer = activity.mediaPlayer;
		if (mediaPlayer != null && (activity.prepared ? mediaPlayer : null) != null) {
			mediaPlayer.seekTo(to, 3);
			activity.updateProgress();
		}
		activity.scheduleHide();
	}
}
