/*
 * A SlotUnlockResult variant that carries a key id together with its private key.
 */
package app.vault;

import java.security.PrivateKey;

public final class KeyState extends SlotUnlockResult {
    public final int keyId;
    public final PrivateKey privateKey;

    public KeyState(int keyId, PrivateKey privateKey) {
        this.keyId = keyId;
        this.privateKey = privateKey;
    }
}
