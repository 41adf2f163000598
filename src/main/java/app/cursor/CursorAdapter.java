/*
 * Base adapter that serves list rows from a database Cursor. dataValid gates every read: counts,
 * items and ids fall back to 0 or null while it is false, and getView throws. changeCursor is the
 * one place that swaps cursors, moving the observers across, resetting the row id column and
 * closing the cursor it replaces.
 */
package app.cursor;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import app.text.Objects2;
import app.ui.SuggestionsAdapter;

public abstract class CursorAdapter extends BaseAdapter implements Filterable {

    /**
     * Owned by the adapter once passed to changeCursor: it is closed when replaced.
     */
    public Cursor cursor;
    /**
     * Column index of "_id", or -1 while no cursor is set.
     */
    public int rowIdColumn;
    public boolean dataValid;
    public boolean autoRequery;
    public ForwardingDataSetObserver dataSetObserver;
    public CursorContentObserver contentObserver;
    public CursorFilter filter;

    @Override
    public final int getCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (dataValid) {
            cursor.moveToPosition(position);
            if (convertView == null) {
                // Assumes this adapter is a SuggestionsAdapter, whose dropDownResource and
                // inflater build the row.
                int resId = ((SuggestionsAdapter) this).dropDownResource;
                convertView = ((SuggestionsAdapter) this).inflater.inflate(resId, parent, false);
            }
            bindView(convertView, cursor);
            return convertView;
        }
        return null;
    }

    @Override
    public final Filter getFilter() {
        if (filter == null) {
            CursorFilter f = new CursorFilter();
            f.adapter = this;
            filter = f;
        }
        return filter;
    }

    @Override
    public final Object getItem(int position) {
        if (dataValid && cursor != null) {
            cursor.moveToPosition(position);
            // Returns the cursor itself moved to the row, so callers must read it before anything
            // moves the cursor again.
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public final long getItemId(int position) {
        // A position the cursor cannot reach yields id 0 instead of throwing.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        } else {
            return 0L;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (dataValid) {
            if (cursor.moveToPosition(position)) {
                View view;
                if (convertView == null) {
                    view = newView(parent);
                } else {
                    view = convertView;
                }
                bindView(view, cursor);
                return view;
            }
            throw new IllegalStateException(Objects2.concat("couldn't move cursor to position ", position));
        }
        throw new IllegalStateException("this should only be called when the cursor is valid");
    }

    public abstract void bindView(View view, Cursor cursor);

    public void changeCursor(Cursor newCursor) {
        Cursor oldCursor;
        // Passing the current cursor changes nothing and closes nothing.
        if (newCursor == cursor) {
            oldCursor = null;
        } else {
            if (cursor != null) {
                if (contentObserver != null) {
                    cursor.unregisterContentObserver(contentObserver);
                }
                if (dataSetObserver != null) {
                    cursor.unregisterDataSetObserver(dataSetObserver);
                }
            }
            oldCursor = cursor;
            cursor = newCursor;
            if (newCursor != null) {
                if (contentObserver != null) {
                    newCursor.registerContentObserver(contentObserver);
                }
                if (dataSetObserver != null) {
                    newCursor.registerDataSetObserver(dataSetObserver);
                }
                // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks an
                // "_id" column; by then the cursor is already installed and observed.
                rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
                dataValid = true;
                notifyDataSetChanged();
            } else {
                rowIdColumn = -1;
                dataValid = false;
                notifyDataSetInvalidated();
            }
        }
        if (oldCursor != null) {
            // The old cursor is closed last, after the notification, and only when a different
            // cursor replaced it.
            oldCursor.close();
        }
    }

    public abstract String convertToString(Cursor cursor);

    public abstract View newView(ViewGroup parent);
}
