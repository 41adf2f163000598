/*
 * Wraps one Class behind the b_2 interface; equals, hashCode and toString all derive from that
 * class, and two g values are equal when e_2.a returns true for their wrapped classes.
 */
package c1;

public final class g implements b_2 {
    public final Class a;

    public g(Class a) {
        this.a = a;
    }

    @Override
    public final Class a() {
        return a;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof g) {
            Class otherClass = ((g) o).a;
            if (e_2.a(this.a, otherClass)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return a.hashCode();
    }

    @Override
    public final String toString() {
        return a.toString() + " (Kotlin reflection is not available)";
    }
}
