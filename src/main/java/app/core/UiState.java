package app.core;

public final class UiState extends UnlockResult {
    /**
     * Two shared instances meant for identity comparison.
     */
    public static final UiState idle = new UiState();

    public static final UiState active = new UiState();
}
