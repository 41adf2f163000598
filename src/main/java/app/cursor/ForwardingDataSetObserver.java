/*
 * Relays cursor data-set events by kind. Kind 0 marks a SuggestionsAdapter valid or invalid and
 * passes the matching notification on. Any other kind refreshes a DropdownPopup on change if it is
 * showing, and dismisses it when the data is invalidated.
 */
package app.cursor;

import android.database.DataSetObserver;

import app.ui.DropdownPopup;
import app.ui.SuggestionsAdapter;

public final class ForwardingDataSetObserver extends DataSetObserver {

    public final int kind;

    public final Object owner;

    public ForwardingDataSetObserver(int i, Object obj) {
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public final void onChanged() {
        switch (kind) {
            case 0:
                SuggestionsAdapter suggestions = (SuggestionsAdapter) this.owner;
                suggestions.dataValid = true;
                suggestions.notifyDataSetChanged();
                return;
            default:
                DropdownPopup popup = (DropdownPopup) owner;
                // A hidden popup ignores changes; they do not open it.
                if (popup.popupWindow.isShowing()) {
                    popup.refresh();
                    return;
                }
                return;
        }
    }

    @Override
    public final void onInvalidated() {
        switch (kind) {
            case 0:
                SuggestionsAdapter suggestions = (SuggestionsAdapter) this.owner;
                suggestions.dataValid = false;
                suggestions.notifyDataSetInvalidated();
                return;
            default:
                ((DropdownPopup) owner).dismiss();
                return;
        }
    }
}
