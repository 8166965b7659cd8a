package io.miraria.app.secret;

import io.miraria.core.InPlaceSecretValue;

public interface SecretQuery {

    static SecretQuery prompt(boolean cache) {
        return new SecretQuery() {
            @Override
            public SecretQueryResult query(String prompt) {
                var console = System.console();
                if (console == null) {
                    return new SecretQueryResult(null, SecretQueryState.CANCELLED);
                }
                var chars = console.readPassword("%s ", prompt);
                return chars != null
                        ? new SecretQueryResult(InPlaceSecretValue.of(chars), SecretQueryState.NORMAL)
                        : new SecretQueryResult(null, SecretQueryState.CANCELLED);
            }

            @Override
            public boolean cache() {
                return cache;
            }
        };
    }

    static SecretQuery confirmElevationIfNeeded(SecretQuery original, boolean needed) {
        if (!needed) {
            return original;
        }

        return new SecretQuery() {
            @Override
            public SecretQueryResult query(String prompt) {
                return original.query("Confirm elevation: " + prompt);
            }

            @Override
            public boolean cache() {
                return original.cache();
            }
        };
    }

    SecretQueryResult query(String prompt);

    boolean cache();
}
