/*
 * Holds kotlin.Unit.INSTANCE in a static field for Java callers; the class itself cannot be
 * instantiated.
 */
package app.base;

/** Kotlin's Unit under the name the app uses. */
public final class Unit {
    public static final kotlin.Unit INSTANCE = kotlin.Unit.INSTANCE;

    private Unit() {
    }
}
