package app.core;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.net.URI;

import app.text.StringExt;
import app.ui.ChoiceDialog;
import app.vault.Found;
import app.vault.SiteOption;

public final class SiteSelectionListener implements AdapterView.OnItemClickListener {
    public final BrowserDialog browserDialog;
    public final Found found;
    public final ChoiceDialog choiceDialog;

    public SiteSelectionListener(BrowserDialog browserDialog, Found found, ChoiceDialog choiceDialog) {
        this.browserDialog = browserDialog;
        this.found = found;
        this.choiceDialog = choiceDialog;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        BrowserDialog bd = this.browserDialog;
        Found f = this.found;
        ChoiceDialog dialog = this.choiceDialog;
        // The chosen index is kept per item URL, whatever its quality.
        bd.activity.choiceIds.put(f.url, Integer.valueOf(i));
        // Only options with a positive quality are remembered for the site.
        if (((SiteOption) f.variants.get(i)).quality > 0) {
            Context ctx = bd.getContext();
            String url = bd.detector.currentUrl;
            String site = "";
            // Remember the chosen quality per site, keyed by host without "www.".
            try {
                String host = new URI(url).getHost();
                site = StringExt.stripPrefix(host == null ? "" : host, "www.");
            } catch (Exception e) {
            }
            int quality = ((SiteOption) f.variants.get(i)).quality;
            if (site.length() != 0) {
                boolean z = true;
                // With leave_no_trace on and access granted, the quality is not written.
                if (ctx.getSharedPreferences("vh_settings", 0).getBoolean("leave_no_trace", false) && LicenseManager.INSTANCE.hasAccess(ctx)) {
                    z = false;
                }
                if (z) {
                    ctx.getSharedPreferences("vh_sites", 0).edit().putInt("q".concat(SitePrefs.hashSite(ctx, site)), quality).apply();
                }
            }
        }
        dialog.dismiss();
        bd.refresh();
    }
}
