/*
 * Immutable three-field row; the char type tells readers how to read value and extra.
 */
package app.vault;

/** One cosmetic or scriptlet rule row of a compiled filter list (types J p s u z j). */
public final class FilterRule {
    public final char type;
    public final String value;
    public final String extra;

    public FilterRule(char type, String value, String extra) {
        this.type = type;
        this.value = value;
        this.extra = extra;
    }
}
