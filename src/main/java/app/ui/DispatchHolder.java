/*
 * Routes several unrelated callback interfaces through one object, where the int kind picks which
 * branch runs and what type payload is expected to hold. The constructors either take a payload as
 * given or build a default one for a few kinds, such as a connection pool, a list, a map, a set or
 * a thread pool. Each interface method casts payload to the type its branch needs, so a holder
 * must only receive calls matching its kind. The header methods keep names and values in
 * alternating slots of the kind-5 list.
 */
package app.ui;

import alerts.AlertBuilder;
import app.core.ActionClickListener;
import app.core.AppLockManager;
import app.core.AppUtilsKt;
import app.core.LicenseManager;
import app.core.PaddingInsetsListener;
import app.core.PrivateActionRunnable;
import app.core.PrivateDeleteListener;
import app.core.PrivateItemClickListener;
import app.core.SavedItem;
import app.core.SiteSettingsUpdater;
import app.core.VaultKeys;
import app.core.VaultManager;
import app.core.VideoSheetDialog;
import app.refs.NullChecks;
import app.tasks.BackgroundTask;
import app.vault.FilterEngine;
import app.vault.VaultEntry;
import app.vault.VaultUtils;
import boundary.BoundaryCasts;
import collect.ListOps;
import compat.InsetsImpl;
import compat.ViewSupport;
import compat.WindowInsetsState;
import dialog.DialogBinding;
import dialog.DialogParams;
import http.HeaderBlock;
import layout.ChildLayoutParams;
import menu.MenuNode;
import pool.IdleConnectionPool;
import popup.PopupMenuHolder;
import ranges.Ranges;
import scheduling.TaskScheduler;
import sheet.EdgeToEdgeHelper;
import snackbar.DismissListener;
import snackbar.SnackbarBuilder;
import text.StringOps;
import threads.WorkerThreadFactory;

