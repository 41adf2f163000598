package strings;

import java.nio.charset.Charset;

/** Kotlin's kotlin.text.Charsets under the name the app uses. */
public final class Charsets {
    public static final Charset DEFAULT = kotlin.text.Charsets.UTF_8;

    private Charsets() {
    }
}
