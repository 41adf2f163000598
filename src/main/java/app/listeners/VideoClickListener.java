/*
 * Handles taps on rows of the video sheet dialog, with found as the row's item. Kind 1 builds a
 * ListView of found's variants with the variant that sheet.pickBestFormat chooses marked as
 * current. It shows the list in a dialog titled by the row's adapter position, and item clicks go
 * to a SiteSelectionListener that receives the dialog. Any other kind toggles found.url in
 * sheet.selectedIds and then redraws the sheet.
 */
package app.listeners;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.core.SiteSelectionListener;
import app.core.StreamListAdapter;
import app.core.VideoSheetDialog;
import app.core.VideoViewHolder;
import app.vault.Found;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Clicks on a row of the video sheet. Kind 1 (owner: the row's holder) opens the list of the
 * item's variants; kind 2 (owner: the sheet) selects or deselects the item.
 */
public final class VideoClickListener implements View.OnClickListener {
    public final Object owner;
    public final int kind;
    public final Found found;

    public VideoClickListener(Object owner, int kind, Found found) {
        this.owner = owner;
        this.kind = kind;
        this.found = found;
    }

    @Override
    public final void onClick(View view) {
        if (kind == 1) {
            VideoViewHolder holder = (VideoViewHolder) owner;
            VideoSheetDialog sheet = holder.dialog;
            Context context = sheet.getContext();
            ListView list = new ListView(context);
            // indexOf gives -1 when the chosen format is not among found's variants.
            list.setAdapter(new StreamListAdapter(found, context, found.variants.indexOf(sheet.pickBestFormat(found)), sheet));
            AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                    .setTitle(sheet.buildTitle(found, holder.getBindingAdapterPosition()))
                    .setView(list)
                    .create();
            // The listener is set after create() so it can be handed the dialog it belongs to.
            list.setOnItemClickListener(new SiteSelectionListener(sheet, found, dialog));
            dialog.show();
            return;
        }
        VideoSheetDialog sheet = (VideoSheetDialog) owner;
        // remove returns false when the URL is absent, so one call both deselects and tests; a
        // second tap on a selected URL removes it. Items with the same URL toggle together.
        if (!sheet.selectedIds.remove(found.url)) {
            sheet.selectedIds.add(found.url);
        }
        // Runs after every toggle so the sheet shows the new selection.
        sheet.refresh();
    }
}
