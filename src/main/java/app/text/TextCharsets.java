/*
 * Exposes UTF-8 as DEFAULT, read once when the class initialises.
 */
package app.text;

import java.nio.charset.Charset;

/** Kotlin's kotlin.text.Charsets under the name the app uses. */
public final class TextCharsets {
    public static final Charset DEFAULT = kotlin.text.Charsets.UTF_8;

    private TextCharsets() {
    }
}
