/*
 * Carries one int and two objects under two sets of names; the constructor writes each argument
 * into both of its names.
 */
package app.tasks;

/**
 * Three values that travel together: the vault a new file is sealed to (version, public key,
 * folder), or the recovery box of a backup (rounds, salt, wrapped private key). The two roles
 * share the one int and the two objects, so each pair of names reads the same field.
 */
public final class KeyRequest {
    public final int version;
    public final Object key;
    public final Object location;

    public final int iterations;
    public final Object salt;
    public final Object wrapped;

    /**
     * For example, new KeyRequest(600000, s, w) gives iterations 600000 and also version 600000,
     * and salt and key both point at s.
     */
    public KeyRequest(int number, Object first, Object second) {
        this.version = number;
        this.key = first;
        this.location = second;
        this.iterations = number;
        this.salt = first;
        this.wrapped = second;
    }
}
