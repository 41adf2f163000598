package streams;

import java.io.InputStream;
import kotlin.io.ByteStreamsKt;

/** Kotlin's InputStream.readBytes under the name the app calls; hands on to kotlin.io.ByteStreamsKt. */
public final class StreamBytes {
    private StreamBytes() {
    }

    public static byte[] readAll(InputStream in) {
        return ByteStreamsKt.readBytes(in);
    }
}
