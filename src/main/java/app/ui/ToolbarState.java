/*
 * Keeps a toolbar's display state and applies the displayOptions bits to the Toolbar. Bit 4
 * controls the navigation icon and its description, bits 1 and 2 the logo, bit 8 the title and
 * subtitle, and bit 16 the custom view. setDisplayOptions updates only the parts whose bits
 * changed and relies on the two update helpers for description and logo.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarState implements VaultIo {

    public View customView;
    public int defaultNavigationDescriptionRes;
    public Drawable defaultNavigationIcon;
    public Drawable defaultLogo;
    public boolean enabled;
    public boolean callbackEnabled;
    public int displayOptions;
    public CharSequence title;
    public CharSequence subtitle;
    public Drawable logo;
    public Drawable navigationIcon;
    public CharSequence navigationDescription;
    public Toolbar toolbar;
    public MenuState menu;
    public Window.Callback windowCallback;

    public final void setDisplayOptions(int i) {
        // XOR leaves set only the bits that changed. For example, going from 4 to 12 gives 8, so
        // only the title and subtitle are touched.
        int i2 = this.displayOptions ^ i;
        this.displayOptions = i;
        if (i2 != 0) {
            if ((i2 & 4) != 0) {
                if ((i & 4) != 0) {
                    updateNavigationContentDescription();
                }
                int i3 = this.displayOptions;
                Toolbar toolbar = this.toolbar;
                if ((i3 & 4) != 0) {
                    Drawable drawable = this.navigationIcon;
                    // A null navigationIcon falls back to the default icon.
                    if (drawable == null) {
                        drawable = this.defaultNavigationIcon;
                    }
                    toolbar.setNavigationIcon(drawable);
                } else {
                    toolbar.setNavigationIcon((Drawable) null);
                }
            }
            if ((i2 & 3) != 0) {
                updateLogo();
            }
            if ((i2 & 8) != 0) {
                Toolbar toolbar2 = this.toolbar;
                if ((i & 8) != 0) {
                    toolbar2.setTitle(this.title);
                    toolbar2.setSubtitle(this.subtitle);
                } else {
                    toolbar2.setTitle((CharSequence) null);
                    toolbar2.setSubtitle((CharSequence) null);
                }
            }
            if ((i2 & 16) != 0) {
                View view = this.customView;
                if (view != null) {
                    // The custom view is added or removed only when bit 16 changed, and only if
                    // one exists.
                    if ((i & 16) != 0) {
                        this.toolbar.addView(view);
                        return;
                    }
                    this.toolbar.removeView(view);
                }
            }
        }
    }

    public final void updateNavigationContentDescription() {
        // Does nothing while bit 4 is clear, so the description follows the navigation icon.
        if ((this.displayOptions & 4) != 0) {
            boolean isEmpty = TextUtils.isEmpty(this.navigationDescription);
            Toolbar toolbar = this.toolbar;
            if (isEmpty) {
                // An empty or null description falls back to the default resource.
                toolbar.setNavigationContentDescription(this.defaultNavigationDescriptionRes);
            } else {
                toolbar.setNavigationContentDescription(this.navigationDescription);
            }
        }
    }

    /**
     * Bit 2 shows a logo at all, and bit 1 prefers logo over defaultLogo. For example, options 3
     * with a null logo shows defaultLogo, while options 1 alone shows none.
     */
    public final void updateLogo() {
        Drawable drawable = null;
        if ((this.displayOptions & 2) != 0) {
            Drawable drawable2 = this.defaultLogo;
            if ((this.displayOptions & 1) != 0) {
                drawable2 = this.logo;
                if (drawable2 == null) {
                    drawable2 = this.defaultLogo;
                }
            }
            drawable = drawable2;
        }
        this.toolbar.setLogo(drawable);
    }
}
