/*
 * Creates the themed context a view should inflate with: the overlay theme read from its
 * attributes is wrapped around the given context, then the view's own theme attribute is laid over
 * that.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeOverlays {

    public static final int[] themeAttrs = {android.R.attr.theme, 2130969630};
    public static final int[] overlayAttrs = {2130969302};

    // Wraps the context in the overlay theme named by the attributes, unless it already carries that theme.
    public static Context createThemeOverlay(Context ctx, AttributeSet attrs, int i, int j) {
        // i and j are passed as the default style attribute and default style resource, so the
        // overlay can come from the view's style as well as from its XML.
        TypedArray overlayStyle = ctx.obtainStyledAttributes(attrs, overlayAttrs, i, j);
        int overlayResId = overlayStyle.getResourceId(0, 0);
        overlayStyle.recycle();
        boolean alreadyWrapped = ctx instanceof ContextThemeWrapper && ((ContextThemeWrapper) ctx).getThemeResId() == overlayResId;
        // A missing overlay, or a context already wrapped with that same theme, returns ctx
        // unchanged, so the same overlay is not stacked twice.
        if (overlayResId == 0 || alreadyWrapped) {
            return ctx;
        }
        Context overlayCtx = new ContextThemeWrapper(ctx, overlayResId);
        TypedArray themeStyle = ctx.obtainStyledAttributes(attrs, themeAttrs);
        int themeResId = themeStyle.getResourceId(0, 0);
        int fallbackThemeResId = themeStyle.getResourceId(1, 0);
        themeStyle.recycle();
        // The first attribute wins and the second is used only when the first is unset; applyStyle
        // with force true overrides values the overlay set.
        if (themeResId == 0) {
            themeResId = fallbackThemeResId;
        }
        if (themeResId != 0) {
            overlayCtx.getTheme().applyStyle(themeResId, true);
        }
        return overlayCtx;
    }
}
