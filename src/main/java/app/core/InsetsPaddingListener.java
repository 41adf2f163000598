/*
 * Keeps the downloads screen clear of the window insets. The toolbar takes the side and top
 * insets, and the list takes the side and bottom insets plus fixed dp margins.
 */
package app.core;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.graphics.Insets;
import androidx.recyclerview.widget.RecyclerView;

import app.refs.Intrinsics;

import com.google.android.material.appbar.MaterialToolbar;
import com.quameren.android.DownloadsActivity;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final DownloadsActivity activity;
    public final MaterialToolbar toolbar;
    public final RecyclerView list;

    public InsetsPaddingListener(MaterialToolbar materialToolbar, RecyclerView recyclerView, DownloadsActivity downloadsActivity) {
        this.toolbar = materialToolbar;
        this.list = recyclerView;
        this.activity = downloadsActivity;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        Intrinsics.checkNotNullParameter("<unused var>", view);
        Insets f = windowInsetsCompat.getInsets(135);
        Intrinsics.checkNotNullExpressionValue("getInsets(...)", f);
        MaterialToolbar materialToolbar = this.toolbar;
        // The toolbar keeps its own bottom padding; only left, top and right follow the insets.
        materialToolbar.setPadding(f.left, f.top, f.right, materialToolbar.getPaddingBottom());
        RecyclerView recyclerView = this.list;
        // Margins are converted from dp by display density. For example, at density 3 each side
        // gets the inset plus 36 px and the bottom gets the inset plus 72 px; top padding is
        // unchanged.
        recyclerView.setPadding(f.left + ((int) (12 * this.activity.getResources().getDisplayMetrics().density)), recyclerView.getPaddingTop(), f.right + ((int) (12 * this.activity.getResources().getDisplayMetrics().density)), f.bottom + ((int) (24 * this.activity.getResources().getDisplayMetrics().density)));
        // The same insets object is returned, so other views still receive the insets.
        return windowInsetsCompat;
    }
}
