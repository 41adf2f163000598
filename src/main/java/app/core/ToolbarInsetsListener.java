/*
 * Applies window insets to a toolbar and the content view below it. The toolbar takes the left,
 * top and right insets as padding and keeps its own bottom padding. The content takes the left,
 * right and bottom insets and keeps its own top padding. kind only chooses the inset mask passed
 * to getInsets; both branches otherwise do the same work, and the insets are returned as received,
 * not consumed.
 */
package app.core;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;

import app.refs.Intrinsics;

public final class ToolbarInsetsListener implements OnApplyWindowInsetsListener {

    /**
     * Selects the inset mask: 0 uses one mask, and any other value uses the other, with no range
     * check.
     */
    public final int kind;

    public final MaterialToolbar toolbar;

    public final View content;

    public ToolbarInsetsListener(MaterialToolbar materialToolbar, View view, int i2) {
        this.kind = i2;
        this.toolbar = materialToolbar;
        this.content = view;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        switch (this.kind) {
            case 0:
                c1.e_2.e("<unused var>", view);
                Insets padding = windowInsets.getInsets(143);
                c1.e_2.d("getInsets(...)", padding);
                // Only the content view below carries the bottom inset, so the toolbar's bottom
                // padding is kept; a top inset of 63 px becomes the toolbar's top padding alone.
                this.toolbar.setPadding(padding.left, padding.top, padding.right, this.toolbar.getPaddingBottom());
                View contentView = this.content;
                c1.e_2.b(contentView);
                // The top padding is kept because the toolbar above already absorbs the top inset;
                // adding it here would leave that gap twice.
                contentView.setPadding(padding.left, this.content.getPaddingTop(), padding.right, padding.bottom);
                return windowInsets;
            default:
                Intrinsics.checkNotNullParameter("<unused var>", view);
                Insets padding2 = windowInsets.getInsets(135);
                c1.e_2.d("getInsets(...)", padding2);
                this.toolbar.setPadding(padding2.left, padding2.top, padding2.right, this.toolbar.getPaddingBottom());
                View contentView2 = this.content;
                c1.e_2.b(contentView2);
                contentView2.setPadding(padding2.left, this.content.getPaddingTop(), padding2.right, padding2.bottom);
                return windowInsets;
        }
    }
}
