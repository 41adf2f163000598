/*
 * Turns touch gestures on the video into player actions: a single tap shows or hides the controls,
 * and a double tap seeks ten seconds forward or back, depending on which half was tapped.
 */
package app.core;

import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.quameren.android.PlayerActivity;

public final class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
	public final PlayerActivity activity;
	public final View videoView;

	public PlayerGestureListener(PlayerActivity activity, View videoView) {
		super();
		this.activity = activity;
		this.videoView = videoView;
	}

	/**
	 * Returning true here is needed, or GestureDetector does not report the later tap and
	 * double-tap events.
	 */
	@Override public boolean onDown(MotionEvent ev) {
		return true;
	}

	@Override public boolean onSingleTapConfirmed(MotionEvent ev) {
		View ctrl = activity.controls;
		activity.setControlsVisible(!(ctrl.getVisibility() == 0));
		return true;
	}

	@Override public boolean onDoubleTap(MotionEvent ev) {
		// right half skips forward 10 s, left half back 10 s
		int delta = ev.getX() > videoView.getWidth() / 2f ? 10000 : -10000;
		PlayerActivity a = activity;
		MediaPlayer mediaPlayer = a.mediaPlayer;
		if (mediaPlayer != null && (a.prepared ? mediaPlayer : null) != null) {
			int cur = mediaPlayer.getCurrentPosition();
			// The target is clamped to 0..duration: at 4000 ms a back jump gives -6000, so
			// playback seeks to 0.
			mediaPlayer.seekTo(kotlin.ranges.RangesKt.coerceIn(cur + delta, 0, mediaPlayer.getDuration()), 3);
			a.updateProgress();
		}
		return true;
	}
}
