/*
 * A shadow of SystemClock that keeps Robolectric's paused clock for every call except
 * elapsedRealtimeNanos, which follows the JVM's nanoTime.
 */
package com.quameren.android.support;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock, but elapsedRealtimeNanos runs as on a device: VaultManager.calibrateIterations times a PBKDF2 run with
 * it, and the paused clock (0 ms) would pick the 1 500 000-round cap (seconds per unlock) instead of the 120 000 floor.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealNanos extends ShadowPausedSystemClock {
	@Implementation
	protected static long elapsedRealtimeNanos() {
		return System.nanoTime();
	}
}
