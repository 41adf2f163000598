package app.core;

import android.media.MediaPlayer;
import android.widget.Toast;

import com.quameren.android.PlayerActivity;
import com.quameren.android.R;

/** Error from the player itself: shows a message and closes the player. */
public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
	public final PlayerActivity activity;

	public PlayerErrorListener(PlayerActivity activity) { this.activity = activity; }

	/**
	 * Returning true stops MediaPlayer from also calling its completion listener. The activity
	 * closes on every error code.
	 */
	@Override public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(activity, R.string.play_error, Toast.LENGTH_LONG).show();
		activity.finish();
		return true; // handled
	}
}
