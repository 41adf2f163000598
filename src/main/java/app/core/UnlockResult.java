package app.core;

/**
 * Base of what an unlock attempt returns: RetryState (opened), TimeOffsetIntent (wrong PIN, with
 * the wait left), EmptyState (still locked out) and the two UiState singletons.
 */
public abstract class UnlockResult {
}
