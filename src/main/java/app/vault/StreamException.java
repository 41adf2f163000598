/*
 * Abstract checked IOException subtype with no members of its own.
 */
package app.vault;

import java.io.IOException;

public abstract class StreamException extends IOException {
}
