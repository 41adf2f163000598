/*
 * Handles a pick in the quality list for a found video. The chosen index is recorded against the
 * video URL in the choice map of the browser or the activity. When the option has a height, that
 * height is also saved as the preferred quality for the current site. The dialog is then dismissed
 * and the sheet refreshed.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.net.URI;

import app.text.StringExt;
import androidx.appcompat.app.AlertDialog;
import app.vault.Found;
import app.vault.SiteOption;

public final class SiteSelectionListener implements AdapterView.OnItemClickListener {
    public final VideoSheetDialog browserDialog;
    public final Found found;
    public final AlertDialog choiceDialog;

    public SiteSelectionListener(VideoSheetDialog browserDialog, Found found, AlertDialog choiceDialog) {
        this.browserDialog = browserDialog;
        this.found = found;
        this.choiceDialog = choiceDialog;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        VideoSheetDialog bd = this.browserDialog;
        Found f = this.found;
        AlertDialog dialog = this.choiceDialog;
        (bd.browser != null ? bd.browser.getChoiceIds() : bd.activity.getChoiceIds()).put(f.url, Integer.valueOf(i));
        // An option with height 0 or less is recorded for the video but never saved as a site
        // preference.
        if (((SiteOption) f.variants.get(i)).height > 0) {
            Context ctx = bd.getContext();
            String url = bd.detector.currentUrl;
            String site = "";
            // Remember the chosen quality per site, keyed by host without "www.".
            try {
                String host = new URI(url).getHost();
                // A malformed URL or a missing host leaves site empty, which skips the save below.
                site = StringExt.stripPrefix(host == null ? "" : host, "www.");
            } catch (Exception e) {
            }
            int quality = ((SiteOption) f.variants.get(i)).height;
            if (site.length() != 0) {
                boolean z = true;
                // Saving is skipped only when leave_no_trace is on and LicenseManager grants
                // access; if either is false, the quality is stored.
                if (ctx.getSharedPreferences("vh_settings", 0).getBoolean("leave_no_trace", false) && LicenseManager.INSTANCE.hasAccess(ctx)) {
                    z = false;
                }
                if (z) {
                    // The key is "q" followed by the value of SitePrefs.hashSite for the site.
                    ctx.getSharedPreferences("vh_sites", 0).edit().putInt("q".concat(SitePrefs.hashSite(ctx, site)), quality).apply();
                }
            }
        }
        dialog.dismiss();
        bd.refresh();
    }
}
