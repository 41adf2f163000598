/*
 * Unchecked exception that PieceReader throws when a range request gets any status other than 206.
 */
package app.vault;

public final class RangeUnsupportedException extends RuntimeException {
    public RangeUnsupportedException() {
    }

    public RangeUnsupportedException(String message) {
        super(message);
    }

    public RangeUnsupportedException(String message, Throwable cause) {
        super(message, cause);
    }

    public RangeUnsupportedException(Throwable cause) {
        super(cause);
    }
}
