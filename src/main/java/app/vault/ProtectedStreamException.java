package app.vault;

import java.io.IOException;

import app.common.Objects2;

/**
 * IOException subtype that carries the refused stream's id for callers.
 */
public final class ProtectedStreamException extends IOException {
    public final String drmSystem;

    public ProtectedStreamException(String streamId) {
        super(Objects2.concat("protected stream (", streamId, ") cannot be saved"));
        this.drmSystem = streamId;
    }
}
