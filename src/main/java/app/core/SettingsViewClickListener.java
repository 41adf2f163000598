/*
 * Runs the action for a settings row; each instance is built with a fixed kind. The licence notice
 * builds one long string from fixed notices and asset texts read through a SettingsPrefCallback,
 * then shows it in a Material dialog. The other kinds finish the activity, forward to
 * LicenseManager with the source "settings", or ask DeviceKeys to open the report page.
 */
package app.core;

import android.view.View;
import android.widget.Toast;

import com.quameren.android.R;
import com.quameren.android.SettingsActivity;

import java.io.IOException;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Click handler for settings rows. Kind 0 closes the screen, 1 shows licences, 2 and 4 hand off to
 * LicenseManager, and 3 opens the report page.
 */
public final class SettingsViewClickListener implements View.OnClickListener {
    public final int kind;
    public final SettingsActivity activity;

    public SettingsViewClickListener(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        // Starts as "" so the notice still builds when that section is left out.
        String uBlockPart = "";
        SettingsActivity settingsActivity = this.activity;
        switch (this.kind) {
            case 0:
                settingsActivity.finish();
                return;
            case 1:
                // Kind 5 makes the callback return asset text instead of storing a preference.
                SettingsPrefCallback prefText = new SettingsPrefCallback(settingsActivity, 5);
                // The uBlock section is left out if its licence file can't be read.
                try {
                    uBlockPart = "uBlock filters \u2014 GNU General Public License v3.0, by the uBlock Origin contributors (github.com/uBlockOrigin/uAssets). Used for blocking ads at Optimal and Complete, converted to Streamly's rule format; the converted rules are under the same licence. The source lists and the converter: streamly.example/source/adblock\n\n"
                            + prefText.invoke("uBlock-filters-GPL-3.0.txt") + "\n\n";
                } catch (Exception e) {
                    // Only read failures are dropped, and uBlockPart then keeps its "" from above.
                    // Any other error still reaches the caller.
                    if (!(e instanceof IOException)) {
                        throw e;
                    }
                }
                // These files have no fallback, so a failed read ends the click without a dialog.
                Object roboto = prefText.invoke("RobotoMono-OFL.txt");
                Object ytDlp = prefText.invoke("yt-dlp-Unlicense.txt");
                Object quickJs = prefText.invoke("QuickJS-NG-MIT.txt");
                Object chaquopy = prefText.invoke("Chaquopy-MIT.txt");
                Object python = prefText.invoke("Python-PSF.txt");
                // The sections are joined in a fixed order, each asset text after its heading with
                // blank lines between. The optional section sits between the fixed list notices
                // and the font licence.
                String all = "OkHttp \u2014 Apache License 2.0\nAndroidX, Material Components \u2014 Apache License 2.0\n\nEasyList and EasyPrivacy \u2014 Creative Commons Attribution-ShareAlike 3.0 (creativecommons.org/licenses/by-sa/3.0), by The EasyList authors (easylist.to). Used for blocking ads, with changes; the changed lists are under the same licence.\n\nAdAway hosts list \u2014 Creative Commons Attribution 3.0 (creativecommons.org/licenses/by/3.0), by the AdAway contributors. Used for blocking ads, with changes.\n\nPeter Lowe's ad and tracking server list \u2014 by Peter Lowe (pgl.yoyo.org/adservers). Used for blocking ads, combined with the lists above as its author allows.\n\n"
                        + uBlockPart + "Roboto Mono \u2014 SIL Open Font License 1.1\n\n" + roboto
                        + "\n\nyt-dlp \u2014 The Unlicense\n\n" + ytDlp + "\n\nQuickJS-NG \u2014 MIT License\n\n" + quickJs
                        + "\n\nChaquopy \u2014 MIT License\n\n" + chaquopy + "\n\nPython \u2014 PSF License\n\n" + python;
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(settingsActivity);
                dialogBuilder.setTitle(R.string.settings_open_source);
                dialogBuilder.setMessage(all);
                // The OK button has no listener, so it only closes the dialog.
                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                dialogBuilder.show();
                return;
            case 2:
                LicenseManager.openTestLink(settingsActivity, "settings");
                return;
            case 3:
                // When openReportPage returns false, a long toast shows the no_email_app text.
                if (!DeviceKeys.instance.openReportPage(settingsActivity, "", null)) {
                    Toast.makeText(settingsActivity, R.string.no_email_app, 1).show();
                }
                return;
            // Every kind outside 0 to 3, not only 4, opens the pro screen.
            default:
                LicenseManager.startProActivity(settingsActivity, "settings");
                return;
        }
    }
}
