/*
 * mixHash works like HashCodes.combine, with null counted as 0. concat joins three parts by Java
 * string concatenation, so a null b becomes the text null; a, 1 and c give a1c.
 */
package app.common;

import java.util.Objects;

/** The hash and string steps that Kotlin's compiler emits, under the names the app calls; hand on to java.util.Objects / String. */
public final class Objects2 {
    private Objects2() {
    }

    public static int mixHash(Object value, int result, int multiplier) {
        return (Objects.hashCode(value) + result) * multiplier;
    }

    public static String concat(String a, Object b, String c) {
        return a + b + c;
    }
}
