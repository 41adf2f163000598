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

/**
 * Each instance serves one role, chosen by kind, and payload has a different type per kind.
 * Calling a method meant for another kind fails on the cast.
 */
public final class DispatchHolder implements menu.MenuCallback, app.webbridge.WebViewFactoryBridge, presenter.MenuPresenter, compat.StorageFullException, insets.InsetsListener {

    public final int kind;
    public Object payload;

    private void onMenuCreated(MenuNode menu) {}
    public DispatchHolder(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    public DispatchHolder(int kind) {
        this.kind = kind;
        // Kinds not listed here leave payload null until a caller sets it.
        switch (kind) {
            case 4:
                NullChecks.checkParameter("timeUnit", TimeUnit.MINUTES);
                IdleConnectionPool connectionPool = new IdleConnectionPool(TaskScheduler.shared);
                this.payload = connectionPool;
                return;
            case 5:
                this.payload = new ArrayList(20);
                return;
            case 6:
                // The true flag gives access order: each get moves an entry to the end, so
                // iteration starts with the least recently used entry.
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
        // With no core threads and a SynchronousQueue nothing waits in a queue. Each task goes to
        // an idle thread or starts a new one, up to Integer.MAX_VALUE threads. Idle threads end
        // after 60 seconds.
        this.payload = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    @Override
    public WindowInsetsState applyInsets(View view, WindowInsetsState n2) {
        switch (this.kind) {
            case 9:
                VideoSheetDialog sheetDialog = (VideoSheetDialog) this.payload;
                EdgeToEdgeHelper edgeToEdgeHelper2 = sheetDialog.edgeToEdge;
                // The previous helper is unregistered before being replaced, so the behavior never
                // keeps a stale one.
                if (edgeToEdgeHelper2 != null) {
                    sheetDialog.behavior.X.remove(edgeToEdgeHelper2);
                }
                sheetDialog.edgeToEdge = new EdgeToEdgeHelper(sheetDialog.contentFrame, n2);
                EdgeToEdgeHelper edgeToEdgeHelper3 = sheetDialog.edgeToEdge;
                edgeToEdgeHelper3.attach(sheetDialog.getWindow());
                BottomSheetBehavior bottomSheetBehavior2 = sheetDialog.behavior;
                EdgeToEdgeHelper edgeToEdgeHelper4 = sheetDialog.edgeToEdge;
                ArrayList arrayList = bottomSheetBehavior2.X;
                // The contains check keeps the helper from being registered twice when the same
                // insets arrive again.
                if (!arrayList.contains(edgeToEdgeHelper4)) {
                    arrayList.add(edgeToEdgeHelper4);
                }
                return n2;
            default:
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.payload;
                // Equal insets skip the whole update, including requestLayout.
                if (!Objects.equals(coordinatorLayout.n, n2)) {
                    coordinatorLayout.n = n2;
                    boolean z = n2.getTopInset() > 0;
                    coordinatorLayout.o = z;
                    // Drawing stays enabled while a top inset exists or a background is set.
                    // Otherwise the layout opts out of onDraw.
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
        // Only views accepted by swipeDismissBehavior.v are moved and reported. For any other view
        // this returns false and changes nothing.
        SwipeDismissBehavior swipeDismissBehavior = (SwipeDismissBehavior) this.payload;
        if (swipeDismissBehavior.v(view)) {
            WeakHashMap weakHashMap = ViewSupport.registry;
            int i = view.getLayoutDirection() == 1 ? 1 : 0;
            int i2 = swipeDismissBehavior.e;
            // Layout direction 1 is right-to-left. Mode 0 in RTL, or mode 1 in LTR, pushes the
            // view one width to the left; every other case pushes it one width to the right.
            view.offsetLeftAndRight((i2 == 0 && i != 0) || (i2 == 1 && i == 0) ? -view.getWidth() : view.getWidth());
            view.setAlpha(0.0f);
            DismissListener dismissListener = swipeDismissBehavior.b;
            if (dismissListener != null) {
                // The listener is told only after the view has been moved and made fully
                // transparent.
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
                    // Entries from the copy-on-write list are checked in order. The first one
                    // whose check returns true ends the search, and the item listener is then
                    // skipped.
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
                        // With no item listener set, the item counts as unhandled.
                        handled = itemClickListener != null ? itemClickListener.onMenuItemClick(menuItem) : false;
                    }
                    if (handled) {
                        return true;
                    }
                }
                return false;
            default:
                // Once a listener is present this returns true even for item ids that no branch
                // matches.
                PopupMenuHolder popupMenu = (PopupMenuHolder) this.payload;
                PaddingInsetsListener appInsetsListener = (PaddingInsetsListener) popupMenu.itemClickListener;
                if (appInsetsListener != null) {
                    switch (appInsetsListener.kind) {
                        case 0:
                            int i = DownloadsActivity.NONE;
                            int itemId = menuItem.getItemId();
                            SavedItem savedItem = (SavedItem) appInsetsListener.target;
                            DownloadsActivity downloadsActivity = (DownloadsActivity) appInsetsListener.activity;
                            if (itemId != 1) {
                                if (itemId == 2) {
                                    // Moving requires the unlock. Without a PIN the user is sent
                                    // to PIN setup first, and the move does not start.
                                    if (!LicenseManager.INSTANCE.isUnlocked(downloadsActivity)) {
                                        LicenseManager.showUpgrade(downloadsActivity, "private");
                                    } else {
                                        VaultKeys vaultKeys = VaultManager.state;
                                        if (!VaultManager.hasPin(downloadsActivity)) {
                                            Intent putExtra = new Intent(downloadsActivity, (Class<?>) PinSetupActivity.class).putExtra("mode", 0);
                                            NullChecks.checkExpression("putExtra(...)", putExtra);
                                            downloadsActivity.startActivity(putExtra);
                                        } else if (new StatFs(downloadsActivity.getFilesDir().getAbsolutePath()).getAvailableBytes() < savedItem.sizeBytes) {
                                            downloadsActivity.showMessage(2131886218);
                                        } else {
                                            downloadsActivity.showMessage(2131886342);
                                            // The move runs on its own thread so the menu callback
                                            // returns at once.
                                            new Thread(new BackgroundTask(downloadsActivity, 3, savedItem), "vh-move").start();
                                        }
                                    }
                                } else if (itemId == 3) {
                                    AlertBuilder alertBuilder = new AlertBuilder(downloadsActivity);
                                    alertBuilder.setTitle(2131886318);
                                    alertBuilder.setMessage(2131886539);
                                    alertBuilder.addCancelButton();
                                    // Deletion happens only through the positive button of this
                                    // dialog.
                                    alertBuilder.setPositiveButton(2131886318, new ActionClickListener(savedItem, 0, downloadsActivity));
                                    alertBuilder.show();
                                }
                            } else {
                                NullChecks.checkParameter("s", savedItem);
                                AppLockManager.extendGrace();
                                // The MIME type comes from the text after the last dot, or from
                                // "mp4" when the name has none.
                                Intent addFlags = new Intent("android.intent.action.SEND").setType(VaultUtils.mimeTypeFor(StringOps.afterLast('.', savedItem.fileName, "mp4"))).putExtra("android.intent.extra.STREAM", Uri.parse(savedItem.uri)).addFlags(1);
                                NullChecks.checkExpression("addFlags(...)", addFlags);
                                downloadsActivity.startActivity(Intent.createChooser(addFlags, null));
                            }
                            break;
                        case 3:
                            int i2 = PrivateActivity.DEFAULT_STATE;
                            int itemId2 = menuItem.getItemId();
                            VaultEntry vaultEntry = (VaultEntry) appInsetsListener.target;
                            PrivateActivity privateActivity = (PrivateActivity) appInsetsListener.activity;
                            if (itemId2 == 1) {
                                AppLockManager.extendGrace();
                                Intent sendIntent = new Intent("android.intent.action.SEND").setType(VaultUtils.mimeTypeFor(vaultEntry.ext));
                                int providerCode = VaultProvider.DEFAULT_CODE;
                                // The name is encoded so spaces or slashes in it cannot change the
                                // path segments of the content URI.
                                String encodedName = Uri.encode(vaultEntry.fileName());
                                Uri parse = Uri.parse("content://com.quameren.android.vault/" + vaultEntry.id + "/" + encodedName);
                                NullChecks.checkExpression("parse(...)", parse);
                                Intent addFlags2 = sendIntent.putExtra("android.intent.extra.STREAM", parse).addFlags(1);
                                NullChecks.checkExpression("addFlags(...)", addFlags2);
                                privateActivity.startActivity(Intent.createChooser(addFlags2, null));
                            } else if (itemId2 == 2) {
                                TextInputLayout textInputLayout = new TextInputLayout(privateActivity, null, 2130969626);
                                TextInputEditText textInputEditText = new TextInputEditText(textInputLayout.getContext(), null);
                                textInputEditText.setText(vaultEntry.name);
                                textInputEditText.setImeOptions(16777222);
                                textInputEditText.setInputType(524289);
                                textInputEditText.setSingleLine(true);
                                textInputEditText.selectAll();
                                textInputLayout.addView(textInputEditText);
                                // The padding is 20 dp on the sides and half that on top. At
                                // density 3.0 that is 60 px and 30 px.
                                int i3 = (int) (20 * privateActivity.getResources().getDisplayMetrics().density);
                                FrameLayout frameLayout = new FrameLayout(privateActivity);
                                frameLayout.setPadding(i3, i3 / 2, i3, 0);
                                frameLayout.addView(textInputLayout);
                                AlertBuilder alertBuilder2 = new AlertBuilder(privateActivity);
                                alertBuilder2.setTitle(2131886529);
                                ((DialogParams) alertBuilder2.params).customView = frameLayout;
                                alertBuilder2.addCancelButton();
                                alertBuilder2.setPositiveButton(android.R.string.ok, new PrivateDeleteListener(textInputEditText, privateActivity, vaultEntry));
                                DialogBinding d2 = alertBuilder2.create();
                                AppLockManager appLockManager = AppLockManager.INSTANCE;
                                // The window is secured before show so the dialog is never visible
                                // without it.
                                AppLockManager.secureWindow(d2);
                                d2.show();
                            } else if (itemId2 == 3) {
                                // This is the same free-space rule as for downloads, using the
                                // entry size.
                                if (new StatFs(privateActivity.getFilesDir().getAbsolutePath()).getAvailableBytes() < vaultEntry.size) {
                                    privateActivity.showMessage(2131886218);
                                } else {
                                    privateActivity.showMessage(2131886342);
                                    new Thread(new BackgroundTask(privateActivity, 8, vaultEntry), "vh-move").start();
                                }
                            } else if (itemId2 == 4) {
                                // The edit runs first, then a snackbar for 6000 ms offers an
                                // action on the same entry.
                                privateActivity.runVaultEdit(new PrivateActionRunnable(vaultEntry, 1));
                                SnackbarBuilder snackbarBuilder = SnackbarBuilder.make(privateActivity.findViewById(2131362263), 2131886181, 6000);
                                snackbarBuilder.setAction(2131886638, new PrivateItemClickListener(privateActivity, vaultEntry, 0));
                                snackbarBuilder.show();
                            } else if (itemId2 == 10) {
                                // This runs the other edit action and shows no snackbar.
                                privateActivity.runVaultEdit(new PrivateActionRunnable(vaultEntry, 0));
                            } else if (itemId2 == 11) {
                                AlertBuilder alertBuilder3 = new AlertBuilder(privateActivity);
                                alertBuilder3.setTitle(2131886319);
                                alertBuilder3.setMessage(2131886180);
                                alertBuilder3.addCancelButton();
                                alertBuilder3.setPositiveButton(2131886319, new ActionClickListener(privateActivity, 1, vaultEntry));
                                alertBuilder3.show();
                            }
                            break;
                        default:
                            WebActivity webActivity = (WebActivity) appInsetsListener.activity;
                            String str2 = (String) appInsetsListener.target;
                            int i5 = WebActivity.defaultFlag;
                            int itemId3 = menuItem.getItemId();
                            if (itemId3 == 2131361980) {
                                webActivity.startActivity(new Intent(webActivity, (Class<?>) DownloadsActivity.class));
                            } else if (itemId3 == 2131362299) {
                                webActivity.startActivity(new Intent(webActivity, (Class<?>) SettingsActivity.class));
                            } else if (itemId3 == 101) {
                                // This toggles the site: it is removed when already listed and
                                // added otherwise. It is skipped when no site is known.
                                if (str2 != null) {
                                    ArrayList s2 = AppUtilsKt.getSiteList(webActivity);
                                    AppUtilsKt.putSiteList(webActivity, s2.contains(str2) ? ListOps.minus(s2, str2) : ListOps.plus(s2, str2));
                                }
                            } else if (itemId3 == 102) {
                                webActivity.getClass();
                                FilterEngine filterEngine = FilterEngine.INSTANCE;
                                String str3 = FilterEngine.normalizeHost(webActivity.currentHost);
                                // An empty normalized host shows no dialog.
                                if (str3.length() != 0) {
                                    boolean z = webActivity.blockingEnabled;
                                    int level;
                                    // The level is 0 when the feature is off, and capped at 2
                                    // while blocking is disabled.
                                    if (AppUtilsKt.isFeatureOn(webActivity)) {
                                        level = AppUtilsKt.getLevel(webActivity, z);
                                        if (!z) {
                                            level = Math.min(level, 2);
                                        }
                                    } else {
                                        level = 0;
                                    }
                                    int i6 = webActivity.pendingJobCounter.get();
                                    // The clamp keeps the array index within 0 to 4. For example,
                                    // a level of 7 reads titleResIds[4].
                                    String string = webActivity.getString(AppUtilsKt.titleResIds[Ranges.clamp(level, 0, 4)]);
                                    NullChecks.checkExpression("getString(...)", string);
                                    // The plural form is used only for a positive pending count;
                                    // zero uses the plain string.
                                    String quantityString = i6 > 0 ? webActivity.getResources().getQuantityString(2131820545, i6, Integer.valueOf(i6), string) : webActivity.getString(2131886120, string);
                                    NullChecks.checkValue(quantityString);
                                    // Only while blocking is disabled is the choice count appended
                                    // after a space.
                                    if (!webActivity.blockingEnabled) {
                                        int i7 = webActivity.choiceCounter.get();
                                        quantityString = quantityString + " " + (i7 > 0 ? webActivity.getResources().getQuantityString(2131820544, i7, Integer.valueOf(i7)) : webActivity.getString(2131886119));
                                    }
                                    String string2 = webActivity.getString(2131886121, str3);
                                    NullChecks.checkExpression("getString(...)", string2);
                                    AppUtilsKt.showLevelDialog(webActivity, string2, quantityString, webActivity.getSiteLevel(webActivity.currentHost), true, "ads", new SiteSettingsUpdater(webActivity, str3, level));
                                }
                            }
                            break;
                    }
                    return true;
                }
                return false;
        }
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        // The raw provider object is wrapped as the boundary interface before it is returned.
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
                // Only kind 0 forwards menu updates, and only when a callback is set.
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
     * Each header takes two adjacent slots, the name at an even index and the trimmed value after
     * it.
     */
    public void addEntry(String str, String str2) {
        NullChecks.checkParameter("name", str);
        NullChecks.checkParameter("value", str2);
        ArrayList arrayList = (ArrayList) this.payload;
        arrayList.add(str);
        arrayList.add(StringOps.trim(str2).toString());
    }

    public HeaderBlock buildHeaders() {
        ArrayList arrayList = (ArrayList) this.payload;
        // toArray makes a new array holding the pairs in insertion order, so later list edits do
        // not change it.
        return new HeaderBlock((String[]) arrayList.toArray(new String[0]));
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) BoundaryCasts.castTo(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.payload).getStatics());
    }

    /**
     * Names match ignoring case, and every matching pair is removed, not just the first.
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
                    // This undoes the step below so the same index is checked again for the pair
                    // that shifted into it. For example, [A,1,B,2,A,3] with "a" leaves [B,2].
                    i -= 2;
                }
                i += 2;
            } else {
                return;
            }
        }
    }
}
