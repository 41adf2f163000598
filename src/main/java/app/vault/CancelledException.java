/*
 * An IOException whose message is always the fixed text "cancelled".
 */
package app.vault;

import java.io.IOException;

public final class CancelledException extends IOException { public CancelledException() { super("cancelled"); } }
