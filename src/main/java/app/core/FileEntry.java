/*
 * Holds a file together with the GainBufferCallback kept for processing its data.
 */
package app.core;

import java.io.File;

public final class FileEntry {
    public final File file;

    public final GainBufferCallback processor;

    public FileEntry(File file, GainBufferCallback gainBufferCallback) {
        this.file = file;
        this.processor = gainBufferCallback;
    }

}
