package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Ends the grace period and locks the app right away. */
public final class ResetReceiver extends BroadcastReceiver {
	public ResetReceiver() { super(); }

	@Override
	public void onReceive(Context context, Intent intent) {
		// Zeroing graceUntil ends the grace period before the lock.
		AppLockManager.graceUntil = 0L;
		AppLockManager.lockNow();
	}
}
