/*
 * Serves two roles selected by kind: as an insets listener it pads a lock or PIN setup screen, and
 * as a popup menu listener it carries out the chosen action for a saved download, a vault entry or
 * the browser's site menu. The activity and target are cast to the types each kind expects, so a
 * kind that does not match its arguments fails with a ClassCastException. Menu actions start
 * activities directly, open dialogs whose buttons hand off to listeners such as
 * ActionClickListener, or start background threads.
 */
package app.core;

import app.core.ActionClickListener;
import app.core.AppLockManager;
import app.core.AppUtilsKt;
import app.core.LicenseManager;
import app.core.PrivateActionRunnable;
import app.core.PrivateRenameListener;
import app.core.PrivateItemClickListener;
import app.core.HistoryItem;
import app.core.SiteSettingsUpdater;
import app.core.VaultManager;
import app.refs.NullChecks;
import app.tasks.BackgroundTask;
import app.vault.FilterEngine;
import app.vault.VaultEntry;
import app.vault.VaultUtils;
import android.content.Intent;
import android.net.Uri;
import android.os.StatFs;
import android.widget.FrameLayout;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quameren.android.DownloadsActivity;
import com.quameren.android.PrivateActivity;
import com.quameren.android.SettingsActivity;
import com.quameren.android.WebActivity;
import java.util.ArrayList;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.graphics.Insets;

import androidx.appcompat.app.AppCompatActivity;
import app.refs.Intrinsics;

import com.quameren.android.LockActivity;
import com.quameren.android.PinSetupActivity;

/**
 * Inset padding for the lock and PIN setup screens. Kind 1 is LockActivity and every other kind is
 * PinSetupActivity; the target must be a View.
 * As a popup menu listener, kind 0 is a saved download (DownloadsActivity), 3 a vault entry
 * (PrivateActivity) and any other kind the browser's site menu (WebActivity, target the host).
 */
