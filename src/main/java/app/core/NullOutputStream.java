/*
 * An output stream that discards every byte written to it, shared through one instance; the array
 * form still rejects a null array.
 */
package app.core;

import app.refs.NullChecks;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {
    public static final NullOutputStream instance = new NullOutputStream();

    @Override // java.io.OutputStream
    public final void write(byte[] bArr, int i, int i2) {
        NullChecks.checkParameter("b", bArr);
    }

    @Override // java.io.OutputStream
    public final void write(int i) {
    }
}
