package app.vault;

import android.media.MediaExtractor;

import java.io.IOException;

/**
 * Callback that receives a [MediaExtractor] to set up.
 */
public interface MediaSource {

	/**
	 * An IOException thrown here passes to whoever invokes configure.
	 */
	void configure(MediaExtractor extractor) throws IOException;
}
