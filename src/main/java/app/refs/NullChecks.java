/*
 * Behaves like Intrinsics in this package: equal, checkValue, the expression names and
 * requireParameter all pass through four base methods, which reorder the arguments for Kotlin.
 */
package app.refs;

/** Kotlin's null checks under a second set of names, with the name first; each hands on to kotlin.jvm.internal.Intrinsics. */
public final class NullChecks {
    private NullChecks() {
    }

    public static boolean areEqual(Object a, Object b) {
        return kotlin.jvm.internal.Intrinsics.areEqual(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return areEqual(a, b);
    }

    public static void checkNotNull(Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNull(value);
    }

    /**
     * Takes only the value, so unlike Intrinsics.checkValue no expression text reaches the
     * failure.
     */
    public static void checkValue(Object value) {
        checkNotNull(value);
    }

    /**
     * Kotlin's helper takes the value first, so the arguments are swapped here; swapping them back
     * would check the text instead of the value.
     */
    public static void checkExpression(String expression, Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void checkExpressionValue(String expression, Object value) {
        checkExpression(expression, value);
    }

    public static void checkResult(String expression, Object value) {
        checkExpression(expression, value);
    }

    public static void requireValue(String expression, Object value) {
        checkExpression(expression, value);
    }

    public static void checkParameter(String name, Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, name);
    }

    public static void requireParameter(String name, Object value) {
        checkParameter(name, value);
    }
}
