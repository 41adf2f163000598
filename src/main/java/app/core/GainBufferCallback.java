/*
 * Applies the configured gain in place to a buffer that is passed with its valid byte count, then
 * returns Done.
 */
package app.core;

import app.base.Done;
import app.refs.NullChecks;
import app.vault.GainProcessor;
import app.vault.GainSettings;

import java.util.Set;

import kotlin.jvm.functions.Function2;

public final class GainBufferCallback implements Function2 {
    public final GainSettings config;

    public GainBufferCallback(GainSettings settings) {
        this.config = settings;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        byte[] bArr = (byte[]) obj;
        int i = (Integer) obj2;
        NullChecks.checkParameter("buf", bArr);
        double d = this.config.gain;
        // A gain of zero or below leaves the buffer untouched. The count is clamped to the buffer
        // length, so 4096 on a 2048-byte buffer processes 2048 bytes.
        if (!(d <= 0.0)) {
            GainProcessor.apply(bArr, 0, Math.min(i, bArr.length), d);
        }
        return Done.INSTANCE;
    }
}
