/*
 * Single final field, set once in the constructor and never changed.
 */
package app.vault;

/** Answer for a blocked request: the bundled no-op asset to serve, or null for none. */
public final class BlockResponse {
    public final String assetName;

    public BlockResponse(String assetName) {
        this.assetName = assetName;
    }
}