import android.content.Intent;
import android.net.Uri;
import android.os.StatFs;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quameren.android.DownloadsActivity;
import com.quameren.android.PinSetupActivity;
import com.quameren.android.PrivateActivity;
import com.quameren.android.SettingsActivity;
import com.quameren.android.VaultProvider;
import com.quameren.android.WebActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public final class DispatchHolder implements menu.MenuCallback, app.webbridge.WebViewFactoryBridge, presenter.MenuPresenter, compat.StorageFullException, insets.InsetsListener {

    /**
     * Chosen once at construction; every switch in this class reads it to pick a branch, and most
     * defaults treat any unlisted kind alike.
     */
    public final int kind;
    /**
     * Holds a different type per kind and is cast without a check, so a mismatched kind and
     * payload fails with a ClassCastException on first use.
     */
    public Object payload;

    private void onMenuCreated(MenuNode menu) {}
    /**
     * Stores the payload unchanged, with no check that its type matches kind.
     */
    public DispatchHolder(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Kinds 4, 5, 6 and 10 get a fresh default payload; any other kind leaves payload null until
     * it is assigned.
     */
    public DispatchHolder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 4:
                NullChecks.checkParameter("timeUnit", TimeUnit.MINUTES);
                // The pool runs its cleanup work on the shared task scheduler.
                IdleConnectionPool connectionPool = new IdleConnectionPool(TaskScheduler.shared);
                this.payload = connectionPool;
                return;
            case 5:
                // Capacity 20 holds ten name/value pairs before growing, since addEntry adds two
                // slots per entry.
                this.payload = new ArrayList(20);
                return;
            case 6:
                // Access order is true, so iteration runs from least to most recently accessed and
                // each get moves its entry to the end.
                this.payload = new LinkedHashMap(0, 0.75f, true);
                return;
            case 10:
                this.payload = new LinkedHashSet();
                return;
            default:
                return;
        }
    }

    public DispatchHolder(WorkerThreadFactory threadFactory) {
        this.kind = 8;
        // With zero core threads and a SynchronousQueue that hands tasks straight over, each task
        // that finds no idle thread starts a new one, and a thread idle for 60 seconds ends.
        this.payload = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    @Override
    public WindowInsetsState applyInsets(View view, WindowInsetsState n2) {
        switch (this.kind) {
            case 9:
                VideoSheetDialog sheetDialog = (VideoSheetDialog) this.payload;
                EdgeToEdgeHelper edgeToEdgeHelper2 = sheetDialog.edgeToEdge;
                // The old helper is unregistered first so the behavior stops notifying a helper
                // tied to stale insets.
                if (edgeToEdgeHelper2 != null) {
                    sheetDialog.behavior.X.remove(edgeToEdgeHelper2);
                }
                sheetDialog.edgeToEdge = new EdgeToEdgeHelper(sheetDialog.contentFrame, n2);
                EdgeToEdgeHelper edgeToEdgeHelper3 = sheetDialog.edgeToEdge;
                edgeToEdgeHelper3.attach(sheetDialog.getWindow());
                BottomSheetBehavior bottomSheetBehavior2 = sheetDialog.behavior;
                EdgeToEdgeHelper edgeToEdgeHelper4 = sheetDialog.edgeToEdge;
                ArrayList arrayList = bottomSheetBehavior2.X;
                // The contains check keeps the helper from being registered twice.
                if (!arrayList.contains(edgeToEdgeHelper4)) {
                    arrayList.add(edgeToEdgeHelper4);
                }
                return n2;
            default:
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.payload;
                // Equal insets skip all work, including the relayout.
                if (!Objects.equals(coordinatorLayout.n, n2)) {
                    coordinatorLayout.n = n2;
                    // A positive top inset marks the layout as drawing its own top area. For
                    // example, with a top inset of 24, drawing is turned on even without a
                    // background; with 0 and no background, drawing is skipped.
                    boolean z = n2.getTopInset() > 0;
                    coordinatorLayout.o = z;
                    coordinatorLayout.setWillNotDraw(!z && coordinatorLayout.getBackground() == null);
                    InsetsImpl insetsImpl = n2.impl;
                    if (!insetsImpl.isConsumed()) {
                        int childCount = coordinatorLayout.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            View childAt = coordinatorLayout.getChildAt(i);
                            WeakHashMap weakHashMap = ViewSupport.registry;
                            if (childAt.getFitsSystemWindows()) {
                                if (((ChildLayoutParams) childAt.getLayoutParams()).behavior != null && insetsImpl.isConsumed()) {
                                    break;
                                }
                            }
                        }
                    }
                    coordinatorLayout.requestLayout();
                    return n2;
                }
                return n2;
        }
    }

    @Override
    public boolean dismissView(View view) {
        SwipeDismissBehavior swipeDismissBehavior = (SwipeDismissBehavior) this.payload;
        if (swipeDismissBehavior.v(view)) {
            WeakHashMap weakHashMap = ViewSupport.registry;
            // i is 1 for right-to-left layouts. With e equal to 0 and RTL, or e equal to 1 and
            // LTR, the view slides left by its width; every other combination slides it right.
            int i = view.getLayoutDirection() == 1 ? 1 : 0;
            int i2 = swipeDismissBehavior.e;
            view.offsetLeftAndRight((i2 == 0 && i != 0) || (i2 == 1 && i == 0) ? -view.getWidth() : view.getWidth());
            // The view is hidden before the listener runs, so the listener sees it already
            // dismissed.
            view.setAlpha(0.0f);
            DismissListener dismissListener = swipeDismissBehavior.b;
            if (dismissListener != null) {
                dismissListener.onDismiss(view);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean handleMenuItem(MenuNode menuNode, MenuItem menuItem) {
        switch (this.kind) {
            case 0:
                ActionMenuClickListener clickListener = ((ActionMenuView) this.payload).z;
                if (clickListener != null) {
                    Toolbar toolbar = ((ToolbarMenuCallback) clickListener).toolbar;
                    Iterator it = ((CopyOnWriteArrayList) toolbar.G.b).iterator();
                    boolean handledByProvider;
                    while (true) {
                        if (!it.hasNext()) {
                            handledByProvider = false;
                            break;
                        }
                        if (((androidx.fragment.app.x_2) it.next()).a.o()) {
                            handledByProvider = true;
                            break;
                        }
                    }
                    boolean handled;
                    if (handledByProvider) {
                        handled = true;
                    } else {
                        ToolbarItemClickListener itemClickListener = toolbar.I;
                        handled = itemClickListener != null ? itemClickListener.onMenuItemClick(menuItem) : false;
                    }
                    if (handled) {
                        return true;
                    }
                }
                return false;
            default:
                PopupMenuHolder popupMenu = (PopupMenuHolder) this.payload;
                PaddingInsetsListener appInsetsListener = (PaddingInsetsListener) popupMenu.itemClickListener;
                // The app's listener body is PaddingInsetsListener.onMenuItemClick.
                return appInsetsListener != null && appInsetsListener.onMenuItemClick(menuItem);
        }
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        // The raw provider object is wrapped by BoundaryCasts into the boundary interface type.
        return (WebViewProviderBoundaryInterface) BoundaryCasts.castTo(WebViewProviderBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.payload).createWebView(webView));
    }

    @Override
    public String[] supportedFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) this.payload).getSupportedFeatures();
    }

    @Override
    public void updateMenu(MenuNode menuNode) {
        switch (this.kind) {
            case 0:
                ToolbarMenuCallback callback = ((ActionMenuView) this.payload).u;
                if (callback != null) {
                    callback.updateMenu(menuNode);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Appends the name, then the trimmed value, so the list keeps alternating slots. A repeated
     * name adds a second pair instead of replacing the first.
     */
    public void addEntry(String str, String str2) {
        NullChecks.checkParameter("name", str);
        NullChecks.checkParameter("value", str2);
        ArrayList arrayList = (ArrayList) this.payload;
        arrayList.add(str);
        arrayList.add(StringOps.trim(str2).toString());
    }

    /**
     * The array copies the list in order, as name, value, name, value and so on.
     */
    public HeaderBlock buildHeaders() {
        ArrayList arrayList = (ArrayList) this.payload;
        return new HeaderBlock((String[]) arrayList.toArray(new String[0]));
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) BoundaryCasts.castTo(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.payload).getStatics());
    }

    /**
     * Matches names case-insensitively and removes each matching name with its value. Stepping
     * back 2 then forward 2 rechecks the same index after the removal. For example,
     * ["A","1","a","2"] with "a" first leaves ["a","2"], then matches again at index 0 and ends
     * empty.
     */
    public void removeEntry(String str) {
        NullChecks.checkParameter("name", str);
        int i = 0;
        while (true) {
            ArrayList arrayList = (ArrayList) this.payload;
            if (i < arrayList.size()) {
                // names and values are stored in alternating slots
                if (str.equalsIgnoreCase((String) arrayList.get(i))) {
                    arrayList.remove(i);
                    arrayList.remove(i);
                    i -= 2;
                }
                i += 2;
            } else {
                return;
            }
        }
    }
}
