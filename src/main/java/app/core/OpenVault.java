/*
 * Immutable value object for an opened vault: a slot number, a private and public key pair, the
 * vault directory and a deviceKeyLost flag. The three object arguments go through
 * Intrinsics.checkNotNullParameter before any field is set.
 */
package app.core;

import app.refs.Intrinsics;

import java.io.File;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Vault key pair with its directory. priv, pub and dir are null-checked; version and enabled are
 * stored as given.
 */
public final class OpenVault {
    public final boolean deviceKeyLost;
    public final File directory;
    public final PrivateKey privateKey;
    public final PublicKey publicKey;
    public final int slot;

    public OpenVault(int i, PrivateKey privateKey, PublicKey publicKey, File file, boolean z) {
        Intrinsics.checkNotNullParameter("priv", privateKey);
        Intrinsics.checkNotNullParameter("pub", publicKey);
        Intrinsics.checkNotNullParameter("dir", file);
        this.slot = i;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.directory = file;
        this.deviceKeyLost = z;
    }
}
