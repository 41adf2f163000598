/*
 * Loads font resources as Typeface objects and turns any load failure into null, so callers can
 * fall back to a default face; codeTypeface just delegates to loadTypeface.
 */
package app.tasks;

// Stands in for a library helper: androidx.core's ResourcesCompat.getFont, with null when the font cannot be loaded.

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

public final class FontProvider {

    private FontProvider() {
    }

    /** The mono face for numbers and codes, or null when it is unavailable. */
    public static Typeface codeTypeface(Context ctx, int fontRes) {
        return loadTypeface(ctx, fontRes);
    }

    /** The font resource as a Typeface, or null when it cannot be loaded. */
    public static Typeface loadTypeface(Context ctx, int fontRes) {
        try {
            return ResourcesCompat.getFont(ctx, fontRes);
        } catch (Exception e) {
            // Any Exception, such as one for an unknown resource id, ends here as null; Errors are
            // not caught and still propagate.
            return null;
        }
    }
}
