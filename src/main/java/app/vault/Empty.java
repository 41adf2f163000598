/*
 * A SlotUnlockResult variant with no data, shared through its INSTANCE field.
 */
package app.vault;

public final class Empty extends SlotUnlockResult {
    public static final Empty INSTANCE = new Empty();
}
