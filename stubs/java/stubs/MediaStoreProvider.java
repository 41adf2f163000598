// Stand-in for the device's MediaStore provider (authority "media"): rows and files in memory / a temp folder, test
// class path only. Robolectric has none; install() registers it so inserts, openFileDescriptor, update, query, delete work.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;

public final class MediaStoreProvider extends ContentProvider {
	public static final Map<Long, ContentValues> rows = new LinkedHashMap<>();
	static File dir;
	static long nextId = 1;

	public static MediaStoreProvider install() throws Exception {
		rows.clear();
		dir = Files.createTempDirectory("media").toFile();
		return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/** The file behind a content://media/... uri. */
	public static File file(Uri uri) {
		return new File(dir, String.valueOf(ContentUris.parseId(uri)));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		long id = nextId++;
		ContentValues row = new ContentValues(values);
		row.put("_id", id);
		rows.put(id, row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String where, String[] args) {
		// The where clause and its arguments are ignored: only the id that ends the uri picks the
		// row, where MediaStore would apply the selection.
		ContentValues row = rows.get(ContentUris.parseId(uri));
		if (row == null) return 0;
		row.putAll(values);
		return 1;
	}

	@Override
	public synchronized int delete(Uri uri, String where, String[] args) {
		file(uri).delete();
		return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
		// Only the row named by the uri's id is found; selection, arguments and sort order are
		// ignored, unlike MediaStore, which filters and sorts a whole collection by them.
		ContentValues row = rows.get(ContentUris.parseId(uri));
		String[] columns = projection != null ? projection : new String[] {"_id", "_display_name", "_size", "relative_path", "is_pending"};
		MatrixCursor cursor = new MatrixCursor(columns);
		if (row != null) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) values[i] = columns[i].equals("_size") ? file(uri).length() : row.get(columns[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		return row != null ? row.getAsString("mime_type") : null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (!rows.containsKey(ContentUris.parseId(uri))) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
	}
}
