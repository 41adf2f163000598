package app.core;

import android.view.View;

import com.quameren.android.PlayerActivity;

/**
 * kind 0 expects a PlayerActivity target.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
	public final int kind;
	public final Object target;

	public LayoutChangeListener(int kind, Object target) {
		this.kind = kind; this.target = target;
	}

	@Override public void onLayoutChange(View v, int l, int t, int r, int b,
	                                     int ol, int ot, int or, int ob) {
		switch (kind) {
			case 0: { // PlayerActivity: refit the video to the new view size
				((PlayerActivity) target).updateVideoSize();
				return;
			}
			default:
				return;
		}
	}
}
