/*
 * Asks the user for a secret or a confirmation. NONE needs no user: every query is cancelled and
 * every confirmation declined.
 */
package io.miraria.app.secret;

public interface SecretUserInteraction {

    SecretUserInteraction NONE = new SecretUserInteraction() {
        @Override
        public SecretQueryResult query(String prompt, boolean dontCache) {
            return SecretQueryResult.cancelled();
        }

        @Override
        public boolean confirm(String message) {
            return false;
        }
    };

    SecretQueryResult query(String prompt, boolean dontCache);

    boolean confirm(String message);
}
