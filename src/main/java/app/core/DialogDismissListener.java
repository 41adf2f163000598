/*
 * Clears an activity's reference to a VideoSheetDialog once that dialog is dismissed, and brings
 * the floating action button back into view. It serves either a BrowserActivity or a WebActivity:
 * the BrowserActivity path is taken whenever browser is set, and the WebActivity path otherwise.
 */
package app.core;

import android.content.DialogInterface;
import android.view.View;


import com.quameren.android.BrowserActivity;
import com.quameren.android.WebActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final WebActivity activity;
    public final VideoSheetDialog popup;

    public DialogDismissListener(WebActivity webActivity, VideoSheetDialog videoSheetDialog) {
        this.activity = webActivity;
        this.popup = videoSheetDialog;
    }

    /** BrowserActivity's dismiss action: the same steps on its detectorDialog and refreshFab. */
    public BrowserActivity browser;

    public DialogDismissListener(BrowserActivity browser, VideoSheetDialog videoSheetDialog) {
        this((WebActivity) null, videoSheetDialog);
        this.browser = browser;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        BrowserActivity browser = this.browser;
        if (browser != null) {
            // Comparing with the stored dialog keeps a late dismiss of an older sheet from
            // clearing a newer one that has since replaced it.
            if (browser.getDetectorDialog() == this.popup) {
                browser.setDetectorDialog(null);
                browser.fab.setVisibility(View.VISIBLE);
                browser.refreshFab();
            }
            return;
        }
        WebActivity webActivity = this.activity;
        VideoSheetDialog videoSheetDialog = this.popup;
        // Same guard as above: only the dialog still held in popup is cleared.
        if (webActivity.popup == videoSheetDialog) {
            webActivity.popup = null;
            View view = webActivity.fab;
            if (view != null) {
                // 0 is View.VISIBLE, and the fab state is recomputed once the button shows again.
                view.setVisibility(0);
                webActivity.updateFabState();
            } else {
                c1.e_2.h("fab");
                throw null;
            }
        }
    }
}
