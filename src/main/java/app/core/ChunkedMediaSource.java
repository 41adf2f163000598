/*
 * Exposes a VaultFileReader to MediaPlayer as a MediaDataSource, reporting the reader's
 * plainLength as the size and forwarding positioned reads.
 */
package app.core;

import android.media.MediaDataSource;

import app.refs.Intrinsics;

import app.vault.VaultFileReader;

public final class ChunkedMediaSource extends MediaDataSource implements AutoCloseable {
    public final VaultFileReader source;

    public ChunkedMediaSource(VaultFileReader vaultFileReader) {
        this.source = vaultFileReader;
    }

    /**
     * Does nothing, so closing this source leaves the reader open; whoever created the reader must
     * close it.
     */
    @Override // java.lang.AutoCloseable
    public final void close() {
    }

    public final long getSize() {
        return this.source.plainLength;
    }

    public final int readAt(long j, byte[] bArr, int i, int i2) {
        Intrinsics.checkNotNullParameter("buffer", bArr);
        return this.source.read(j, bArr, i, i2);
    }
}
