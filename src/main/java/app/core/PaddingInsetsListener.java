package app.core;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.graphics.Insets;

import androidx.appcompat.app.AppCompatActivity;
import app.refs.Intrinsics;
import app.ui.DispatchHolder;

import com.quameren.android.LockActivity;
import com.quameren.android.PinSetupActivity;

/**
 * Inset padding for the lock and PIN setup screens. Kind 1 is LockActivity and every other kind is
 * PinSetupActivity; the target must be a View.
 * As a popup menu listener, kind 0 is a saved download (DownloadsActivity), 3 a vault entry
 * (PrivateActivity) and any other kind the browser's site menu (WebActivity, target the host).
 */
public final class PaddingInsetsListener implements OnApplyWindowInsetsListener, PopupMenu.OnMenuItemClickListener {
    public final int kind;
    public final AppCompatActivity activity;
    public final Object target;

    public PaddingInsetsListener(AppCompatActivity serviceContext, Object obj, int i) {
        this.kind = i;
        this.activity = serviceContext;
        this.target = obj;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        Object obj = this.target;
        AppCompatActivity serviceContext = this.activity;
        switch (this.kind) {
            case 1:
                Intrinsics.checkNotNullParameter("<unused var>", view);
                Insets f = windowInsetsCompat.getInsets(135);
                Intrinsics.checkNotNullExpressionValue("getInsets(...)", f);
                float f2 = ((LockActivity) serviceContext).getResources().getDisplayMetrics().density;
                View view2 = (View) obj;
                Intrinsics.checkNotNull(view2);
                // The view takes all four insets plus fixed margins of 20dp at the sides, 16dp at
                // the top and 12dp at the bottom. At density 2 with a left inset of 0, left
                // padding is 40px.
                view2.setPadding(f.left + ((int) (20 * f2)), f.top + ((int) (16 * f2)), f.right + ((int) (20 * f2)), f.bottom + ((int) (12 * f2)));
                break;
            default:
                Intrinsics.checkNotNullParameter("<unused var>", view);
                Insets f3 = windowInsetsCompat.getInsets(143);
                Intrinsics.checkNotNullExpressionValue("getInsets(...)", f3);
                View toolbar = ((PinSetupActivity) serviceContext).toolbar;
                if (toolbar != null) {
                    // The toolbar takes the top inset and the target keeps its own top padding, so
                    // the top inset is applied only once.
                    toolbar.setPadding(f3.left, f3.top, f3.right, toolbar.getPaddingBottom());
                    View view3 = (View) obj;
                    Intrinsics.checkNotNull(view3);
                    view3.setPadding(f3.left, view3.getPaddingTop(), f3.right, f3.bottom);
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                    throw null;
                }
        }
        // The insets are returned unconsumed.
        return windowInsetsCompat;
    }

    @Override // androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
    public boolean onMenuItemClick(MenuItem menuItem) {
        return new DispatchHolder(1, this).handleMenuItem(menuItem);
    }
}
