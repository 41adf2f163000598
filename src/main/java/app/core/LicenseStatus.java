/*
 * Result values a license check reports, from ACTIVE to INVALID.
 */
package app.core;

public enum LicenseStatus {
    ACTIVE,
    KEY_EXPIRED,
    CODE_EXPIRED,
    TOO_MANY,
    OFFLINE,
    INVALID
}
