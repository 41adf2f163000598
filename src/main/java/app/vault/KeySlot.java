/*
 * Immutable record of one slot; the byte arrays are stored as passed, so a caller that later
 * changes its array changes the slot too.
 */
package app.vault;

/**
 * One key slot of the key file: its id, the PIN key's salt and rounds, the sealed private key and
 * the encoded public key.
 */
public final class KeySlot {

	public final java.lang.String id;

	public final byte[] salt;

	public final int rounds;

	public final byte[] box;

	public final byte[] publicKey;

	public KeySlot(java.lang.String id, byte[] salt, int rounds, byte[] box, byte[] publicKey) {
		this.id = id;
		this.salt = salt;
		this.rounds = rounds;
		this.box = box;
		this.publicKey = publicKey;
	}
}
