/*
 * Requeries the adapter's cursor when its content changes, if autoRequery is set and the cursor is
 * still open, and records in dataValid whether the requery worked.
 */
package app.cursor;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import app.ui.SuggestionsAdapter;

public final class CursorContentObserver extends ContentObserver {
    public final SuggestionsAdapter owner;

    public CursorContentObserver(SuggestionsAdapter adapter) {
        // The no-argument Handler binds to the constructing thread's Looper, so onChange runs on
        // that thread.
        super(new Handler());
        owner = adapter;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public final void onChange(boolean selfChange) {
        CursorAdapter adapter = owner;
        if (!adapter.autoRequery) {
            return;
        }
        Cursor cursor = adapter.cursor;
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        adapter.dataValid = adapter.cursor.requery();
    }
}
