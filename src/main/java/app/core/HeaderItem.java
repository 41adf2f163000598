/*
 * A section heading in the download list that holds only its text. Equality and hash depend on the
 * text alone, so two headers with the same words compare equal.
 */
package app.core;

public final class HeaderItem extends DownloadListItem {
    public final String text;

    public HeaderItem(String str) {
        this.text = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HeaderItem)) {
            return false;
        }
        return c1.e_2.a(this.text, ((HeaderItem) obj).text);
    }

    @Override
    public final int hashCode() {
        return this.text.hashCode();
    }

    @Override
    public final String toString() {
        return new StringBuilder("Header(text=").append(this.text).append(")").toString();
    }
}
