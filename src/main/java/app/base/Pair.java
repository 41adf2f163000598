/*
 * Keeps two values fixed at construction. With no equals or hashCode of its own, two Pairs are
 * equal only when they are the same object.
 */
package app.base;

/** Stands in for kotlin.Pair where only Java reads it (FilterEngine's domain lists, read by JsLinkBridge): the two values as fields. */
public class Pair {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
