package app.vault;

import android.media.MediaExtractor;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;

/**
 * A source that {@link MediaExtractor} reads straight off disk, by path.
 */
public final class FileMediaSource implements MediaSource {
    @NonNull
    public final File file;

    public FileMediaSource(@NonNull File file) {
        this.file = file;
    }

    @Override
    public void configure(@NonNull MediaExtractor extractor) throws IOException {
        // Passes the absolute path, so the extractor does not resolve it against the process's
        // working directory.
        extractor.setDataSource(file.getAbsolutePath());
    }
}
