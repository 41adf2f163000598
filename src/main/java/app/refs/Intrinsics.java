/*
 * Static forwarders to kotlin.jvm.internal.Intrinsics. Each extra name (checkExpression,
 * checkValue, checkParameter, checkParam, throwUninitialized) routes through one base method, and
 * the base method swaps the arguments into Kotlin's value-first order.
 */
package app.refs;

/** Kotlin's null checks under the names the app calls, with the name first; each hands on to kotlin.jvm.internal.Intrinsics. */
public final class Intrinsics {
    private Intrinsics() {
    }

    /**
     * True when both are null or when a.equals(b) holds, so a null a never throws.
     */
    public static boolean areEqual(Object a, Object b) {
        return kotlin.jvm.internal.Intrinsics.areEqual(a, b);
    }

    public static void checkNotNull(Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNull(value);
    }

    public static void checkNotNullExpressionValue(String expression, Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void checkExpression(String expression, Object value) {
        checkNotNullExpressionValue(expression, value);
    }

    public static void checkValue(String expression, Object value) {
        checkNotNullExpressionValue(expression, value);
    }

    /**
     * A null value throws from Kotlin's check with the given name in the message; a non-null value
     * returns with no effect.
     */
    public static void checkNotNullParameter(String name, Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkParameter(String name, Object value) {
        checkNotNullParameter(name, value);
    }

    public static void checkParam(String name, Object value) {
        checkNotNullParameter(name, value);
    }

    /**
     * Never returns normally, because Kotlin's helper always throws
     * UninitializedPropertyAccessException naming the property.
     */
    public static void throwUninitializedPropertyAccessException(String name) {
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException(name);
    }

    public static void throwUninitialized(String name) {
        throwUninitializedPropertyAccessException(name);
    }
}
