/*
 * Holds the same UTF-8 Charset as TextCharsets.DEFAULT, under the name UTF_8.
 */
package app.text;

import java.nio.charset.Charset;

/** Kotlin's kotlin.text.Charsets under the name the app uses. */
public final class TextEncodings {
    public static final Charset UTF_8 = kotlin.text.Charsets.UTF_8;

    private TextEncodings() {
    }
}
