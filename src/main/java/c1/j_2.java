/*
 * Mutable long holder that is Serializable and prints as its value.
 */
package c1;

import java.io.Serializable;

public final class j_2 implements Serializable {
    public long a;

    @Override
    public final String toString() {
        return String.valueOf(a);
    }
}
