/*
 * Serves a VaultFileReader through a proxy file descriptor. Size queries and positioned reads go
 * straight to the reader, and releasing the descriptor closes the reader, so this callback owns
 * it.
 */
package app.core;

import android.os.ProxyFileDescriptorCallback;

import app.refs.Intrinsics;
import app.vault.VaultFileReader;

public final class ChunkedFileCallback extends ProxyFileDescriptorCallback {
    public final VaultFileReader source;

    public ChunkedFileCallback(VaultFileReader vaultFileReader) {
        this.source = vaultFileReader;
    }

    public final long onGetSize() {
        return this.source.plainLength;
    }

    public final int onRead(long j, int i, byte[] bArr) {
        Intrinsics.checkNotNullParameter("data", bArr);
        int read = this.source.read(j, bArr, 0, i);
        // A negative read result becomes 0, which the proxy treats as end of file.
        if (read < 0) {
            return 0;
        }
        return read;
    }

    public final void onRelease() {
        this.source.close();
    }
}
