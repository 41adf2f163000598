/*
 * Wraps one saved HistoryItem as a download-list entry, so that finished files share a list with
 * the other DownloadListItem kinds. Equality follows the wrapped item, and the hash is that item's
 * own hash, which keeps the two in step for hashed collections.
 */
package app.core;

public final class FileItem extends DownloadListItem {
    public final HistoryItem saved;

    public FileItem(HistoryItem savedItem) {
        c1.e_2.e("saved", savedItem);
        this.saved = savedItem;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FileItem)) {
            return false;
        }
        FileItem fileItem = (FileItem) other;
        return c1.e_2.a(this.saved, fileItem.saved);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return this.saved.hashCode();
    }

    @Override // java.lang.Object
    public final String toString() {
        return "File(saved=" + this.saved + ")";
    }
}
