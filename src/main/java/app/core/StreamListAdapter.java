/*
 * Supplies an AdapterView with one row per entry in found.variants, each showing a resolution
 * label and a size estimate. The row at selectedIndex gets the accent text color, a visible check
 * icon and the selected content description. Labels and sizes come from VideoSheetDialog helpers,
 * and rows are reused through convertView.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.vault.Found;
import app.vault.MediaKind;
import app.vault.SiteOption;

import com.quameren.android.R;

public final class StreamListAdapter extends BaseAdapter {
    public final Found found;
    public final Context context;
    public final int selectedIndex;
    public final VideoSheetDialog dialog;

    public StreamListAdapter(Found found, Context context, int selectedIndex, VideoSheetDialog dialog) {
        this.found = found;
        this.context = context;
        this.selectedIndex = selectedIndex;
        this.dialog = dialog;
    }

    @Override
    public final int getCount() { return found.variants.size(); }
    @Override
    public final Object getItem(int pos) { return (SiteOption) found.variants.get(pos); }
    @Override
    public final long getItemId(int pos) { return pos; }

    @Override
    public final View getView(int pos, View convertView, ViewGroup parent) {
        c1.e_2.e("parent", parent);
        View row = convertView;
        // A row is inflated only when no recycled view is supplied, with attachToRoot false so the
        // parent handles layout.
        if (row == null)
            row = LayoutInflater.from(context).inflate(R.layout.item_stream, parent, false);

        SiteOption tier = (SiteOption) found.variants.get(pos);
        boolean selected = (pos == selectedIndex);

        TextView resLabel = row.findViewById(R.id.res_label);
        String label = VideoSheetDialog.sizeLabel(tier);
        resLabel.setText(label);
        resLabel.setTextColor(com.google.android.material.color.MaterialColors.getColor(row,
                selected ? R.attr.colorAccent : R.attr.colorOnSurface));

        TextView sizeLabel = row.findViewById(R.id.size_label);
        long sizeBytes = VideoSheetDialog.estimatedSize(dialog, found, tier);
        String sizeStr = AppUtilsKt.formatFileSize(sizeBytes);
        // HLS and EXTRACTED sizes are estimates, so a non-empty size is wrapped in the approx
        // string; an empty formatted size stays blank for every kind.
        if (sizeStr.length() > 0 && (found.kind == MediaKind.HLS || found.kind == MediaKind.EXTRACTED))
            sizeStr = context.getString(R.string.size_approx, sizeStr);
        sizeLabel.setText(sizeStr);

        // INVISIBLE instead of GONE keeps the icon's space, so labels line up across selected and
        // unselected rows.
        row.findViewById(R.id.check_icon).setVisibility(
                selected ? View.VISIBLE : View.INVISIBLE);
        row.setContentDescription(context.getString(
                selected ? R.string.stream_selected : R.string.stream_option,
                VideoSheetDialog.sizeLabel(tier)));
        return row;
    }
}
