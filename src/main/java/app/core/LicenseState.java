/*
 * Outcomes of activating a licence token: stored, verified but expired, or rejected.
 */
package app.core;

public enum LicenseState {
    ACTIVE,
    EXPIRED,
    INVALID;
}
