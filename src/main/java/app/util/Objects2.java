package app.util;

import java.util.Objects;

/** The hash and string steps that Kotlin's compiler emits, under the names the app calls; hand on to java.util.Objects / StringBuilder. */
public final class Objects2 {
    private Objects2() {
    }

    public static int hashStep(Object value, int result, int multiplier) {
        return (Objects.hashCode(value) + result) * multiplier;
    }

    public static String appendAndFinish(StringBuilder sb, Object value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }
}
