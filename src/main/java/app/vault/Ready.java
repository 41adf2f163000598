package app.vault;

/**
 * Single shared instance with no fields of its own.
 */
public final class Ready extends SlotUnlockResult {
    public static final Ready INSTANCE = new Ready();
}
