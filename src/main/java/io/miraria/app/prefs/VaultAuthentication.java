/*
 * Whether vault access is authenticated per user or per group.
 */
package io.miraria.app.prefs;

public enum VaultAuthentication {
    USER,
    GROUP
}
