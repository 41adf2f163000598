/*
 * Mutable boolean holder that is Serializable and prints as its value.
 */
package c1;

import java.io.Serializable;

public final class h implements Serializable {
    public boolean a;

    @Override
    public final String toString() {
        return String.valueOf(a);
    }
}
