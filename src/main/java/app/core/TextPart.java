/*
 * An immutable value pairing a piece of text with a mono flag, with equality, hashing and toString
 * built from both fields.
 */
package app.core;

import app.refs.NullChecks;

public final class TextPart {
    public final String text;

    public final boolean mono;

    public TextPart(String str, boolean z) {
        NullChecks.checkParameter("text", str);
        this.text = str;
        this.mono = z;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TextPart)) {
            return false;
        }
        TextPart textPart = (TextPart) other;
        String str = textPart.text;
        if (NullChecks.areEqual(this.text, str) && this.mono == textPart.mono) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // Equal parts give equal hashes: the text hash times 31, plus the flag's Boolean hash.
        return Boolean.hashCode(this.mono) + ((this.text.hashCode()) * 31);
    }

    public final String toString() {
        return "Part(text=" + this.text + ", mono=" + this.mono + ")";
    }
}
