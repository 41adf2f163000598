/*
 * One class implements both listener interfaces, so one instance type can serve several views;
 * kind selects which callback acts and how target is cast. An instance whose kind fits neither
 * case returns insets untouched and reports menu clicks as unhandled.
 */
package app.ui;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * View listener of several kinds; the kind picks the listener role and what the target is.
 * Kind 2: window insets of CoverActivity's root. Kind 3: DownloadsActivity's toolbar menu (its
 * case belongs in onMenuItemClick, written by the downloads screen's owners).
 */
public final class ViewCallbacks implements OnApplyWindowInsetsListener, Toolbar.OnMenuItemClickListener {
    public final int kind;
    public final Object target;

    public ViewCallbacks(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (this.kind) {
            case 2: {
                // The calculator keeps clear of the status bar, navigation bar and cutout.
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                ((View) this.target).setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // The insets are returned unconsumed, so child views still receive them and can
                // pad themselves too.
                return insets;
            }
            default:
                return insets;
        }
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch (this.kind) {
            case 3:
                // The downloads menu's one item opens the private files, as the banner row does.
                if (item.getItemId() == com.quameren.android.R.id.action_private) {
                    // Builds a DownloadsClickListener with mode 1 and invokes it directly, passing
                    // no view.
                    new app.core.DownloadsClickListener((com.quameren.android.DownloadsActivity) this.target, 1).onClick(null);
                    return true;
                }
                // Other item ids return false, leaving them to the toolbar's default handling.
                return false;
            default:
                return false;
        }
    }
}
