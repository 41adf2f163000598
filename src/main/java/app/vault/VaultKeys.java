/*
 * Mutable container for a vault's key slots, recovery data, failed-attempt state and optional
 * biometric box; toJson writes it as a versioned JSON object with every byte array Base64-encoded.
 */
package app.vault;

/**
 * The key slots plus the recovery box, the failed-attempt counter, the erase
 * flag and an optional biometric box; serialized to JSON by [toJson].
 */
public final class VaultKeys {

	public java.util.List<KeySlot> slots;

	public byte[] recSalt;

	public int recRounds;

	public byte[] recBox;

	/**
	 * fails and lastFail are written as plain numbers; toJson neither checks nor changes them.
	 */
	public int fails;

	public long lastFail;

	public boolean erase;

	/** Optional biometric box; written as "" when absent. */
	public byte[] bioBox;

	public VaultKeys(java.util.List<KeySlot> slots, byte[] recSalt, int recRounds, byte[] recBox, int fails, long lastFail, boolean erase, byte[] bioBox) {
		this.slots = slots;
		this.recSalt = recSalt;
		this.recRounds = recRounds;
		this.recBox = recBox;
		this.fails = fails;
		this.lastFail = lastFail;
		this.erase = erase;
		this.bioBox = bioBox;
	}

	/**
	 * Writes "v": 1 first, then one object per slot in list order; a slot's publicKey is stored
	 * under "pub".
	 */
	public final java.lang.String toJson() throws org.json.JSONException {
		org.json.JSONObject o = new org.json.JSONObject().put("v", 1);
		org.json.JSONArray arr = new org.json.JSONArray();
		for (KeySlot s : this.slots) {
			arr.put(new org.json.JSONObject()
				.put("id", s.id)
				.put("salt", java.util.Base64.getEncoder().encodeToString(s.salt))
				.put("rounds", s.rounds)
				.put("box", java.util.Base64.getEncoder().encodeToString(s.box))
				.put("pub", java.util.Base64.getEncoder().encodeToString(s.publicKey)));
		}
		// recSalt and recBox are encoded without a null check, so both must be set, unlike bioBox;
		// a 16-byte salt, for example, becomes 24 Base64 characters.
		o.put("slots", arr)
		 .put("recSalt", java.util.Base64.getEncoder().encodeToString(this.recSalt))
		 .put("recRounds", this.recRounds)
		 .put("recBox", java.util.Base64.getEncoder().encodeToString(this.recBox))
		 .put("fails", this.fails)
		 .put("lastFail", this.lastFail)
		 .put("erase", this.erase);
		byte[] boxBytes = this.bioBox;
		java.lang.String b64 = boxBytes != null ? java.util.Base64.getEncoder().encodeToString(boxBytes) : null;
		o.put("bioBox", b64 != null ? b64 : "");
		java.lang.String result = o.toString();
		c1.e_2.d("toString(...)", result);
		return result;
	}
}
