/*
 * File access behind an interface: RangeFileFetch writes its range through openForWrite, always
 * passing append false, and closes the stream itself.
 */
package app.vault;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the files a download writes and reads, and the media source over a finished file.
 */
public interface ChunkStore {

	OutputStream openForWrite(File file, boolean append) throws IOException;

	InputStream openForRead(File file) throws IOException;

	MediaSource createFileHandler(File file);
}
