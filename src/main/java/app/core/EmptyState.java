package app.core;

/**
 * Marker type with no state.
 */
public final class EmptyState extends UnlockResult {

}