public final class PaddingInsetsListener implements OnApplyWindowInsetsListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Selects both the insets layout and the menu branch, as mapped in the class comment.
     */
    public final int kind;
    public final AppCompatActivity activity;
    /**
     * Untyped payload that holds a View for insets, or a HistoryItem, VaultEntry or host String
     * for menus; the host may be null.
     */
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
                // Adds fixed dp margins beyond every inset edge. At density 2 that is 40 px on
                // each side, 32 px on top and 24 px at the bottom.
                view2.setPadding(f.left + ((int) (20 * f2)), f.top + ((int) (16 * f2)), f.right + ((int) (20 * f2)), f.bottom + ((int) (12 * f2)));
                break;
            default:
                Intrinsics.checkNotNullParameter("<unused var>", view);
                // Uses a different inset mask from the lock screen, so this layout reacts to a
                // different set of inset types.
                Insets f3 = windowInsetsCompat.getInsets(143);
                Intrinsics.checkNotNullExpressionValue("getInsets(...)", f3);
                View toolbar = ((PinSetupActivity) serviceContext).toolbar;
                if (toolbar != null) {
                    // The toolbar absorbs the top inset, while the target view keeps its own top
                    // padding and absorbs the bottom inset, so the two views split the screen
                    // edges between them.
                    toolbar.setPadding(f3.left, f3.top, f3.right, toolbar.getPaddingBottom());
                    View view3 = (View) obj;
                    Intrinsics.checkNotNull(view3);
                    view3.setPadding(f3.left, view3.getPaddingTop(), f3.right, f3.bottom);
                    break;
                } else {
                    // Reached only if the toolbar is read before PinSetupActivity has assigned it.
                    Intrinsics.throwUninitializedPropertyAccessException("toolbar");
                    throw null;
                }
        }
        return windowInsetsCompat;
    }

    @Override // androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
    public boolean onMenuItemClick(MenuItem menuItem) {
        PaddingInsetsListener appInsetsListener = this;
        if (appInsetsListener != null) {
            switch (appInsetsListener.kind) {
                case 0:
                    int itemId = menuItem.getItemId();
                    HistoryItem savedItem = (HistoryItem) appInsetsListener.target;
                    DownloadsActivity downloadsActivity = (DownloadsActivity) appInsetsListener.activity;
                    // Item 1 shares, 2 moves the item into the vault, and 3 asks for confirmation
                    // before acting on the item; other ids do nothing.
                    if (itemId != 1) {
                        if (itemId == 2) {
                            // Without access, the upgrade prompt is shown instead of moving the
                            // item.
                            if (!LicenseManager.INSTANCE.hasAccess(downloadsActivity)) {
                                LicenseManager.showUpgrade(downloadsActivity, "private");
                            } else {
                                // With access but no key file, the user is sent to PIN setup in
                                // mode 0 first, and the move does not start.
                                if (!VaultManager.hasKeyFile(downloadsActivity)) {
                                    Intent putExtra = new Intent(downloadsActivity, (Class<?>) PinSetupActivity.class).putExtra("mode", 0);
                                    NullChecks.checkExpression("putExtra(...)", putExtra);
                                    downloadsActivity.startActivity(putExtra);
                                } else if (new StatFs(downloadsActivity.getFilesDir().getAbsolutePath()).getAvailableBytes() < savedItem.bytes) {
                                    downloadsActivity.showMessage(2131886218);
                                } else {
                                    downloadsActivity.showMessage(2131886342);
                                    // The starting message is shown first, then the move runs on
                                    // its own thread as BackgroundTask kind 3.
                                    new Thread(new BackgroundTask(downloadsActivity, 3, savedItem), "vh-move").start();
                                }
                            }
                        } else if (itemId == 3) {
                            MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(downloadsActivity);
                            alertBuilder.setTitle(2131886318);
                            alertBuilder.setMessage(2131886539);
                            alertBuilder.setNegativeButton(android.R.string.cancel, null);
                            // Nothing happens until the positive button is pressed; its listener
                            // gets the item and kind 0.
                            alertBuilder.setPositiveButton(2131886318, new ActionClickListener(savedItem, 0, downloadsActivity));
                            alertBuilder.show();
                        }
                    } else {
                        NullChecks.checkParameter("s", savedItem);
                        // AppLockManager.extendGrace is called before leaving the app for the
                        // share chooser.
                        AppLockManager.extendGrace();
                        // The MIME type comes from the text after the last dot, or "mp4" when
                        // there is no dot, so "a.webm" gives "webm" and "a" gives "mp4". Flag 1
                        // grants the receiving app read permission on the stream URI.
                        Intent addFlags = new Intent("android.intent.action.SEND").setType(VaultUtils.mimeTypeFor(StringsKt.substringAfterLast(savedItem.name, '.', "mp4"))).putExtra("android.intent.extra.STREAM", Uri.parse(savedItem.uri)).addFlags(1);
                        NullChecks.checkExpression("addFlags(...)", addFlags);
                        downloadsActivity.startActivity(Intent.createChooser(addFlags, null));
                    }
                    break;
                case 3:
                    int itemId2 = menuItem.getItemId();
                    VaultEntry vaultEntry = (VaultEntry) appInsetsListener.target;
                    PrivateActivity privateActivity = (PrivateActivity) appInsetsListener.activity;
                    // Item 1 shares, 2 renames, 3 moves the entry out, 4 and 10 run vault edits,
                    // and 11 asks for confirmation; other ids are ignored.
                    if (itemId2 == 1) {
                        AppLockManager.extendGrace();
                        Intent sendIntent = new Intent("android.intent.action.SEND").setType(VaultUtils.mimeTypeFor(vaultEntry.ext));
                        // The file name is URI-encoded, so "my clip.mp4" becomes "my%20clip.mp4"
                        // in the path after the entry id.
                        String encodedName = Uri.encode(vaultEntry.fileName());
                        Uri parse = Uri.parse("content://com.quameren.android.vault/" + vaultEntry.id + "/" + encodedName);
                        NullChecks.checkExpression("parse(...)", parse);
                        Intent addFlags2 = sendIntent.putExtra("android.intent.extra.STREAM", parse).addFlags(1);
                        NullChecks.checkExpression("addFlags(...)", addFlags2);
                        privateActivity.startActivity(Intent.createChooser(addFlags2, null));
                    } else if (itemId2 == 2) {
                        TextInputLayout textInputLayout = new TextInputLayout(privateActivity, null, com.quameren.android.R.attr.textInputOutlinedStyle);
                        TextInputEditText textInputEditText = new TextInputEditText(textInputLayout.getContext(), null);
                        textInputEditText.setText(vaultEntry.name);
                        textInputEditText.setImeOptions(16777222);
                        textInputEditText.setInputType(524289);
                        textInputEditText.setSingleLine(true);
                        textInputEditText.selectAll();
                        textInputLayout.addView(textInputEditText);
                        // 20 dp in pixels. At density 2 this is 40 px, giving 40 px at the sides,
                        // 20 px on top and no bottom padding around the field.
                        int i3 = (int) (20 * privateActivity.getResources().getDisplayMetrics().density);
                        FrameLayout frameLayout = new FrameLayout(privateActivity);
                        frameLayout.setPadding(i3, i3 / 2, i3, 0);
                        frameLayout.addView(textInputLayout);
                        MaterialAlertDialogBuilder alertBuilder2 = new MaterialAlertDialogBuilder(privateActivity);
                        alertBuilder2.setTitle(2131886529);
                        alertBuilder2.setView(frameLayout);
                        alertBuilder2.setNegativeButton(android.R.string.cancel, null);
                        // PrivateRenameListener reads the entered text only when OK is pressed.
                        alertBuilder2.setPositiveButton(android.R.string.ok, new PrivateRenameListener(textInputEditText, privateActivity, vaultEntry));
                        AlertDialog d2 = alertBuilder2.create();
                        AppLockManager appLockManager = AppLockManager.INSTANCE;
                        // secureWindow is applied before the dialog is shown.
                        AppLockManager.secureWindow(d2);
                        d2.show();
                    } else if (itemId2 == 3) {
                        // Runs the same free-space check as the downloads move, against the
                        // entry's byte size, before starting BackgroundTask kind 8.
                        if (new StatFs(privateActivity.getFilesDir().getAbsolutePath()).getAvailableBytes() < vaultEntry.bytes) {
                            privateActivity.showMessage(2131886218);
                        } else {
                            privateActivity.showMessage(2131886342);
                            new Thread(new BackgroundTask(privateActivity, 8, vaultEntry), "vh-move").start();
                        }
                    } else if (itemId2 == 4) {
                        // The edit runs through runVaultEdit with PrivateActionRunnable kind 1. A
                        // snackbar shown for 6000 ms then offers an action, handled by
                        // PrivateItemClickListener for the same entry.
                        privateActivity.runVaultEdit(new PrivateActionRunnable(vaultEntry, 1));
                        Snackbar snackbarBuilder = Snackbar.make(privateActivity.findViewById(2131362263), 2131886181, 6000);
                        snackbarBuilder.setAction(2131886638, new PrivateItemClickListener(privateActivity, vaultEntry, 0));
                        snackbarBuilder.show();
                    } else if (itemId2 == 10) {
                        // Uses kind 0 of the same runnable and shows no snackbar.
                        privateActivity.runVaultEdit(new PrivateActionRunnable(vaultEntry, 0));
                    } else if (itemId2 == 11) {
                        MaterialAlertDialogBuilder alertBuilder3 = new MaterialAlertDialogBuilder(privateActivity);
                        alertBuilder3.setTitle(2131886319);
                        alertBuilder3.setMessage(2131886180);
                        alertBuilder3.setNegativeButton(android.R.string.cancel, null);
                        // Unlike the downloads dialog, this listener takes the activity first and
                        // the entry last, with kind 1.
                        alertBuilder3.setPositiveButton(2131886319, new ActionClickListener(privateActivity, 1, vaultEntry));
                        alertBuilder3.show();
                    }
                    break;
                default:
                    WebActivity webActivity = (WebActivity) appInsetsListener.activity;
                    String str2 = (String) appInsetsListener.target;
                    int itemId3 = menuItem.getItemId();
                    // Two items are matched by resource id and two by the plain ids 101 and 102.
                    if (itemId3 == 2131361980) {
                        webActivity.startActivity(new Intent(webActivity, (Class<?>) DownloadsActivity.class));
                    } else if (itemId3 == 2131362299) {
                        webActivity.startActivity(new Intent(webActivity, (Class<?>) SettingsActivity.class));
                    } else if (itemId3 == 101) {
                        // With a null host, the pin toggle is skipped.
                        if (str2 != null) {
                            ArrayList s2 = AppUtilsKt.getPins(webActivity);
                            // Toggles the host in the saved pin list, removing it if present and
                            // appending it otherwise, then saves the whole list again.
                            AppUtilsKt.savePins(webActivity, new ArrayList(s2.contains(str2) ? CollectionsKt.minus(s2, str2) : CollectionsKt.plus(s2, str2)));
                        }
                    } else if (itemId3 == 102) {
                        webActivity.getClass();
                        FilterEngine filterEngine = FilterEngine.INSTANCE;
                        String str3 = FilterEngine.getEffectiveDomain(webActivity.currentHost);
                        // An empty effective domain skips the dialog entirely.
                        if (str3.length() != 0) {
                            boolean z = webActivity.blockingEnabled;
                            int level;
                            // The level is the ad tier when ads are enabled, capped at 2 while
                            // blocking is off, and 0 when ads are disabled; a tier of 4 with
                            // blocking off gives 2.
                            if (AppUtilsKt.isAdsEnabled(webActivity)) {
                                level = AppUtilsKt.adTier(webActivity, z);
                                if (!z) {
                                    level = Math.min(level, 2);
                                }
                            } else {
                                level = 0;
                            }
                            int i6 = webActivity.blockedCount.get();
                            // coerceIn keeps the index within 0..4, so the title lookup stays
                            // inside the five-entry range.
                            String string = webActivity.getString(AppUtilsKt.titleResIds[RangesKt.coerceIn(level, 0, 4)]);
                            NullChecks.checkExpression("getString(...)", string);
                            // With a positive blocked count, the plural string gets the count and
                            // the title; otherwise a fixed string gets only the title.
                            String quantityString = i6 > 0 ? webActivity.getResources().getQuantityString(2131820545, i6, Integer.valueOf(i6), string) : webActivity.getString(2131886120, string);
                            NullChecks.checkValue(quantityString);
                            // While blocking is off, a second sentence is appended after a space:
                            // the choice counter in a plural string, or a fixed text when the
                            // counter is zero.
                            if (!webActivity.blockingEnabled) {
                                int i7 = webActivity.choiceCounter.get();
                                quantityString = quantityString + " " + (i7 > 0 ? webActivity.getResources().getQuantityString(2131820544, i7, Integer.valueOf(i7)) : webActivity.getString(2131886119));
                            }
                            String string2 = webActivity.getString(2131886121, str3);
                            NullChecks.checkExpression("getString(...)", string2);
                            // The updater receives the domain and the computed level, while the
                            // dialog is given the current site level.
                            AppUtilsKt.showAdTierDialog(webActivity, string2, quantityString, webActivity.getSiteLevel(webActivity.currentHost), true, "ads", new SiteSettingsUpdater(webActivity, str3, level));
                        }
                    }
                    break;
            }
            // Every branch reports the click as handled, including ids that matched nothing.
            return true;
        }
        return false;
    }
}
