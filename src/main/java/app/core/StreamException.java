/*
 * Checked IOException subtype that carries only a message.
 */
package app.core;

import java.io.IOException;

public final class StreamException extends IOException {
    public StreamException(String str) {
        super(str);
    }
}
