/*
 * Runs suggestion queries for a SuggestionsAdapter through the Filter framework: performFiltering
 * runs the query on Filter's worker thread, and publishResults hands the new cursor to the adapter
 * on the UI thread, which closes the old one.
 */
package app.cursor;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import app.ui.SuggestionsAdapter;

public final class CursorFilter extends Filter {

    public CursorAdapter adapter;

    @Override
    public final CharSequence convertResultToString(Object obj) {
        return ((SuggestionsAdapter) adapter).convertToString(((Cursor) obj));
    }

    @Override
    public final void publishResults(CharSequence charsequence, FilterResults filterresults) {
        CursorAdapter cursoradapter = adapter;
        Cursor cursor = cursoradapter.cursor;
        Object obj = filterresults.values;
        // No cursor, or the same cursor already shown, leaves the adapter alone.
        if (obj == null || obj == cursor) {
            return;
        }
        Cursor cursor1 = (Cursor) obj;
        ((SuggestionsAdapter) cursoradapter).changeCursor(cursor1);
    }

    @Override
    public final FilterResults performFiltering(CharSequence charsequence) {
        SuggestionsAdapter suggestions = (SuggestionsAdapter) adapter;
        Cursor cursor = null;
        String constraint;
        if (charsequence == null) {
            constraint = "";
        } else {
            suggestions.getClass();
            constraint = charsequence.toString();
        }
        View anchor = suggestions.anchorView;
        // Queries run only while the anchor view and its window are both VISIBLE (0); otherwise
        // the result is empty.
        if (anchor.getVisibility() == 0 && anchor.getWindowVisibility() == 0) {
            try {
                Cursor cursor1 = suggestions.queryCursor(suggestions.searchable, constraint);
                if (cursor1 != null) {
                    // Calling getCount here does the cursor's counting on the filtering thread
                    // before the results are published.
                    cursor1.getCount();
                    cursor = cursor1;
                }
            } catch (RuntimeException runtimeexception) {
                // A failing query is logged and treated as no results, so a RuntimeException from
                // it never leaves performFiltering.
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", runtimeexception);
            }
        }
        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }
}
