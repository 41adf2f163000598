/*
 * Handles clicks for four controls on a VideoSheetDialog, with kind choosing the control. Kind 0
 * toggles multi-select mode, and entering it requires license access or the Pro screen opens. Kind
 * 1 starts a download for every selected item and reports the count in a snackbar. Kind 2 toggles
 * private mode for the current page's site. Every other kind opens a problem report describing the
 * detection failure. Kinds 0 and 2 both stop at the license check and send the user to the Pro
 * screen under different labels.
 */
package app.core;

import android.content.Context;
import android.view.View;

import app.refs.Intrinsics;

import app.vault.Found;

import com.quameren.android.PinSetupActivity;
import com.quameren.android.R;
import com.quameren.android.WebActivity;

import app.text.StringUtils;

import com.google.android.material.snackbar.Snackbar;

import app.collections.CollectionUtils2;
import kotlin.collections.IndexedValue;

import java.net.URI;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class PageClickListener implements View.OnClickListener {
    public final int kind;
    public final VideoSheetDialog host;

    public PageClickListener(VideoSheetDialog host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                VideoSheetDialog dialog = this.host;
                LicenseManager license = LicenseManager.INSTANCE;
                // Only entering selection mode needs access. Leaving it is always allowed, and the
                // selection is cleared either way.
                if (!dialog.selectionMode) {
                    Context context = dialog.getContext();
                    Intrinsics.checkNotNullExpressionValue("getContext(...)", context);
                    if (!license.hasAccess(context)) {
                        Context context2 = dialog.getContext();
                        Intrinsics.checkNotNullExpressionValue("getContext(...)", context2);
                        LicenseManager.startProActivity(context2, "select");
                        return;
                    }
                }
                dialog.selectionMode = !dialog.selectionMode;
                dialog.selectedIds.clear();
                dialog.refresh();
                return;
            }
            case 1: {
                VideoSheetDialog dialog = this.host;
                Iterable items = dialog.items;
                Intrinsics.checkNotNullParameter("<this>", items);
                ArrayList selectedItems = new ArrayList();
                Iterator iterator = items.iterator();
                Intrinsics.checkNotNullParameter("iterator", iterator);
                // index is the item's position in the dialog's list and is passed on to
                // startDownload. A negative index means the int counter overflowed.
                int index = 0;
                while (iterator.hasNext()) {
                    int i = index + 1;
                    if (index < 0) {
                        CollectionUtils2.throwIndexOverflow();
                    }
                    IndexedValue indexed = new IndexedValue(index, iterator.next());
                    AbstractCollection selected = dialog.selectedIds;
                    // Selection is matched by URL, so every item sharing a selected URL is
                    // downloaded.
                    if (selected.contains(((Found) indexed.getValue()).url)) {
                        selectedItems.add(indexed);
                    }
                    index = i;
                }
                // With nothing selected the click does nothing and selection mode stays on.
                if (!selectedItems.isEmpty()) {
                    Iterator iterator2 = selectedItems.iterator();
                    while (iterator2.hasNext()) {
                        IndexedValue indexed = (IndexedValue) iterator2.next();
                        int i = indexed.getIndex();
                        Found found = (Found) indexed.getValue();
                        // Downloads start in list order, each with its original position and false
                        // as the third argument.
                        dialog.startDownload(found, i, false);
                    }
                    String quantityString = dialog.getContext().getResources().getQuantityString(
                            R.plurals.dl_n_started, selectedItems.size(), selectedItems.size());
                    Intrinsics.checkNotNullExpressionValue("getQuantityString(...)", quantityString);
                    // Inside a browser the snackbar has no action. Otherwise the activity's
                    // snackbar gets a dl_view action. Both paths then leave selection mode and
                    // refresh.
                    if (dialog.browser != null) {
                        dialog.browser.makeSnackbar(quantityString, 0).show();
                        dialog.selectionMode = false;
                        dialog.selectedIds.clear();
                        dialog.refresh();
                        return;
                    }
                    WebActivity activity = dialog.activity;
                    Snackbar snackbar = activity.showSnackbar(0, quantityString);
                    snackbar.setAction(R.string.dl_view, new BrowserClickListener(activity, 10));
                    snackbar.show();
                    dialog.selectionMode = false;
                    dialog.selectedIds.clear();
                    dialog.refresh();
                    return;
                }
                return;
            }
            case 2: {
                VideoSheetDialog dialog = this.host;
                LicenseManager license = LicenseManager.INSTANCE;
                Context context3 = dialog.getContext();
                Intrinsics.checkNotNullExpressionValue("getContext(...)", context3);
                if (!license.hasAccess(context3)) {
                    Context context4 = dialog.getContext();
                    Intrinsics.checkNotNullExpressionValue("getContext(...)", context4);
                    LicenseManager.startProActivity(context4, "private");
                    return;
                }
                String url = dialog.detector.currentUrl;
                Intrinsics.checkNotNullParameter("url", url);
                String site = "";
                try {
                    String host = new URI(url).getHost();
                    if (host == null) {
                        host = "";
                    }
                    site = StringUtils.removePrefix(host, "www.");
                } catch (Exception ignored) {}
                OpenVault vaultManager = VaultManager.state;
                Context context5 = dialog.getContext();
                Intrinsics.checkNotNullExpressionValue("getContext(...)", context5);
                boolean hasKeyFile = VaultManager.hasKeyFile(context5);
                boolean wantPrivate;
                // With a key file the click flips the site's current private setting. Without one
                // it always turns private on.
                if (hasKeyFile) {
                    HashMap privacies = SitePrefs.cache;
                    Context context6 = dialog.getContext();
                    Intrinsics.checkNotNullExpressionValue("getContext(...)", context6);
                    wantPrivate = !SitePrefs.isPrivate(context6, site);
                } else {
                    wantPrivate = true;
                }
                HashMap privacies = SitePrefs.cache;
                Context context7 = dialog.getContext();
                Intrinsics.checkNotNullExpressionValue("getContext(...)", context7);
                // An empty site saves nothing, although the PIN prompt and the row refresh below
                // still run.
                if (site.length() != 0) {
                    // With leave_no_trace enabled and license access, the choice is kept only in
                    // the in-memory cache, under its lock. Otherwise it is saved to vh_sites under
                    // "p" followed by the hashed site.
                    if (context7.getSharedPreferences("vh_settings", 0).getBoolean("leave_no_trace", false) && license.hasAccess(context7)) {
                        HashMap hashMap = SitePrefs.cache;
                        synchronized (hashMap) {
                            hashMap.put(site, wantPrivate);
                        }
                    } else {
                        context7.getSharedPreferences("vh_sites", 0).edit()
                                .putBoolean("p".concat(SitePrefs.hashSite(context7, site)), wantPrivate)
                                .apply();
                    }
                }
                // Turning private on before any key file exists opens PIN setup.
                if (wantPrivate && !hasKeyFile) {
                    Context context8 = dialog.getContext();
                    Context context9 = dialog.getContext();
                    Intrinsics.checkNotNullExpressionValue("getContext(...)", context9);
                    context8.startActivity(AppUtilsKt.pinSetupIntent(context9, null));
                }
                // Settings rows are redrawn on every path that passed the license check.
                dialog.updateSettingsRows();
                return;
            }
            default: {
                VideoSheetDialog dialog = this.host;
                String target = dialog.detector.extractionError;
                // The report message names the extraction error when there is one. Otherwise it
                // says no video was found.
                String message = (target != null) ? "Could not read this page: ".concat(target) : "No video found on this page";
                DeviceKeys keys = DeviceKeys.instance;
                Context context = dialog.getContext();
                Intrinsics.checkNotNullExpressionValue("getContext(...)", context);
                boolean opened = keys.openReportPage(context, dialog.detector.currentUrl, message);
                // Only a failed open shows feedback: the vd_browser_fail text goes to the
                // browser's snackbar when there is a browser, and to the activity's otherwise.
                if (!opened) {
                    if (dialog.browser != null) {
                        dialog.browser.makeSnackbar(dialog.getContext().getText(R.string.vd_browser_fail), 0).show();
                        return;
                    }
                    WebActivity activity = dialog.activity;
                    CharSequence text = activity.getText(R.string.vd_browser_fail);
                    Intrinsics.checkNotNullExpressionValue("getText(...)", text);
                    activity.showSnackbar(0, text).show();
                }
                return;
            }
        }
    }
}
