/*
 * Holds one download job: request data fixed in the constructor, plus volatile progress, control
 * and result fields, so a write on one thread is seen by readers on others. The full constructor
 * resolves optional values from a bit mask and picks the store the task writes to. getProgress
 * turns the two byte counters into a fraction for display.
 */
package app.core;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import app.collections.ByteArrays;
import app.refs.Intrinsics;
import app.tasks.KeyRequest;
import app.vault.ChunkStore;
import app.vault.CryptoUtils;
import app.vault.ResumeInfo;
import app.vault.MediaKind;
import app.vault.VaultFileSystem;
import app.webbridge.EncryptedFileStore;

public final class DownloadTask {
    public volatile long downloadedBytes;
    public volatile long totalBytes;
    public volatile long bytesDone;
    public volatile long bytesPerSecond;
    public volatile boolean pauseRequested;
    public volatile String errorMessage;
    public volatile Uri fileUri;
    public volatile boolean paused;
    public volatile boolean cancelRequested;
    public volatile String vaultEntryId;
    public volatile EncryptedFileWriter vaultWriter;
    public final int id;
    public final String url;
    public final MediaKind kind;
    public final String pageUrl;
    public volatile Map headers;
    public final String baseName;
    public final String extension;
    public final int maxHeight;
    public final boolean isPrivate;
    public final String audioUrl;
    public final String outputName;
    public final KeyRequest vaultInfo;
    public volatile DownloadState state = DownloadState.QUEUED;
    public volatile boolean active = true;
    public final ResumeInfo resumeInfo = new ResumeInfo();
    public final ChunkStore store;

    /** BrowserActivity's request: a plain download under a generated file name. */
    public DownloadTask(int id, String url, MediaKind mediaKind, String pageUrl, HashMap headers, String baseName, String extension) {
        this(id, url, mediaKind, pageUrl, headers, baseName, extension, 0, false, "", null, null, 1024);
    }

    /**
     * Bit 1024 of defaults replaces outputName with a random 24-character hex name (12 bytes, two
     * digits each), even when outputName is non-null. Bit 2048 replaces vaultInfo with null. The
     * short constructor passes 1024, so its task always gets a random name, and it passes null
     * vaultInfo.
     */
    public DownloadTask(int id, String url, MediaKind mediaKind, String pageUrl, HashMap headers, String baseName, String extension, int maxHeight, boolean isPrivate, String audioUrl, String outputName, KeyRequest vaultInfo, int defaults) {
        // Unless given, the output name is 12 random bytes in hex.
        String name = (defaults & 1024) != 0 ? ByteArrays.joinToString(CryptoUtils.randomBytes(12), new ValueMapper(6)) : outputName;
        vaultInfo = (defaults & 2048) != 0 ? null : vaultInfo;
        Intrinsics.checkNotNullParameter("url", url);
        Intrinsics.checkNotNullParameter("kind", mediaKind);
        Intrinsics.checkNotNullParameter("pageUrl", pageUrl);
        this.id = id;
        this.url = url;
        this.kind = mediaKind;
        this.pageUrl = pageUrl;
        this.headers = headers;
        this.baseName = baseName;
        this.extension = extension;
        this.maxHeight = maxHeight;
        this.isPrivate = isPrivate;
        this.audioUrl = audioUrl;
        this.outputName = name;
        this.vaultInfo = vaultInfo;
        // Each private task gets its own EncryptedFileStore. Other tasks share VaultFileSystem.INSTANCE.
        this.store = isPrivate ? new EncryptedFileStore(15) : VaultFileSystem.INSTANCE;
    }

    /**
     * Returns downloaded/total clamped to 0..1, or 0 while totalBytes is 0 or negative. For
     * example, 512 of 2048 bytes gives 0.25, and 3000 of 2048 gives 1.0. The two volatile counters
     * are read separately, so the clamp also keeps the result in range if they briefly disagree.
     */
    public final float getProgress() {
        if (this.totalBytes > 0L) {
            float f = (float) this.downloadedBytes / this.totalBytes;
            return f < 0.0f ? 0.0f : f > 1.0f ? 1.0f : f;
        }
        return 0.0f;
    }
}
