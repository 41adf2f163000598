/*
 * Turns a click on the toolbar into a menu-item selection sent to the window callback. The item is
 * built once, with the toolbar's current title, and the same item is reused on every click.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.Window;

import menu.ActionItem;

public final class ToolbarOverflowClickListener implements View.OnClickListener {

    public final ActionItem menuItem;
    public final ToolbarState toolbarState;

    public ToolbarOverflowClickListener(ToolbarState toolbarState) {
        this.toolbarState = toolbarState;
        Context context = toolbarState.toolbar.getContext();
        // The title is read only here, so later title changes on ToolbarState do not reach this
        // item.
        CharSequence title = toolbarState.title;
        ActionItem item = new ActionItem();
        // 4096 is the Ctrl meta state used as the default shortcut modifier
        item.numericModifiers = 4096;
        item.alphabeticModifiers = 4096;
        item.iconTintList = null;
        item.iconTintMode = null;
        item.hasIconTint = false;
        item.hasIconTintMode = false;
        item.flags = 16;
        item.context = context;
        item.title = title;
        this.menuItem = item;
    }

    @Override
    public final void onClick(View view) {
        ToolbarState toolbarState = this.toolbarState;
        Window.Callback callback = toolbarState.windowCallback;
        // Clicks are dropped while there is no callback or callbacks are disabled.
        if (callback == null || !toolbarState.callbackEnabled) {
            return;
        }
        // Feature id 0 is passed with the prebuilt item on every click.
        callback.onMenuItemSelected(0, this.menuItem);
    }
}
