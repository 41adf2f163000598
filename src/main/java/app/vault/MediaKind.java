package app.vault;

/**
 * The kind of a media source.
 */
public enum MediaKind {

	/**
	 * Declaration order fixes ordinal() and compareTo, so reordering changes both.
	 */
	HLS, DASH, VIDEO, AUDIO, IMAGE, OTHER, EXTRACTED;

}
