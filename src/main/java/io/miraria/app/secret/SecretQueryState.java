/*
 * Outcome of a secret query; anything but NORMAL stops further querying.
 */
package io.miraria.app.secret;

public enum SecretQueryState {
    NORMAL,
    CANCELLED,
    RETRIEVAL_FAILURE
}
