package app.core;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.quameren.android.PlayerActivity;

import app.dispatch.DispatchRunnable;

/**
 * kind 0 expects a PlayerActivity target. Every other kind expects a CarouselLayoutManager.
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
			default: { // CarouselLayoutManager host
				CarouselLayoutManager host = (CarouselLayoutManager) target;
				// only when the bounds actually changed
				if (l != ol || t != ot || r != or || b != ob) v.post(new DispatchRunnable(12, host));
				return;
			}
		}
	}
}
