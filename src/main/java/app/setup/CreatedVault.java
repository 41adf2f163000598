/*
 * Holder returned by vault creation; all three fields are final and assigned once, so callers read
 * them directly with no getters.
 */
package app.setup;

import app.vault.VaultKeys;

import java.security.PrivateKey;

/**
 * A new vault as createVault made it: the key file, the private key of slot 0 and the recovery
 * code shown once to the user.
 */
public final class CreatedVault {
    public final VaultKeys keys;
    public final PrivateKey privateKey;
    public final String code;

    public CreatedVault(VaultKeys keys, PrivateKey privateKey, String code) {
        this.keys = keys;
        this.privateKey = privateKey;
        this.code = code;
    }
}
