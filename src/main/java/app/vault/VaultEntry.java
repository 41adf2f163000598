/*
 * Immutable record of one stored media item: display name, size, timing, dimensions, thumbnail and
 * trash time. copyWith builds modified copies under a bit mask. toJson gives the serialized form,
 * and equals uses it to compare every field but the id, which it checks separately. hashCode uses
 * only the id, which stays consistent because equal entries must share an id.
 */
package app.vault;

import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;

import app.refs.Checks;
import app.refs.IdValidator;

public final class VaultEntry {
    /**
     * Exactly 32 lowercase hexadecimal characters, anchored at both ends.
     */
    public static final IdValidator ID_REGEX  = new IdValidator("^[0-9a-f]{32}$");

    public final String id;
    public final String name, ext, host;
    public final long bytes, addedAt, positionMs;
    public final int width, height;
    public final byte[] thumb;
    public final long trashedAt; public final long durationMs;

    public VaultEntry(String id, String name, String ext, String host, long bytes, long addedAt, int width, int height, long durationMs, long positionMs, byte[] thumb, long trashedAt) {
        // Name and thumb may be null. Id, ext and host are required.
        Checks.notNullParam("id", id);
        Checks.notNullParam("ext", ext);
        Checks.notNullParam("host", host);
        this.id = id;
        this.name = name;
        this.ext = ext;
        this.host = host;
        this.bytes = bytes;
        this.addedAt = addedAt;
        this.width = width;
        this.height = height;
        this.durationMs = durationMs;
        this.positionMs = positionMs;
        this.thumb = thumb;
        this.trashedAt = trashedAt;
    }

    // Copies the entry; a field whose bit is set in mask keeps the original value.
    public static VaultEntry copyWith(VaultEntry vaultEntry, String newName, String newExt, long newAddedAt, long newPositionMs, long newTrashedAt, int mask) {
        String id = vaultEntry.id;
        // Bit 2 keeps name, 4 ext, 32 addedAt, 512 positionMs and 2048 trashedAt, and other fields
        // always come from the original. For example, mask 38 (2+4+32) replaces only positionMs
        // and trashedAt.
        String name = (mask & 2) != 0 ? vaultEntry.name : newName;
        String ext = (mask & 4) != 0 ? vaultEntry.ext : newExt;
        String host = vaultEntry.host;
        long bytes = vaultEntry.bytes;
        long addedAt = (mask & 32) != 0 ? vaultEntry.addedAt : newAddedAt;
        int width = vaultEntry.width;
        int height = vaultEntry.height;
        long durationMs = vaultEntry.durationMs;
        long positionMs = (mask & 512) != 0 ? vaultEntry.positionMs : newPositionMs;
        // The thumbnail array is shared by reference with the original entry.
        byte[] thumb = vaultEntry.thumb;
        long trashedAt = (mask & 2048) != 0 ? vaultEntry.trashedAt : newTrashedAt;
        vaultEntry.getClass();
        Checks.notNullParam("id", id);
        Checks.notNullParam("ext", ext);
        Checks.notNullParam("host", host);
        return new VaultEntry(id, name, ext, host, bytes, addedAt, width, height, durationMs, positionMs, thumb, trashedAt);
    }

    public final String fileName() {
        // An empty ext returns the bare name with no trailing dot. Name "clip" with ext "mp4"
        // gives "clip.mp4".
        if (this.ext.length() == 0) {
            return this.name;
        }
        return this.name + "." + this.ext;
    }

    public final String toJson() {
        try {
            // The id is not written, and keys at, w, h, dur and pos are the short stored names. A
            // null name leaves "name" out, since JSONObject.put removes a key given null.
            JSONObject json = new JSONObject().put("name", this.name).put("ext", this.ext).put("host", this.host).put("bytes", this.bytes).put("at", this.addedAt).put("w", this.width).put("h", this.height).put("dur", this.durationMs).put("pos", this.positionMs);
            byte[] thumbBytes = this.thumb;
            // A missing thumbnail is written as an empty string rather than left out.
            String encodedThumb = thumbBytes != null ? Base64.getEncoder().encodeToString(this.thumb) : null;
            if (encodedThumb == null) {
                encodedThumb = "";
            }
            String string = json.put("thumb", encodedThumb).put("trashed", this.trashedAt).toString();
            Checks.notNullValue("toString(...)", string);
            return string;
        } catch (Throwable th) {
            // Any failure is rethrown as the original exception without wrapping.
            throw rethrow(th);
        }
    }

    public final boolean equals(Object obj) {
        if (obj instanceof VaultEntry) {
            VaultEntry vaultEntry = (VaultEntry) obj;
            // Comparing JSON compares thumbnail contents through Base64 rather than array
            // identity. Both sides are serialized on every call.
            if (Checks.equal(vaultEntry.id, this.id) && vaultEntry.toJson().equals(toJson())) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        return this.id.hashCode();
    }

    public final String toString() {
        // Thumbnail bytes print as a list of numbers, or "null" when absent.
        String thumbText = Arrays.toString(this.thumb);
        StringBuilder sb = new StringBuilder();
        sb.append("VaultEntry(id=");
        sb.append(this.id);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", ext=");
        sb.append(this.ext);
        sb.append(", host=");
        sb.append(this.host);
        sb.append(", bytes=");
        sb.append(this.bytes);
        sb.append(", at=");
        sb.append(this.addedAt);
        sb.append(", width=");
        sb.append(this.width);
        sb.append(", height=");
        sb.append(this.height);
        sb.append(", durationMs=");
        sb.append(this.durationMs);
        sb.append(", positionMs=");
        sb.append(this.positionMs);
        sb.append(", thumb=");
        sb.append(thumbText);
        sb.append(", trashedAt=");
        sb.append(this.trashedAt);
        sb.append(")");
        return sb.toString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable escapes without a throws
        // clause.
        throw (T) thrown;
    }
}
