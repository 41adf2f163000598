/*
 * Serves vault entries to other apps as read-only content, naming each entry by the first path
 * segment of the URI. getType, query and openFile each resolve that segment through
 * VaultManager.getEntry. An unknown or missing segment gives a null type, a cursor with no rows or
 * a FileNotFoundException. openFile wraps the opened vault file in a StorageManager proxy
 * descriptor, and every descriptor's ChunkedFileCallback reads run on one shared, lazily created
 * handler thread. insert, delete and update change nothing and report no result.
 */
package com.quameren.android;

import c1.e_2;
import app.core.VaultManager;
import app.core.ChunkedFileCallback;
import app.core.VaultKey;

import app.vault.VaultFileReader;
import app.vault.VaultUtils;
import app.vault.VaultEntry;

import app.collections.CollectionUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;

import app.refs.Intrinsics;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class VaultProvider extends ContentProvider {
    public static final int DEFAULT_FLAGS = 0;
    // lazily created handler thread that serves the proxy file reads
    public final Lazy workerThread = LazyKt.lazy(new VaultKey(2));

    /**
     * Returns null for a URI with no path segments. Otherwise only the first segment is looked up,
     * and any later segments are ignored.
     */
    public static VaultEntry resolveRecord(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        e_2.d("getPathSegments(...)", pathSegments);
        String str = (String) CollectionUtils.firstOrNull(pathSegments);
        if (str == null) {
            return null;
        }
        return VaultManager.getEntry(str);
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is ever deleted, so the reported row count is always 0.
        e_2.e("uri", uri);
        return 0;
    }

    @Override
    public final String getType(Uri uri) {
        Intrinsics.checkNotNullParameter("uri", uri);
        VaultEntry resolveRecord = resolveRecord(uri);
        if (resolveRecord == null) {
            return null;
        }
        // The MIME type is derived only from the entry's ext field.
        return VaultUtils.mimeForExtension(resolveRecord.ext);
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        Intrinsics.checkNotNullParameter("uri", uri);
        // Inserts are not supported, so no URI is returned.
        return null;
    }

    @Override
    public final boolean onCreate() {
        // Returns true without doing any setup. The worker thread is created on the first
        // openFile.
        return true;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            Intrinsics.checkNotNullParameter("uri", uri);
            e_2.e("mode", mode);
            // Any mode other than exactly "r" is refused, including "rw" and "rt".
            if (!mode.equals("r")) {
                throw new FileNotFoundException("read only");
            }
            VaultEntry resolveRecord = resolveRecord(uri);
            if (resolveRecord == null) {
                throw new FileNotFoundException("locked or gone");
            }
            VaultFileReader openVaultFile;
            try {
                // the Kotlin call may throw IOException without declaring it
                if (false) {
                    throw (IOException) null;
                }
                openVaultFile = VaultManager.openVaultFile(resolveRecord);
            } catch (IOException unused) {
                throw new FileNotFoundException("locked or gone");
            }
            Context context = getContext();
            e_2.b(context);
            // The first call to workerThread.getValue() creates the handler thread. Each
            // descriptor then gets its own Handler on that one looper.
            ParcelFileDescriptor openProxyFileDescriptor = context.getSystemService(StorageManager.class)
                    .openProxyFileDescriptor(268435456, new ChunkedFileCallback(openVaultFile),
                    new Handler(((HandlerThread) this.workerThread.getValue()).getLooper()));
            e_2.d("openProxyFileDescriptor(...)", openProxyFileDescriptor);
            return openProxyFileDescriptor;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Intrinsics.checkNotNullParameter("uri", uri);
        VaultEntry resolveRecord = resolveRecord(uri);
        String[] columns;
        if (projection != null) {
            ArrayList arrayList = new ArrayList();
            for (String str : projection) {
                if (e_2.a(str, "_display_name") || e_2.a(str, "_size")) {
                    arrayList.add(str);
                }
            }
            columns = (String[]) arrayList.toArray(new String[0]);
            if (columns == null) {
                columns = new String[]{"_display_name", "_size"};
            }
        } else {
            columns = new String[]{"_display_name", "_size"};
        }
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        if (resolveRecord != null) {
            List arrayList2 = new ArrayList(columns.length);
            int length = columns.length;
            int i7 = 0;
            while (i7 < length) {
                String str2 = columns[i7];
                i7++;
                // After the filtering, any column that is not _display_name is _size, so it is
                // filled with the entry's byte count as a Long.
                arrayList2.add(e_2.a(str2, "_display_name") ? resolveRecord.fileName() : Long.valueOf(resolveRecord.bytes));
            }
            // At most one row is added, and only when the URI resolved to an entry.
            matrixCursor.addRow(arrayList2);
        }
        return matrixCursor;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is ever updated, so the reported row count is always 0.
        Intrinsics.checkNotNullParameter("uri", uri);
        return 0;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same unchecked rethrow as in the application class, used by openFile's catch.
        throw (T) thrown;
    }
}
