/*
 * Shared MathContext with 16 significant digits, rounding ties to the even neighbour.
 */
package app.vault;

import java.math.MathContext;
import java.math.RoundingMode;

public abstract class MathConstants {
    public static final MathContext MATH_CONTEXT = new MathContext(16, RoundingMode.HALF_EVEN);
}
