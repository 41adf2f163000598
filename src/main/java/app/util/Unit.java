package app.util;

/** Kotlin's Unit under the name the app uses. */
public final class Unit {
    public static final kotlin.Unit instance = kotlin.Unit.INSTANCE;

    private Unit() {
    }
}
