/*
 * Static state shared across the process; volatile fields make a write on one thread visible to
 * readers on others.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.security.PrivateKey;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide in-memory state, shared by the activities and services.
 */
public abstract class AppState {
	public static volatile TaskState state;

	public static volatile String resultMessage;

	public static volatile PrivateKey privateKey;

	/**
	 * Copy-on-write, so it can be iterated while another thread adds or removes entries.
	 */
	public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

	public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
