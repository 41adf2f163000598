/*
 * Static pass-throughs to kotlin.jvm.internal.Intrinsics for equality and null checks.
 */
package app.refs;

/** Kotlin's null checks under a third set of names, with the name first; each hands on to kotlin.jvm.internal.Intrinsics. */
public final class Checks {
    private Checks() {
    }

    /**
     * areEqual allows nulls: two nulls are equal, and otherwise the result is a.equals(b).
     */
    public static boolean equal(Object a, Object b) {
        return kotlin.jvm.internal.Intrinsics.areEqual(a, b);
    }

    /**
     * Throws NullPointerException when value is null.
     */
    public static void notNull(Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNull(value);
    }

    /**
     * The arguments are swapped on the way: expression comes first here, while Intrinsics takes
     * the value first.
     */
    public static void notNullValue(String expression, Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void notNullParam(String name, Object value) {
        // Swapped in the same way: the parameter name comes first here and second in Intrinsics.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, name);
    }
}
