/*
 * Hooks an encrypted file into MediaExtractor by handing it a VaultDataSource for the file instead
 * of a path.
 */
package app.vault;

import android.media.MediaExtractor;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import app.webbridge.EncryptedFileStore;

/** A source that decrypts a file as {@link MediaExtractor} reads it. */
public final class VaultMediaSource implements MediaSource {
    @NonNull
    public final EncryptedFileStore keyring;
    @NonNull
    public final File file;

    public VaultMediaSource(@NonNull EncryptedFileStore keyring, @NonNull File file) {
        this.keyring = keyring;
        this.file = file;
    }

    @Override
    public void configure(@NonNull MediaExtractor extractor) throws IOException {
        // Each call creates a new VaultDataSource, which opens the file at once and can throw
        // FileNotFoundException here.
        extractor.setDataSource(new VaultDataSource(keyring, file));
    }
}
