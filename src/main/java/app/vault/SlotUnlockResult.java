package app.vault;

/**
 * Base of the results of an unlock attempt: {@link KeyState}, {@link Empty}, {@link Ready}.
 */
public abstract class SlotUnlockResult {
}
