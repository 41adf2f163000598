package app.core;

/**
 * Marker type with no state.
 */
public final class LockedOut extends UnlockResult {

}
