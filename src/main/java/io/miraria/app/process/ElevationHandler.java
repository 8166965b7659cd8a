/*
 * Answers elevation requests, each tied to an id and a count down, and exposes the secret it would
 * offer. orElse chains two handlers by whether a secret is available.
 */
package io.miraria.app.process;

import java.util.UUID;

public interface ElevationHandler {

    boolean handleRequest(UUID requestId, CountDown countDown, boolean confirmIfNeeded, boolean interactive);

    SecretReference getSecretRef();

    /**
     * This handler where it has a secret to offer, the other one where it has none.
     */
    default ElevationHandler orElse(ElevationHandler other) {
        // Without a fallback the handler itself is returned, not a wrapper.
        if (other == null) {
            return this;
        }

        var self = this;
        return new ElevationHandler() {
            @Override
            public boolean handleRequest(
                    UUID requestId, CountDown countDown, boolean confirmIfNeeded, boolean interactive) {
                // The secret is read again on every request, so which handler answers can change
                // between calls.
                if (self.getSecretRef() != null) {
                    return self.handleRequest(requestId, countDown, confirmIfNeeded, interactive);
                }
                return other.handleRequest(requestId, countDown, confirmIfNeeded, interactive);
            }

            @Override
            public SecretReference getSecretRef() {
                var ref = self.getSecretRef();
                return ref != null ? ref : other.getSecretRef();
            }
        };
    }
}
