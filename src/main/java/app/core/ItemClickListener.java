/*
 * Click handler that starts a download of one stream at a fixed list index, passing true as the
 * third argument.
 */
package app.core;

import android.view.View;

import app.vault.Found;

public final class ItemClickListener implements View.OnClickListener {
    public final VideoSheetDialog owner;
    public final Found stream;
    public final int index;

    public ItemClickListener(VideoSheetDialog videoSheetDialog, Found found, int i) {
        this.owner = videoSheetDialog;
        this.stream = found;
        this.index = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Index and stream were captured when the listener was built, so a list reordered after
        // binding does not change them.
        this.owner.startDownload(this.stream, this.index, true);
    }
}
