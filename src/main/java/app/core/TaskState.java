package app.core;

/**
 * In-memory progress and control flags of a running task. Not persisted.
 */
public final class TaskState {
	public final int jobId;
	/**
	 * Volatile, so a flag set on one thread is seen by the thread polling it.
	 */
	public volatile boolean cancelled;
	public volatile boolean paused;
	public volatile int progress;

	public TaskState(int jobId) { this.jobId = jobId; }
}
