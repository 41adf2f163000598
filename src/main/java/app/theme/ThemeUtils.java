/*
 * Resolves the theme colour attribute against the view's own context, so a themed subtree gets its
 * own value.
 */
package app.theme;

import android.view.View;
import com.google.android.material.color.MaterialColors;

/** Material's theme colour lookup under the name the app calls; hands on to MaterialColors. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int resolveColor(View view, int attr) {
        return MaterialColors.getColor(view, attr);
    }
}
