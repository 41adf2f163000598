/*
 * Adds the hash of value to result and multiplies the sum, with null counting as 0. For example,
 * hash 5, result 0 and multiplier 31 give 155.
 */
package app.common;

import java.util.Objects;

/** The hash step that Kotlin's compiler emits, under the name the app calls; hands on to java.util.Objects. */
public final class HashCodes {
    private HashCodes() {
    }

    public static int combine(Object value, int result, int multiplier) {
        return (Objects.hashCode(value) + result) * multiplier;
    }
}
