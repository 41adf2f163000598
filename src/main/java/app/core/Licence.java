/*
 * An immutable holder. The constructor stores its three arguments unchanged and applies no check
 * to the plan, email or expiry.
 */
package app.core;

/**
 * A licence as LicenseManager reads it from a verified token or builds it for the trial. expiry is
 * in seconds since the epoch; 0 or less never expires. A trial has the plan "trial".
 */
public final class Licence {
    public final String plan;
    public final String email;
    public final long expiry;

    public Licence(String plan, String email, long expiry) {
        this.plan = plan;
        this.email = email;
        this.expiry = expiry;
    }
}
