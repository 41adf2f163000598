/*
 * Static wrappers that take the name argument first and reorder it for the Intrinsics calls. a is
 * null-aware equality. b, d and e throw when value is null. h always throws, reporting name as an
 * uninitialized property.
 */
package c1;

/** Kotlin's Intrinsics under the short name the code calls, with the name first; each hands on to kotlin.jvm.internal.Intrinsics. */
public final class e_2 {
	private e_2() {
	}

	public static boolean a(Object first, Object second) {
		return kotlin.jvm.internal.Intrinsics.areEqual(first, second);
	}

	public static void b(Object value) {
		kotlin.jvm.internal.Intrinsics.checkNotNull(value);
	}

	public static void d(String expression, Object value) {
		kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, expression);
	}

	public static void e(String name, Object value) {
		kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, name);
	}

	public static void h(String name) {
		kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException(name);
	}
}
