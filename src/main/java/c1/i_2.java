/*
 * Mutable int holder that is Serializable and prints as its value.
 */
package c1;

import java.io.Serializable;

public final class i_2 implements Serializable {
    public int a;

    @Override
    public final String toString() {
        return String.valueOf(a);
    }
}
